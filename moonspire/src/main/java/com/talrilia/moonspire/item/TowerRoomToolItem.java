/*
 * Item that drives the tower room editor for operators. Using it on a block places a tool point at
 * the clicked position and face, or switches the tool mode while sneaking; sneak-using it in the
 * air also switches mode. Both paths check permission level 2 on the server and show a refusal in
 * the action bar otherwise. The tooltip shows the client's current editor mode, coloured per mode,
 * or a no-session line.
 */
package com.talrilia.moonspire.item;

import com.talrilia.moonspire.client.ClientTowerRoomEditorState;
import com.talrilia.moonspire.tower.TowerRoomEditorManager;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public class TowerRoomToolItem extends Item {
    public TowerRoomToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player) {
            // Permission is checked only for a server player; the client side falls through to
            // CONSUME without acting.
            if (!player.hasPermissions(2)) {
                player.displayClientMessage(Component.translatable("message.moonspire.room_tool.no_permission"), true);
                return InteractionResult.FAIL;
            }
            if (player.isShiftKeyDown()) {
                TowerRoomEditorManager.cycleToolMode(player);
            } else {
                TowerRoomEditorManager.setToolPoint(player, context.getClickedPos(), context.getClickedFace(), true);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Passing leaves an air click without sneaking unhandled by this item.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!serverPlayer.hasPermissions(2)) {
                serverPlayer.displayClientMessage(Component.translatable("message.moonspire.room_tool.no_permission"), true);
                return InteractionResultHolder.fail(stack);
            }
            TowerRoomEditorManager.cycleToolMode(serverPlayer);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // On a dedicated server the dist is not CLIENT, so the mode is empty and the no-session
        // line is shown; ClientTooltip is only touched on the client.
        String mode = FMLEnvironment.dist == Dist.CLIENT ? ClientTooltip.modeId() : "";
        // A null or empty id from the client state means there is no editor session.
        if (mode == null || mode.isBlank()) {
            tooltip.add(Component.translatable("message.moonspire.room_tool.tooltip.no_session"));
            return;
        }
        tooltip.add(Component.translatable("message.moonspire.room_tool.tooltip.mode", modeName(mode)));
        tooltip.add(Component.translatable("message.moonspire.room_tool.tooltip.usage"));
    }

    private static Component modeName(String mode) {
        // The mode id becomes the last part of the translation key, so "room" reads
        // message.moonspire.room_tool.mode.room.
        return Component.translatable("message.moonspire.room_tool.mode." + mode)
                .withStyle((UnaryOperator<Style>) style -> style.withColor(modeColor(mode)));
    }

    private static TextColor modeColor(String mode) {
        return TextColor.fromRgb(switch (mode) {
            case "room" -> 0x4094FF;
            case "trigger" -> 0xFF332E;
            case "player_spawn" -> 0x40FF40;
            case "monster_spawn" -> 0xFFE02E;
            // Unknown ids fall back to 0xFFFFFF, white.
            default -> 0xFFFFFF;
        });
    }

    /**
     * Wraps the client-state call in its own class, so ClientTowerRoomEditorState is resolved only
     * when modeId actually runs.
     */
    private static final class ClientTooltip {
        private static String modeId() {
            return ClientTowerRoomEditorState.modeId();
        }
    }
}
