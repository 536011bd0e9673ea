// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderer: draws one kind of entity. The
// stand-in draws no entities, so a renderer is only made.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context, float shadowRadius) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
