/*
 * Carries a player's choice on a post-battle reward screen: the reward ID, an action kind, a page
 * index and an optional card instance ID. On the server the handler passes these to
 * BattleManager.selectCardReward.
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

public record SelectRewardPayload(UUID rewardId, int pageIndex, UUID cardInstanceId, SelectRewardPayload.Action action) implements CustomPacketPayload {
    public static final Type<SelectRewardPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "select_reward"));
    /**
     * The action is written before pageIndex, even though the record declares it after. A boolean
     * flag marks whether a card instance UUID follows, so non-card actions can leave it null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectRewardPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeUUID(payload.rewardId);
        buf.writeEnum(payload.action);
        buf.writeVarInt(payload.pageIndex);
        buf.writeBoolean(payload.cardInstanceId != null);
        if (payload.cardInstanceId != null) {
            buf.writeUUID(payload.cardInstanceId);
        }
    }, buf -> {
        UUID rewardId = buf.readUUID();
        Action action = buf.readEnum(Action.class);
        int pageIndex = buf.readVarInt();
        UUID cardInstanceId = buf.readBoolean() ? buf.readUUID() : null;
        return new SelectRewardPayload(rewardId, pageIndex, cardInstanceId, action);
    });

    /**
     * A null action defaults to TAKE_CARD. Other fields are not checked here and are passed on as
     * sent.
     */
    public SelectRewardPayload {
        action = action == null ? Action.TAKE_CARD : action;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Packets with no server player in the context are ignored. The call is made directly rather
     * than through enqueueWork.
     */
    public static void handle(SelectRewardPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.selectCardReward(player, payload.rewardId, payload.pageIndex, payload.cardInstanceId, payload.action);
        }
    }

    /**
     * Sent by enum ordinal through writeEnum and readEnum, so reordering these constants changes
     * what existing ordinals mean.
     */
    public enum Action {
        TAKE_CARD,
        TAKE_RELIC,
        TAKE_MATERIAL,
        TAKE_CONSUMABLE,
        TAKE_GOLD,
        FINISH_REWARD
    }
}
