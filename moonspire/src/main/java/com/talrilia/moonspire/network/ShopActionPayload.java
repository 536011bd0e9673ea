/*
 * Sends a shop interaction (an action and a slot number) from the client to
 * TowerRunManager.handleShopAction for the sending server player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShopActionPayload(ShopActionPayload.Action action, int slot) implements CustomPacketPayload {
    public static final Type<ShopActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "shop_action"));
    /**
     * Encoded as the enum ordinal followed by a VarInt slot.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopActionPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeEnum(payload.action);
        buf.writeVarInt(payload.slot);
    }, buf -> new ShopActionPayload(buf.readEnum(Action.class), buf.readVarInt()));

    /**
     * A null action falls back to LEAVE, and a negative slot is raised to 0, so the handler always
     * gets a slot of 0 or more.
     */
    public ShopActionPayload {
        action = action == null ? Action.LEAVE : action;
        slot = Math.max(0, slot);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ShopActionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            TowerRunManager.handleShopAction(player, payload.action, payload.slot);
        }
    }

    /**
     * Sent by ordinal, so the order of these constants is part of the wire format.
     */
    public enum Action {
        BUY_CARD,
        BUY_RELIC,
        BUY_CONSUMABLE,
        BUY_MATERIAL,
        OPEN_CARD_REMOVAL,
        LEAVE
    }
}
