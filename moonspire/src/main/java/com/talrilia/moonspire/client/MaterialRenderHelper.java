/*
 * Turns material ids into item stacks, names, descriptions, icons and tooltips, preferring the
 * matching material definition from developer data and otherwise treating the id itself as an item
 * registry id. Each lookup scans the cached developer materials for the first id match. Icons try
 * a custom texture from the material icons directory first and fall back to the item's icon.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperMaterialDefinition;
import com.talrilia.moonspire.developer.DeveloperPaths;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MaterialRenderHelper {
    private MaterialRenderHelper() {
    }

    /**
     * Uses the definition's source item only when the definition asks for it and that item
     * resolves to a non-empty stack. Otherwise the material id is parsed as an item id, so an
     * undefined "minecraft:iron_ingot" still gives an iron ingot and an unknown id gives an empty
     * stack.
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
     * Name order: a non-blank definition display name, then the resolved stack's hover name, then
     * the id as a registry item, then a translation keyed by the id itself.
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
        // translatableWithFallback shows the raw id when no translation exists for it.
        return stack.isEmpty() ? Component.translatableWithFallback(materialId, materialId) : stack.getHoverName();
    }

    public static String displayName(String materialId) {
        return displayNameComponent(materialId).getString();
    }

    /**
     * A blank or missing definition description falls back to the generic material description
     * key.
     */
    public static Component descriptionComponent(String materialId) {
        return definition(materialId)
                .map(DeveloperMaterialDefinition::description)
                .filter(description -> !description.isBlank())
                .map(LocalizedDisplayNames::component)
                .orElseGet(() -> Component.translatable("screen.moonspire.material.description"));
    }

    public static void renderIcon(GuiGraphics graphics, Font font, String materialId, int x, int y, int size, int count) {
        if (size <= 0) {
            return;
        }
        Optional<DeveloperMaterialDefinition> definition = definition(materialId);
        if (definition.isPresent()) {
            DeveloperMaterialDefinition material = definition.get();
            if (!material.iconPath().isBlank()) {
                Path iconDirectory = DeveloperPaths.materialIconsDirectory();
                // The count badge is drawn here only when the custom texture was actually drawn;
                // otherwise control falls through to the item icon.
                if (CardRenderHelper.renderCustomTexture(graphics, material.iconPath(), iconDirectory, x, y, size, size)) {
                    BackpackItemRenderHelper.renderStackCount(graphics, font, count, x, y, size);
                    return;
                }
            }
        }
        BackpackItemRenderHelper.renderItemIcon(graphics, font, stack(materialId), x, y, size, count);
    }

    /**
     * Returns true only when a preload was queued, and the warmup code uses that to count icons.
     * The extension test ignores case, so "ore.PNG" qualifies and "ore.jpg" does not.
     */
    public static boolean preloadIcon(String materialId) {
        Optional<DeveloperMaterialDefinition> definition = definition(materialId);
        if (definition.isEmpty()) {
            return false;
        }
        String iconPath = definition.get().iconPath();
        if (iconPath == null || !iconPath.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) {
            return false;
        }
        CardRenderHelper.preloadCustomTexture(iconPath, DeveloperPaths.materialIconsDirectory());
        return true;
    }

    public static void renderTooltip(GuiGraphics graphics, Font font, String materialId, int count, int screenWidth, int screenHeight, int mouseX, int mouseY, int minY) {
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
     * Same tooltip as renderTooltip, except the type line is replaced by the owned and needed
     * counts.
     */
    public static void renderCostTooltip(GuiGraphics graphics, Font font, String materialId, int owned, int needed, int screenWidth, int screenHeight, int mouseX, int mouseY, int minY) {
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
     * materialId must be non-null, because equals is called on it. When ids repeat, the first
     * match wins.
     */
    private static Optional<DeveloperMaterialDefinition> definition(String materialId) {
        DeveloperData data = DeveloperDataManager.cachedOrLoad();
        return data.materials.stream()
                .filter(material -> materialId.equals(material.id()))
                .findFirst();
    }

    /**
     * Malformed ids make ResourceLocation.parse throw and end up as an empty stack. Unknown ids
     * resolve to air, which is also mapped to an empty stack.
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
