package com.talrilia.moonspire.network;

import com.talrilia.moonspire.developer.DeveloperAsset;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client asks for the developer center. It names the assets it already holds (asset key to
 * fingerprint), so the server sends only the images that are new or changed.
 */
public record RequestDeveloperCenterPayload(Map<String, String> cachedAssetFingerprints) implements CustomPacketPayload {
    private static final int MAX_KEY_LENGTH = 160;
    private static final int MAX_FINGERPRINT_LENGTH = 64;
    public static final Type<RequestDeveloperCenterPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "request_developer_center"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDeveloperCenterPayload> STREAM_CODEC =
            StreamCodec.of(RequestDeveloperCenterPayload::write, RequestDeveloperCenterPayload::read);

    public RequestDeveloperCenterPayload {
        cachedAssetFingerprints = Map.copyOf(cachedAssetFingerprints == null ? Map.of() : cachedAssetFingerprints);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestDeveloperCenterPayload payload, IPayloadContext context) {
        // Only server players with permission level 2 or higher get the data; others are dropped
        // with no reply, as the save handlers do.
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.enqueueWork(() -> SaveDeveloperDataPayload.syncCurrentDeveloperData(player, true, payload.cachedAssetFingerprints));
    }

    private static void write(RegistryFriendlyByteBuf buf, RequestDeveloperCenterPayload payload) {
        buf.writeVarInt(payload.cachedAssetFingerprints.size());
        for (Map.Entry<String, String> entry : payload.cachedAssetFingerprints.entrySet()) {
            buf.writeUtf(entry.getKey(), MAX_KEY_LENGTH);
            buf.writeUtf(entry.getValue(), MAX_FINGERPRINT_LENGTH);
        }
    }

    private static RequestDeveloperCenterPayload read(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // Bounded before the loop, so a bad count fails at once; no client holds more assets than
        // a sync can carry.
        if (size < 0 || size > DeveloperAsset.MAX_ASSETS) {
            throw new IllegalArgumentException("Developer asset fingerprint count out of range: " + size);
        }
        Map<String, String> fingerprints = new HashMap<>();
        for (int i = 0; i < size; i++) {
            fingerprints.put(buf.readUtf(MAX_KEY_LENGTH), buf.readUtf(MAX_FINGERPRINT_LENGTH));
        }
        return new RequestDeveloperCenterPayload(fingerprints);
    }
}
