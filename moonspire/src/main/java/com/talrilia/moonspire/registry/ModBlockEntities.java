/*
 * Registers the block entity type for the tower enchanting table under the "moonspire" namespace
 * through a deferred register. It pairs the block entity constructor with its block. register must
 * be given the mod event bus before registry events fire, or the holder never resolves.
 */
package com.talrilia.moonspire.registry;

import com.talrilia.moonspire.block.entity.TowerEnchantingTableBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "moonspire");

    /**
     * The supplier runs only when the registry fills, and it calls
     * ModBlocks.TOWER_ENCHANTING_TABLE.get() then, so the block must already be registered by that
     * point.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TowerEnchantingTableBlockEntity>> TOWER_ENCHANTING_TABLE =
            BLOCK_ENTITY_TYPES.register("tower_enchanting_table",
                    () -> BlockEntityType.Builder.of(
                            TowerEnchantingTableBlockEntity::new,
                            ModBlocks.TOWER_ENCHANTING_TABLE.get()
                    ).build(null));

    private ModBlockEntities() {
    }

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITY_TYPES.register(eventBus);
    }
}
