/*
 * Server-to-client reply naming the crafted recipe and the resulting card; the client hands it to
 * ClientScreens.handleCraftCardResult.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ClientScreens;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CraftCardResultPayload(String recipeId, CardInstance card) implements CustomPacketPayload {
    public static final Type<CraftCardResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "craft_card_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftCardResultPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.recipeId == null ? "" : payload.recipeId, 128);
                // The card goes through CardInstance's own codec right after the 128-character
                // recipe id, and decoding reads them back in that order.
                CardInstance.STREAM_CODEC.encode(buf, payload.card);
            },
            buf -> new CraftCardResultPayload(buf.readUtf(128), CardInstance.STREAM_CODEC.decode(buf)));

    public CraftCardResultPayload {
        // Trimming also happens after decoding, so the screen always sees a non-null id with no
        // surrounding spaces.
        recipeId = recipeId == null ? "" : recipeId.trim();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CraftCardResultPayload payload, IPayloadContext context) {
        // enqueueWork defers the screen update to a main-thread task rather than running it inside
        // the packet handler.
        context.enqueueWork(() -> ClientScreens.handleCraftCardResult(payload));
    }
}
