/*
 * Carries one BattlePileSource from client to server. The codec writes it with writeEnum, which
 * sends the constant's ordinal, and reads it back the same way. The compact constructor turns null
 * into DRAW. handle passes the value to BattleManager.requestPile for the sending server player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.battle.BattlePileSource;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client asks for the cards of one of its battle piles; answered with BattlePileContentsPayload.
 */
public record RequestBattlePilePayload(BattlePileSource source) implements CustomPacketPayload {
    public static final Type<RequestBattlePilePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "request_battle_pile"));
    /**
     * The pile goes over the wire as its ordinal, so client and server must list
     * BattlePileSource's constants in the same order, or a request names a different pile.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestBattlePilePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeEnum(payload.source),
            buf -> new RequestBattlePilePayload(buf.readEnum(BattlePileSource.class))
    );

    public RequestBattlePilePayload {
        // Without this, a null source would reach writeEnum; for example, new
        // RequestBattlePilePayload(null).source() is DRAW.
        source = source == null ? BattlePileSource.DRAW : source;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestBattlePilePayload payload, IPayloadContext context) {
        // A context whose player is not a ServerPlayer is ignored, with no reply.
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.requestPile(player, payload.source);
        }
    }
}
