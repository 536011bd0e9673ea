/*
 * Supplies stomp wave animation settings read from a JSON resource through the client resource
 * manager. Any field that is missing or of the wrong type falls back to its built-in default, and
 * the whole set falls back when the resource is absent or cannot be parsed. current() loads one
 * instance lazily and caches it. reload() replaces the cache and releases the old and new textures
 * from the texture manager. Every instance passes through the constructor's clamping, so callers
 * only see normalised values.
 */
package com.talrilia.moonspire.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

public final class StompWaveAnimationConfig {
    private static final ResourceLocation CONFIG_RESOURCE = ResourceLocation.fromNamespaceAndPath("moonspire",
            "battle_animations/stomp_wave.json");
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath("moonspire",
            "textures/gui/animations/stomp_wave.png");
    /**
     * Null until the first current() or reload() call.
     */
    private static StompWaveAnimationConfig cached;

    private final ResourceLocation texture;
    private final float startRadius;
    private final float endRadius;
    private final float yOffset;
    private final float alpha;
    private final int red;
    private final int green;
    private final int blue;
    private final float rotationDegrees;
    private final float rotationSpeedDegrees;
    private final int layerCount;
    private final float layerDelay;
    private final float layerAlphaFalloff;

    /**
     * Clamps on construction: start radius at least 0.01, end radius at least the start, alpha and
     * falloff within 0 to 1, colour channels within 0 to 255, layers within 1 to 4, delay within 0
     * to 0.85. Example: start 2 with end 1 gives end 2. Offset and the rotation values pass
     * through unchanged.
     */
    private StompWaveAnimationConfig(ResourceLocation texture, float startRadius, float endRadius, float yOffset,
            float alpha, int red, int green, int blue, float rotationDegrees, float rotationSpeedDegrees,
            int layerCount, float layerDelay, float layerAlphaFalloff) {
        this.texture = texture;
        this.startRadius = Math.max(0.01F, startRadius);
        this.endRadius = Math.max(this.startRadius, endRadius);
        this.yOffset = yOffset;
        this.alpha = Mth.clamp(alpha, 0.0F, 1.0F);
        this.red = Mth.clamp(red, 0, 255);
        this.green = Mth.clamp(green, 0, 255);
        this.blue = Mth.clamp(blue, 0, 255);
        this.rotationDegrees = rotationDegrees;
        this.rotationSpeedDegrees = rotationSpeedDegrees;
        this.layerCount = Mth.clamp(layerCount, 1, 4);
        this.layerDelay = Mth.clamp(layerDelay, 0.0F, 0.85F);
        this.layerAlphaFalloff = Mth.clamp(layerAlphaFalloff, 0.0F, 1.0F);
    }

    public static StompWaveAnimationConfig current() {
        if (cached == null) {
            cached = load();
        }
        return cached;
    }

    public static void reload() {
        // The old texture is captured before the cache is replaced, because after load() only the
        // new one remains reachable.
        ResourceLocation oldTexture = cached == null ? null : cached.texture;
        cached = load();
        refreshTexture(oldTexture);
        // The new texture is released too, but only when it differs from the old one or there was
        // none, so a single texture is never released twice.
        if (oldTexture == null || !oldTexture.equals(cached.texture)) {
            refreshTexture(cached.texture);
        }
    }

    public ResourceLocation texture() {
        return texture;
    }

    public float startRadius() {
        return startRadius;
    }

    public float endRadius() {
        return endRadius;
    }

    public float yOffset() {
        return yOffset;
    }

    public float alpha() {
        return alpha;
    }

    public int red() {
        return red;
    }

    public int green() {
        return green;
    }

    public int blue() {
        return blue;
    }

    public float rotationDegrees() {
        return rotationDegrees;
    }

    public float rotationSpeedDegrees() {
        return rotationSpeedDegrees;
    }

    public int layerCount() {
        return layerCount;
    }

    public float layerDelay() {
        return layerDelay;
    }

    public float layerAlphaFalloff() {
        return layerAlphaFalloff;
    }

    private static StompWaveAnimationConfig load() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client or resource manager the defaults are returned and nothing is read.
        if (minecraft == null || minecraft.getResourceManager() == null) {
            return defaults();
        }
        try {
            Optional<Resource> resource = minecraft.getResourceManager().getResource(CONFIG_RESOURCE);
            if (resource.isPresent()) {
                try (InputStream input = resource.get().open()) {
                    String raw = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                    // A root that is not a JSON object makes getAsJsonObject throw, which the
                    // catch below turns into defaults, the same as read and parse errors.
                    return fromJson(JsonParser.parseString(raw).getAsJsonObject());
                }
            }
        } catch (IOException | RuntimeException ignored) {
            return defaults();
        }
        return defaults();
    }

    private static void refreshTexture(ResourceLocation texture) {
        if (texture == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) {
            return;
        }
        try {
            // Runtime failures while releasing are ignored, so a reload still finishes.
            minecraft.getTextureManager().release(texture);
        } catch (RuntimeException ignored) {
        }
    }

    private static StompWaveAnimationConfig defaults() {
        // Arguments follow the constructor order, ending with layer count 2, delay 0.18 and
        // falloff 0.62.
        return new StompWaveAnimationConfig(DEFAULT_TEXTURE, 0.45F, 4.5F, 0.035F, 0.82F, 255, 255, 255,
                0.0F, 16.0F, 2, 0.18F, 0.62F);
    }

    private static StompWaveAnimationConfig fromJson(JsonObject root) {
        // Each field read below falls back to the matching default on its own, so a file may set
        // only some keys.
        StompWaveAnimationConfig defaults = defaults();
        if (root == null) {
            return defaults;
        }
        return new StompWaveAnimationConfig(
                resource(root, "texture", defaults.texture),
                number(root, "startRadius", defaults.startRadius),
                number(root, "endRadius", defaults.endRadius),
                number(root, "yOffset", defaults.yOffset),
                number(root, "alpha", defaults.alpha),
                integer(root, "red", defaults.red),
                integer(root, "green", defaults.green),
                integer(root, "blue", defaults.blue),
                number(root, "rotationDegrees", defaults.rotationDegrees),
                number(root, "rotationSpeedDegrees", defaults.rotationSpeedDegrees),
                integer(root, "layerCount", defaults.layerCount),
                number(root, "layerDelay", defaults.layerDelay),
                number(root, "layerAlphaFalloff", defaults.layerAlphaFalloff));
    }

    private static ResourceLocation resource(JsonObject root, String key, ResourceLocation fallback) {
        // A value that is not a string or cannot be parsed as a resource location yields the
        // fallback.
        if (!root.has(key)) {
            return fallback;
        }
        try {
            return ResourceLocation.parse(root.get(key).getAsString());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float number(JsonObject root, String key, float fallback) {
        // Reading a value of the wrong type, such as an object or array, throws and yields the
        // fallback instead of failing the whole load.
        if (!root.has(key)) {
            return fallback;
        }
        try {
            return root.get(key).getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject root, String key, int fallback) {
        // Same fallback handling as number, using Gson's integer conversion; the result is still
        // clamped later by the constructor.
        if (!root.has(key)) {
            return fallback;
        }
        try {
            return root.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
