/*
 * Holds the fixed catalog of four relic definitions and the id rules the backpack relies on. Each
 * lookup first runs the incoming id through cleanId, then scans DEFINITIONS for an exact id match.
 * An unknown id yields an empty Optional, or the accumulated power definition in
 * definitionOrFallback. replacementFor decides what a backpack actually receives: a unique relic
 * already held, or a blank id, becomes accumulated power, while any other id, known or not, is
 * kept in cleaned form.
 */
package com.talrilia.moonspire.relic;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class MoonSpireRelics {
    /**
     * These ids are already lowercase with no surrounding space, so each equals its own cleanId
     * result and matches the lookups below.
     */
    public static final String QUIVER = "quiver";
    public static final String LIFE_FRUIT = "life_fruit";
    public static final String RUNNING_SHOES = "running_shoes";
    public static final String ACCUMULATED_POWER = "accumulated_power";

    private static final RelicDefinition QUIVER_DEFINITION = new RelicDefinition(
            QUIVER,
            true,
            "relic.moonspire.quiver.name",
            "relic.moonspire.type.unique",
            "relic.moonspire.quiver.description",
            null
    );
    private static final RelicDefinition ACCUMULATED_POWER_DEFINITION = new RelicDefinition(
            ACCUMULATED_POWER,
            false,
            "relic.moonspire.accumulated_power.name",
            "relic.moonspire.type.stackable",
            "relic.moonspire.accumulated_power.description",
            null
    );
    private static final RelicDefinition LIFE_FRUIT_DEFINITION = new RelicDefinition(
            LIFE_FRUIT,
            true,
            "relic.moonspire.life_fruit.name",
            "relic.moonspire.type.unique",
            "relic.moonspire.life_fruit.description",
            null
    );
    private static final RelicDefinition RUNNING_SHOES_DEFINITION = new RelicDefinition(
            RUNNING_SHOES,
            true,
            "relic.moonspire.running_shoes.name",
            "relic.moonspire.type.unique",
            "relic.moonspire.running_shoes.description",
            null
    );
    /**
     * This order is the order definitions() returns; accumulated power is the only entry with
     * unique set to false, and it is absent from CHEST_UNIQUE_POOL.
     */
    private static final List<RelicDefinition> DEFINITIONS = List.of(
            QUIVER_DEFINITION,
            LIFE_FRUIT_DEFINITION,
            RUNNING_SHOES_DEFINITION,
            ACCUMULATED_POWER_DEFINITION
    );
    private static final List<String> CHEST_UNIQUE_POOL = List.of(QUIVER, LIFE_FRUIT, RUNNING_SHOES);

    private MoonSpireRelics() {
    }

    public static List<RelicDefinition> definitions() {
        return DEFINITIONS;
    }

    public static List<String> chestUniquePool() {
        return CHEST_UNIQUE_POOL;
    }

    public static Optional<RelicDefinition> definition(String id) {
        String cleaned = cleanId(id);
        return DEFINITIONS.stream()
                .filter(definition -> definition.id().equals(cleaned))
                .findFirst();
    }

    public static RelicDefinition definitionOrFallback(String id) {
        return definition(id).orElse(ACCUMULATED_POWER_DEFINITION);
    }

    public static boolean unique(String id) {
        return definition(id).map(RelicDefinition::unique).orElse(false);
    }

    /**
     * Example: with one quiver held, replacementFor(backpack, " Quiver ") cleans the id to quiver,
     * finds it unique with count 1 and returns accumulated_power. A null backpack skips the held
     * check, so the cleaned id comes back unchanged.
     */
    public static String replacementFor(TowerBackpackData backpack, String requestedRelicId) {
        String cleaned = cleanId(requestedRelicId);
        if (unique(cleaned) && backpack != null && backpack.count(cleaned) > 0) {
            return ACCUMULATED_POWER;
        }
        return cleaned.isBlank() ? ACCUMULATED_POWER : cleaned;
    }

    /**
     * Null becomes the empty string, which matches no definition and is treated as blank by
     * replacementFor and addRelic.
     */
    public static String cleanId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
