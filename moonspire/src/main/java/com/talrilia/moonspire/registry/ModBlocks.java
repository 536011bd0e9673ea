package com.talrilia.moonspire.registry;

import com.talrilia.moonspire.block.CardForgeBlock;
import com.talrilia.moonspire.block.TowerCampfireBlock;
import com.talrilia.moonspire.block.TowerChestBlock;
import com.talrilia.moonspire.block.TowerEnchantingTableBlock;
import com.talrilia.moonspire.block.TowerPortalBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The tower's blocks. Their ids are the ones room data stores ("moonspire:tower_portal", ...), so renaming one
 * breaks saved rooms. They must be registered before ModBlockEntities, whose enchanting table type names its block.
 */
public final class ModBlocks {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "moonspire");

    /** Unbreakable, as the run relies on the portal staying where the room put it. */
    public static final DeferredHolder<Block, TowerPortalBlock> TOWER_PORTAL = BLOCKS.register("tower_portal",
            () -> new TowerPortalBlock(Block.Properties.of().noCollission().strength(-1.0F, 3600000.0F).lightLevel(state -> 11)));
    public static final DeferredHolder<Block, CardForgeBlock> CARD_FORGE = BLOCKS.register("card_forge",
            () -> new CardForgeBlock(Block.Properties.of().strength(2.5F)));
    public static final DeferredHolder<Block, TowerCampfireBlock> TOWER_CAMPFIRE = BLOCKS.register("tower_campfire",
            () -> new TowerCampfireBlock(Block.Properties.of().strength(2.0F)
                    .lightLevel(state -> state.getValue(TowerCampfireBlock.LIT) ? 15 : 0)));
    public static final DeferredHolder<Block, TowerChestBlock> TOWER_CHEST = BLOCKS.register("tower_chest",
            () -> new TowerChestBlock(Block.Properties.of().strength(2.5F)));
    public static final DeferredHolder<Block, TowerEnchantingTableBlock> TOWER_ENCHANTING_TABLE = BLOCKS.register("tower_enchanting_table",
            () -> new TowerEnchantingTableBlock(Block.Properties.of().strength(5.0F, 1200.0F)));

    private ModBlocks() {
    }

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
