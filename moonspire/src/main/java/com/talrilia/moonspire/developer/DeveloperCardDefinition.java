package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.card.CardSourceType;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;

import java.util.List;
import java.util.Objects;

/**
 * A card as the developer tools edit it. damage, block and draw are shortcuts for the plain
 * DAMAGE (one enemy), BLOCK and DRAW (self) effects and come before the listed effects on the
 * card instance. artPath names a PNG under DeveloperPaths.cardArtDirectory(); without one the
 * card shows artItemId. faceId names a DeveloperCardFace, "default" being the built-in frame.
 * recipe is null for cards the forge cannot make.
 */
public record DeveloperCardDefinition(String id, String displayName, String nameKey, String description,
                                      int cost, int damage, int block, int draw,
                                      List<DeveloperCardEffect> effects, CardSourceType sourceType,
                                      String artPath, String artItemId, String heldItemId,
                                      int artOffsetX, int artOffsetY, float artScale, String faceId,
                                      DeveloperCardRecipe recipe) {
    public static final String DEFAULT_FACE_ID = "default";

    public DeveloperCardDefinition {
        // A blank id stays blank; DeveloperData drops such cards because nothing can name them.
        id = MoonSpireCardRegistry.registeredDeveloperId(id);
        displayName = clean(displayName);
        nameKey = clean(nameKey);
        description = clean(description);
        cost = Math.max(0, cost);
        damage = Math.max(0, damage);
        block = Math.max(0, block);
        draw = Math.max(0, draw);
        effects = List.copyOf(effects == null ? List.of() : effects.stream().filter(Objects::nonNull).toList());
        sourceType = sourceType == null ? CardSourceType.CUSTOM : sourceType;
        artPath = clean(artPath);
        artItemId = clean(artItemId);
        heldItemId = clean(heldItemId);
        // NaN fails the comparison too, so it also falls back to the natural size.
        artScale = artScale > 0.0F ? artScale : 1.0F;
        faceId = faceId == null || faceId.isBlank() ? DEFAULT_FACE_ID : faceId.trim();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
