/*
 * Carries one slice of a developer asset from client to server and rebuilds the asset there. send
 * splits an asset's bytes into numbered chunks and sends each chunk as its own packet. On the
 * server, handle checks the sender's permission and feeds each chunk into a shared static
 * assembler, keyed by player, save, kind and file name. Once the assembler returns a whole asset,
 * it is handed to SaveDeveloperDataPayload for that save. clear drops the pending pieces for one
 * player and save.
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

public record DeveloperAssetUploadPayload(
        UUID saveId,
        DeveloperAsset.Kind kind,
        String fileName,
        int totalBytes,
        int chunkIndex,
        int totalChunks,
        byte[] bytes
) implements CustomPacketPayload {
    public static final Type<DeveloperAssetUploadPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "developer_asset_upload")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperAssetUploadPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            DeveloperAssetUploadPayload::read
    );

    /**
     * One assembler holds partial uploads for every player; UploadKey keeps them apart, so two
     * players uploading a file with the same name to the same save never share chunks.
     */
    private static final DeveloperAssetChunks.Assembler<UploadKey> ASSEMBLER = new DeveloperAssetChunks.Assembler<>();

    /**
     * Normalizes the fields so encoding and handling never see null. A missing save id becomes a
     * fresh random UUID and a missing kind defaults to card art. The byte array is copied, so
     * later changes to the caller's array do not alter the packet.
     */
    public DeveloperAssetUploadPayload {
        saveId = saveId == null ? UUID.randomUUID() : saveId;
        kind = kind == null ? DeveloperAsset.Kind.CARD_ART : kind;
        fileName = DeveloperAsset.cleanFileName(fileName);
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperAssetUploadPayload payload, IPayloadContext context) {
        // Only server players with permission level 2 or higher may upload; anything else is
        // dropped silently before it touches the assembler.
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }

        UploadKey key = new UploadKey(player.getUUID(), payload.saveId, payload.kind, payload.fileName);
        Optional<DeveloperAsset> asset = ASSEMBLER.accept(
                key,
                payload.kind,
                payload.fileName,
                payload.totalBytes,
                payload.chunkIndex,
                payload.totalChunks,
                payload.bytes
        );
        // accept returns empty until the last missing chunk arrives, so only the completing packet
        // stores the asset.
        asset.ifPresent(value -> SaveDeveloperDataPayload.acceptUploadedAsset(player, payload.saveId, value));
    }

    public static void send(UUID saveId, DeveloperAsset asset) {
        if (saveId == null || asset == null || !asset.valid()) {
            return;
        }

        byte[] bytes = asset.bytes();
        int totalChunks = DeveloperAssetChunks.totalChunks(bytes);
        // Each chunk index from 0 to totalChunks - 1 is sent once, and every packet repeats the
        // total byte and chunk counts alongside its own index.
        for (int chunk = 0; chunk < totalChunks; chunk++) {
            PacketDistributor.sendToServer(
                    new DeveloperAssetUploadPayload(
                            saveId,
                            asset.kind(),
                            asset.fileName(),
                            bytes.length,
                            chunk,
                            totalChunks,
                            DeveloperAssetChunks.chunk(bytes, chunk)
                    )
            );
        }
    }

    static void clear(UUID playerId, UUID saveId) {
        ASSEMBLER.clearIf(key -> key.playerId.equals(playerId) && key.saveId.equals(saveId));
    }

    /**
     * Field order here must match read exactly, and the file name is held to the same
     * 128-character limit on both sides.
     */
    private static void write(RegistryFriendlyByteBuf buf, DeveloperAssetUploadPayload payload) {
        buf.writeUUID(payload.saveId);
        buf.writeEnum(payload.kind);
        buf.writeUtf(payload.fileName, 128);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    private static DeveloperAssetUploadPayload read(RegistryFriendlyByteBuf buf) {
        UUID saveId = buf.readUUID();
        DeveloperAsset.Kind kind = buf.readEnum(DeveloperAsset.Kind.class);
        String fileName = buf.readUtf(128);
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new DeveloperAssetUploadPayload(saveId, kind, fileName, totalBytes, chunkIndex, totalChunks, bytes);
    }

    private record UploadKey(UUID playerId, UUID saveId, DeveloperAsset.Kind kind, String fileName) {
    }
}
