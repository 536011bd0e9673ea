/*
 * Describes a playable character and normalizes every field in the canonical constructor, so each
 * instance has a usable id, clamped numbers and filtered card and relic lists. Card ids pass
 * through MoonSpireCardRegistry.registeredDeveloperId and relic ids through
 * MoonSpireRelics.cleanId, and any entry that comes back blank is dropped. defaultCharacter builds
 * the built-in adventurer from the default starter lists, and the shorter constructor supplies the
 * default gold.
 */
package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.relic.MoonSpireRelics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public record DeveloperCharacterDefinition(String id, String displayName, String nameKey, String description,
                                           float maxHealth, List<String> starterCardIds,
                                           List<String> starterRelicIds, int initialGold,
                                           List<String> exclusiveCardIds, float exclusiveRewardChance,
                                           String iconPath, String portraitPath, boolean builtin) {
    public static final String DEFAULT_ID = "builtin_moonspire_adventurer";
    public static final float DEFAULT_EXCLUSIVE_REWARD_CHANCE = 0.25F;
    public static final int DEFAULT_INITIAL_GOLD = 100;

    public DeveloperCharacterDefinition {
        id = cleanId(id, DEFAULT_ID);
        displayName = displayName == null ? "" : displayName.trim();
        nameKey = nameKey == null ? "" : nameKey.trim();
        description = description == null ? "" : description.trim();
        // With neither a display name nor a name key, the adventurer's name key is used so the
        // character still has a label.
        if (displayName.isBlank() && nameKey.isBlank()) {
            nameKey = "character.moonspire.adventurer.name";
        }
        maxHealth = Math.max(1.0F, maxHealth);
        // Starter cards keep duplicates because a deck holds copies, while exclusive cards are a
        // set of candidates and are deduplicated.
        starterCardIds = cleanCardIds(starterCardIds, true);
        starterRelicIds = cleanRelicIds(starterRelicIds);
        initialGold = Math.max(0, initialGold);
        exclusiveCardIds = cleanCardIds(exclusiveCardIds, false);
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        exclusiveRewardChance = Math.max(0.0F, Math.min(1.0F, exclusiveRewardChance));
        iconPath = iconPath == null ? "" : iconPath.trim();
        portraitPath = portraitPath == null ? "" : portraitPath.trim();
    }

    public DeveloperCharacterDefinition(String id, String displayName, String nameKey, String description,
                                        float maxHealth, List<String> starterCardIds,
                                        List<String> starterRelicIds, List<String> exclusiveCardIds,
                                        float exclusiveRewardChance, String iconPath, String portraitPath,
                                        boolean builtin) {
        this(id, displayName, nameKey, description, maxHealth, starterCardIds, starterRelicIds, DEFAULT_INITIAL_GOLD,
                exclusiveCardIds, exclusiveRewardChance, iconPath, portraitPath, builtin);
    }

    public static DeveloperCharacterDefinition defaultCharacter(float maxHealth) {
        return new DeveloperCharacterDefinition(
                DEFAULT_ID,
                "",
                "character.moonspire.adventurer.name",
                "",
                Math.max(1.0F, maxHealth),
                defaultStarterCardIds(),
                defaultStarterRelicIds(),
                DEFAULT_INITIAL_GOLD,
                List.of(),
                DEFAULT_EXCLUSIVE_REWARD_CHANCE,
                "",
                "",
                true
        );
    }

    /**
     * Five strikes, four defends and one bash give ten ids in deck order; the constructor still
     * filters them through the card registry.
     */
    public static List<String> defaultStarterCardIds() {
        List<String> ids = new ArrayList<>();
        addCards(ids, "builtin_moonspire_strike", 5);
        addCards(ids, "builtin_moonspire_defend", 4);
        addCards(ids, "builtin_moonspire_bash", 1);
        return List.copyOf(ids);
    }

    public static List<String> defaultStarterRelicIds() {
        return List.of("lucky_pocket");
    }

    /**
     * Needed because the constructor leaves the name key blank when a display name is given.
     */
    public String effectiveNameKey() {
        return nameKey.isBlank() ? "character.moonspire.adventurer.name" : nameKey;
    }

    public String displayLabel() {
        return displayName.isBlank() ? effectiveNameKey() : displayName;
    }

    private static void addCards(List<String> ids, String cardId, int count) {
        for (int i = 0; i < count; i++) {
            ids.add(cardId);
        }
    }

    private static List<String> cleanCardIds(List<String> ids, boolean keepDuplicates) {
        List<String> cleaned = new ArrayList<>();
        LinkedHashSet<String> seen = keepDuplicates ? null : new LinkedHashSet<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            String registered = MoonSpireCardRegistry.registeredDeveloperId(id);
            // When duplicates are kept, seen is null, but the && stops before seen.add, so it is
            // never touched; otherwise a false add skips a repeat and keeps first-seen order.
            if (registered.isBlank() || !keepDuplicates && !seen.add(registered)) {
                continue;
            }
            cleaned.add(registered);
        }
        return List.copyOf(cleaned);
    }

    private static List<String> cleanRelicIds(List<String> ids) {
        List<String> cleaned = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            String relic = MoonSpireRelics.cleanId(id);
            if (!relic.isBlank() && seen.add(relic)) {
                cleaned.add(relic);
            }
        }
        return List.copyOf(cleaned);
    }

    /**
     * Unlike consumable id cleaning, slashes and colons are also flattened to underscores; e.g.
     * "Mod:Hero/A" gives "mod_hero_a", and a null or all-space value gives the fallback.
     */
    private static String cleanId(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replaceAll("[^a-z0-9_./:-]", "_");
        cleaned = cleaned.replace('/', '_').replace(':', '_');
        return cleaned.isBlank() ? fallback : cleaned;
    }
}
