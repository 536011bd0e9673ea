package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.relic.TowerBackpackData;

/**
 * A backpack material the forge and the enchanting table spend. It shows sourceItemId's item when
 * usesSourceItem is set, or else the PNG iconPath under DeveloperPaths.materialIconsDirectory().
 * Blank names and descriptions fall back to the item's own.
 */
public record DeveloperMaterialDefinition(String id, String displayName, String description,
                                          String sourceItemId, String iconPath, boolean usesSourceItem) {
    public DeveloperMaterialDefinition {
        // Cleaned as the backpack cleans material ids, so backpack counts and definitions match by id.
        id = TowerBackpackData.cleanMaterialId(id);
        displayName = displayName == null ? "" : displayName.trim();
        description = description == null ? "" : description.trim();
        sourceItemId = sourceItemId == null ? "" : sourceItemId.trim();
        iconPath = iconPath == null ? "" : iconPath.trim();
    }
}
