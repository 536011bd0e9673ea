/*
 * Splits a developer asset into chunked client-to-server packets and, on the server, reassembles
 * them into a finished asset that is handed to SaveDeveloperDataPayload.acceptUploadedAsset. send
 * emits one payload per chunk index; handle checks the sender's permission level, then feeds each
 * chunk into a single static assembler keyed by player, save, kind and file name. clear drops
 * every pending upload for one player's save, and write and read define the wire layout.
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

public record DeveloperAssetUploadPayload(UUID saveId, DeveloperAsset.Kind kind, String fileName, int totalBytes, int chunkIndex, int totalChunks, byte[] bytes) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeveloperAssetUploadPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "developer_asset_upload"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperAssetUploadPayload> STREAM_CODEC = StreamCodec.of(DeveloperAssetUploadPayload::write, DeveloperAssetUploadPayload::read);
    private static final DeveloperAssetChunks.Assembler<UploadKey> ASSEMBLER = new DeveloperAssetChunks.Assembler<>();

    public DeveloperAssetUploadPayload {
        // A null save id becomes a fresh random UUID, so such a chunk keys an upload of its own
        // rather than joining another.
        saveId = saveId == null ? UUID.randomUUID() : saveId;
        kind = kind == null ? DeveloperAsset.Kind.CARD_ART : kind;
        fileName = DeveloperAsset.cleanFileName(fileName);
        // The array is copied so later changes to the caller's array cannot alter the payload.
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperAssetUploadPayload payload, IPayloadContext context) {
        // Chunks from a non-server player or a player below permission level 2 are dropped before
        // anything touches the assembler.
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.enqueueWork(() -> {
            // The sender's UUID is part of the key, so two players uploading the same save, kind
            // and file name fill separate assemblies.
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
            // The assembler returns a value only once the asset is complete; earlier chunks stop
            // here.
            asset.ifPresent(value -> SaveDeveloperDataPayload.acceptUploadedAsset(player, payload.saveId, value));
        });
    }

    public static void send(UUID saveId, DeveloperAsset asset) {
        // A missing id or invalid asset sends nothing at all.
        if (saveId == null || asset == null || !asset.valid()) {
            return;
        }
        byte[] bytes = asset.bytes();
        int totalChunks = DeveloperAssetChunks.totalChunks(bytes);
        // Every packet carries the full byte length and chunk count alongside its own index, so
        // the receiver can size and check the whole upload from any chunk.
        for (int i = 0; i < totalChunks; i++) {
            PacketDistributor.sendToServer(new DeveloperAssetUploadPayload(
                    saveId,
                    asset.kind(),
                    asset.fileName(),
                    bytes.length,
                    i,
                    totalChunks,
                    DeveloperAssetChunks.chunk(bytes, i)
            ));
        }
    }

    static void clear(UUID playerId, UUID saveId) {
        // Matches on player and save only, so pending uploads of every kind and file name for that
        // save are removed.
        ASSEMBLER.clearIf(key -> key.playerId.equals(playerId) && key.saveId.equals(saveId));
    }

    /**
     * The field order here must match read exactly.
     */
    private static void write(RegistryFriendlyByteBuf buf, DeveloperAssetUploadPayload payload) {
        buf.writeUUID(payload.saveId);
        buf.writeEnum(payload.kind);
        buf.writeUtf(payload.fileName, DeveloperAsset.MAX_FILE_NAME_LENGTH);
        buf.writeVarInt(payload.totalBytes);
        buf.writeVarInt(payload.chunkIndex);
        buf.writeVarInt(payload.totalChunks);
        DeveloperAssetChunks.writeChunkBytes(buf, payload.bytes);
    }

    private static DeveloperAssetUploadPayload read(RegistryFriendlyByteBuf buf) {
        UUID saveId = buf.readUUID();
        DeveloperAsset.Kind kind = buf.readEnum(DeveloperAsset.Kind.class);
        String fileName = buf.readUtf(DeveloperAsset.MAX_FILE_NAME_LENGTH);
        int totalBytes = buf.readVarInt();
        int chunkIndex = buf.readVarInt();
        int totalChunks = buf.readVarInt();
        byte[] bytes = DeveloperAssetChunks.readChunkBytes(buf);
        return new DeveloperAssetUploadPayload(saveId, kind, fileName, totalBytes, chunkIndex, totalChunks, bytes);
    }

    private record UploadKey(UUID playerId, UUID saveId, DeveloperAsset.Kind kind, String fileName) {
    }
}
