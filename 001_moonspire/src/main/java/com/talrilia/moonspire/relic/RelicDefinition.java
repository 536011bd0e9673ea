/*
 * Immutable description of one relic; the compact constructor replaces null or blank fields with
 * defaults built from the id, so every instance carries translation keys and an icon location.
 */
package com.talrilia.moonspire.relic;

import net.minecraft.resources.ResourceLocation;

public record RelicDefinition(
        String id,
        boolean unique,
        String nameKey,
        String typeKey,
        String descriptionKey,
        ResourceLocation icon
) {
    public RelicDefinition {
        // The id is trimmed but not lowercased; the derived keys and the
        // textures/gui/relics/<id>.png path below use this trimmed id.
        id = id == null ? "" : id.trim();
        nameKey = nameKey == null || nameKey.isBlank() ? "relic.moonspire." + id + ".name" : nameKey;
        typeKey = typeKey == null || typeKey.isBlank() ? "relic.moonspire.type.relic" : typeKey;
        descriptionKey = descriptionKey == null || descriptionKey.isBlank()
                ? "relic.moonspire." + id + ".description"
                : descriptionKey;
        icon = icon == null ? texture("gui/relics/" + id + ".png") : icon;
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("moonspire", "textures/" + path);
    }
}
