package com.talrilia.moonspire.block;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The card forge of campfire rooms. Using it asks the run manager to open the forge; outside an active campfire
 * room the click passes, as on any plain block.
 */
public class CardForgeBlock extends Block {
    public CardForgeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        return player instanceof ServerPlayer serverPlayer && TowerRunManager.handleCardForgeUse(serverPlayer, pos)
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }
}
