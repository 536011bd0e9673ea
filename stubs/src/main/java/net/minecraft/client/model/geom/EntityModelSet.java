// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.EntityModelSet: bakes a fresh part tree for a layer.
// Only the parts' names are kept (no cubes): each tree has the children the models look up.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    /** Each known layer: its root's children, a child's own children after a colon. */
    private static final Map<ModelLayerLocation, List<String>> LAYERS = Map.of(
            ModelLayers.HOGLIN, hoglinParts(),
            ModelLayers.ZOGLIN, hoglinParts(),
            ModelLayers.RAVAGER, List.of("neck:head", "right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"));

    private static List<String> hoglinParts() {
        return List.of("body:mane", "head:right_ear,left_ear", "right_front_leg", "left_front_leg", "right_hind_leg", "left_hind_leg");
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        List<String> parts = LAYERS.get(location);
        if (parts == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (String part : parts) {
            String[] nameAndChildren = part.split(":");
            Map<String, ModelPart> grandChildren = new LinkedHashMap<>();
            if (nameAndChildren.length > 1) {
                for (String child : nameAndChildren[1].split(",")) {
                    grandChildren.put(child, new ModelPart(Map.of()));
                }
            }
            children.put(nameAndChildren[0], new ModelPart(grandChildren));
        }
        return new ModelPart(children);
    }
}
