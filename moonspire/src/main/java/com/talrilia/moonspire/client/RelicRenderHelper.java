/*
 * Draws relic icons, stack-count badges and tooltips from a RelicDefinition. The icon and tooltip
 * methods do nothing for a null relic, and the tooltip text comes from the relic's translation
 * keys. The accumulated_power relic gets a description that includes its stacked count.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.relic.RelicDefinition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class RelicRenderHelper {
    private RelicRenderHelper() {
    }

    public static void renderIcon(GuiGraphics graphics, RelicDefinition relic, int x, int y, int size) {
        if (relic == null || size <= 0) {
            return;
        }
        // Scales the whole 16×16 icon texture into a size×size square at x, y.
        graphics.blit(relic.icon(), x, y, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
    }

    /**
     * Converts a bottom-right corner into a 16-pixel square ending there, so right 100 and bottom
     * 50 give a square at 84, 34.
     */
    public static void renderCountBadge(GuiGraphics graphics, Font font, int count, int right, int bottom) {
        renderCountBadge(graphics, font, count, right - 16, bottom - 16, 16);
    }

    public static void renderCountBadge(GuiGraphics graphics, Font font, int count, int x, int y, int size) {
        BackpackItemRenderHelper.renderStackCount(graphics, font, count, x, y, size);
    }

    /**
     * The single-relic tooltip passes a count of 1.
     */
    public static void renderTooltip(GuiGraphics graphics, Font font, RelicDefinition relic, int screenWidth, int screenHeight, int mouseX, int mouseY, int minY) {
        renderTooltip(graphics, font, relic, 1, screenWidth, screenHeight, mouseX, mouseY, minY);
    }

    public static void renderTooltip(GuiGraphics graphics, Font font, RelicDefinition relic, int count, int screenWidth, int screenHeight, int mouseX, int mouseY, int minY) {
        if (relic == null) {
            return;
        }
        BackpackItemRenderHelper.renderTooltip(
                graphics,
                font,
                Component.translatable(relic.nameKey()),
                Component.translatable(relic.typeKey()),
                relicDescription(relic, count),
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                minY
        );
    }

    private static Component relicDescription(RelicDefinition relic, int count) {
        // Only accumulated_power uses the count, clamped to at least 1, so a count of 0 shows as
        // 1. Every other relic uses its plain description key.
        if (relic != null && "accumulated_power".equals(relic.id())) {
            return Component.translatable("relic.moonspire.accumulated_power.stacked_description", Math.max(1, count));
        }
        return Component.translatable(relic.descriptionKey());
    }
}
