/*
 * Carries one chunk of a developer asset to the client. Once every chunk of a transfer has
 * arrived, the rebuilt asset is cached through DeveloperCenterPayload. Chunks are keyed by sync
 * id, kind and cleaned file name in one static Assembler, so several assets under one sync id
 * assemble side by side and clear drops them all.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.developer.DeveloperAsset;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeveloperAssetSyncPayload(UUID syncId, DeveloperAsset.Kind kind, String fileName, int totalBytes, int chunkIndex,
                                        int totalChunks, byte[] bytes) implements CustomPacketPayload {
    public static final Type<DeveloperAssetSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "developer_asset_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperAssetSyncPayload> STREAM_CODEC =
            StreamCodec.of(DeveloperAssetSyncPayload::write, DeveloperAssetSyncPayload::read);

    private static final DeveloperAssetChunks.Assembler<SyncKey> ASSEMBLER =
            new DeveloperAssetChunks.Assembler<>();

    public DeveloperAssetSyncPayload {
        // A missing sync id gets a random one, so such a chunk can never join an existing
        // transfer.
        syncId = syncId == null ? UUID.randomUUID() : syncId;
        kind = kind == null ? DeveloperAsset.Kind.CARD_ART : kind;
        fileName = DeveloperAsset.cleanFileName(fileName);
        // The array is copied, so the caller can reuse its buffer after building the payload.
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperAssetSyncPayload payload, IPayloadContext context) {
        SyncKey key = new SyncKey(payload.syncId, payload.kind, payload.fileName);
        Optional<DeveloperAsset> asset = ASSEMBLER.accept(
                key,
                payload.kind,
                payload.fileName,
                payload.totalBytes,
                payload.chunkIndex,
                payload.totalChunks,
                payload.bytes
        );
        // Nothing happens until the final chunk completes a valid asset; earlier chunks only fill
        // the assembler.
        asset.ifPresent(DeveloperCenterPayload::cacheAssetForThisClient);
    }

    static void clear(UUID syncId) {
        ASSEMBLER.clearIf(key -> key.syncId.equals(syncId));
    }

    private static void write(RegistryFriendlyByteBuf buf, DeveloperAssetSyncPayload payload) {
        buf.writeUUID(payload.syncId);
        buf.writeEnum(payload.kind);
        // The name is capped at 128 characters on both sides, and writeUtf throws for a longer
        // string. The field order here must match read exactly.
        buf.writeUtf(payload.fileName, 128);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    private static DeveloperAssetSyncPayload read(RegistryFriendlyByteBuf buf) {
        UUID syncId = buf.readUUID();
        DeveloperAsset.Kind kind = buf.readEnum(DeveloperAsset.Kind.class);
        String fileName = buf.readUtf(128);
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        // readChunkBytes rejects a chunk above MAX_CHUNK_BYTES before the constructor runs.
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new DeveloperAssetSyncPayload(syncId, kind, fileName, totalBytes, chunkIndex, totalChunks, bytes);
    }

    /**
     * Record equality lets chunks with the same id, kind and name land in the same assembly.
     */
    private record SyncKey(UUID syncId, DeveloperAsset.Kind kind, String fileName) {
    }
}
