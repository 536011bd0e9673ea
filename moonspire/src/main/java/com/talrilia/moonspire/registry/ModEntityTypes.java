/*
 * Registers the merchant entity type under "moonspire" through a deferred register, and builds
 * that entity's attribute set. register must be given the mod event bus so the deferred entry is
 * created. merchantAttributes starts from the default mob attributes and overrides health and
 * speed.
 */
package com.talrilia.moonspire.registry;

import com.talrilia.moonspire.entity.MerchantEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityTypes {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "moonspire");

    /**
     * The hitbox copies the vanilla villager's width and height. Tracking range is in chunks and
     * the update interval is in ticks, so clients get position updates every 3 ticks within 10
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MerchantEntity>> MERCHANT =
            ENTITY_TYPES.register("merchant", () -> EntityType.Builder.of(MerchantEntity::new, MobCategory.MISC)
                    .sized(EntityType.VILLAGER.getWidth(), EntityType.VILLAGER.getHeight())
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build("merchant"));

    private ModEntityTypes() {
    }

    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }

    /**
     * A movement speed of 0.0 leaves the merchant unable to walk on its own, while 20 health gives
     * it a normal mob health pool.
     */
    public static AttributeSupplier.Builder merchantAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }
}
