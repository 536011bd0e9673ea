/*
 * Holds the material costs to craft one card, with the card id resolved through the card registry
 * and unusable costs dropped.
 */
package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.card.MoonSpireCardRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record DeveloperCardRecipe(String cardId, List<MaterialCost> materials) {
    public DeveloperCardRecipe {
        cardId = MoonSpireCardRegistry.registeredDeveloperId(cardId);
        if (materials == null) {
            materials = new ArrayList<>();
        } else {
            // Drops null entries, blank ids and amounts that MaterialCost clamped to 0, so a cost
            // of -3 is removed.
            materials = new ArrayList<>(materials.stream()
                    .filter(cost -> cost != null && cost.amount() > 0 && !cost.materialId().isBlank())
                    .toList());
        }
    }

    public boolean effective() {
        return !this.cardId.isBlank() && !this.materials.isEmpty();
    }

    public record MaterialCost(String materialId, int amount) {
        public MaterialCost {
            // Ids are trimmed and lowercased, so " Silk " is stored as silk.
            materialId = materialId == null ? "" : materialId.trim().toLowerCase(Locale.ROOT);
            amount = Math.max(0, amount);
        }
    }
}
