/*
 * Sends a request to use a backpack consumable to the server, which passes the ID to
 * BattleManager.useBackpackConsumable for the sending player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UseConsumablePayload(String consumableId) implements CustomPacketPayload {
    public static final Type<UseConsumablePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "use_consumable"));
    /**
     * The ID is sent as a single UTF string. A null ID becomes "" in the constructor before it is
     * sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UseConsumablePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeUtf(payload.consumableId());
    }, buf -> new UseConsumablePayload(buf.readUtf()));

    /**
     * A null ID is stored as an empty string, so the codec never writes null.
     */
    public UseConsumablePayload {
        consumableId = consumableId == null ? "" : consumableId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Called directly, without enqueueWork, and ignored when the context has no server player.
     */
    public static void handle(UseConsumablePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.useBackpackConsumable(player, payload.consumableId);
        }
    }
}
