/*
 * Sends a player's tower backpack data from server to client and stores it in client-side state,
 * encoding it entirely with TowerBackpackData's own stream codec.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientBackpackState;
import com.talrilia.moonspire.relic.TowerBackpackData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerBackpackDataPayload(TowerBackpackData data) implements CustomPacketPayload {
    public static final Type<PlayerBackpackDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "player_backpack_data")
    );
    /**
     * The payload adds no bytes of its own: decoding builds a TowerBackpackData and wraps it, and
     * encoding unwraps it with data().
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerBackpackDataPayload> STREAM_CODEC =
            TowerBackpackData.STREAM_CODEC.map(PlayerBackpackDataPayload::new, PlayerBackpackDataPayload::data);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the client and hands the decoded data to ClientBackpackState.setBackpack.
     */
    public static void handle(PlayerBackpackDataPayload payload, IPayloadContext context) {
        ClientBackpackState.setBackpack(payload.data);
    }
}
