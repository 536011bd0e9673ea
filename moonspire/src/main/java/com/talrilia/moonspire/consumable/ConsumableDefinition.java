/*
 * Holds one consumable's id and display resources, filling each blank key from the cleaned id so
 * that an id alone is enough; e.g. id "Rotten Flesh" becomes "rotten_flesh" with name key
 * "consumable.moonspire.rotten_flesh.name".
 */
package com.talrilia.moonspire.consumable;

import net.minecraft.resources.ResourceLocation;

public record ConsumableDefinition(String id, String nameKey, String typeKey, String descriptionKey,
                                   ResourceLocation icon) {
    public ConsumableDefinition {
        id = MoonSpireConsumables.cleanId(id);
        nameKey = nameKey == null || nameKey.isBlank() ? "consumable.moonspire." + id + ".name" : nameKey;
        typeKey = typeKey == null || typeKey.isBlank() ? "consumable.moonspire.type" : typeKey;
        descriptionKey = descriptionKey == null || descriptionKey.isBlank()
                ? "consumable.moonspire." + id + ".description" : descriptionKey;
        // A null icon becomes "moonspire:textures/gui/consumables/<id>.png", built from the
        // already cleaned id.
        icon = icon == null ? texture("gui/consumables/" + id + ".png") : icon;
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("moonspire", "textures/" + path);
    }
}
