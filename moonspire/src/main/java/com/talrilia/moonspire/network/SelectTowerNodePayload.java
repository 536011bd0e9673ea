/*
 * Sends the id of the tower map node a player picked to the server. The server hands it to
 * TowerRunManager.selectNode for the sending player, deferred to the game thread with enqueueWork.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectTowerNodePayload(String nodeId) implements CustomPacketPayload {
    public static final Type<SelectTowerNodePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "select_tower_node"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectTowerNodePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeUtf(payload.nodeId == null ? "" : payload.nodeId),
            buf -> new SelectTowerNodePayload(buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SelectTowerNodePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> TowerRunManager.selectNode(player, payload.nodeId));
        }
    }
}
