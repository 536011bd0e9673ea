/*
 * Cuts developer asset bytes into fixed-size chunks for the network and stitches them back
 * together on receipt. Senders use totalChunks and chunk to split an array and writeChunkBytes to
 * frame each piece with a length prefix. Receivers read each piece with readChunkBytes and feed it
 * to an Assembler, which keeps one partial assembly per transfer key. A partial assembly is
 * dropped when a bad chunk arrives for its key or its header changes, and entries older than a
 * minute are purged the next time any chunk arrives.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.developer.DeveloperAsset;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class DeveloperAssetChunks {
    static final int MAX_CHUNK_BYTES = 48 * 1024;
    /**
     * Ceiling of 4 MiB divided by 48 KiB: 4194304 / 49152 is 85.33, so 86 chunks cover the largest
     * allowed asset.
     */
    static final int MAX_CHUNKS = (4 * 1024 * 1024 + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES;

    private static final long EXPIRE_NANOS = 60_000_000_000L;

    private DeveloperAssetChunks() {
    }

    /**
     * Rounds up and never returns less than 1, so an empty array still travels as one empty chunk;
     * 100000 bytes gives (100000 + 49151) / 49152 = 3 chunks.
     */
    static int totalChunks(byte[] bytes) {
        return Math.max(1, (bytes.length + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES);
    }

    /**
     * Every chunk but the last is exactly MAX_CHUNK_BYTES; for 100000 bytes, index 2 covers
     * offsets 98304 to 100000, which is 1696 bytes.
     */
    static byte[] chunk(byte[] bytes, int chunkIndex) {
        int start = chunkIndex * MAX_CHUNK_BYTES;
        int end = Math.min(bytes.length, start + MAX_CHUNK_BYTES);
        return Arrays.copyOfRange(bytes, start, end);
    }

    static void writeChunkBytes(RegistryFriendlyByteBuf buf, byte[] bytes) {
        byte[] value = bytes == null ? new byte[0] : bytes;
        buf.writeVarInt(value.length);
        buf.writeBytes(value);
    }

    static byte[] readChunkBytes(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The size is bounded before allocating, so a length prefix can never make the reader
        // allocate more than one chunk's worth of bytes.
        if (size < 0 || size > MAX_CHUNK_BYTES) {
            throw new IllegalArgumentException("Developer asset chunk exceeds maximum size: " + size);
        }
        byte[] bytes = new byte[size];
        buf.readBytes(bytes);
        return bytes;
    }

    static final class Assembler<K> {
        private final Map<K, Assembly> assemblies = new HashMap<>();

        Optional<DeveloperAsset> accept(
                K key,
                DeveloperAsset.Kind kind,
                String fileName,
                int totalBytes,
                int chunkIndex,
                int totalChunks,
                byte[] bytes
        ) {
            // Expiry only runs when a chunk arrives, so stale entries stay in the map until the
            // next accept call.
            purgeExpired();
            String cleanName = DeveloperAsset.cleanFileName(fileName);
            // Whole assets are capped at 4 MiB.
            if (key == null || cleanName.isBlank() || totalBytes <= 0 || totalBytes > 4 * 1024 * 1024
                    || totalChunks <= 0 || totalChunks > MAX_CHUNKS
                    || chunkIndex < 0 || chunkIndex >= totalChunks
                    || bytes == null || bytes.length > MAX_CHUNK_BYTES) {
                // Any malformed chunk also discards whatever was already collected under its key.
                assemblies.remove(key);
                return Optional.empty();
            }
            // Checking the exact size for each index means totals that disagree with each other
            // give a last-chunk size below zero or above MAX_CHUNK_BYTES, which no chunk can
            // match, so it is rejected. For 100000 bytes in 3 chunks, indexes 0 and 1 must be
            // 49152 bytes and index 2 must be 1696.
            int expectedSize = expectedChunkSize(totalBytes, chunkIndex, totalChunks);
            if (bytes.length != expectedSize) {
                assemblies.remove(key);
                return Optional.empty();
            }

            Assembly assembly = assemblies.get(key);
            // A chunk whose kind, name or totals differ from the stored assembly starts a fresh
            // one and drops the chunks already received for that key.
            if (assembly == null || !assembly.matches(kind, cleanName, totalBytes, totalChunks)) {
                assembly = new Assembly(kind, cleanName, totalBytes, totalChunks);
                assemblies.put(key, assembly);
            }
            Optional<DeveloperAsset> asset = assembly.accept(chunkIndex, bytes);
            if (asset.isPresent()) {
                // Only a finished, valid asset removes the entry here; otherwise it stays until
                // more chunks, a reset or expiry.
                assemblies.remove(key);
            }
            return asset;
        }

        void clearIf(Predicate<K> predicate) {
            if (predicate == null) {
                return;
            }
            assemblies.keySet().removeIf(predicate);
        }

        private void purgeExpired() {
            long now = System.nanoTime();
            assemblies.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedNanos > EXPIRE_NANOS);
        }
    }

    private static int expectedChunkSize(int totalBytes, int chunkIndex, int totalChunks) {
        if (chunkIndex == totalChunks - 1) {
            return totalBytes - MAX_CHUNK_BYTES * chunkIndex;
        }
        return MAX_CHUNK_BYTES;
    }

    /**
     * Collects the chunks for one asset. A null kind is treated as CARD_ART both here and in
     * matches, so a stored assembly compares equal to the chunks that created it.
     */
    private static final class Assembly {
        private final DeveloperAsset.Kind kind;
        private final String fileName;
        private final int totalBytes;
        private final int totalChunks;
        private final byte[][] chunks;
        private int receivedChunks;
        private int receivedBytes;
        private long lastTouchedNanos = System.nanoTime();

        private Assembly(DeveloperAsset.Kind kind, String fileName, int totalBytes, int totalChunks) {
            this.kind = kind == null ? DeveloperAsset.Kind.CARD_ART : kind;
            this.fileName = fileName;
            this.totalBytes = totalBytes;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        private boolean matches(DeveloperAsset.Kind otherKind, String otherFileName, int otherTotalBytes, int otherTotalChunks) {
            return kind == (otherKind == null ? DeveloperAsset.Kind.CARD_ART : otherKind)
                    && fileName.equals(otherFileName)
                    && totalBytes == otherTotalBytes
                    && totalChunks == otherTotalChunks;
        }

        private Optional<DeveloperAsset> accept(int chunkIndex, byte[] bytes) {
            lastTouchedNanos = System.nanoTime();
            // A repeated index is ignored, so a duplicate neither overwrites data nor inflates the
            // counters, but it still refreshes the expiry time.
            if (chunks[chunkIndex] == null) {
                chunks[chunkIndex] = Arrays.copyOf(bytes, bytes.length);
                receivedChunks++;
                receivedBytes += bytes.length;
            }
            // Both the distinct-chunk count and the byte count must reach their totals before
            // stitching; until then each chunk returns empty.
            if (receivedChunks != totalChunks || receivedBytes != totalBytes) {
                return Optional.empty();
            }

            byte[] complete = new byte[totalBytes];
            int offset = 0;
            for (byte[] chunk : chunks) {
                if (chunk == null) {
                    return Optional.empty();
                }
                System.arraycopy(chunk, 0, complete, offset, chunk.length);
                offset += chunk.length;
            }
            DeveloperAsset asset = new DeveloperAsset(kind, fileName, complete);
            // The stitched asset is still dropped if DeveloperAsset.valid() rejects it.
            return asset.valid() ? Optional.of(asset) : Optional.empty();
        }
    }
}
