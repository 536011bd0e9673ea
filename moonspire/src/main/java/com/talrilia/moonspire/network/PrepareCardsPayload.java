/*
 * Carries card instance ids from client to server as a varint count followed by that many UUIDs.
 * The reader caps how many ids it takes, and the handler passes the list, with the sending server
 * player, to BattleManager.prepareCards.
 */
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
 * The client prepares hand cards (by instance id): their energy is paid now and they wait in the
 * prepared row, across turns, until UsePreparedCardPayload plays them for free.
 */
public record PrepareCardsPayload(List<UUID> cardIds) implements CustomPacketPayload {
    public static final Type<PrepareCardsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "prepare_cards"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PrepareCardsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.cardIds.size());
                payload.cardIds.forEach(buf::writeUUID);
            },
            buf -> {
                // The sent count is capped at 64, so a count of 100 builds a list of only 64 ids
                // and bounds the allocation.
                int count = Math.min(64, buf.readVarInt());
                List<UUID> cardIds = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    cardIds.add(buf.readUUID());
                }
                return new PrepareCardsPayload(cardIds);
            }
    );

    public PrepareCardsPayload {
        // A null list becomes empty, and the copy is immutable; List.copyOf throws on a null
        // element.
        cardIds = List.copyOf(cardIds == null ? List.of() : cardIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PrepareCardsPayload payload, IPayloadContext context) {
        // Anything but a server player is ignored.
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.prepareCards(player, payload.cardIds);
        }
    }
}
