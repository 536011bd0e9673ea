// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayerGameMode: a player's game mode, and how their
// clicks on blocks and items are carried out.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** False when the player already had this mode. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = mode;
        return true;
    }

    /**
     * A right click on a block, in the game's order: the RightClickBlock event (a cancel ends it), then the block
     * unless the player sneaks holding an item, then the held item.
     */
    public InteractionResult useItemOn(ServerPlayer clicker, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(clicker, hitResult.getBlockPos())).isCanceled()) {
            return InteractionResult.PASS;
        }
        BlockState state = level.getBlockState(hitResult.getBlockPos());
        boolean bypassBlock = clicker.isShiftKeyDown() && !stack.isEmpty();
        if (!bypassBlock) {
            InteractionResult result = state.useWithoutItem(level, clicker, hitResult);
            if (result.consumesAction()) {
                return result;
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.getItem().useOn(new UseOnContext(clicker, hand, hitResult));
    }

    /** A right click in the air with the held item; the RightClickItem event may cancel it. */
    public InteractionResult useItem(ServerPlayer clicker, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty() || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(clicker)).isCanceled()) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, clicker, hand);
        if (result.getObject() != stack) {
            clicker.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }
}
