/*
 * Holds a developer-configured shop: an override flag, an id list and a price range for each of
 * cards, relics, consumables and materials. The compact constructor keeps card, relic and
 * consumable ids only when the matching registry accepts them, reformats material ids without any
 * check, drops duplicates in first-seen order and fills null price ranges with the class defaults.
 * defaults() builds the baseline with no overrides and empty lists.
 */
package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;
import com.talrilia.moonspire.relic.MoonSpireRelics;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record DeveloperShopDefinition(boolean overrideCards, List<String> cardIds, boolean overrideRelics, List<String> relicIds, boolean overrideConsumables, List<String> consumableIds, boolean overrideMaterials, List<String> materialIds, DeveloperIntRange cardPrice, DeveloperIntRange relicPrice, DeveloperIntRange consumablePrice, DeveloperIntRange materialPrice) {
    public static final DeveloperIntRange DEFAULT_CARD_PRICE = DeveloperIntRange.of(25, 100);
    public static final DeveloperIntRange DEFAULT_RELIC_PRICE = DeveloperIntRange.of(150, 300);
    public static final DeveloperIntRange DEFAULT_CONSUMABLE_PRICE = DeveloperIntRange.of(50, 100);
    public static final DeveloperIntRange DEFAULT_MATERIAL_PRICE = DeveloperIntRange.of(10, 100);

    /**
     * Runs on every construction, including defaults(), so a stored instance never holds a null id
     * list or a null price range; a null list becomes an empty unmodifiable list.
     */
    public DeveloperShopDefinition {
        cardIds = cleanCards(cardIds);
        relicIds = cleanRelics(relicIds);
        consumableIds = cleanConsumables(consumableIds);
        materialIds = cleanGenericIds(materialIds);
        cardPrice = cardPrice == null ? DEFAULT_CARD_PRICE : cardPrice;
        relicPrice = relicPrice == null ? DEFAULT_RELIC_PRICE : relicPrice;
        consumablePrice = consumablePrice == null ? DEFAULT_CONSUMABLE_PRICE : consumablePrice;
        materialPrice = materialPrice == null ? DEFAULT_MATERIAL_PRICE : materialPrice;
    }

    public static DeveloperShopDefinition defaults() {
        return new DeveloperShopDefinition(false, List.of(), false, List.of(), false, List.of(), false, List.of(), DEFAULT_CARD_PRICE, DEFAULT_RELIC_PRICE, DEFAULT_CONSUMABLE_PRICE, DEFAULT_MATERIAL_PRICE);
    }

    /**
     * Maps each id through the card registry and keeps only non-blank results. The LinkedHashSet
     * merges ids that resolve to the same registered id and keeps first-seen order.
     */
    private static List<String> cleanCards(List<String> ids) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            String registered = MoonSpireCardRegistry.registeredDeveloperId(id);
            if (!registered.isBlank()) {
                cleaned.add(registered);
            }
        }
        return List.copyOf(cleaned);
    }

    /**
     * A relic id survives only if its cleaned form is non-blank and MoonSpireRelics has a
     * definition for it.
     */
    private static List<String> cleanRelics(List<String> ids) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            String relic = MoonSpireRelics.cleanId(id);
            if (!relic.isBlank() && MoonSpireRelics.definition(relic).isPresent()) {
                cleaned.add(relic);
            }
        }
        return List.copyOf(cleaned);
    }

    /**
     * Same filter as relics, but checked with MoonSpireConsumables.known instead of a definition
     * lookup.
     */
    private static List<String> cleanConsumables(List<String> ids) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            String consumable = MoonSpireConsumables.cleanId(id);
            if (!consumable.isBlank() && MoonSpireConsumables.known(consumable)) {
                cleaned.add(consumable);
            }
        }
        return List.copyOf(cleaned);
    }

    private static List<String> cleanGenericIds(List<String> ids) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            // Trims, lowercases in the root locale, turns backslashes into slashes, then replaces
            // each character outside a-z, 0-9, underscore, dot, slash, colon and hyphen with an
            // underscore. For example, ` Foo\Bar Baz ` becomes `foo/bar_baz`, and inputs that
            // normalize to the same text are kept once.
            cleaned.add(id.trim().toLowerCase(Locale.ROOT).replace('\\', '/').replaceAll("[^a-z0-9_./:-]", "_"));
        }
        return List.copyOf(cleaned);
    }
}
