/*
 * Handles a client's bodiless request by having the server call TowerRunManager.requestMap for the
 * sending player. Because the payload carries no fields, its codec writes nothing and every decode
 * returns the same shared instance.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client asks the server for the tower map.
 */
public record RequestTowerMapPayload() implements CustomPacketPayload {
    public static final Type<RequestTowerMapPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "request_tower_map"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTowerMapPayload> STREAM_CODEC = StreamCodec.unit(new RequestTowerMapPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestTowerMapPayload payload, IPayloadContext context) {
        // Requests from anything but a server player are dropped; unlike developer uploads, no
        // permission level is checked before the map request is queued.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        context.enqueueWork(() -> TowerRunManager.requestMap(player));
    }
}
