/*
 * Catalog of relic definitions keyed by lowercase ids, with lookups, unique and starter checks,
 * and a replacement rule for relic grants. Every id lookup first passes through cleanId, so "
 * Quiver " and "quiver" resolve to the same entry. Starter relics are left out of the reward pool,
 * and the chest unique pool holds the unique ids from that pool. Blank ids and extra copies of an
 * owned unique relic become accumulated_power, the one stackable relic defined here.
 */
package com.talrilia.moonspire.relic;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class MoonSpireRelics {
    public static final String QUIVER = "quiver";
    public static final String LIFE_FRUIT = "life_fruit";
    public static final String RUNNING_SHOES = "running_shoes";
    public static final String ACCUMULATED_POWER = "accumulated_power";
    public static final String LUCKY_POCKET = "lucky_pocket";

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
     * This is the only definition that passes an explicit category. STARTER keeps it out of
     * rewardPoolDefinitions and so out of the chest pool, although it is still unique.
     */
    private static final RelicDefinition LUCKY_POCKET_DEFINITION = new RelicDefinition(
            LUCKY_POCKET,
            true,
            "relic.moonspire.lucky_pocket.name",
            "relic.moonspire.type.starter",
            "relic.moonspire.lucky_pocket.description",
            RelicDefinition.Category.STARTER,
            null
    );
    /**
     * The order here sets the order of definitions() and of the chest pool.
     */
    private static final List<RelicDefinition> DEFINITIONS = List.of(
            QUIVER_DEFINITION,
            LIFE_FRUIT_DEFINITION,
            RUNNING_SHOES_DEFINITION,
            ACCUMULATED_POWER_DEFINITION,
            LUCKY_POCKET_DEFINITION
    );
    /**
     * This is computed once at class init from rewardPoolDefinitions, which reads DEFINITIONS. It
     * must stay declared after DEFINITIONS, or it would stream a null list. With the current
     * entries it holds quiver, life_fruit and running_shoes.
     */
    private static final List<String> CHEST_UNIQUE_POOL = rewardPoolDefinitions().stream()
            .filter(RelicDefinition::unique)
            .map(RelicDefinition::id)
            .toList();

    private MoonSpireRelics() {
    }

    public static List<RelicDefinition> definitions() {
        return DEFINITIONS;
    }

    public static List<String> chestUniquePool() {
        return CHEST_UNIQUE_POOL;
    }

    /**
     * A new filtered list is built on every call. With the current entries only lucky_pocket is
     * removed.
     */
    public static List<RelicDefinition> rewardPoolDefinitions() {
        return DEFINITIONS.stream()
                .filter(definition -> definition.category() != RelicDefinition.Category.STARTER)
                .toList();
    }

    public static Optional<RelicDefinition> definition(String id) {
        String cleaned = cleanId(id);
        return DEFINITIONS.stream()
                .filter(definition -> definition.id().equals(cleaned))
                .findFirst();
    }

    /**
     * Unknown ids resolve to the accumulated power definition instead of an empty result, so
     * callers always get something to display.
     */
    public static RelicDefinition definitionOrFallback(String id) {
        return definition(id).orElse(ACCUMULATED_POWER_DEFINITION);
    }

    public static boolean unique(String id) {
        return definition(id).map(RelicDefinition::unique).orElse(false);
    }

    public static boolean starter(String id) {
        return definition(id)
                .map(definition -> definition.category() == RelicDefinition.Category.STARTER)
                .orElse(false);
    }

    /**
     * Example: a backpack holding one quiver and a request for " QUIVER ". The id cleans to
     * "quiver", which is unique and already owned, so the result is accumulated_power. A null
     * backpack skips the ownership check, and unknown non-blank ids are returned unchanged.
     */
    public static String replacementFor(TowerBackpackData backpack, String requestedRelicId) {
        String cleaned = cleanId(requestedRelicId);
        if (unique(cleaned) && backpack != null && backpack.count(cleaned) > 0) {
            return ACCUMULATED_POWER;
        }
        return cleaned.isBlank() ? ACCUMULATED_POWER : cleaned;
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the JVM's default locale.
     */
    public static String cleanId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
