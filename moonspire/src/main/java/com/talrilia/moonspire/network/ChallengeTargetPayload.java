/*
 * Client-to-server request to challenge the target with the given numeric id. The id is written as
 * a VarInt and passed unchanged to BattleManager.challenge along with the sending player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ChallengeTargetPayload(int targetId) implements CustomPacketPayload {
    public static final Type<ChallengeTargetPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "challenge_target"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChallengeTargetPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeVarInt(payload.targetId),
            buf -> new ChallengeTargetPayload(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChallengeTargetPayload payload, IPayloadContext context) {
        // Only server players act. The call is made directly in the handler rather than through
        // enqueueWork, and no checks on the id are made here.
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.challenge(player, payload.targetId);
        }
    }
}
