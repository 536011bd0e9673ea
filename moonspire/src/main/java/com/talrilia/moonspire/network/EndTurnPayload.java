/*
 * Lets a client end its player's turn in battle: on receipt the server hands the sending player to
 * BattleManager.endTurn.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client ends its player's turn. No fields, so the unit codec writes nothing.
 */
public record EndTurnPayload() implements CustomPacketPayload {
    public static final Type<EndTurnPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "end_turn"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EndTurnPayload> STREAM_CODEC = StreamCodec.unit(new EndTurnPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(EndTurnPayload payload, IPayloadContext context) {
        // The player comes from the connection rather than from the payload, so a sender can only
        // end its own turn; a sender that is not a server player does nothing.
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.endTurn(player);
        }
    }
}
