// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.systems.RenderSystem: the stand-in keeps no GPU state, so clearing
// a buffer has nothing to clear.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void clear(int mask, boolean checkError) {
    }
}
