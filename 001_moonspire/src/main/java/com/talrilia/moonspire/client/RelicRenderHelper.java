/*
 * Draws relic icons, stack-count badges and tooltips for GUI screens, and hands badge and tooltip
 * drawing to BackpackItemRenderHelper. Tooltip title and type lines come from the relic's
 * translation keys, and the description is chosen per relic so that one relic id can show its
 * stack count.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.relic.RelicDefinition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class RelicRenderHelper {
    private RelicRenderHelper() {
    }

    /**
     * Scales the relic's whole 16×16 icon texture into a size×size square at (x, y). A null relic,
     * or a size of zero or less, draws nothing.
     */
    static void renderIcon(GuiGraphics graphics, RelicDefinition relic, int x, int y, int size) {
        if (relic == null || size <= 0) {
            return;
        }
        graphics.blit(relic.icon(), x, y, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
    }

    /**
     * Takes the bottom-right corner of a 16-pixel icon, so anchors (100, 50) become top-left (84,
     * 34).
     */
    static void renderCountBadge(GuiGraphics graphics, Font font, int stackCount, int anchorRight, int anchorBottom) {
        renderCountBadge(graphics, font, stackCount, anchorRight - 16, anchorBottom - 16, 16);
    }

    static void renderCountBadge(GuiGraphics graphics, Font font, int stackCount, int x, int y, int iconSize) {
        BackpackItemRenderHelper.renderStackCount(graphics, font, stackCount, x, y, iconSize);
    }

    /**
     * Treats the relic as a single unit, so a stacked description reads a count of 1.
     */
    static void renderTooltip(GuiGraphics graphics, Font font, RelicDefinition relic, int screenWidth, int screenHeight, int mouseX, int mouseY, int backdropTop) {
        renderTooltip(graphics, font, relic, 1, screenWidth, screenHeight, mouseX, mouseY, backdropTop);
    }

    static void renderTooltip(GuiGraphics graphics, Font font, RelicDefinition relic, int stackCount, int screenWidth, int screenHeight, int mouseX, int mouseY, int backdropTop) {
        if (relic == null) {
            return;
        }
        String typeKey = relic.typeKey();
        Component description = relicDescription(relic, stackCount);
        BackpackItemRenderHelper.renderTooltip(graphics, font, Component.translatable(relic.nameKey()), Component.translatable(typeKey), description, screenWidth, screenHeight, mouseX, mouseY, backdropTop);
    }

    /**
     * Only the relic with id accumulated_power gets a description filled with its count, and the
     * count is floored at 1, so a count of 0 shows as 1.
     */
    private static Component relicDescription(RelicDefinition relic, int stackCount) {
        if (relic != null && "accumulated_power".equals(relic.id())) {
            return Component.translatable("relic.moonspire.accumulated_power.stacked_description", Math.max(1, stackCount));
        }
        return Component.translatable(relic.descriptionKey());
    }
}
