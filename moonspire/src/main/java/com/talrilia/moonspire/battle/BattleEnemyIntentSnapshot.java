/*
 * Captures the cards an enemy intends to play and, for each card, the entity id it targets, and
 * carries this over the network. The constructor keeps the target list the same length as the card
 * list, filling gaps with -1. Lookups by card id and the codec both rely on that pairing by index.
 */
package com.talrilia.moonspire.battle;

import com.talrilia.moonspire.card.CardInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record BattleEnemyIntentSnapshot(int entityId, List<CardInstance> cards, List<Integer> targetEntityIds) {
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleEnemyIntentSnapshot> STREAM_CODEC = StreamCodec.of(
            BattleEnemyIntentSnapshot::write,
            BattleEnemyIntentSnapshot::read
    );

    public BattleEnemyIntentSnapshot {
        // A null card list becomes empty. List.copyOf makes the stored list immutable and throws
        // on null card elements.
        cards = List.copyOf(cards == null ? List.of() : cards);
        // Runs after cards is replaced, so the target count follows the normalized card count.
        targetEntityIds = normalizeTargetEntityIds(cards.size(), targetEntityIds);
    }

    public BattleEnemyIntentSnapshot(int entityId, List<CardInstance> cards) {
        this(entityId, cards, List.of());
    }

    /**
     * Returns the target paired with the first card whose id matches, or -1 for a null id or no
     * match. It is a linear scan over the cards.
     */
    public int targetEntityIdFor(UUID cardId) {
        if (cardId == null) {
            return -1;
        }
        for (int i = 0; i < cards.size() && i < targetEntityIds.size(); i++) {
            if (cardId.equals(cards.get(i).id())) {
                return targetEntityIds.get(i);
            }
        }
        return -1;
    }

    private static void write(RegistryFriendlyByteBuf buf, BattleEnemyIntentSnapshot snapshot) {
        buf.writeVarInt(snapshot.entityId);
        // Each list is written as a varint count followed by its elements; read depends on this
        // layout and order.
        buf.writeVarInt(snapshot.cards.size());
        for (CardInstance card : snapshot.cards) {
            CardInstance.STREAM_CODEC.encode(buf, card);
        }
        buf.writeVarInt(snapshot.targetEntityIds.size());
        for (int targetEntityId : snapshot.targetEntityIds) {
            buf.writeVarInt(targetEntityId);
        }
    }

    private static BattleEnemyIntentSnapshot read(RegistryFriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        // Decoded counts are clamped to at most 30 entries for both cards and targets.
        int size = Math.min(30, buf.readVarInt());
        List<CardInstance> cards = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            cards.add(CardInstance.STREAM_CODEC.decode(buf));
        }
        int targetCount = Math.min(30, buf.readVarInt());
        List<Integer> targetEntityIds = new ArrayList<>(targetCount);
        for (int i = 0; i < targetCount; i++) {
            targetEntityIds.add(buf.readVarInt());
        }
        // Going through the canonical constructor re-normalizes the targets, so decoded data ends
        // up with one target per card.
        return new BattleEnemyIntentSnapshot(entityId, cards, targetEntityIds);
    }

    // Pads or trims the target list to one entry per card, using -1 for missing targets.
    private static List<Integer> normalizeTargetEntityIds(int cardCount, List<Integer> targetEntityIds) {
        List<Integer> normalized = new ArrayList<>(Math.max(0, cardCount));
        List<Integer> source = targetEntityIds == null ? List.of() : targetEntityIds;
        // For example, 3 cards with targets [7, null] give [7, -1, -1], and 1 card with targets
        // [7, 8] gives [7].
        for (int i = 0; i < cardCount; i++) {
            normalized.add(i < source.size() && source.get(i) != null ? source.get(i) : -1);
        }
        return List.copyOf(normalized);
    }
}
