/*
 * Sends the player's chosen deck as card instance ids in deck order. The codec writes a varint
 * count followed by each UUID, and reads at most 1024 of them back. The compact constructor stores
 * an immutable copy of the list and treats null as empty. handle gives the list to
 * BattleManager.setDeck for the sending server player.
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
 * The client sets its deck: the instance ids of collection cards, in deck order.
 */
public record SetDeckPayload(List<UUID> deckCardIds) implements CustomPacketPayload {
    public static final Type<SetDeckPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "set_deck"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetDeckPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.deckCardIds.size());
                payload.deckCardIds.forEach(buf::writeUUID);
            },
            buf -> {
                // A count above 1024 is clamped, so a count of 2000 reads only 1024 UUIDs. A
                // negative count stays negative, and new ArrayList then throws
                // IllegalArgumentException.
                int count = Math.min(1024, buf.readVarInt());
                List<UUID> ids = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    ids.add(buf.readUUID());
                }
                return new SetDeckPayload(ids);
            }
    );

    public SetDeckPayload {
        // List.copyOf throws on null elements. It detaches the payload from the caller's list, so
        // later edits to that list do not change the deck sent.
        deckCardIds = List.copyOf(deckCardIds == null ? List.of() : deckCardIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetDeckPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.setDeck(player, payload.deckCardIds);
        }
    }
}
