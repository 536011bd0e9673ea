package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.registry.ModAttachments;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A developer tool from the developer center: adds a fresh copy of the named card to the sender's
 * own collection and deck.
 */
public record GiveDeveloperCardPayload(String cardId) implements CustomPacketPayload {
    public static final Type<GiveDeveloperCardPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "give_developer_card"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GiveDeveloperCardPayload> STREAM_CODEC =
            StreamCodec.of(GiveDeveloperCardPayload::write, GiveDeveloperCardPayload::read);

    public GiveDeveloperCardPayload {
        cardId = cardId == null ? "" : cardId.trim();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GiveDeveloperCardPayload payload, IPayloadContext context) {
        // Only server players with permission level 2 or higher may give themselves cards.
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.enqueueWork(() -> give(player, payload.cardId));
    }

    private static void give(ServerPlayer player, String cardId) {
        // Only a card the server knows (starter or saved developer card) can be given; an unsaved
        // card of the client's editor names nothing here.
        Optional<CardInstance> card = MoonSpireCardRegistry.cardInstance(cardId);
        if (card.isEmpty()) {
            return;
        }
        // Copy, add, then store, so the attachment is replaced as a whole.
        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS).copy();
        data.addCard(card.get());
        player.setData(ModAttachments.PLAYER_CARDS, data);
        player.syncData(ModAttachments.PLAYER_CARDS);
        BattleManager.syncCardData(player);
    }

    private static void write(RegistryFriendlyByteBuf buf, GiveDeveloperCardPayload payload) {
        buf.writeUtf(payload.cardId, 128);
    }

    private static GiveDeveloperCardPayload read(RegistryFriendlyByteBuf buf) {
        return new GiveDeveloperCardPayload(buf.readUtf(128));
    }
}
