package com.talrilia.moonspire.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's shared UI painters. Panels, scrollbars, slots and tooltips are GUI sprites whose metadata
 * nine-slices them, so one texture serves every size.
 */
public final class MoonSpireUiTextures {
    /** The deck icon of the top info bar: a 32x32 texture. */
    public static final ResourceLocation DISCARD_PILE = ResourceLocation.fromNamespaceAndPath("moonspire", "textures/gui/ui/discard_pile.png");

    private static final ResourceLocation DARK_PANEL = sprite("dark_panel");
    private static final ResourceLocation SCROLLBAR_TRACK = sprite("scrollbar_track");
    private static final ResourceLocation SCROLLBAR_THUMB = sprite("scrollbar_thumb");
    private static final ResourceLocation FORGE_SLOT = sprite("forge_slot");
    private static final ResourceLocation TOOLTIP = sprite("tooltip");
    /** Dims the world or screen behind the mod's full-screen views; the vanilla blur is left out. */
    private static final int OVERLAY_COLOR = 0xA0080608;

    private MoonSpireUiTextures() {
    }

    public static void drawOverlay(GuiGraphics graphics, int width, int height) {
        graphics.fill(0, 0, width, height, OVERLAY_COLOR);
    }

    public static void drawDarkPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.blitSprite(DARK_PANEL, x, y, width, height);
    }

    public static void drawScrollbarTrack(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.blitSprite(SCROLLBAR_TRACK, x, y, width, height);
    }

    public static void drawScrollbarThumb(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.blitSprite(SCROLLBAR_THUMB, x, y, width, height);
    }

    public static void drawForgeSlot(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.blitSprite(FORGE_SLOT, x, y, width, height);
    }

    public static void drawTooltip(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.blitSprite(TOOLTIP, x, y, width, height);
    }

    static ResourceLocation sprite(String name) {
        return ResourceLocation.fromNamespaceAndPath("moonspire", "ui/" + name);
    }
}
