/*
 * Resolves a material id to an icon stack, a display name and a description for GUI screens. It
 * prefers the first developer material entry with that id from DeveloperDataManager's data, and
 * otherwise treats the id itself as an item registry id. renderIcon and the two tooltip methods
 * build on stack, displayNameComponent and descriptionComponent, and hand the actual drawing to
 * CardRenderHelper and BackpackItemRenderHelper. The class keeps no state of its own, so every
 * public call repeats the lookup over the loaded material list.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperMaterialDefinition;
import com.talrilia.moonspire.developer.DeveloperPaths;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared material icon and tooltip rendering.
 */
public final class MaterialRenderHelper {
    private MaterialRenderHelper() {
    }

    /**
     * Uses the definition's source item only when usesSourceItem is true and that id resolves to a
     * non-air item. In every other case, including when no definition matches, the material id
     * itself is parsed as an item id, so an unknown id yields an empty stack.
     */
    public static ItemStack stack(String materialId) {
        return definition(materialId)
                .filter(DeveloperMaterialDefinition::usesSourceItem)
                .map(DeveloperMaterialDefinition::sourceItemId)
                .map(MaterialRenderHelper::itemStack)
                .filter(stack -> !stack.isEmpty())
                .orElseGet(() -> itemStack(materialId));
    }

    /**
     * Name priority is a non-blank definition displayName passed through LocalizedDisplayNames,
     * then the hover name of stack(materialId), then the hover name of the item parsed straight
     * from the id. Last comes a translation that uses the id as its own key, with the id as the
     * fallback text.
     */
    public static Component displayNameComponent(String materialId) {
        Optional<DeveloperMaterialDefinition> definition = definition(materialId);
        if (definition.isPresent()) {
            DeveloperMaterialDefinition material = definition.get();
            if (!material.displayName().isBlank()) {
                return LocalizedDisplayNames.component(material.displayName());
            }
            ItemStack stack = stack(materialId);
            if (!stack.isEmpty()) {
                return stack.getHoverName();
            }
        }
        ItemStack stack = itemStack(materialId);
        return stack.isEmpty() ? Component.translatableWithFallback(materialId, materialId) : stack.getHoverName();
    }

    public static String displayName(String materialId) {
        return displayNameComponent(materialId).getString();
    }

    /**
     * A missing definition or a blank description falls back to the generic material description
     * translation key.
     */
    public static Component descriptionComponent(String materialId) {
        return definition(materialId)
                .map(DeveloperMaterialDefinition::description)
                .filter(description -> !description.isBlank())
                .map(LocalizedDisplayNames::component)
                .orElseGet(() -> Component.translatable("screen.moonspire.material.description"));
    }

    /**
     * A non-positive size draws nothing. When the definition names an icon and CardRenderHelper
     * returns true, that texture from the material icon directory is used and only the count
     * overlay is added here. Otherwise, including when the custom render returns false, the item
     * icon from stack(materialId) is drawn with its count.
     */
    public static void renderIcon(GuiGraphics graphics, Font font, String materialId, int x, int y, int size, int count) {
        if (size <= 0) {
            return;
        }
        Optional<DeveloperMaterialDefinition> definition = definition(materialId);
        if (definition.isPresent()) {
            DeveloperMaterialDefinition material = definition.get();
            if (!material.iconPath().isBlank()) {
                Path iconDirectory = DeveloperPaths.materialIconsDirectory();
                if (CardRenderHelper.renderCustomTexture(graphics, material.iconPath(), iconDirectory, x, y, size, size)) {
                    BackpackItemRenderHelper.renderStackCount(graphics, font, count, x, y, size);
                    return;
                }
            }
        }
        BackpackItemRenderHelper.renderItemIcon(graphics, font, stack(materialId), x, y, size, count);
    }

    /**
     * Shows the name, a fixed material type line and the description; placement against the screen
     * size, mouse position and minY is left to BackpackItemRenderHelper.
     */
    public static void renderTooltip(
            GuiGraphics graphics,
            Font font,
            String materialId,
            int count,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int minY
    ) {
        BackpackItemRenderHelper.renderTooltip(
                graphics,
                font,
                displayNameComponent(materialId),
                Component.translatable("screen.moonspire.material.type"),
                descriptionComponent(materialId),
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                minY
        );
    }

    /**
     * Uses the same layout as renderTooltip, but the middle line is the forge cost text with owned
     * and needed as its two format arguments, for example 3 and 5 for three owned out of five
     * needed.
     */
    public static void renderCostTooltip(
            GuiGraphics graphics,
            Font font,
            String materialId,
            int owned,
            int needed,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int minY
    ) {
        BackpackItemRenderHelper.renderTooltip(
                graphics,
                font,
                displayNameComponent(materialId),
                Component.translatable("screen.moonspire.card_forge.material_count", owned, needed),
                descriptionComponent(materialId),
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                minY
        );
    }

    /**
     * The first definition whose id equals materialId wins, so later duplicates are ignored;
     * materialId must be non-null because equals is called on it.
     */
    private static Optional<DeveloperMaterialDefinition> definition(String materialId) {
        DeveloperData data = DeveloperDataManager.cachedOrLoad();
        return data.materials.stream().filter(material -> materialId.equals(material.id())).findFirst();
    }

    /**
     * ResourceLocation.parse throws on a malformed id, and that or any other runtime exception
     * becomes an empty stack. An unknown id, which the item registry resolves to air, is also
     * returned as an empty stack, so callers only need to check isEmpty.
     */
    private static ItemStack itemStack(String itemId) {
        try {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }
}
