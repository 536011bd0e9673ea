/*
 * Renders zoglins with the vanilla zoglin layer and texture, through the same MoonSpireHoglinModel
 * used for hoglins, with a shadow radius of 0.7. Unlike the hoglin renderer, it adds no shaking
 * for conversion.
 */
package com.talrilia.moonspire.client;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zoglin;

public final class MoonSpireZoglinRenderer extends MobRenderer<Zoglin, MoonSpireHoglinModel<Zoglin>> {
	private static final ResourceLocation ZOGLIN_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/hoglin/zoglin.png");

	public MoonSpireZoglinRenderer(EntityRendererProvider.Context context) {
		super(context, new MoonSpireHoglinModel<>(context.bakeLayer(ModelLayers.ZOGLIN)), 0.7F);
	}

	@Override
	public ResourceLocation getTextureLocation(Zoglin entity) {
		return ZOGLIN_LOCATION;
	}
}
