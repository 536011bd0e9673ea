// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderers: the renderer provider of each
// entity type, turned into renderers when the client loads its resources.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Makes each type's renderer; the stand-in draws no entities, so nothing keeps them. */
    public static void createEntityRenderers(EntityRendererProvider.Context context) {
        PROVIDERS.values().forEach(provider -> provider.create(context));
    }
}
