/*
 * Stores the latest tower run snapshot for client screens and substitutes
 * TowerRunSnapshot.inactive() for null, so snapshot() never returns null.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.tower.TowerRunSnapshot;

/**
 * Client-side cache of the current tower run snapshot.
 */
public final class ClientTowerState {
    private static TowerRunSnapshot snapshot = TowerRunSnapshot.inactive();

    private ClientTowerState() {
    }

    public static TowerRunSnapshot snapshot() {
        return snapshot;
    }

    public static void setSnapshot(TowerRunSnapshot next) {
        snapshot = next == null ? TowerRunSnapshot.inactive() : next;
    }

    public static void clear() {
        snapshot = TowerRunSnapshot.inactive();
    }

    public static boolean active() {
        return snapshot.active();
    }

    /**
     * Requires active as well as the snapshot's own choice flag, so a choice flag left on an
     * inactive snapshot is ignored.
     */
    public static boolean canChoose() {
        return snapshot.active() && snapshot.canChoose();
    }
}
