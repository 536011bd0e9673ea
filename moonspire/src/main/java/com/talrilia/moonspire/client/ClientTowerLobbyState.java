/*
 * Holds the client's last-received lobby flags in static fields. set forces canStart to false
 * whenever active is false, and canStart() checks active again, so starting is never reported
 * outside an active lobby.
 */
package com.talrilia.moonspire.client;

/**
 * Client-side cache of the tower lobby state.
 */
public final class ClientTowerLobbyState {
    private static boolean active;
    private static boolean canStart;

    private ClientTowerLobbyState() {
    }

    public static void set(boolean nextActive, boolean nextCanStart) {
        active = nextActive;
        canStart = nextActive && nextCanStart;
    }

    public static void clear() {
        active = false;
        canStart = false;
    }

    public static boolean active() {
        return active;
    }

    public static boolean canStart() {
        return active && canStart;
    }
}
