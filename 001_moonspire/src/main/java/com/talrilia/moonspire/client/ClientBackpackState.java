/*
 * Holds the client's backpack and a version counter that rises on every set or clear. Each
 * setBackpack after the first compares old and new counts and queues a fly-in for each relic or
 * material whose count went up. The first call after start or clear only stores the data, so an
 * initial sync shows no gains.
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
		// A null argument is replaced by an empty backpack.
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
		initialized = false;
		version++;
	}

	private static void enqueueGainedItems(TowerBackpackData previous, TowerBackpackData next) {
		if (previous == null || next == null) {
			return;
		}
		for (Map.Entry<String, Integer> entry : next.relicCounts().entrySet()) {
			// The gain is the new count minus the old, both floored at 0: 2 to 5 queues 3.
			// Decreases and removed keys queue nothing.
			int amount = Math.max(0, entry.getValue()) - Math.max(0, previous.relicCounts().getOrDefault(entry.getKey(), 0));
			if (amount > 0) {
				TowerRewardFlyInAnimations.addBackpackRelicGain(entry.getKey(), MoonSpireRelics.definitionOrFallback(entry.getKey()), amount);
			}
		}
		for (Map.Entry<String, Integer> entry : next.materialCounts().entrySet()) {
			int amount = Math.max(0, entry.getValue()) - Math.max(0, previous.materialCounts().getOrDefault(entry.getKey(), 0));
			if (amount > 0) {
				TowerRewardFlyInAnimations.addBackpackMaterialGain(entry.getKey(), amount);
			}
		}
	}
}
