/*
 * Renders ravagers with the vanilla ravager layer and texture, but through MoonSpireRavagerModel
 * so that the stomp pose is applied. The shadow radius is 1.1.
 */
package com.talrilia.moonspire.client;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Ravager;

public final class MoonSpireRavagerRenderer extends MobRenderer<Ravager, MoonSpireRavagerModel> {
    private static final ResourceLocation TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/illager/ravager.png");

    public MoonSpireRavagerRenderer(EntityRendererProvider.Context context) {
        super(context, new MoonSpireRavagerModel(context.bakeLayer(ModelLayers.RAVAGER)), 1.1F);
    }

    @Override
    public ResourceLocation getTextureLocation(Ravager entity) {
        return TEXTURE_LOCATION;
    }
}
