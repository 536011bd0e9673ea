/*
 * A payload with no fields that asks the server to start a tower journey for the sending player,
 * through TowerRunManager.handleStartJourneyKey.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StartTowerJourneyPayload() implements CustomPacketPayload {
    public static final Type<StartTowerJourneyPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "start_tower_journey")
    );

    /**
     * The unit codec writes no bytes, and decoding always produces this single preallocated
     * instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartTowerJourneyPayload> STREAM_CODEC =
            StreamCodec.unit(new StartTowerJourneyPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the game thread through enqueueWork, and only when the context holds a server
     * player.
     */
    public static void handle(StartTowerJourneyPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> TowerRunManager.handleStartJourneyKey(player));
        }
    }
}
