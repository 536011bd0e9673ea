/*
 * Lists the room kinds with lowercase ids and answers which kinds need a trigger box (BATTLE,
 * LOBBY), a monster spawn (BATTLE only) or a player spawn (all), and which belong on a route
 * (BATTLE, CHEST, CAMPFIRE). byId maps text back to a kind, and DeveloperRoomDefinition's
 * constructor uses these predicates to choose its defaults.
 */
package com.talrilia.moonspire.developer;

import java.util.List;
import java.util.Locale;

public enum DeveloperRoomType {
    BATTLE("battle"),
    CHEST("chest"),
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
        return this == BATTLE || this == CHEST || this == CAMPFIRE;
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

    /**
     * Returns the same three kinds that routeType() accepts, in declaration order.
     */
    public static List<DeveloperRoomType> routeTypes() {
        return List.of(BATTLE, CHEST, CAMPFIRE);
    }

    /**
     * Compares lowercased input with each id and with each lowercased constant name, without
     * trimming. Null, blank or unknown text gives BATTLE: "Chest" gives CHEST, but " chest" or
     * "boss" gives BATTLE.
     */
    public static DeveloperRoomType byId(String id) {
        if (id == null || id.isBlank()) {
            return BATTLE;
        }
        String cleaned = id.toLowerCase(Locale.ROOT);
        for (DeveloperRoomType type : values()) {
            if (type.id.equals(cleaned) || type.name().toLowerCase(Locale.ROOT).equals(cleaned)) {
                return type;
            }
        }
        return BATTLE;
    }
}
