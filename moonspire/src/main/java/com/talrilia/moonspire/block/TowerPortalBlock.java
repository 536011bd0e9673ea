package com.talrilia.moonspire.block;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The portal into the tower. Players walk through it, so it has no collision; each tick a player stands in it the run
 * manager is told which portal they touch, and it decides (cooldown, lobby, run) what the touch does.
 */
public class TowerPortalBlock extends Block {
    public TowerPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            TowerRunManager.touchTowerPortal(player, pos);
        }
    }
}
