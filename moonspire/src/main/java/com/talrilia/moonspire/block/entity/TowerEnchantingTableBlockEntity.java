package com.talrilia.moonspire.block.entity;

import com.talrilia.moonspire.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the tower enchanting table. It keeps no data: the offered enchantments belong to the run, not the
 * table.
 */
public class TowerEnchantingTableBlockEntity extends BlockEntity {
    public TowerEnchantingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOWER_ENCHANTING_TABLE.get(), pos, state);
    }
}
