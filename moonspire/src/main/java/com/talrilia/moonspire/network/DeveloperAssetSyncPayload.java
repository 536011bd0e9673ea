/*
 * Sends a developer asset to one player as a series of chunk payloads and rebuilds it where the
 * payloads are handled. sendToPlayer slices the asset with DeveloperAssetChunks and sends one
 * payload per chunk, all with the same syncId. handle feeds each arriving chunk to a static
 * Assembler keyed by sync id, kind and file name, and passes a finished asset to
 * DeveloperCenterPayload.cacheAssetForThisClient. clear drops partial transfers for a single sync
 * id.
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
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeveloperAssetSyncPayload(UUID syncId, DeveloperAsset.Kind kind, String fileName, int totalBytes, int chunkIndex, int totalChunks, byte[] bytes) implements CustomPacketPayload
{
    public static final Type<DeveloperAssetSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "developer_asset_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperAssetSyncPayload> STREAM_CODEC =
            StreamCodec.of(DeveloperAssetSyncPayload::write, DeveloperAssetSyncPayload::read);
    /**
     * Holds partial transfers between packets; this one static instance serves every payload
     * handled in the process.
     */
    private static final DeveloperAssetChunks.Assembler<SyncKey> ASSEMBLER = new DeveloperAssetChunks.Assembler<>();

    /**
     * Normalizes fields: a null id becomes random, a null kind becomes CARD_ART, the file name is
     * cleaned, and the bytes are copied so later changes to the caller's array cannot alter the
     * payload.
     */
    public DeveloperAssetSyncPayload
    {
        syncId = syncId == null ? UUID.randomUUID() : syncId;
        kind = kind == null ? DeveloperAsset.Kind.CARD_ART : kind;
        fileName = DeveloperAsset.cleanFileName(fileName);
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(DeveloperAssetSyncPayload payload, IPayloadContext context)
    {
        // Kind and file name are part of the key, so one sync id can carry several assets at the
        // same time without their chunks mixing.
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
        asset.ifPresent(DeveloperCenterPayload::cacheAssetForThisClient);
    }

    public static void sendToPlayer(ServerPlayer player, UUID syncId, DeveloperAsset asset)
    {
        // Nothing is sent for null arguments or for an asset that fails valid().
        if (player == null || syncId == null || asset == null || !asset.valid())
        {
            return;
        }
        byte[] bytes = asset.bytes();
        int totalChunks = DeveloperAssetChunks.totalChunks(bytes);
        for (int i = 0; i < totalChunks; i++)
        {
            // Each payload repeats the kind, name, total length and chunk count so the receiver
            // can check it on its own; a 20000-byte asset goes out as 3 payloads with indexes 0, 1
            // and 2.
            PacketDistributor.sendToPlayer(player, new DeveloperAssetSyncPayload(
                    syncId,
                    asset.kind(),
                    asset.fileName(),
                    bytes.length,
                    i,
                    totalChunks,
                    DeveloperAssetChunks.chunk(bytes, i)
            ));
        }
    }

    static void clear(UUID syncId)
    {
        // Removes every assembly in progress for that sync id, whatever its kind or file name.
        ASSEMBLER.clearIf(key -> key.syncId.equals(syncId));
    }

    private static void write(RegistryFriendlyByteBuf buf, DeveloperAssetSyncPayload payload)
    {
        buf.writeUUID(payload.syncId);
        buf.writeEnum(payload.kind);
        // The file name is limited to MAX_FILE_NAME_LENGTH on both write and read.
        buf.writeUtf(payload.fileName, DeveloperAsset.MAX_FILE_NAME_LENGTH);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    private static DeveloperAssetSyncPayload read(RegistryFriendlyByteBuf buf)
    {
        UUID syncId = buf.readUUID();
        DeveloperAsset.Kind kind = buf.readEnum(DeveloperAsset.Kind.class);
        String fileName = buf.readUtf(DeveloperAsset.MAX_FILE_NAME_LENGTH);
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        // A chunk over 8192 bytes throws during decoding, before handle is ever called.
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new DeveloperAssetSyncPayload(syncId, kind, fileName, totalBytes, chunkIndex, totalChunks, bytes);
    }

    private record SyncKey(UUID syncId, DeveloperAsset.Kind kind, String fileName)
    {
    }
}
