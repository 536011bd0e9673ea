// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.OverlayTexture: the hurt and white-flash tint
// of entities, packed into a vertex.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No tint: (u 0, v 10) packed. */
    public static final int NO_OVERLAY = 655360;
}
