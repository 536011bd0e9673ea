/*
 * Describes one reward entry, a relic or material id with a non-negative chance or weight, and
 * reports whether that entry can take effect.
 */
package com.talrilia.moonspire.developer;

import java.util.Locale;

public record DeveloperRewardDrop(Kind kind, String id, float chanceOrWeight) {
    public DeveloperRewardDrop {
        kind = kind == null ? Kind.MATERIAL : kind;
        id = cleanId(id);
        chanceOrWeight = Math.max(0.0F, chanceOrWeight);
    }

    public boolean effectiveProbability() {
        return !this.id.isBlank() && this.chanceOrWeight > 0.0F;
    }

    public boolean effectiveWeight() {
        return effectiveProbability();
    }

    /**
     * Lowercases the id and maps other characters to underscores while keeping slashes and colons,
     * so " Moon Dust " becomes moon_dust.
     */
    private static String cleanId(String value) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replace('\\', '/');
        return cleaned.replaceAll("[^a-z0-9_./:-]", "_");
    }

    public enum Kind {
        RELIC,
        MATERIAL
    }
}
