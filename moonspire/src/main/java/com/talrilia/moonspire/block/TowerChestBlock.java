/*
 * Defines a chest block that has OPEN and FACING as its block state and no behaviour of its own
 * beyond passing a server-side click to TowerRunManager.claimTowerChest.
 */
package com.talrilia.moonspire.block;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The reward chest of chest rooms. It holds no items: using it claims the player's reward pages through the run
 * manager, which then shows that player alone the chest OPEN. It is placed closed, facing north.
 */
public class TowerChestBlock extends Block {
    /**
     * Reuses the vanilla OPEN property.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * HORIZONTAL_FACING allows only the four horizontal directions.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public TowerChestBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super(properties) calls this method, so both properties already exist when the
        // constructor sets their defaults; setValue on a property that was never added throws.
        builder.add(OPEN, FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client only reports success; the claim itself is decided on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // CONSUME when the run manager accepted the claim; otherwise PASS lets the click go on as
        // it would for any block.
        return player instanceof ServerPlayer serverPlayer && TowerRunManager.claimTowerChest(serverPlayer, pos)
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }
}
