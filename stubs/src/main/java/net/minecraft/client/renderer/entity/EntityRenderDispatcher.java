// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer of each
// entity type, made from the registered providers when the client loads its resources.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers;

    public EntityRenderDispatcher(EntityRendererProvider.Context context) {
        this.renderers = EntityRenderers.createEntityRenderers(context);
    }
}
