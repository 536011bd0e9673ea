/*
 * Carries one combatant's hand over the network. write sends the entity id, the card count and
 * each card through CardInstance's codec, and read takes them back in the same order.
 */
package com.talrilia.moonspire.battle;

import com.talrilia.moonspire.card.CardInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The hand of one combatant other than the viewer (an ally or an enemy), keyed by entity id.
 */
public record BattleEntityCardsSnapshot(int entityId, List<CardInstance> cards) {
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleEntityCardsSnapshot> STREAM_CODEC = StreamCodec.of(
            BattleEntityCardsSnapshot::write,
            BattleEntityCardsSnapshot::read
    );

    /**
     * A null list becomes empty, and List.copyOf makes the stored list unmodifiable, so later
     * changes to the caller's hand do not show here.
     */
    public BattleEntityCardsSnapshot {
        cards = List.copyOf(cards == null ? List.of() : cards);
    }

    private static void write(RegistryFriendlyByteBuf buf, BattleEntityCardsSnapshot snapshot) {
        buf.writeVarInt(snapshot.entityId);
        buf.writeVarInt(snapshot.cards.size());
        for (CardInstance card : snapshot.cards) {
            CardInstance.STREAM_CODEC.encode(buf, card);
        }
    }

    private static BattleEntityCardsSnapshot read(RegistryFriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        // Same cap as BattleEnemyIntentSnapshot.
        int size = Math.min(30, buf.readVarInt());
        // The count is already capped, so this presized list and the loop below stay small
        // whatever count arrived.
        List<CardInstance> cards = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            cards.add(CardInstance.STREAM_CODEC.decode(buf));
        }
        return new BattleEntityCardsSnapshot(entityId, cards);
    }
}
