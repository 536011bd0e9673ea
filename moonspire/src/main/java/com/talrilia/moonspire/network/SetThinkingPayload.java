/*
 * Sends one true/false flag from the client to BattleManager.setThinking for the sending server
 * player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetThinkingPayload(boolean thinking) implements CustomPacketPayload {
    public static final Type<SetThinkingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "set_thinking"));

    /**
     * The whole payload is one boolean, written and read as a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetThinkingPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBoolean(payload.thinking),
            buf -> new SetThinkingPayload(buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetThinkingPayload payload, IPayloadContext context) {
        // Anything other than a server player, such as a client-side context, is dropped without
        // effect.
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.setThinking(player, payload.thinking);
        }
    }
}
