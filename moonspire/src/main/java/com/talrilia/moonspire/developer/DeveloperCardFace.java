package com.talrilia.moonspire.developer;

import java.util.Locale;

/**
 * A custom card frame: cards name it by id in faceId, and its PNG sits under
 * DeveloperPaths.cardFacesDirectory().
 */
public record DeveloperCardFace(String id, String displayName, String imagePath) {
    public DeveloperCardFace {
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
        imagePath = imagePath == null ? "" : imagePath.trim();
    }
}
