// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: which textures are loaded; nothing is drawn.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Set<ResourceLocation> loaded = new HashSet<>();
    private final Map<ResourceLocation, AbstractTexture> registered = new HashMap<>();

    public void release(ResourceLocation location) {
        loaded.remove(location);
        AbstractTexture texture = registered.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    public void load(ResourceLocation location) {
        loaded.add(location);
    }

    /** Takes over a texture made in memory under the location; one registered there before is closed. */
    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = registered.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
        loaded.add(location);
    }
}
