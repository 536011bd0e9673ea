// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants: GLFW's key codes under Minecraft's names.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;

    private InputConstants() {
    }
}
