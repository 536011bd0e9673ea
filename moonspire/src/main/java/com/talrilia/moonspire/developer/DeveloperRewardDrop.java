/*
 * A reward entry whose number is read either as a probability, clamped to 0..1 by probability(),
 * or as a raw non-negative weight.
 */
package com.talrilia.moonspire.developer;

import java.util.Locale;

public record DeveloperRewardDrop(DeveloperRewardDrop.Kind kind, String id, float chanceOrWeight) {
    public DeveloperRewardDrop {
        kind = kind == null ? Kind.MATERIAL : kind;
        id = cleanId(id);
        chanceOrWeight = Math.max(0.0F, chanceOrWeight);
    }

    /**
     * Usable only with a non-blank id and a positive value; effectiveWeight applies the same test.
     */
    public boolean effectiveProbability() {
        return !id.isBlank() && chanceOrWeight > 0.0F;
    }

    public boolean effectiveWeight() {
        return effectiveProbability();
    }

    public float probability() {
        return clampProbability(chanceOrWeight);
    }

    public static float clampProbability(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Same cleaning as consumable ids: lowercase, backslash to slash, and other disallowed chars
     * to underscore.
     */
    private static String cleanId(String value) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replace('\\', '/');
        return cleaned.replaceAll("[^a-z0-9_./:-]", "_");
    }

    public enum Kind {
        RELIC,
        MATERIAL,
        CONSUMABLE
    }
}
