/*
 * Describes a tower as an immutable record: id, name, layer count, maximum health, start room id
 * and per-layer rules. The compact constructor clamps the counts, cleans the ids, and reduces the
 * layer list to one sorted rule per layer number, never leaving it empty. layerRule then answers
 * for any layer, either by exact match or by copying the first rule. totalRouteRooms sums those
 * answers across every layer from 1 to layerCount.
 */
package com.talrilia.moonspire.developer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public record DeveloperTowerDefinition(
    String id,
    String displayName,
    int layerCount,
    float maxHealth,
    String startRoomId,
    List<DeveloperTowerLayerRule> layers,
    boolean builtin
) {
    public static final String DEFAULT_ID = "default_tower";

    public DeveloperTowerDefinition {
        id = cleanId(id, DEFAULT_ID);
        displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
        // layerCount is clamped before the layer filter below uses it: 0 becomes 1, and a
        // maxHealth of 0.5 becomes 1.0.
        layerCount = Math.max(1, layerCount);
        maxHealth = Math.max(1.0F, maxHealth);
        // A blank start room id falls back to the default start room constant; an id containing
        // '/' or ':' is rewritten with '_' like any other id.
        startRoomId = cleanId(startRoomId, DeveloperRoomDefinition.DEFAULT_START_ROOM_ID);
        Map<Integer, DeveloperTowerLayerRule> byLayer = new LinkedHashMap<>();
        for (DeveloperTowerLayerRule layer : layers == null ? List.<DeveloperTowerLayerRule>of() : layers) {
            // Rules numbered above layerCount are dropped, and a later rule with the same number
            // replaces an earlier one.
            if (layer != null && layer.layer() <= layerCount) {
                byLayer.put(layer.layer(), layer);
            }
        }
        if (byLayer.isEmpty()) {
            // An empty result is replaced by a default rule for layer 1, so layers is never empty
            // after construction.
            byLayer.put(1, DeveloperTowerLayerRule.defaultLayer(1));
        }
        ArrayList<DeveloperTowerLayerRule> cleaned = new ArrayList<>(byLayer.values());
        // Sorted by layer number, so layers.get(0) is the lowest-numbered rule.
        cleaned.sort(Comparator.comparingInt(DeveloperTowerLayerRule::layer));
        layers = List.copyOf(cleaned);
    }

    public DeveloperTowerDefinition(
        String id,
        String displayName,
        int layerCount,
        float maxHealth,
        List<DeveloperTowerLayerRule> layers,
        boolean builtin
    ) {
        // Uses the default start room id.
        this(id, displayName, layerCount, maxHealth, DeveloperRoomDefinition.DEFAULT_START_ROOM_ID, layers, builtin);
    }

    public DeveloperTowerDefinition withName(String nextName) {
        return new DeveloperTowerDefinition(id, nextName, layerCount, maxHealth, startRoomId, layers, builtin);
    }

    /**
     * When no rule matches, falls back to copyForLayer on the lowest-numbered rule, so layers
     * without their own rule reuse it.
     */
    public DeveloperTowerLayerRule layerRule(int layer) {
        if (layers.isEmpty()) {
            return DeveloperTowerLayerRule.defaultLayer(layer);
        }
        for (DeveloperTowerLayerRule rule : layers) {
            if (rule.layer() == layer) {
                return rule;
            }
        }
        return copyLayer(layers.get(0), layer);
    }

    /**
     * Asks layerRule for each layer, so inherited copies count too. With layerCount 2 and rules
     * whose roomCount values are 4 and 5, the total is 9; a sum below 1 is raised to 1.
     */
    public int totalRouteRooms() {
        int total = 0;
        for (int layer = 1; layer <= layerCount; layer++) {
            total += layerRule(layer).roomCount();
        }
        return Math.max(1, total);
    }

    /**
     * Unlike layerRule, this reports only rules that are actually stored, not inherited copies.
     */
    public boolean hasLayerRule(int layer) {
        for (DeveloperTowerLayerRule rule : layers) {
            if (rule.layer() == layer) {
                return true;
            }
        }
        return false;
    }

    private static DeveloperTowerLayerRule copyLayer(DeveloperTowerLayerRule source, int layer) {
        return source.copyForLayer(layer);
    }

    public static DeveloperTowerDefinition defaultTower() {
        return DeveloperDefaultData.defaultTower();
    }

    private static String cleanId(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replaceAll("[^a-z0-9_./:-]", "_");
        cleaned = cleaned.replace('/', '_').replace(':', '_');
        return cleaned.isBlank() ? fallback : cleaned;
    }
}
