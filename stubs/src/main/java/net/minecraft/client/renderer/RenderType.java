// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType: a way of drawing a batch of vertices.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType LINES = new RenderType();

    public static RenderType lines() {
        return LINES;
    }
}
