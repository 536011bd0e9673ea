/*
 * Builds forge recipes from developer card data, calling DeveloperDataManager.load() on every
 * call. Only cards with an effective recipe, a registered output card and at least one material
 * produce a recipe. Lookup by id rebuilds the whole list and returns the first match.
 */
package com.talrilia.moonspire.card;

import com.talrilia.moonspire.developer.DeveloperCardDefinition;
import com.talrilia.moonspire.developer.DeveloperCardRecipe;
import com.talrilia.moonspire.developer.DeveloperDataManager;

import java.util.List;
import java.util.Optional;

public final class CardForgeRecipes {
    private CardForgeRecipes() {
    }

    public static List<CardForgeRecipe> recipes() {
        return DeveloperDataManager.load().cards.stream()
                .map(CardForgeRecipes::recipeFor)
                .filter(recipe -> recipe != null && !recipe.materials().isEmpty())
                .toList();
    }

    public static Optional<CardForgeRecipe> byId(String id) {
        // A null id is replaced before trimming, so the equals comparison never receives null.
        String cleaned = id == null ? "" : id.trim();
        return recipes().stream().filter(recipe -> recipe.id().equals(cleaned)).findFirst();
    }

    private static CardForgeRecipe recipeFor(DeveloperCardDefinition card) {
        if (card == null || card.recipe() == null || !card.recipe().effective()) {
            return null;
        }
        // The developer id is mapped to its registered card id, and recipes whose card is missing
        // from the registry are dropped.
        String outputCardId = MoonSpireCardRegistry.registeredDeveloperId(card.id());
        if (MoonSpireCardRegistry.card(outputCardId).isEmpty()) {
            return null;
        }
        // The registered card id serves as both recipe id and output id, so byId finds a recipe by
        // its output card.
        return new CardForgeRecipe(
                outputCardId,
                outputCardId,
                card.recipe().materials().stream().map(CardForgeRecipes::material).toList()
        );
    }

    private static CardForgeRecipe.MaterialCost material(DeveloperCardRecipe.MaterialCost cost) {
        return new CardForgeRecipe.MaterialCost(cost.materialId(), cost.amount());
    }
}
