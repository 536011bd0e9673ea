package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client picks hand cards (by instance id) for the next card that needs some, such as the arrow
 * a bow shoots. An empty list clears the choice.
 */
public record SelectHandCardsPayload(List<UUID> cardIds) implements CustomPacketPayload {
    public static final Type<SelectHandCardsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "select_hand_cards"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectHandCardsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.cardIds.size());
                payload.cardIds.forEach(buf::writeUUID);
            },
            buf -> {
                // A hand never holds more than a few dozen cards, so the count is capped at 64.
                int count = Math.min(64, buf.readVarInt());
                List<UUID> cardIds = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    cardIds.add(buf.readUUID());
                }
                return new SelectHandCardsPayload(cardIds);
            }
    );

    public SelectHandCardsPayload {
        cardIds = List.copyOf(cardIds == null ? List.of() : cardIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SelectHandCardsPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.selectHandCards(player, payload.cardIds);
        }
    }
}
