// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LightTexture: block and sky light packed into a vertex.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Block and sky light both at 15. */
    public static final int FULL_BRIGHT = 15728880;
}
