// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType: a way of drawing a batch of vertices.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType LINES = new RenderType();

    public static RenderType lines() {
        return LINES;
    }

    /** Textured, see-through quads; the stand-in draws no texture, so each call is a batch of its own. */
    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType();
    }
}
