package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client picks the enemy (by entity id) that its single-enemy cards hit when they are played
 * without a target. The id is checked by BattleManager, not here.
 */
public record SelectBattleTargetPayload(int targetId) implements CustomPacketPayload {
    public static final Type<SelectBattleTargetPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "select_battle_target"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectBattleTargetPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeVarInt(payload.targetId),
            buf -> new SelectBattleTargetPayload(buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SelectBattleTargetPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.selectTarget(player, payload.targetId);
        }
    }
}
