/*
 * Sends the client a snapshot of a shop: the player's gold, card offers, three lists of item
 * offers (relics, consumables, materials), the card removal price and the two flags removalUsed
 * and left. write and read handle these in one fixed order, with writeCards/readCards and
 * writeItems/readItems as matching pairs. Decoded values pass through the canonical constructors,
 * which clamp numbers and replace nulls. handle uses enqueueWork to queue ClientScreens.openShop,
 * so the screen opens on the game's main thread.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ClientScreens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenShopScreenPayload(
        int gold,
        List<CardOffer> cards,
        List<ItemOffer> relics,
        List<ItemOffer> consumables,
        List<ItemOffer> materials,
        int removalPrice,
        boolean removalUsed,
        boolean left
) implements CustomPacketPayload {
    public static final Type<OpenShopScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "open_shop"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenShopScreenPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> write(buf, payload), buf -> read(buf));

    /**
     * Gold and removalPrice are clamped to 0 or more, and null lists become empty unmodifiable
     * copies. List.copyOf throws on a null offer, so the offer lists must not contain nulls.
     */
    public OpenShopScreenPayload {
        gold = Math.max(0, gold);
        cards = List.copyOf(cards == null ? List.of() : cards);
        relics = List.copyOf(relics == null ? List.of() : relics);
        consumables = List.copyOf(consumables == null ? List.of() : consumables);
        materials = List.copyOf(materials == null ? List.of() : materials);
        removalPrice = Math.max(0, removalPrice);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenShopScreenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientScreens.openShop(payload));
    }

    /**
     * The field order here is the wire format and must match read exactly. The three item lists
     * share one encoding, so swapping two of them would not fail; it would show offers under the
     * wrong section.
     */
    private static void write(RegistryFriendlyByteBuf buf, OpenShopScreenPayload payload) {
        buf.writeVarInt(payload.gold);
        writeCards(buf, payload.cards);
        writeItems(buf, payload.relics);
        writeItems(buf, payload.consumables);
        writeItems(buf, payload.materials);
        buf.writeVarInt(payload.removalPrice);
        buf.writeBoolean(payload.removalUsed);
        buf.writeBoolean(payload.left);
    }

    private static OpenShopScreenPayload read(RegistryFriendlyByteBuf buf) {
        int gold = buf.readVarInt();
        List<CardOffer> cards = readCards(buf);
        List<ItemOffer> relics = readItems(buf);
        List<ItemOffer> consumables = readItems(buf);
        List<ItemOffer> materials = readItems(buf);
        int removalPrice = buf.readVarInt();
        boolean removalUsed = buf.readBoolean();
        boolean left = buf.readBoolean();
        return new OpenShopScreenPayload(gold, cards, relics, consumables, materials, removalPrice, removalUsed, left);
    }

    /**
     * Each card offer is written as slot, card through CardInstance.STREAM_CODEC, price and sold
     * flag. This is the order in which readCards passes them to the CardOffer constructor.
     */
    private static void writeCards(RegistryFriendlyByteBuf buf, List<CardOffer> offers) {
        List<CardOffer> source = offers == null ? List.of() : offers;
        buf.writeVarInt(source.size());
        for (CardOffer offer : source) {
            buf.writeVarInt(offer.slot());
            CardInstance.STREAM_CODEC.encode(buf, offer.card());
            buf.writeVarInt(offer.price());
            buf.writeBoolean(offer.sold());
        }
    }

    /**
     * At most 32 card offers are read, so a count of 40 gives 32.
     */
    private static List<CardOffer> readCards(RegistryFriendlyByteBuf buf) {
        int count = Math.min(32, buf.readVarInt());
        List<CardOffer> offers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            offers.add(new CardOffer(
                    buf.readVarInt(),
                    CardInstance.STREAM_CODEC.decode(buf),
                    buf.readVarInt(),
                    buf.readBoolean()
            ));
        }
        return offers;
    }

    private static void writeItems(RegistryFriendlyByteBuf buf, List<ItemOffer> offers) {
        List<ItemOffer> source = offers == null ? List.of() : offers;
        buf.writeVarInt(source.size());
        for (ItemOffer offer : source) {
            buf.writeVarInt(offer.slot());
            buf.writeUtf(offer.id());
            buf.writeVarInt(offer.amount());
            buf.writeVarInt(offer.price());
            buf.writeBoolean(offer.sold());
        }
    }

    /**
     * Each of the three item lists is capped at 64 offers on read.
     */
    private static List<ItemOffer> readItems(RegistryFriendlyByteBuf buf) {
        int count = Math.min(64, buf.readVarInt());
        List<ItemOffer> offers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            offers.add(new ItemOffer(
                    buf.readVarInt(),
                    buf.readUtf(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean()
            ));
        }
        return offers;
    }

    public record CardOffer(int slot, CardInstance card, int price, boolean sold) {
        /**
         * Slot and price are clamped to 0 or more. A null card is replaced with
         * CardInstance.simpleMonsterCard, so the encoder never receives null.
         */
        public CardOffer {
            slot = Math.max(0, slot);
            price = Math.max(0, price);
            if (card == null) {
                card = CardInstance.simpleMonsterCard("", 0, 0, 0);
            }
        }
    }

    public record ItemOffer(int slot, String id, int amount, int price, boolean sold) {
        /**
         * A null id becomes empty and other ids are trimmed, so " x " becomes "x". Amount is at
         * least 1, so an amount of 0 arrives as 1, and slot and price are at least 0.
         */
        public ItemOffer {
            slot = Math.max(0, slot);
            id = id == null ? "" : id.trim();
            amount = Math.max(1, amount);
            price = Math.max(0, price);
        }
    }
}
