/*
 * Renders consumables by id, resolving each id with definitionOrFallback and using the
 * definition's translation keys for the name, type and description and its icon texture for a
 * 16×16 image with a stack count.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.consumable.ConsumableDefinition;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ConsumableRenderHelper {
    private ConsumableRenderHelper() {
    }

    public static Component displayNameComponent(String consumableId) {
        ConsumableDefinition definition = MoonSpireConsumables.definitionOrFallback(consumableId);
        return Component.translatable(definition.nameKey());
    }

    public static String displayName(String consumableId) {
        return displayNameComponent(consumableId).getString();
    }

    public static void renderIcon(GuiGraphics graphics, Font font, String consumableId, int x, int y, int size, int count) {
        ConsumableDefinition definition = MoonSpireConsumables.definitionOrFallback(consumableId);
        // Returns early on a null definition or a size of zero or less, so nothing is drawn,
        // including the count.
        if (definition == null || size <= 0) {
            return;
        }
        // Scales the whole 16×16 texture into a size×size square with its top-left corner at x, y.
        graphics.blit(definition.icon(), x, y, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
        BackpackItemRenderHelper.renderStackCount(graphics, font, count, x, y, size);
    }

    public static void renderTooltip(GuiGraphics graphics, Font font, String consumableId, int count, int screenWidth, int screenHeight, int mouseX, int mouseY, int minY) {
        ConsumableDefinition definition = MoonSpireConsumables.definitionOrFallback(consumableId);
        BackpackItemRenderHelper.renderTooltip(
                graphics,
                font,
                Component.translatable(definition.nameKey()),
                Component.translatable(definition.typeKey()),
                Component.translatable(definition.descriptionKey()),
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                minY
        );
    }
}
