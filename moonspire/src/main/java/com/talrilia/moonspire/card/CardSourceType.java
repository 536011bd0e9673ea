/*
 * Lists the sources a card can come from; byName maps a name to a constant case-insensitively and
 * falls back to UNKNOWN.
 */
package com.talrilia.moonspire.card;

import java.util.Locale;

public enum CardSourceType {
    MOD,
    CRAFTED,
    WEAPON,
    ARMOR,
    TOOL,
    MONSTER,
    CUSTOM,
    UNKNOWN;

    public static CardSourceType byName(String name) {
        try {
            // Locale.ROOT keeps uppercasing independent of the default locale; a null name throws
            // NullPointerException, which is not caught.
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return UNKNOWN;
        }
    }
}
