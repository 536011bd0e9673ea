/*
 * Room kinds with lowercase string ids, predicates for which kinds are route types or need a
 * trigger box or spawns, and a lenient parser that falls back to BATTLE.
 */
package com.talrilia.moonspire.developer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum DeveloperRoomType {
    BATTLE("battle"),
    CHEST("chest"),
    SHOP("shop"),
    CAMPFIRE("campfire"),
    LOBBY("lobby"),
    START("start");

    private final String id;

    DeveloperRoomType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean routeType() {
        // Matches the list that routeTypes() returns.
        return this == BATTLE || this == CHEST || this == SHOP || this == CAMPFIRE;
    }

    public boolean requiresTriggerBox() {
        return this == BATTLE || this == LOBBY;
    }

    public boolean requiresPlayerSpawn() {
        return true;
    }

    public boolean requiresMonsterSpawn() {
        return this == BATTLE;
    }

    public static List<DeveloperRoomType> routeTypes() {
        return List.of(BATTLE, CHEST, SHOP, CAMPFIRE);
    }

    /**
     * Accepts either the id or the enum name in any case, e.g. "Chest" gives CHEST. Null, blank or
     * unknown input gives BATTLE, never null.
     */
    public static DeveloperRoomType byId(String id) {
        if (id == null || id.isBlank()) {
            return BATTLE;
        }
        String cleaned = id.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(type -> type.id.equals(cleaned) || type.name().toLowerCase(Locale.ROOT).equals(cleaned))
                .findFirst()
                .orElse(BATTLE);
    }
}
