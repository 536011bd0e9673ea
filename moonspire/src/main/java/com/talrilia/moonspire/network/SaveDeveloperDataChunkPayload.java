/*
 * Splits a developer save (a JSON string plus an asset count) into numbered 8192-byte packets on
 * the client and reassembles them on the server. send() encodes the string as UTF-8 and emits one
 * payload per chunk. On the server, handle() admits only players with permission level 2 and
 * defers to accept() on the game thread. accept() validates each header and chunk length, collects
 * chunks in an Assembly keyed by player and save ID in the shared ASSEMBLIES map, and passes the
 * rebuilt string to SaveDeveloperDataPayload.processDeveloperSave once every chunk has arrived.
 * Idle assemblies are dropped after a timeout.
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
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Each packet repeats the whole-upload header (save ID, asset count, total byte size, chunk count)
 * next to its own index and bytes, so the server can start or check an assembly from any chunk.
 */
public record SaveDeveloperDataChunkPayload(
        UUID saveId,
        int assetCount,
        int totalBytes,
        int chunkIndex,
        int totalChunks,
        byte[] bytes
) implements CustomPacketPayload {
    /**
     * The upper limit on the decoded JSON size accepted by validHeader.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024 * 1024;
    /**
     * The upper limit on chunkCount; it also keeps chunkIndex * 8192 below int overflow in
     * expectedChunkSize (8191 * 8192 = 67,100,672).
     */
    private static final int MAX_CHUNKS = 8192;
    /**
     * An assembly left untouched for 60 seconds is discarded by purgeExpired.
     */
    private static final long EXPIRE_NANOS = 60_000_000_000L;
    /**
     * Partial uploads keyed by (player UUID, save ID), so uploads from different players or for
     * different saves never share chunk slots. It is a plain HashMap and is reached only through
     * accept.
     */
    private static final Map<UploadKey, Assembly> ASSEMBLIES = new HashMap<>();

    public static final CustomPacketPayload.Type<SaveDeveloperDataChunkPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "save_developer_data_chunk")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveDeveloperDataChunkPayload> STREAM_CODEC = StreamCodec.of(
            SaveDeveloperDataChunkPayload::write,
            SaveDeveloperDataChunkPayload::read
    );

    /**
     * A null save ID becomes a fresh random UUID and a negative asset count becomes 0. The byte
     * array is copied so later changes to the caller's array do not affect the payload. Sizes and
     * indices are left as sent and are checked in validHeader.
     */
    public SaveDeveloperDataChunkPayload {
        saveId = saveId == null ? UUID.randomUUID() : saveId;
        assetCount = Math.max(0, assetCount);
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Packets from players below permission level 2 are dropped before any state is touched. The
     * accepted work is queued with enqueueWork, so ASSEMBLIES is changed only from those queued
     * tasks.
     */
    public static void handle(SaveDeveloperDataChunkPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.enqueueWork(() -> accept(player, payload));
    }

    /**
     * A null save ID sends nothing. A null json is sent as an empty upload, which still goes out
     * as one chunk of zero bytes because totalChunks is at least 1.
     */
    public static void send(UUID saveId, String json, int assetCount) {
        if (saveId == null) {
            return;
        }
        byte[] data = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
        // Rounds up: for example, 20000 bytes gives (20000 + 8191) / 8192 = 3 chunks. This must
        // match the formula in validHeader or the server rejects every chunk.
        int totalChunks = Math.max(1, (data.length + 8192 - 1) / 8192);
        for (int i = 0; i < totalChunks; i++) {
            PacketDistributor.sendToServer(new SaveDeveloperDataChunkPayload(
                    saveId,
                    assetCount,
                    data.length,
                    i,
                    totalChunks,
                    DeveloperAssetChunks.chunk(data, i)
            ));
        }
    }

    /**
     * Any invalid chunk throws away the whole assembly for this key and calls clearPending for the
     * save, so a single bad packet cancels the upload.
     */
    private static void accept(ServerPlayer player, SaveDeveloperDataChunkPayload payload) {
        // Expiry is checked only when a chunk arrives, so stale assemblies stay in the map until
        // the next chunk from any player.
        purgeExpired();
        UploadKey key = new UploadKey(player.getUUID(), payload.saveId);
        if (!validHeader(payload)) {
            ASSEMBLIES.remove(key);
            SaveDeveloperDataPayload.clearPending(player, payload.saveId);
            return;
        }
        // Every chunk except the last must be exactly 8192 bytes, and the last must carry the
        // remainder. For example, with 20000 bytes in 3 chunks, chunk 2 must be 20000 - 2 * 8192 =
        // 3616 bytes.
        int expectedSize = expectedChunkSize(payload.totalBytes, payload.chunkIndex, payload.totalChunks);
        if (payload.bytes.length != expectedSize) {
            ASSEMBLIES.remove(key);
            SaveDeveloperDataPayload.clearPending(player, payload.saveId);
            return;
        }
        Assembly assembly = ASSEMBLIES.get(key);
        // A chunk whose header differs from the stored assembly starts a new assembly, and any
        // chunks already collected for this key are discarded.
        if (assembly == null || !assembly.matches(payload.assetCount, payload.totalBytes, payload.totalChunks)) {
            assembly = new Assembly(payload.assetCount, payload.totalBytes, payload.totalChunks);
            ASSEMBLIES.put(key, assembly);
        }
        // The call returns null until the upload is complete. The key is removed before
        // processing, so a later chunk with the same save ID starts a new assembly.
        byte[] complete = assembly.accept(payload.chunkIndex, payload.bytes);
        if (complete == null) {
            return;
        }
        ASSEMBLIES.remove(key);
        SaveDeveloperDataPayload.processDeveloperSave(
                player,
                payload.saveId,
                new String(complete, StandardCharsets.UTF_8),
                payload.assetCount
        );
    }

    /**
     * The chunk count must equal the rounded-up size divided by 8192, with a minimum of 1. For
     * example, totalBytes 0 must come with totalChunks 1 and chunkIndex 0.
     */
    private static boolean validHeader(SaveDeveloperDataChunkPayload payload) {
        return payload != null
                && payload.saveId != null
                && payload.assetCount >= 0
                && payload.totalBytes >= 0
                && payload.totalBytes <= MAX_JSON_BYTES
                && payload.totalChunks > 0
                && payload.totalChunks <= MAX_CHUNKS
                && payload.totalChunks == Math.max(1, (payload.totalBytes + 8192 - 1) / 8192)
                && payload.chunkIndex >= 0
                && payload.chunkIndex < payload.totalChunks
                && payload.bytes != null
                && payload.bytes.length <= 8192;
    }

    /**
     * The last index takes whatever remains after the full chunks before it. This stays
     * non-negative because validHeader has already tied totalChunks to totalBytes.
     */
    private static int expectedChunkSize(int totalBytes, int chunkIndex, int totalChunks) {
        if (chunkIndex == totalChunks - 1) {
            return totalBytes - chunkIndex * 8192;
        }
        return 8192;
    }

    /**
     * Uses System.nanoTime differences, so the check is unaffected by changes to the wall clock.
     */
    private static void purgeExpired() {
        long now = System.nanoTime();
        ASSEMBLIES.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedNanos > EXPIRE_NANOS);
    }

    /**
     * The field order here must match read exactly.
     */
    private static void write(RegistryFriendlyByteBuf buf, SaveDeveloperDataChunkPayload payload) {
        buf.writeUUID(payload.saveId);
        buf.writeVarInt(payload.assetCount);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    /**
     * The decoded values go through the compact constructor, so a null UUID or a negative asset
     * count is normalised before validation.
     */
    private static SaveDeveloperDataChunkPayload read(RegistryFriendlyByteBuf buf) {
        UUID saveId = buf.readUUID();
        int assetCount = buf.readVarInt();
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new SaveDeveloperDataChunkPayload(saveId, assetCount, totalBytes, chunkIndex, totalChunks, bytes);
    }

    /**
     * Holds one slot per chunk index along with running counts of chunks and bytes received.
     * Completion requires both counts to match the header.
     */
    private static final class Assembly {
        private final int assetCount;
        private final int totalBytes;
        private final int totalChunks;
        private final byte[][] chunks;
        private int receivedChunks;
        private int receivedBytes;
        private long lastTouchedNanos = System.nanoTime();

        private Assembly(int assetCount, int totalBytes, int totalChunks) {
            this.assetCount = assetCount;
            this.totalBytes = totalBytes;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        private boolean matches(int assetCount, int totalBytes, int totalChunks) {
            return this.assetCount == assetCount
                    && this.totalBytes == totalBytes
                    && this.totalChunks == totalChunks;
        }

        /**
         * Any call refreshes the expiry timestamp, including one for a duplicate chunk.
         */
        private byte[] accept(int chunkIndex, byte[] bytes) {
            lastTouchedNanos = System.nanoTime();
            // A repeated index is ignored and not counted again, so resent chunks cannot push the
            // counts past the totals.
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
            // Chunks are joined in index order. An empty slot aborts the join and returns null.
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

    /**
     * The player UUID in the key keeps two players' uploads with the same save ID apart.
     */
    private record UploadKey(UUID playerId, UUID saveId) {
    }
}
