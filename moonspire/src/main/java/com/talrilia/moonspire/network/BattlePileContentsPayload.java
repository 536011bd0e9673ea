/*
 * Delivers the cards of one battle pile to the client screens. The encoder writes the pile source,
 * a var-int card count and then each card through CardInstance's codec. The decoder reads them
 * back in the same order and builds the record, whose constructor fills in defaults. On receipt,
 * handle queues the payload for ClientScreens.handleBattlePileContents.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattlePileSource;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ClientScreens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The cards of one battle pile of the receiving player, in pile order (the draw pile is sent in a
 * sorted order so it does not reveal what comes next).
 */
public record BattlePileContentsPayload(BattlePileSource source, List<CardInstance> cards) implements CustomPacketPayload {
    public static final Type<BattlePileContentsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "battle_pile_contents"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattlePileContentsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // Field order here must match the decoder below; reordering only one side shifts
                // every later read.
                buf.writeEnum(payload.source);
                buf.writeVarInt(payload.cards.size());
                for (CardInstance card : payload.cards) {
                    CardInstance.STREAM_CODEC.encode(buf, card);
                }
            },
            buf -> {
                BattlePileSource source = buf.readEnum(BattlePileSource.class);
                // Caps the decoded count so a bad size cannot force a large allocation.
                int count = Math.min(512, buf.readVarInt());
                List<CardInstance> cards = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    cards.add(CardInstance.STREAM_CODEC.decode(buf));
                }
                return new BattlePileContentsPayload(source, cards);
            }
    );

    public BattlePileContentsPayload {
        // A null source becomes DRAW and null cards become an empty list; List.copyOf also rejects
        // null cards and gives an unmodifiable list, so the encoder loop never meets null.
        source = source == null ? BattlePileSource.DRAW : source;
        cards = List.copyOf(cards == null ? List.of() : cards);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattlePileContentsPayload payload, IPayloadContext context) {
        // The screen update runs as work queued on the context, not directly inside this call.
        context.enqueueWork(() -> ClientScreens.handleBattlePileContents(payload));
    }
}
