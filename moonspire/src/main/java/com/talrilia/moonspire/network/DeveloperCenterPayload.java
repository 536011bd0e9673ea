package com.talrilia.moonspire.network;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.client.CardRenderHelper;
import com.talrilia.moonspire.client.MoonSpireClientWarmup;
import com.talrilia.moonspire.client.developer.DeveloperCenterScreen;
import com.talrilia.moonspire.developer.DeveloperAsset;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The developer data in one piece, for data small enough to need no chunks. The server sends it in
 * DeveloperCenterSyncChunkPayload slices; both end in apply, which is where the client takes the
 * data in.
 */
public record DeveloperCenterPayload(boolean allowed, String json, boolean openScreen) implements CustomPacketPayload {
    private static final int MAX_JSON_LENGTH = 8 * 1024 * 1024;
    /**
     * Asset key to fingerprint of every asset this client has written, sent back with the next
     * request so the server skips them. Touched on the client thread only.
     */
    private static final Map<String, String> CACHED_ASSET_FINGERPRINTS = new HashMap<>();

    public static final Type<DeveloperCenterPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "developer_center"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperCenterPayload> STREAM_CODEC =
            StreamCodec.of(DeveloperCenterPayload::write, DeveloperCenterPayload::read);

    public DeveloperCenterPayload {
        json = json == null ? "" : json;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperCenterPayload payload, IPayloadContext context) {
        // The all-zero id marks data that answers no save, as the chunked sync does.
        apply(payload.allowed, payload.json, payload.openScreen, new UUID(0L, 0L), Map.of(), false, false, "");
    }

    /**
     * Takes developer data the server sent. Without permission the center closes. Otherwise an open
     * center takes the data (and the answer to its save), or a new one opens when the server asked
     * for it. roomReplacementIds needs no handling here: a saved built-in room's fork takes the
     * built-in's place in the list, so the center stays on it.
     */
    public static void apply(boolean allowed, String json, boolean openScreen, UUID sourceSaveId, Map<String, String> roomReplacementIds,
                             boolean saveAck, boolean saveAccepted, String saveStatusKey) {
        Minecraft minecraft = Minecraft.getInstance();
        DeveloperCenterScreen open = minecraft.screen instanceof DeveloperCenterScreen screen ? screen : null;
        if (!allowed) {
            if (open != null) {
                minecraft.setScreen(null);
            }
            return;
        }
        DeveloperData data;
        try {
            // The stored form the server sends; built-in rooms hold their defaults.
            data = DeveloperData.fromJson(json);
        } catch (RuntimeException exception) {
            MoonSpire.LOGGER.warn("Ignoring unreadable Moon Spire developer data from the server.", exception);
            return;
        }
        // The card art, faces and icons the data names load now, not on the center's first frames.
        MoonSpireClientWarmup.warmupDeveloperData(data);
        if (open != null) {
            open.receive(data, openScreen, sourceSaveId, saveAck, saveAccepted, saveStatusKey);
        } else if (openScreen) {
            minecraft.setScreen(new DeveloperCenterScreen(data));
        }
    }

    /**
     * Writes an asset the server sent into this game's developer folders, where the renderers read
     * images, and replaces a texture already loaded from that file.
     */
    public static void cacheAssetForThisClient(DeveloperAsset asset) {
        if (asset == null || !asset.valid()) {
            return;
        }
        try {
            Path target = asset.targetPath();
            Files.createDirectories(target.getParent());
            Files.write(target, asset.bytes());
            CACHED_ASSET_FINGERPRINTS.put(asset.key(), DeveloperDataManager.assetFingerprint(asset));
            CardRenderHelper.preloadCustomTextureNow(asset.fileName(), target.getParent(), asset.bytes());
        } catch (IOException exception) {
            MoonSpire.LOGGER.warn("Failed to cache Moon Spire developer asset {}.", asset.key(), exception);
        }
    }

    /**
     * What the next request reports. More than one sync can carry is reported as nothing, so the
     * server simply sends every asset again.
     */
    public static Map<String, String> cachedAssetFingerprints() {
        return CACHED_ASSET_FINGERPRINTS.size() > DeveloperAsset.MAX_ASSETS ? Map.of() : Map.copyOf(CACHED_ASSET_FINGERPRINTS);
    }

    private static void write(RegistryFriendlyByteBuf buf, DeveloperCenterPayload payload) {
        buf.writeBoolean(payload.allowed);
        buf.writeUtf(payload.json, MAX_JSON_LENGTH);
        buf.writeBoolean(payload.openScreen);
    }

    private static DeveloperCenterPayload read(RegistryFriendlyByteBuf buf) {
        boolean allowed = buf.readBoolean();
        String json = buf.readUtf(MAX_JSON_LENGTH);
        return new DeveloperCenterPayload(allowed, json, buf.readBoolean());
    }
}
