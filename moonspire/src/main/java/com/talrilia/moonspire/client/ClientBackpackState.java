/*
 * Holds the client's copy of the backpack in static state, plus a version counter that rises on
 * every set or clear so screens can spot changes. The first set after startup or a clear only
 * records a baseline. Each later set compares the new relic, material and consumable counts with
 * the previous ones and queues one fly-in animation for each id whose count rose.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.TowerBackpackData;

import java.util.Map;

public final class ClientBackpackState {
    private static TowerBackpackData backpack = new TowerBackpackData();
    private static long version;
    private static boolean initialized;

    private ClientBackpackState() {
    }

    public static TowerBackpackData backpack() {
        return backpack;
    }

    public static long version() {
        return version;
    }

    public static void setBackpack(TowerBackpackData data) {
        TowerBackpackData previous = backpack;
        // Null becomes an empty backpack; otherwise the result of copy() is kept rather than the
        // caller's object.
        backpack = data == null ? new TowerBackpackData() : data.copy();
        if (initialized) {
            enqueueGainedItems(previous, backpack);
        } else {
            initialized = true;
        }
        version++;
    }

    public static void clear() {
        backpack = new TowerBackpackData();
        // Resetting the flag makes the next set a fresh baseline, so reloading a backpack after a
        // clear does not animate every item.
        initialized = false;
        version++;
    }

    private static void enqueueGainedItems(TowerBackpackData previous, TowerBackpackData next) {
        if (previous == null || next == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : next.relicCounts().entrySet()) {
            // Negative counts clamp to 0 and missing ids count as 0, so 2 to 5 queues a gain of 3,
            // while 5 to 2 gives -3 and is ignored. Ids present only in the previous backpack are
            // never visited.
            int gained = Math.max(0, entry.getValue()) - Math.max(0, previous.relicCounts().getOrDefault(entry.getKey(), 0));
            if (gained > 0) {
                TowerRewardFlyInAnimations.addBackpackRelicGain(
                        entry.getKey(),
                        MoonSpireRelics.definitionOrFallback(entry.getKey()),
                        gained
                );
            }
        }
        for (Map.Entry<String, Integer> entry : next.materialCounts().entrySet()) {
            int gained = Math.max(0, entry.getValue()) - Math.max(0, previous.materialCounts().getOrDefault(entry.getKey(), 0));
            if (gained > 0) {
                TowerRewardFlyInAnimations.addBackpackMaterialGain(entry.getKey(), gained);
            }
        }
        for (Map.Entry<String, Integer> entry : next.consumableCounts().entrySet()) {
            int gained = Math.max(0, entry.getValue()) - Math.max(0, previous.consumableCounts().getOrDefault(entry.getKey(), 0));
            if (gained > 0) {
                TowerRewardFlyInAnimations.addBackpackConsumableGain(entry.getKey(), gained);
            }
        }
    }
}
