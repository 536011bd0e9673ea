/*
 * Client-to-server request, with no data, to abandon the sender's current tower run.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AbandonTowerRunPayload() implements CustomPacketPayload {
    public static final Type<AbandonTowerRunPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "abandon_tower_run"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AbandonTowerRunPayload> STREAM_CODEC =
            StreamCodec.unit(new AbandonTowerRunPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AbandonTowerRunPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // enqueueWork schedules the abandon as a main-thread task; senders that are not server
            // players are ignored.
            context.enqueueWork(() -> TowerRunManager.abandon(player));
        }
    }
}
