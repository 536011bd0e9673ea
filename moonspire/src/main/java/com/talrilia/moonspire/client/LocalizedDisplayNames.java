/*
 * Maps names stored in developer data to translatable components and keeps the stored string as
 * fallback text, so custom names show unchanged while known default names or translation keys show
 * in the client's language. component handles a fixed table of default names and numbered "Group
 * N" names, and otherwise treats the name itself as a key; layerComponent adds "Layer N" names
 * that match the given layer. The matches methods search both the stored and the localized text.
 * The rawValueFromLocalizedInput methods reverse the mapping, so saving an unedited localized name
 * stores the original raw value.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.client.search.MoonSpireSearchMatcher;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * Converts stable persisted display names into client-language text without destroying custom names.
 */
public final class LocalizedDisplayNames {
    public static final String DEFAULT_LAYER_NAME_KEY = "debug.moonspire.default_name.layer";
    public static final String DEFAULT_MONSTER_GROUP_NAME_KEY = "debug.moonspire.default_name.monster_group.numbered";
    /**
     * Both patterns are used with matches(), ignoring case, so the whole trimmed name must be the
     * word, whitespace and digits; for example, "layer  3" matches but "Layer 3b" does not.
     */
    private static final Pattern DEFAULT_LAYER_NAME = Pattern.compile("Layer\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEFAULT_MONSTER_GROUP_NAME = Pattern.compile("Group\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Looked up exactly and case-sensitively on the trimmed name; Map.ofEntries rejects duplicate
     * keys when the class initializes.
     */
    private static final Map<String, String> LEGACY_DEFAULT_DISPLAY_NAME_KEYS = Map.ofEntries(
            Map.entry("Default Tower", "debug.moonspire.default_name.tower.default"),
            Map.entry("Tower Journey Lobby", "debug.moonspire.default_name.room.tower_lobby"),
            Map.entry("Tower Journey Start", "debug.moonspire.default_name.room.tower_start"),
            Map.entry("Forest Day", "debug.moonspire.default_name.room.forest_day_battle"),
            Map.entry("Forest Night", "debug.moonspire.default_name.room.forest_night_battle"),
            Map.entry("Cave", "debug.moonspire.default_name.room.cave_battle"),
            Map.entry("Mansion Corridor", "debug.moonspire.default_name.room.mansion_corridor_battle"),
            Map.entry("Desert Corridor", "debug.moonspire.default_name.room.desert_corridor_battle"),
            Map.entry("Snow Corridor", "debug.moonspire.default_name.room.snow_corridor_battle"),
            Map.entry("Nether Corridor", "debug.moonspire.default_name.room.nether_corridor_battle"),
            Map.entry("End Corridor", "debug.moonspire.default_name.room.end_corridor_battle"),
            Map.entry("Ancient City", "debug.moonspire.default_name.room.ancient_city_battle"),
            Map.entry("Forest Day Campfire", "debug.moonspire.default_name.room.forest_day_campfire"),
            Map.entry("Forest Night Campfire", "debug.moonspire.default_name.room.forest_night_campfire"),
            Map.entry("Cave Campfire", "debug.moonspire.default_name.room.cave_campfire"),
            Map.entry("Nether Campfire", "debug.moonspire.default_name.room.nether_campfire")
    );

    private LocalizedDisplayNames() {
    }

    /**
     * Checks run in order: blank gives an empty component, a table hit uses its key, and "Group N"
     * passes N as the only format argument. Anything else becomes its own translation key, so an
     * untranslated custom name renders as itself; for example, "Group 4" gives the numbered group
     * key with argument "4" and fallback "Group 4".
     */
    public static Component component(String rawName) {
        String cleaned = clean(rawName);
        if (cleaned.isBlank()) {
            return Component.empty();
        }
        String legacyKey = LEGACY_DEFAULT_DISPLAY_NAME_KEYS.get(cleaned);
        if (legacyKey != null) {
            return Component.translatableWithFallback(legacyKey, cleaned);
        }
        Matcher groupMatcher = DEFAULT_MONSTER_GROUP_NAME.matcher(cleaned);
        if (groupMatcher.matches()) {
            return Component.translatableWithFallback(DEFAULT_MONSTER_GROUP_NAME_KEY, cleaned, groupMatcher.group(1));
        }
        return Component.translatableWithFallback(cleaned, cleaned);
    }

    public static String text(String rawName) {
        return component(rawName).getString();
    }

    public static Component layerComponent(String rawName, int layer) {
        String cleaned = clean(rawName);
        if (cleaned.isBlank()) {
            return Component.empty();
        }
        // Layers below 1 are treated as layer 1, so on layer 0 the name "Layer 1" counts as the
        // default.
        int layerNumber = Math.max(1, layer);
        if (isDefaultLayerName(cleaned, layerNumber)) {
            // When the stored value is the key itself there is no text to fall back to, so "Layer
            // " plus the number is built; otherwise the stored "Layer N" text is the fallback. A
            // name that doesn't match the layer number, such as "Layer 2" on layer 5, goes through
            // component instead and is kept as custom text.
            String fallback = DEFAULT_LAYER_NAME_KEY.equals(cleaned) ? "Layer " + layerNumber : cleaned;
            return Component.translatableWithFallback(DEFAULT_LAYER_NAME_KEY, fallback, layerNumber);
        }
        return component(cleaned);
    }

    public static String layerText(String rawName, int layer) {
        return layerComponent(rawName, layer).getString();
    }

    /**
     * A blank query matches everything; otherwise the query is tested against both the stored name
     * and its localized text, so a name can be found in either form.
     */
    public static boolean matches(String rawName, String query) {
        String normalizedQuery = MoonSpireSearchMatcher.normalizeQuery(query);
        if (normalizedQuery.isBlank()) {
            return true;
        }
        String cleaned = clean(rawName);
        return MoonSpireSearchMatcher.matchesAny(normalizedQuery, cleaned, text(cleaned));
    }

    public static boolean matchesLayer(String rawName, int layer, String query) {
        String normalizedQuery = MoonSpireSearchMatcher.normalizeQuery(query);
        if (normalizedQuery.isBlank()) {
            return true;
        }
        String cleaned = clean(rawName);
        return MoonSpireSearchMatcher.matchesAny(normalizedQuery, cleaned, layerText(cleaned, layer));
    }

    /**
     * If the input equals the localized text of the fallback, the name was not changed and the raw
     * value is kept, even when that raw value is a key or a default name. A blank input also keeps
     * the raw value, and anything else is saved trimmed; for example, with fallback "Cave", input
     * equal to its translation returns "Cave".
     */
    public static String rawValueFromLocalizedInput(String input, String rawFallback) {
        String raw = clean(rawFallback);
        String value = clean(input);
        if (!raw.isBlank() && value.equals(text(raw))) {
            return raw;
        }
        return value.isBlank() ? raw : value;
    }

    /**
     * Follows the same rule as rawValueFromLocalizedInput, but compares against layerText, so a
     * default layer name displayed for this layer goes back to its stored form.
     */
    public static String rawLayerValueFromLocalizedInput(String input, String rawFallback, int layer) {
        String raw = clean(rawFallback);
        String value = clean(input);
        if (!raw.isBlank() && value.equals(layerText(raw, layer))) {
            return raw;
        }
        if (value.isBlank()) {
            return raw;
        }
        return value;
    }

    private static boolean isDefaultLayerName(String rawName, int layer) {
        if (DEFAULT_LAYER_NAME_KEY.equals(rawName)) {
            return true;
        }
        Matcher matcher = DEFAULT_LAYER_NAME.matcher(rawName);
        // The captured digits must equal the clamped layer number in decimal, so "Layer 03" never
        // matches layer 3.
        return matcher.matches() && Integer.toString(Math.max(1, layer)).equals(matcher.group(1));
    }

    /**
     * Null becomes an empty string and surrounding whitespace is dropped, so every name argument
     * can be null.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
