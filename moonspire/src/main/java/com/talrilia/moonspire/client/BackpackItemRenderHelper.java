/*
 * Draws backpack material icons, stack counts and tooltips with GuiGraphics. Both material tooltip
 * methods use an unknown-material title for a null or empty stack and pass a fixed description to
 * renderTooltip. renderTooltip wraps that description, sizes and clamps a dark panel to the
 * screen, and draws it far in front of other content. Icon and tooltip drawing call
 * CardRenderHelper.clearBatchedItemArtDepth before drawing further layers.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class BackpackItemRenderHelper {
    private BackpackItemRenderHelper() {
    }

    static void renderMaterialTooltip(GuiGraphics graphics, Font font, ItemStack stack, int count,
                                      int screenWidth, int screenHeight, int mouseX, int mouseY, int minY) {
        Component title = stack == null || stack.isEmpty()
                ? Component.translatable("screen.moonspire.material.unknown")
                : stack.getHoverName();
        renderTooltip(graphics, font, title,
                Component.translatable("screen.moonspire.material.type"),
                Component.translatable("screen.moonspire.material.description"),
                screenWidth, screenHeight, mouseX, mouseY, minY);
    }

    static void renderMaterialCostTooltip(GuiGraphics graphics, Font font, ItemStack stack,
                                          int owned, int needed, int screenWidth, int screenHeight,
                                          int mouseX, int mouseY, int minY) {
        Component title = stack == null || stack.isEmpty()
                ? Component.translatable("screen.moonspire.material.unknown")
                : stack.getHoverName();
        // The subtitle passes the owned and needed counts as arguments to the translation key.
        renderTooltip(graphics, font, title,
                Component.translatable("screen.moonspire.card_forge.material_count", owned, needed),
                Component.translatable("screen.moonspire.material.description"),
                screenWidth, screenHeight, mouseX, mouseY, minY);
    }

    /**
     * Scales the item from its 16-pixel size to size, so size 32 gives scale 2; an empty stack or
     * a non-positive size draws nothing.
     */
    static void renderItemIcon(GuiGraphics graphics, Font font, ItemStack stack, int x, int y, int size, int count) {
        if (stack == null || stack.isEmpty() || size <= 0) {
            return;
        }
        // Push and pop keep the translate and scale from affecting later draws.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        float scale = size / 16.0F;
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.renderFakeItem(stack, 0, 0);
        graphics.pose().popPose();
        CardRenderHelper.clearBatchedItemArtDepth(graphics);
        renderStackCount(graphics, font, count, x, y, size);
    }

    static void renderStackCount(GuiGraphics graphics, Font font, int count, int x, int y, int size) {
        // Counts of one or less draw no number.
        if (count <= 1 || size <= 0) {
            return;
        }
        String text = Integer.toString(count);
        float scale = size / 16.0F;
        graphics.pose().pushPose();
        // A z of 200 places the number above the item drawn at the same spot.
        graphics.pose().translate(x, y, 200.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // The text is right-aligned to x 17 at y 9 in unscaled 16-pixel space, which puts it in
        // the icon's lower-right corner after scaling.
        graphics.drawString(font, text, 17 - font.width(text), 9, 0xFFFFFFFF, true);
        graphics.pose().popPose();
    }

    static void renderTooltip(GuiGraphics graphics, Font font, Component title, Component subtitle, Component description,
                              int screenWidth, int screenHeight, int mouseX, int mouseY, int minY) {
        // Width is the screen width minus 24, clamped to 120 to 220: a 200-pixel screen gives 176,
        // and a 100-pixel screen still gives 120.
        int tooltipW = Math.min(220, Math.max(120, screenWidth - 24));
        List<FormattedCharSequence> descriptionLines = font.split(
                description == null ? Component.empty() : description,
                tooltipW - 24
        );
        // At least one line is reserved, so an empty description still gets room.
        int max = Math.max(1, descriptionLines.size());
        Objects.requireNonNull(font);
        // The base of 44 covers padding, title and subtitle, and each line adds 9, so two lines
        // give 62.
        int tooltipH = 44 + max * 9;
        // The panel opens 14 pixels right of and below the cursor, pulled back to keep an 8-pixel
        // margin at the right and bottom. The lower bounds of 8 and minY are applied last, so they
        // win on small screens.
        int x = Math.min(screenWidth - tooltipW - 8, mouseX + 14);
        int y = Math.min(screenHeight - tooltipH - 8, mouseY + 14);
        x = Math.max(8, x);
        y = Math.max(minY, y);
        CardRenderHelper.clearBatchedItemArtDepth(graphics);
        graphics.pose().pushPose();
        // A z of 1500 lifts the tooltip above items and other screen content.
        graphics.pose().translate(0.0F, 0.0F, 1500.0F);
        // finally pops the pose even if drawing throws, keeping the pose stack balanced.
        try {
            MoonSpireUiTextures.drawDarkPanel(graphics, x, y, tooltipW, tooltipH);
            graphics.drawString(font, title == null ? Component.empty() : title, x + 12, y + 10, 0xFFFFEAC2, false);
            graphics.drawString(font, subtitle == null ? Component.empty() : subtitle, x + 12, y + 24, 0xFFC8B188, false);
            // Description lines start at y+39, below the subtitle at y+24, and are spaced 9 pixels
            // apart.
            int lineY = y + 39;
            for (int i = 0; i < descriptionLines.size(); i++) {
                graphics.drawString(font, descriptionLines.get(i), x + 12, lineY + i * 9, 0xFFE8DED2, false);
            }
        } finally {
            graphics.pose().popPose();
        }
    }
}
