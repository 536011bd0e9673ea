// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.ModelLayers: the vanilla model layers the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation HOGLIN = main("hoglin");
    public static final ModelLayerLocation ZOGLIN = main("zoglin");
    public static final ModelLayerLocation RAVAGER = main("ravager");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), "main");
    }
}
