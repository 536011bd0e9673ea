package com.talrilia.moonspire.client.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The dimming layer under a modal: it is lifted above everything a screen draws (screens use depths
 * up to 1100) and stays below the modal itself (1200).
 */
public final class MoonSpireModalLayer {
    private static final float OVERLAY_Z = 1150.0F;
    private static final int OVERLAY_COLOR = 0xB0000000;

    private MoonSpireModalLayer() {
    }

    public static void drawTopmostOverlay(GuiGraphics graphics, int width, int height) {
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, OVERLAY_Z);
        graphics.fill(0, 0, width, height, OVERLAY_COLOR);
        graphics.pose().popPose();
    }
}
