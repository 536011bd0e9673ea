/*
 * Defines an enchanting table block that carries an empty block entity and passes server-side
 * clicks to TowerRunManager.handleTowerEnchantingTableUse.
 */
package com.talrilia.moonspire.block;

import com.talrilia.moonspire.block.entity.TowerEnchantingTableBlockEntity;
import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The enchanting table of campfire rooms: using it opens the tower enchanting screen through the run manager, which
 * pays in lapis from the tower backpack rather than in levels.
 */
public class TowerEnchantingTableBlock extends Block implements EntityBlock {
    public TowerEnchantingTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Implementing EntityBlock makes the world create this block entity wherever the block is
        // placed.
        return new TowerEnchantingTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client only reports success; whether the screen opens is decided on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // CONSUME when the run manager handled the use, otherwise PASS.
        return player instanceof ServerPlayer serverPlayer && TowerRunManager.handleTowerEnchantingTableUse(serverPlayer, pos)
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }
}
