/*
 * Holds one forge recipe: the card it produces and the materials it costs.
 */
package com.talrilia.moonspire.card;

import java.util.List;

public record CardForgeRecipe(String id, String outputCardId,
                              List<MaterialCost> materials) {
    public CardForgeRecipe {
        // List.copyOf makes the list unmodifiable and throws on a null list or element.
        materials = List.copyOf(materials);
    }

    public record MaterialCost(String materialId, int amount) {
    }
}
