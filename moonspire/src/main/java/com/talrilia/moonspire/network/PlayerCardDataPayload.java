package com.talrilia.moonspire.network;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.client.ClientCardState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries a player's whole card data to the client: the collection, then the deck's instance ids.
 */
public record PlayerCardDataPayload(PlayerCardData data) implements CustomPacketPayload {
    public static final Type<PlayerCardDataPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "player_card_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCardDataPayload> STREAM_CODEC = StreamCodec.of(
            PlayerCardDataPayload::write,
            PlayerCardDataPayload::read
    );
    // Bounds the initial deck list capacity so a bad size cannot force a large allocation.
    private static final int MAX_CARDS = 1024;

    /**
     * Keeps a copy, so later changes to the sender's data do not reach the payload.
     */
    public PlayerCardDataPayload {
        data = data == null ? new PlayerCardData() : data.copy();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerCardDataPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientCardState.setCards(payload.data));
    }

    private static void write(RegistryFriendlyByteBuf buf, PlayerCardDataPayload payload) {
        List<CardInstance> collection = payload.data.collection();
        buf.writeVarInt(collection.size());
        for (CardInstance card : collection) {
            CardInstance.STREAM_CODEC.encode(buf, card);
        }
        List<UUID> deck = payload.data.deck();
        buf.writeVarInt(deck.size());
        deck.forEach(buf::writeUUID);
    }

    /**
     * addCard puts every card in the deck too, so the sent deck order is applied afterwards.
     */
    private static PlayerCardDataPayload read(RegistryFriendlyByteBuf buf) {
        PlayerCardData data = new PlayerCardData();
        int cardCount = buf.readVarInt();
        for (int i = 0; i < cardCount; i++) {
            data.addCard(CardInstance.STREAM_CODEC.decode(buf));
        }
        int deckCount = buf.readVarInt();
        List<UUID> deck = new ArrayList<>(Math.min(MAX_CARDS, deckCount));
        for (int i = 0; i < deckCount; i++) {
            deck.add(buf.readUUID());
        }
        data.setDeck(deck);
        return new PlayerCardDataPayload(data);
    }
}
