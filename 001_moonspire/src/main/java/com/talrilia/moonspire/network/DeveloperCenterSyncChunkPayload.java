/*
 * Rebuilds a UTF-8 text document from a series of fixed-size chunk packets and passes it to
 * DeveloperCenterPayload.apply with the allowed and open-screen flags. handle validates each
 * chunk's header and exact length, then finds or creates an Assembly for its sync id in a shared
 * static map and stores the piece. Any bad chunk discards the whole assembly for that id.
 * Assemblies untouched for sixty seconds are purged at the start of every handle call. When a
 * transfer completes, its entry is removed and the asset sync state for the same id is cleared
 * before the text is applied.
 */
package com.talrilia.moonspire.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeveloperCenterSyncChunkPayload(
        UUID syncId,
        boolean allowed,
        boolean openScreen,
        int totalBytes,
        int chunkIndex,
        int totalChunks,
        byte[] bytes
) implements CustomPacketPayload {
    /**
     * Upper bound of 64 MiB on the assembled text. With 49152-byte chunks that needs at most 1366
     * chunks, since 67108864 / 49152 is about 1365.3, which rounds up to 1366.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024 * 1024;
    private static final int MAX_CHUNKS = 1366;
    /**
     * Sixty seconds in nanoseconds, compared against differences of System.nanoTime values.
     */
    private static final long EXPIRE_NANOS = 60_000_000_000L;
    private static final Map<UUID, Assembly> ASSEMBLIES = new HashMap<>();

    public static final Type<DeveloperCenterSyncChunkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "developer_center_sync_chunk")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperCenterSyncChunkPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            DeveloperCenterSyncChunkPayload::read
    );

    public DeveloperCenterSyncChunkPayload {
        // A null sync id is replaced by a fixed UUID and null bytes by an empty array, so encoding
        // and validation always have values to work with.
        syncId = syncId == null ? new UUID(0, 0) : syncId;
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperCenterSyncChunkPayload payload, IPayloadContext context) {
        purgeExpired();
        // A malformed chunk also throws away what was already collected for its id, so a transfer
        // cannot complete from a mix of good and bad pieces.
        if (!validHeader(payload)) {
            if (payload != null && payload.syncId != null) {
                ASSEMBLIES.remove(payload.syncId);
            }
            return;
        }

        // Every chunk but the last must be exactly 49152 bytes, and the last must hold the
        // remainder. For totalBytes 100000 there are 3 chunks: indexes 0 and 1 need 49152 bytes
        // each, and index 2 needs 100000 - 98304 = 1696.
        int expectedSize = expectedChunkSize(payload.totalBytes, payload.chunkIndex, payload.totalChunks);
        if (payload.bytes.length != expectedSize) {
            ASSEMBLIES.remove(payload.syncId);
            return;
        }

        Assembly assembly = ASSEMBLIES.get(payload.syncId);
        // A chunk whose flags or totals differ from the stored assembly starts a new one and drops
        // the earlier pieces, so each assembly only holds chunks from one consistent header.
        if (assembly == null || !assembly.matches(payload.allowed, payload.openScreen, payload.totalBytes, payload.totalChunks)) {
            assembly = new Assembly(payload.allowed, payload.openScreen, payload.totalBytes, payload.totalChunks);
            ASSEMBLIES.put(payload.syncId, assembly);
        }

        byte[] complete = assembly.accept(payload.chunkIndex, payload.bytes);
        if (complete == null) {
            return;
        }

        // The finished entry is removed so the map does not keep the chunks after the text has
        // been handed on.
        ASSEMBLIES.remove(payload.syncId);
        DeveloperAssetSyncPayload.clear(payload.syncId);
        DeveloperCenterPayload.apply(payload.allowed, new String(complete, StandardCharsets.UTF_8), payload.openScreen);
    }

    /**
     * The checks run in order, and each relies on the ones before it. totalBytes is capped before
     * the ceiling division, which keeps totalBytes + 49151 within int range. The chunk count must
     * equal ceil(totalBytes / 49152) but be at least 1, so an empty text arrives as one
     * zero-length chunk.
     */
    private static boolean validHeader(DeveloperCenterSyncChunkPayload payload) {
        return payload != null
                && payload.syncId != null
                && payload.totalBytes >= 0
                && payload.totalBytes <= MAX_JSON_BYTES
                && payload.totalChunks > 0
                && payload.totalChunks <= MAX_CHUNKS
                && payload.totalChunks == Math.max(1, (payload.totalBytes + 49152 - 1) / 49152)
                && payload.chunkIndex >= 0
                && payload.chunkIndex < payload.totalChunks
                && payload.bytes != null
                && payload.bytes.length <= 49152;
    }

    /**
     * Only called after validHeader, so chunkIndex is in range and the last-chunk size falls
     * between 0 and 49152.
     */
    private static int expectedChunkSize(int totalBytes, int chunkIndex, int totalChunks) {
        if (chunkIndex == totalChunks - 1) {
            return totalBytes - 49152 * chunkIndex;
        }
        return 49152;
    }

    private static void purgeExpired() {
        long now = System.nanoTime();
        // Comparing differences of nanoTime values rather than absolute readings keeps the age
        // check correct even when the counter wraps.
        ASSEMBLIES.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedNanos > EXPIRE_NANOS);
    }

    private static void write(RegistryFriendlyByteBuf buf, DeveloperCenterSyncChunkPayload payload) {
        buf.writeUUID(payload.syncId);
        buf.writeBoolean(payload.allowed);
        buf.writeBoolean(payload.openScreen);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    private static DeveloperCenterSyncChunkPayload read(RegistryFriendlyByteBuf buf) {
        UUID syncId = buf.readUUID();
        boolean allowed = buf.readBoolean();
        boolean openScreen = buf.readBoolean();
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new DeveloperCenterSyncChunkPayload(syncId, allowed, openScreen, totalBytes, chunkIndex, totalChunks, bytes);
    }

    /**
     * Collects the pieces of one transfer, indexed by chunk number, together with the header
     * values it was created for.
     */
    private static final class Assembly {
        private final boolean allowed;
        private final boolean openScreen;
        private final int totalBytes;
        private final int totalChunks;
        private final byte[][] chunks;
        private int receivedChunks;
        private int receivedBytes;
        private long lastTouchedNanos = System.nanoTime();

        private Assembly(boolean allowed, boolean openScreen, int totalBytes, int totalChunks) {
            this.allowed = allowed;
            this.openScreen = openScreen;
            this.totalBytes = totalBytes;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        private boolean matches(boolean allowed, boolean openScreen, int totalBytes, int totalChunks) {
            return this.allowed == allowed
                    && this.openScreen == openScreen
                    && this.totalBytes == totalBytes
                    && this.totalChunks == totalChunks;
        }

        /**
         * A repeated chunk index is ignored, so a resend neither double-counts bytes nor replaces
         * stored data. The result is the joined bytes once every index is filled and the byte
         * tally equals totalBytes, and null otherwise. The loop's null check also returns null if
         * any slot is still empty.
         */
        private byte[] accept(int chunkIndex, byte[] bytes) {
            lastTouchedNanos = System.nanoTime();
            if (chunks[chunkIndex] == null) {
                chunks[chunkIndex] = Arrays.copyOf(bytes, bytes.length);
                receivedChunks++;
                receivedBytes += bytes.length;
            }

            if (receivedChunks != totalChunks || receivedBytes != totalBytes) {
                return null;
            }

            byte[] complete = new byte[totalBytes];
            int offset = 0;
            for (byte[] chunk : chunks) {
                if (chunk == null) {
                    return null;
                }
                System.arraycopy(chunk, 0, complete, offset, chunk.length);
                offset += chunk.length;
            }
            return complete;
        }
    }
}
