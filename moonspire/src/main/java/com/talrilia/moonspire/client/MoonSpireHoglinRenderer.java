/*
 * Renders hoglins with the vanilla hoglin model layer and texture, wrapped in
 * MoonSpireHoglinModel, and casts a shadow of radius 0.7.
 */
package com.talrilia.moonspire.client;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.hoglin.Hoglin;

public final class MoonSpireHoglinRenderer extends MobRenderer<Hoglin, MoonSpireHoglinModel<Hoglin>> {
	private static final ResourceLocation HOGLIN_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/hoglin/hoglin.png");

	public MoonSpireHoglinRenderer(EntityRendererProvider.Context context) {
		super(context, new MoonSpireHoglinModel<>(context.bakeLayer(ModelLayers.HOGLIN)), 0.7F);
	}

	@Override
	public ResourceLocation getTextureLocation(Hoglin entity) {
		return HOGLIN_LOCATION;
	}

	/**
	 * Adds the shaking effect for a hoglin that is converting, on top of whatever the base
	 * renderer already treats as shaking.
	 */
	@Override
	protected boolean isShaking(Hoglin entity) {
		return super.isShaking(entity) || entity.isConverting();
	}
}
