package com.talrilia.moonspire.block;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The campfire of campfire rooms: using it heals a quarter of the tower health, once per player and room, through
 * the run manager. LIT is the shared property, because the run reads and clears BlockStateProperties.LIT directly when
 * the room is done.
 */
public class TowerCampfireBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public TowerCampfireBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        return player instanceof ServerPlayer serverPlayer && TowerRunManager.claimTowerCampfire(serverPlayer, pos)
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }
}
