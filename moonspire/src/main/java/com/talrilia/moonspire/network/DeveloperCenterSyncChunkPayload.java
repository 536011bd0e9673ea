/*
 * Carries a Developer Center sync document as a UTF-8 byte stream split into 8192-byte chunks,
 * each repeating the same header, and rebuilds the document when the chunks arrive. On receipt,
 * handle first purges assemblies idle for over 60 seconds. It then validates the header and the
 * chunk's exact size and keeps one Assembly per sync id in a shared static map. A bad chunk
 * discards that id's assembly, a changed header starts a new one, and the last missing chunk
 * yields the joined text. That text goes to DeveloperCenterPayload.apply with the header values.
 * The codec writes length-prefixed, size-limited strings and throws on oversized input.
 */
package com.talrilia.moonspire.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeveloperCenterSyncChunkPayload(UUID syncId, boolean allowed, boolean openScreen, UUID sourceSaveId, Map<String, String> roomReplacementIds, boolean saveAck, boolean saveAccepted, String saveStatusKey, int totalBytes, int chunkIndex, int totalChunks, byte[] bytes) implements CustomPacketPayload {
    private static final int MAX_JSON_BYTES = 64 * 1024 * 1024;
    /**
     * 8192 chunks of 8192 bytes give 67,108,864 bytes, exactly MAX_JSON_BYTES, so the two limits
     * agree.
     */
    private static final int MAX_CHUNKS = 8192;
    private static final int MAX_ROOM_REPLACEMENTS = 256;
    private static final int MAX_ROOM_ID_BYTES = 256;
    private static final int MAX_SAVE_STATUS_KEY_BYTES = 256;
    /**
     * 60 seconds expressed in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long EXPIRE_NANOS = 60_000_000_000L;
    /**
     * One in-progress assembly per sync id; entries leave on completion, on a bad chunk or on
     * expiry.
     */
    private static final Map<UUID, Assembly> ASSEMBLIES = new HashMap<>();

    public static final Type<DeveloperCenterSyncChunkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "developer_center_sync_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperCenterSyncChunkPayload> STREAM_CODEC =
            StreamCodec.of(DeveloperCenterSyncChunkPayload::write, DeveloperCenterSyncChunkPayload::read);

    public DeveloperCenterSyncChunkPayload {
        syncId = syncId == null ? new UUID(0L, 0L) : syncId;
        sourceSaveId = sourceSaveId == null ? new UUID(0L, 0L) : sourceSaveId;
        // Cleaning trims ids, drops blank or unchanged pairs and keeps at most 256 entries.
        roomReplacementIds = cleanRoomReplacementIds(roomReplacementIds);
        saveStatusKey = cleanSaveStatusKey(saveStatusKey);
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperCenterSyncChunkPayload payload, IPayloadContext context) {
        // Purging first frees stale transfers before this chunk can create or extend one.
        purgeExpired();
        if (!validHeader(payload)) {
            // An invalid chunk also abandons whatever partial transfer shares its sync id.
            if (payload != null && payload.syncId != null) {
                ASSEMBLIES.remove(payload.syncId);
            }
            return;
        }
        // For example, 20000 total bytes gives 3 chunks: indexes 0 and 1 must hold 8192 bytes each
        // and index 2 must hold 20000 - 16384 = 3616.
        int expectedSize = expectedChunkSize(payload.totalBytes, payload.chunkIndex, payload.totalChunks);
        if (payload.bytes.length != expectedSize) {
            ASSEMBLIES.remove(payload.syncId);
            return;
        }

        Assembly assembly = ASSEMBLIES.get(payload.syncId);
        // A header that differs from the stored one starts a fresh assembly, discarding the chunks
        // received under the old header.
        if (assembly == null || !assembly.matches(payload.allowed, payload.openScreen, payload.sourceSaveId, payload.roomReplacementIds, payload.saveAck, payload.saveAccepted, payload.saveStatusKey, payload.totalBytes, payload.totalChunks)) {
            assembly = new Assembly(payload.allowed, payload.openScreen, payload.sourceSaveId, payload.roomReplacementIds, payload.saveAck, payload.saveAccepted, payload.saveStatusKey, payload.totalBytes, payload.totalChunks);
            ASSEMBLIES.put(payload.syncId, assembly);
        }

        byte[] complete = assembly.accept(payload.chunkIndex, payload.bytes);
        if (complete == null) {
            return;
        }
        // The entry is removed before apply, so the same sync id can start a new transfer
        // afterwards.
        ASSEMBLIES.remove(payload.syncId);
        // The payload's allowed and openScreen equal the assembly's here, because matches required
        // them to.
        DeveloperCenterPayload.apply(payload.allowed, new String(complete, StandardCharsets.UTF_8), payload.openScreen, assembly.sourceSaveId, assembly.roomReplacementIds, assembly.saveAck, assembly.saveAccepted, assembly.saveStatusKey);
    }

    /**
     * Besides the ranges, the chunk count must equal the ceiling of totalBytes / 8192, with a
     * minimum of 1. So 0 bytes means one empty chunk, 8192 bytes means one chunk and 8193 bytes
     * means two.
     */
    private static boolean validHeader(DeveloperCenterSyncChunkPayload payload) {
        return payload != null
                && payload.syncId != null
                && payload.sourceSaveId != null
                && payload.roomReplacementIds != null
                && payload.roomReplacementIds.size() <= MAX_ROOM_REPLACEMENTS
                && payload.saveStatusKey != null
                && payload.saveStatusKey.getBytes(StandardCharsets.UTF_8).length <= MAX_SAVE_STATUS_KEY_BYTES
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
     * Only the last chunk may be shorter than 8192 bytes. The result relies on validHeader having
     * bounded chunkIndex and the chunk count, and when totalBytes is an exact multiple the last
     * chunk is a full 8192 bytes.
     */
    private static int expectedChunkSize(int totalBytes, int chunkIndex, int totalChunks) {
        if (chunkIndex == totalChunks - 1) {
            return totalBytes - 8192 * chunkIndex;
        }
        return 8192;
    }

    private static void purgeExpired() {
        long now = System.nanoTime();
        // Differences of nanoTime values are used rather than comparing raw values, as nanoTime
        // has no fixed origin.
        ASSEMBLIES.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedNanos > EXPIRE_NANOS);
    }

    /**
     * The field order here must match read exactly.
     */
    private static void write(RegistryFriendlyByteBuf buf, DeveloperCenterSyncChunkPayload payload) {
        buf.writeUUID(payload.syncId);
        buf.writeBoolean(payload.allowed);
        buf.writeBoolean(payload.openScreen);
        buf.writeUUID(payload.sourceSaveId);
        writeRoomReplacementIds(buf, payload.roomReplacementIds);
        buf.writeBoolean(payload.saveAck);
        buf.writeBoolean(payload.saveAccepted);
        writeLimitedString(buf, payload.saveStatusKey, MAX_SAVE_STATUS_KEY_BYTES);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    /**
     * Oversized room-map or string lengths throw here, which aborts decoding of the whole packet.
     */
    private static DeveloperCenterSyncChunkPayload read(RegistryFriendlyByteBuf buf) {
        UUID syncId = buf.readUUID();
        boolean allowed = buf.readBoolean();
        boolean openScreen = buf.readBoolean();
        UUID sourceSaveId = buf.readUUID();
        Map<String, String> roomReplacementIds = readRoomReplacementIds(buf);
        boolean saveAck = buf.readBoolean();
        boolean saveAccepted = buf.readBoolean();
        String saveStatusKey = readLimitedString(buf, MAX_SAVE_STATUS_KEY_BYTES);
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new DeveloperCenterSyncChunkPayload(syncId, allowed, openScreen, sourceSaveId, roomReplacementIds, saveAck, saveAccepted, saveStatusKey, totalBytes, chunkIndex, totalChunks, bytes);
    }

    /**
     * Which entries survive past the 256 cap depends on the input map's iteration order. Keys that
     * become equal after trimming keep the last one seen, and the result is immutable.
     */
    private static Map<String, String> cleanRoomReplacementIds(Map<String, String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Map.of();
        }
        Map<String, String> cleaned = new HashMap<>();
        for (Map.Entry<String, String> entry : ids.entrySet()) {
            if (cleaned.size() >= MAX_ROOM_REPLACEMENTS) {
                break;
            }
            String oldId = cleanRoomId(entry.getKey());
            String newId = cleanRoomId(entry.getValue());
            if (!oldId.isBlank() && !newId.isBlank() && !oldId.equals(newId)) {
                cleaned.put(oldId, newId);
            }
        }
        return Map.copyOf(cleaned);
    }

    private static String cleanRoomId(String value) {
        return value == null ? "" : value.trim();
    }

    private static String cleanSaveStatusKey(String value) {
        return value == null ? "" : value.trim();
    }

    private static String cleanLimitedString(String value) {
        return value == null ? "" : value.trim();
    }

    private static void writeRoomReplacementIds(RegistryFriendlyByteBuf buf, Map<String, String> ids) {
        // The map is cleaned again so the size prefix always equals the number of pairs written.
        Map<String, String> cleaned = cleanRoomReplacementIds(ids);
        buf.writeVarInt(cleaned.size());
        for (Map.Entry<String, String> entry : cleaned.entrySet()) {
            writeLimitedString(buf, entry.getKey(), MAX_ROOM_ID_BYTES);
            writeLimitedString(buf, entry.getValue(), MAX_ROOM_ID_BYTES);
        }
    }

    private static Map<String, String> readRoomReplacementIds(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The count is checked before any entry is read, bounding the loop to 256 pairs.
        if (size < 0 || size > MAX_ROOM_REPLACEMENTS) {
            throw new IllegalArgumentException("Developer room replacement map exceeds maximum size: " + size);
        }
        Map<String, String> ids = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String oldId = readLimitedString(buf, MAX_ROOM_ID_BYTES);
            String newId = readLimitedString(buf, MAX_ROOM_ID_BYTES);
            // The read side applies the same blank and unchanged filters, so a decoded map can be
            // smaller than its prefix.
            if (!oldId.isBlank() && !newId.isBlank() && !oldId.equals(newId)) {
                ids.put(oldId, newId);
            }
        }
        return Map.copyOf(ids);
    }

    private static void writeLimitedString(RegistryFriendlyByteBuf buf, String value, int maxBytes) {
        // The limit is measured in UTF-8 bytes after trimming, not in characters. For example, a
        // 100-character string of 3-byte characters counts as 300 bytes and fails a 256 limit.
        byte[] bytes = cleanLimitedString(value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("Developer sync string is too long: " + bytes.length);
        }
        buf.writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readLimitedString(RegistryFriendlyByteBuf buf, int maxBytes) {
        int length = buf.readVarInt();
        // The length is checked before the array is allocated, so no more than maxBytes is ever
        // allocated here.
        if (length < 0 || length > maxBytes) {
            throw new IllegalArgumentException("Developer sync string has invalid size: " + length);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return cleanLimitedString(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Holds the header snapshot that later chunks must match, plus one slot per chunk index.
     */
    private static final class Assembly {
        private final boolean allowed;
        private final boolean openScreen;
        private final UUID sourceSaveId;
        private final Map<String, String> roomReplacementIds;
        private final boolean saveAck;
        private final boolean saveAccepted;
        private final String saveStatusKey;
        private final int totalBytes;
        private final int totalChunks;
        /**
         * A null slot means that chunk index has not arrived yet.
         */
        private final byte[][] chunks;
        private int receivedChunks;
        private int receivedBytes;
        /**
         * Refreshed on each accepted chunk, so only transfers idle for 60 seconds expire, not slow
         * ones.
         */
        private long lastTouchedNanos = System.nanoTime();

        private Assembly(boolean allowed, boolean openScreen, UUID sourceSaveId, Map<String, String> roomReplacementIds, boolean saveAck, boolean saveAccepted, String saveStatusKey, int totalBytes, int totalChunks) {
            this.allowed = allowed;
            this.openScreen = openScreen;
            this.sourceSaveId = sourceSaveId == null ? new UUID(0L, 0L) : sourceSaveId;
            this.roomReplacementIds = DeveloperCenterSyncChunkPayload.cleanRoomReplacementIds(roomReplacementIds);
            this.saveAck = saveAck;
            this.saveAccepted = saveAccepted;
            this.saveStatusKey = DeveloperCenterSyncChunkPayload.cleanSaveStatusKey(saveStatusKey);
            this.totalBytes = totalBytes;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        /**
         * Map and status key are cleaned before comparing, so they match values stored in cleaned
         * form.
         */
        private boolean matches(boolean otherAllowed, boolean otherOpenScreen, UUID otherSourceSaveId, Map<String, String> otherRoomReplacementIds, boolean otherSaveAck, boolean otherSaveAccepted, String otherSaveStatusKey, int otherTotalBytes, int otherTotalChunks) {
            return allowed == otherAllowed
                    && openScreen == otherOpenScreen
                    && Objects.equals(sourceSaveId, otherSourceSaveId)
                    && Objects.equals(roomReplacementIds, DeveloperCenterSyncChunkPayload.cleanRoomReplacementIds(otherRoomReplacementIds))
                    && saveAck == otherSaveAck
                    && saveAccepted == otherSaveAccepted
                    && Objects.equals(saveStatusKey, DeveloperCenterSyncChunkPayload.cleanSaveStatusKey(otherSaveStatusKey))
                    && totalBytes == otherTotalBytes
                    && totalChunks == otherTotalChunks;
        }

        private byte[] accept(int chunkIndex, byte[] bytes) {
            lastTouchedNanos = System.nanoTime();
            // A repeated chunk index is ignored. The first copy stays and the counters do not
            // move, so duplicates cannot complete a transfer early.
            if (chunks[chunkIndex] == null) {
                chunks[chunkIndex] = Arrays.copyOf(bytes, bytes.length);
                receivedChunks++;
                receivedBytes += bytes.length;
            }
            // Both the chunk count and the byte count must reach their totals before the slots are
            // joined.
            if (receivedChunks != totalChunks || receivedBytes != totalBytes) {
                return null;
            }
            byte[] complete = new byte[totalBytes];
            int offset = 0;
            // Slots are concatenated in index order. The null check returns nothing if any slot is
            // still empty.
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
