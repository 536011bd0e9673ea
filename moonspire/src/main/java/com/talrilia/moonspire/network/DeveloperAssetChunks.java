/*
 * Splits developer asset bytes into 8192-byte chunks for sending and puts them back together on
 * receipt. totalChunks and chunk slice the sender's array, while writeChunkBytes and
 * readChunkBytes frame each chunk with a length prefix and reject chunks that are too large.
 * Assembler keeps one Assembly in progress per key, checks every incoming chunk against the
 * declared total size and chunk count, and returns the finished DeveloperAsset once every slot is
 * filled. On each accept call, assemblies that have not been touched for more than 60 seconds are
 * dropped.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.developer.DeveloperAsset;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class DeveloperAssetChunks
{
    static final int MAX_CHUNK_BYTES = 8192;
    static final int MAX_CHUNKS = 512;
    /**
     * 60 seconds in nanoseconds, compared against differences between System.nanoTime readings.
     */
    private static final long EXPIRE_NANOS = 60000000000L;

    private DeveloperAssetChunks()
    {
    }

    static int totalChunks(byte[] bytes)
    {
        // Ceiling division with a minimum of one: 8192 bytes gives 1 chunk, 8193 gives 2, and an
        // empty array still gives 1.
        return Math.max(1, (bytes.length + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES);
    }

    static byte[] chunk(byte[] bytes, int chunkIndex)
    {
        // The last chunk is shorter when the length is not a multiple of 8192; for 20000 bytes,
        // index 2 covers 16384 to 20000, which is 3616 bytes.
        int start = chunkIndex * MAX_CHUNK_BYTES;
        int end = Math.min(bytes.length, start + MAX_CHUNK_BYTES);
        return Arrays.copyOfRange(bytes, start, end);
    }

    static void writeChunkBytes(RegistryFriendlyByteBuf buf, byte[] bytes)
    {
        // Null is written as a zero-length chunk.
        byte[] value = bytes == null ? new byte[0] : bytes;
        buf.writeVarInt(value.length);
        buf.writeBytes(value);
    }

    static byte[] readChunkBytes(RegistryFriendlyByteBuf buf)
    {
        int size = buf.readVarInt();
        // The size is checked before allocating, so a bad length prefix cannot make the reader
        // allocate more than 8192 bytes.
        if (size < 0 || size > MAX_CHUNK_BYTES)
        {
            throw new IllegalArgumentException("Developer asset chunk exceeds maximum size: " + size);
        }
        byte[] bytes = new byte[size];
        buf.readBytes(bytes);
        return bytes;
    }

    static final class Assembler<K>
    {
        private final Map<K, Assembly> assemblies = new HashMap<>();

        Optional<DeveloperAsset> accept(K key, DeveloperAsset.Kind kind, String fileName, int totalBytes, int chunkIndex, int totalChunks, byte[] bytes)
        {
            purgeExpired();
            fileName = DeveloperAsset.cleanFileName(fileName);
            // Any invalid field also drops the partial assembly under this key, so the whole
            // transfer has to start again; the total is capped at 4194304 bytes.
            if (key == null || fileName.isBlank() || totalBytes <= 0 || totalBytes > 4194304
                    || totalChunks <= 0 || totalChunks > MAX_CHUNKS || chunkIndex < 0 || chunkIndex >= totalChunks
                    || bytes == null || bytes.length > MAX_CHUNK_BYTES)
            {
                assemblies.remove(key);
                return Optional.empty();
            }
            // Every chunk except the last must be exactly 8192 bytes, and the last must hold the
            // remainder; for 20000 bytes in 3 chunks, indexes 0 and 1 need 8192 and index 2 needs
            // 3616.
            int expectedSize = expectedChunkSize(totalBytes, chunkIndex, totalChunks);
            if (bytes.length != expectedSize)
            {
                assemblies.remove(key);
                return Optional.empty();
            }
            Assembly assembly = assemblies.get(key);
            // A chunk whose kind, name, size or count differs from the stored assembly replaces it
            // with a new one, throwing away the chunks received so far.
            if (assembly == null || !assembly.matches(kind, fileName, totalBytes, totalChunks))
            {
                assembly = new Assembly(kind, fileName, totalBytes, totalChunks);
                assemblies.put(key, assembly);
            }

            Optional<DeveloperAsset> asset = assembly.accept(chunkIndex, bytes);
            if (asset.isPresent())
            {
                // A completed asset frees its slot, so a later chunk with the same key starts a
                // fresh assembly.
                assemblies.remove(key);
            }
            return asset;
        }

        void clearIf(Predicate<K> predicate)
        {
            // A null predicate clears nothing.
            if (predicate == null)
            {
                return;
            }
            assemblies.keySet().removeIf(predicate);
        }

        private void purgeExpired()
        {
            long now = System.nanoTime();
            assemblies.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedNanos > EXPIRE_NANOS);
        }
    }

    private static int expectedChunkSize(int totalBytes, int chunkIndex, int totalChunks)
    {
        if (chunkIndex == totalChunks - 1)
        {
            // The remainder after the full chunks before the last one; it is negative when
            // totalBytes is smaller than those full chunks, so no chunk length can match it.
            return totalBytes - MAX_CHUNK_BYTES * chunkIndex;
        }
        return MAX_CHUNK_BYTES;
    }

    private static final class Assembly
    {
        private final DeveloperAsset.Kind kind;
        private final String fileName;
        private final int totalBytes;
        private final int totalChunks;
        /**
         * One slot per chunk index; null means that index has not arrived yet.
         */
        private final byte[][] chunks;
        private int receivedChunks;
        private int receivedBytes;
        /**
         * Refreshed on every accept call; purgeExpired compares it with EXPIRE_NANOS.
         */
        private long lastTouchedNanos = System.nanoTime();

        private Assembly(DeveloperAsset.Kind kind, String fileName, int totalBytes, int totalChunks)
        {
            this.kind = kind == null ? DeveloperAsset.Kind.CARD_ART : kind;
            this.fileName = fileName;
            this.totalBytes = totalBytes;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        private boolean matches(DeveloperAsset.Kind otherKind, String otherFileName, int otherTotalBytes, int otherTotalChunks)
        {
            return this.kind == (otherKind == null ? DeveloperAsset.Kind.CARD_ART : otherKind)
                    && this.fileName.equals(otherFileName)
                    && this.totalBytes == otherTotalBytes
                    && this.totalChunks == otherTotalChunks;
        }

        private Optional<DeveloperAsset> accept(int chunkIndex, byte[] bytes)
        {
            this.lastTouchedNanos = System.nanoTime();
            // Only the first copy of a chunk index is stored, so duplicates never inflate the
            // counters; copying also keeps later changes to the caller's array out of the
            // assembly.
            if (this.chunks[chunkIndex] == null)
            {
                this.chunks[chunkIndex] = Arrays.copyOf(bytes, bytes.length);
                this.receivedChunks++;
                this.receivedBytes += bytes.length;
            }
            // Both counters must reach their totals before the chunks are joined; the null check
            // in the loop below returns empty if any slot is still missing.
            if (this.receivedChunks != this.totalChunks || this.receivedBytes != this.totalBytes)
            {
                return Optional.empty();
            }

            byte[] complete = new byte[this.totalBytes];
            int offset = 0;
            for (byte[] chunk : this.chunks)
            {
                if (chunk == null)
                {
                    return Optional.empty();
                }
                System.arraycopy(chunk, 0, complete, offset, chunk.length);
                offset += chunk.length;
            }
            DeveloperAsset asset = new DeveloperAsset(this.kind, this.fileName, complete);
            // The rebuilt asset is returned only if valid() accepts it; otherwise the assembly
            // stays in the map until it expires or is replaced.
            return asset.valid() ? Optional.of(asset) : Optional.empty();
        }
    }
}
