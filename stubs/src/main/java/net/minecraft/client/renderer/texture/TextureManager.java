// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: which textures are loaded; nothing is drawn.
package net.minecraft.client.renderer.texture;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Set<ResourceLocation> loaded = new HashSet<>();

    public void release(ResourceLocation location) {
        loaded.remove(location);
    }

    public void load(ResourceLocation location) {
        loaded.add(location);
    }

    public boolean isLoaded(ResourceLocation location) {
        return loaded.contains(location);
    }
}
