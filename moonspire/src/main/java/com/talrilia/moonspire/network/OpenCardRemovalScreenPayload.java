/*
 * Carries the player's gold and a price to the client and opens the card removal screen there.
 * Both values travel as two VarInts in field order, and the decoder rebuilds the record through
 * the canonical constructor, which clamps them to zero or more.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientScreens;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenCardRemovalScreenPayload(int gold, int price) implements CustomPacketPayload {
    public static final Type<OpenCardRemovalScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "open_card_removal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCardRemovalScreenPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeVarInt(payload.gold);
                        buf.writeVarInt(payload.price);
                    },
                    buf -> new OpenCardRemovalScreenPayload(buf.readVarInt(), buf.readVarInt())
            );

    /**
     * Negative values become 0, so gold -5 arrives as 0. The decoder also passes through here, so
     * the screen never sees a negative number.
     */
    public OpenCardRemovalScreenPayload {
        gold = Math.max(0, gold);
        price = Math.max(0, price);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenCardRemovalScreenPayload payload, IPayloadContext context) {
        ClientScreens.openCardRemoval(payload);
    }
}
