package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client leaves its battle: a training battle ends without rewards, a tower battle is paused
 * for the whole party so the room can be fought again.
 */
public record CancelBattlePayload() implements CustomPacketPayload {
    public static final Type<CancelBattlePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "cancel_battle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelBattlePayload> STREAM_CODEC = StreamCodec.unit(new CancelBattlePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CancelBattlePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.cancelBattle(player);
        }
    }
}
