/*
 * Client request to play a card in battle, given by a request id, a hand index, a target id and an
 * optional card id. handle forwards these to BattleManager.useCard for the sending server player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UseCardPayload(long requestId, int handIndex, int targetId, UUID cardId) implements CustomPacketPayload {
    public static final Type<UseCardPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "use_card"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UseCardPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The numbers use variable-length encoding, so small non-negative values take one
                // byte each. A negative handIndex or targetId such as -1 still round-trips but
                // takes five bytes.
                buf.writeVarLong(payload.requestId);
                buf.writeVarInt(payload.handIndex);
                buf.writeVarInt(payload.targetId);
                // The card id is optional: a presence flag precedes it, and the reader gets null
                // back when the flag is false.
                buf.writeBoolean(payload.cardId != null);
                if (payload.cardId != null) {
                    buf.writeUUID(payload.cardId);
                }
            },
            buf -> new UseCardPayload(
                    buf.readVarLong(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean() ? buf.readUUID() : null
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(UseCardPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.useCard(player, payload.requestId, payload.handIndex, payload.targetId, payload.cardId);
        }
    }
}
