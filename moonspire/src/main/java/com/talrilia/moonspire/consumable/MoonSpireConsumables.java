/*
 * Keeps a fixed list of consumable definitions and looks them up by id. Every query goes through
 * cleanId first, so it matches ids cleaned the same way by the ConsumableDefinition constructor.
 */
package com.talrilia.moonspire.consumable;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class MoonSpireConsumables {
    public static final String ROTTEN_FLESH = "rotten_flesh";

    private static final ConsumableDefinition ROTTEN_FLESH_DEFINITION = new ConsumableDefinition(
            ROTTEN_FLESH,
            "consumable.moonspire.rotten_flesh.name",
            "consumable.moonspire.type",
            "consumable.moonspire.rotten_flesh.description",
            null
    );

    private static final List<ConsumableDefinition> DEFINITIONS = List.of(
            ROTTEN_FLESH_DEFINITION
    );

    private MoonSpireConsumables() {
    }

    public static List<ConsumableDefinition> definitions() {
        return DEFINITIONS;
    }

    public static Optional<ConsumableDefinition> definition(String id) {
        String cleaned = cleanId(id);
        return DEFINITIONS.stream().filter(definition -> definition.id().equals(cleaned)).findFirst();
    }

    /**
     * An unknown or null id yields the rotten flesh definition rather than an empty result.
     */
    public static ConsumableDefinition definitionOrFallback(String id) {
        return definition(id).orElse(ROTTEN_FLESH_DEFINITION);
    }

    public static boolean known(String id) {
        return definition(id).isPresent();
    }

    /**
     * Lowercases, turns backslashes into slashes and every char outside a-z, 0-9, _ . / : - into
     * an underscore; e.g. " Rotten Flesh " gives "rotten_flesh", and null gives "".
     */
    public static String cleanId(String id) {
        String cleaned = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replace('\\', '/');
        return cleaned.replaceAll("[^a-z0-9_./:-]", "_");
    }
}
