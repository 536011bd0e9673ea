// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: the textures made in memory;
// nothing is drawn.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> registered = new HashMap<>();

    public void release(ResourceLocation location) {
        AbstractTexture texture = registered.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    /** Takes over a texture made in memory under the location; one registered there before is closed. */
    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = registered.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }
}
