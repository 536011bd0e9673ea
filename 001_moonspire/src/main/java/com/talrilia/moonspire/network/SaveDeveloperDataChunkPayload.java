/*
 * Splits a developer save's JSON into 49152-byte chunks on the client, then rebuilds the full text
 * on the server and passes it to SaveDeveloperDataPayload.processDeveloperSave. send encodes the
 * JSON as UTF-8 and sends one payload per chunk. handle admits only players with permission level
 * 2 and queues accept as deferred work. accept checks each chunk's header and exact size and files
 * it into an Assembly kept in the static ASSEMBLIES map, keyed by player and save. Any mismatch
 * drops that upload and clears its pending state, and assemblies left untouched for 60 seconds are
 * purged whenever a chunk arrives.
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
 * Every chunk repeats the full header (save id, asset count, total length, chunk count), so the
 * server can start an assembly from whichever chunk arrives first.
 */
public record SaveDeveloperDataChunkPayload(
        UUID saveId,
        int assetCount,
        int totalBytes,
        int chunkIndex,
        int totalChunks,
        byte[] bytes
) implements CustomPacketPayload {
    private static final int MAX_JSON_BYTES = 64 * 1024 * 1024;
    /**
     * The chunk ceiling follows from the byte cap, rounded up: 67108864 / 49152 gives 1366.
     */
    private static final int MAX_CHUNKS = (MAX_JSON_BYTES + 49152 - 1) / 49152;
    private static final long EXPIRE_NANOS = 60L * 1_000_000_000L;
    /**
     * Partial uploads shared across all players; entries are added and removed only inside accept
     * and purgeExpired, both reached through enqueued work.
     */
    private static final Map<UploadKey, Assembly> ASSEMBLIES = new HashMap<>();
    public static final Type<SaveDeveloperDataChunkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "save_developer_data_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveDeveloperDataChunkPayload> STREAM_CODEC = StreamCodec.of(
            SaveDeveloperDataChunkPayload::write,
            SaveDeveloperDataChunkPayload::read
    );

    /**
     * Null saveId becomes a random id, a negative assetCount becomes 0, and null bytes become an
     * empty array; bytes are copied so later edits to the caller's array cannot change the
     * payload.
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

    public static void handle(SaveDeveloperDataChunkPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        // The shared assembly map and the save processing run as enqueued work rather than
        // directly in the network handler.
        context.enqueueWork(() -> accept(player, payload));
    }

    public static void send(UUID saveId, String json, int assetCount) {
        if (saveId == null) {
            return;
        }
        // Null json is sent as empty text: zero bytes, but still one chunk, so the server still
        // receives and processes the save.
        byte[] bytes = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
        // Ceiling division with a floor of 1; for example, 100000 bytes gives 3 chunks (49152 +
        // 49152 + 1696) and 0 bytes gives 1.
        int totalChunks = Math.max(1, (bytes.length + 49152 - 1) / 49152);
        for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
            PacketDistributor.sendToServer(new SaveDeveloperDataChunkPayload(
                    saveId,
                    assetCount,
                    bytes.length,
                    chunkIndex,
                    totalChunks,
                    DeveloperAssetChunks.chunk(bytes, chunkIndex)
            ));
        }
    }

    private static void accept(ServerPlayer player, SaveDeveloperDataChunkPayload payload) {
        // Expiry runs before the lookup, so an assembly that has been stale for more than 60
        // seconds is discarded rather than resumed.
        purgeExpired();
        UploadKey key = new UploadKey(player.getUUID(), payload.saveId);
        if (!validHeader(payload)) {
            ASSEMBLIES.remove(key);
            SaveDeveloperDataPayload.clearPending(player, payload.saveId);
            return;
        }
        // Each chunk must exactly fill its slot; this is what lets Assembly trust that the stored
        // lengths add up to totalBytes.
        int expectedSize = expectedChunkSize(payload.totalBytes, payload.chunkIndex, payload.totalChunks);
        if (payload.bytes.length != expectedSize) {
            ASSEMBLIES.remove(key);
            SaveDeveloperDataPayload.clearPending(player, payload.saveId);
            return;
        }
        Assembly assembly = ASSEMBLIES.get(key);
        // A chunk whose totals disagree with the stored assembly starts a fresh one, which
        // discards every chunk received so far for this key.
        if (assembly == null || !assembly.matches(payload.assetCount, payload.totalBytes, payload.totalChunks)) {
            assembly = new Assembly(payload.assetCount, payload.totalBytes, payload.totalChunks);
            ASSEMBLIES.put(key, assembly);
        }
        byte[] complete = assembly.accept(payload.chunkIndex, payload.bytes);
        if (complete == null) {
            return;
        }
        // The entry is removed before processing, so a repeated final chunk starts a new assembly
        // instead of producing a second completed save.
        ASSEMBLIES.remove(key);
        SaveDeveloperDataPayload.processDeveloperSave(player, payload.saveId, new String(complete, StandardCharsets.UTF_8), payload.assetCount);
    }

    private static boolean validHeader(SaveDeveloperDataChunkPayload payload) {
        // The header must be self-consistent: totalChunks must equal the rounded-up count for
        // totalBytes, and chunkIndex must fall inside it. A 64 MiB cap bounds both the buffer size
        // and the slot array before any memory is allocated.
        return payload != null
                && payload.saveId != null
                && payload.assetCount >= 0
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

    private static int expectedChunkSize(int totalBytes, int chunkIndex, int totalChunks) {
        // Only the last chunk may be short; for example, with 100000 bytes in 3 chunks, index 2
        // must hold 100000 - 98304 = 1696 bytes, and an empty upload expects 0.
        if (chunkIndex == totalChunks - 1) {
            return totalBytes - 49152 * chunkIndex;
        }
        return 49152;
    }

    private static void purgeExpired() {
        long now = System.nanoTime();
        // Compares differences of System.nanoTime values, which stay correct even when the timer
        // wraps around.
        ASSEMBLIES.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedNanos > EXPIRE_NANOS);
    }

    /**
     * Field order must match read exactly, since the buffer carries no field tags.
     */
    private static void write(RegistryFriendlyByteBuf buf, SaveDeveloperDataChunkPayload payload) {
        buf.writeUUID(payload.saveId);
        buf.writeVarInt(payload.assetCount);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    private static SaveDeveloperDataChunkPayload read(RegistryFriendlyByteBuf buf) {
        UUID saveId = buf.readUUID();
        int assetCount = buf.readVarInt();
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new SaveDeveloperDataChunkPayload(saveId, assetCount, totalBytes, chunkIndex, totalChunks, bytes);
    }

    private record UploadKey(UUID playerId, UUID saveId) {
    }

    /**
     * Collects chunks for one upload into slots by index, in any arrival order, and joins them
     * once every slot is filled.
     */
    private static final class Assembly {
        private final int assetCount;
        private final int totalBytes;
        private final int totalChunks;
        private final byte[][] chunks;
        private int receivedChunks;
        private int receivedBytes;
        /**
         * Refreshed on every accepted chunk, including duplicates; purgeExpired measures idle time
         * from this value.
         */
        private long lastTouchedNanos = System.nanoTime();

        private Assembly(int assetCount, int totalBytes, int totalChunks) {
            this.assetCount = assetCount;
            this.totalBytes = totalBytes;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        private boolean matches(int otherAssetCount, int otherTotalBytes, int otherTotalChunks) {
            return this.assetCount == otherAssetCount
                    && this.totalBytes == otherTotalBytes
                    && this.totalChunks == otherTotalChunks;
        }

        private byte[] accept(int chunkIndex, byte[] bytes) {
            lastTouchedNanos = System.nanoTime();
            // A repeated chunk index is ignored and leaves the counters unchanged; later copies
            // never replace the first copy.
            if (chunks[chunkIndex] == null) {
                chunks[chunkIndex] = Arrays.copyOf(bytes, bytes.length);
                receivedChunks++;
                receivedBytes += bytes.length;
            }
            // Requires both the chunk count and the byte total, so completion waits for every slot
            // rather than depending on one count alone.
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
