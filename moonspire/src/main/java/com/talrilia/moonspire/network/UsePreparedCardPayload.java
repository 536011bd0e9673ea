/*
 * Plays a prepared card: the payload holds the client's request id, the card's UUID and a target
 * entity id, with -1 for none. The codec writes these as a varlong, a UUID and a varint, in that
 * order. handle forwards all three, with the sending server player, to
 * BattleManager.usePreparedCard.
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

/**
 * The client plays one of its prepared cards at a target (entity id, -1 for none). Answered with a
 * UseCardResultPayload carrying the same request id and a hand index of -1.
 */
public record UsePreparedCardPayload(long requestId, UUID cardId, int targetId) implements CustomPacketPayload {
    public static final Type<UsePreparedCardPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "use_prepared_card"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UsePreparedCardPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarLong(payload.requestId);
                buf.writeUUID(payload.cardId);
                // The target is written as a VarInt, which takes five bytes for a negative value,
                // so -1 for no target costs five bytes.
                buf.writeVarInt(payload.targetId);
            },
            buf -> new UsePreparedCardPayload(buf.readVarLong(), buf.readUUID(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(UsePreparedCardPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Non-server players are ignored.
            BattleManager.usePreparedCard(player, payload.requestId, payload.cardId, payload.targetId);
        }
    }
}
