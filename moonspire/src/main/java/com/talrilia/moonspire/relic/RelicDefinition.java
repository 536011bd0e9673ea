/*
 * Immutable description of one relic: its id, its uniqueness, translation keys, category and icon
 * location. The compact constructor derives any missing key or icon from the id, so callers may
 * pass null for those. Example: id "quiver" with a null icon gets
 * moonspire:textures/gui/relics/quiver.png.
 */
package com.talrilia.moonspire.relic;

import net.minecraft.resources.ResourceLocation;

public record RelicDefinition(
        String id,
        boolean unique,
        String nameKey,
        String typeKey,
        String descriptionKey,
        Category category,
        ResourceLocation icon
) {
    /**
     * Convenience form that sets the category to STANDARD.
     */
    public RelicDefinition(
            String id,
            boolean unique,
            String nameKey,
            String typeKey,
            String descriptionKey,
            ResourceLocation icon
    ) {
        this(id, unique, nameKey, typeKey, descriptionKey, Category.STANDARD, icon);
    }

    /**
     * The id is trimmed first, so the keys and icon path built below use the trimmed id. It is not
     * lowercased here.
     */
    public RelicDefinition {
        id = id == null ? "" : id.trim();
        nameKey = nameKey == null || nameKey.isBlank() ? "relic.moonspire." + id + ".name" : nameKey;
        typeKey = typeKey == null || typeKey.isBlank() ? "relic.moonspire.type.relic" : typeKey;
        descriptionKey = descriptionKey == null || descriptionKey.isBlank()
                ? "relic.moonspire." + id + ".description"
                : descriptionKey;
        category = category == null ? Category.STANDARD : category;
        icon = icon == null ? texture("gui/relics/" + id + ".png") : icon;
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("moonspire", "textures/" + path);
    }

    public enum Category {
        STANDARD,
        STARTER
    }
}
