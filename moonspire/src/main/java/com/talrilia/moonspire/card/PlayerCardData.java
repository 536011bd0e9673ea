package com.talrilia.moonspire.card;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A player's cards: the collection of every card owned, and the deck, the instance ids of the
 * collection cards taken into battle, in deck order. A card added through addCard joins both, so
 * a tower run's starter deck and its rewards are all played.
 */
public class PlayerCardData implements INBTSerializable<CompoundTag> {
    private final List<CardInstance> collection = new ArrayList<>();
    private final List<UUID> deck = new ArrayList<>();

    /**
     * Read-only view; change the cards through the methods below.
     */
    public List<CardInstance> collection() {
        return List.copyOf(collection);
    }

    public List<UUID> deck() {
        return List.copyOf(deck);
    }

    /**
     * The deck's cards in deck order; ids whose card is no longer in the collection are skipped.
     */
    public List<CardInstance> deckCards() {
        List<CardInstance> cards = new ArrayList<>();
        for (UUID id : deck) {
            findCard(id).ifPresent(cards::add);
        }
        return cards;
    }

    /**
     * A card whose instance id is already held is ignored, so one instance never counts twice.
     */
    public void addCard(CardInstance card) {
        if (card == null || findCard(card.id()).isPresent()) {
            return;
        }
        collection.add(card);
        deck.add(card.id());
    }

    /**
     * Makes the held cards among ids the deck, in that order and each once. Returns false, leaving
     * the deck as it was, when no id names a held card, so a deck is never emptied this way.
     */
    public boolean setDeck(List<UUID> ids) {
        Set<UUID> next = new LinkedHashSet<>();
        for (UUID id : ids) {
            if (findCard(id).isPresent()) {
                next.add(id);
            }
        }
        if (next.isEmpty()) {
            return false;
        }
        deck.clear();
        deck.addAll(next);
        return true;
    }

    public Optional<CardInstance> findCard(UUID id) {
        return collection.stream().filter(card -> card.id().equals(id)).findFirst();
    }

    /**
     * Removes the card from the collection and the deck. Returns false when no card has that id.
     */
    public boolean removeCard(UUID id) {
        boolean removed = collection.removeIf(card -> card.id().equals(id));
        deck.remove(id);
        return removed;
    }

    /**
     * Puts the card in place of the held card with the same instance id, keeping its position.
     * Returns false when no held card has that id.
     */
    public boolean replaceCard(CardInstance card) {
        if (card == null) {
            return false;
        }
        for (int i = 0; i < collection.size(); i++) {
            if (collection.get(i).id().equals(card.id())) {
                collection.set(i, card);
                return true;
            }
        }
        return false;
    }

    /**
     * Cards are immutable, so copying the two lists makes the copies independent.
     */
    public PlayerCardData copy() {
        PlayerCardData copy = new PlayerCardData();
        copy.collection.addAll(collection);
        copy.deck.addAll(deck);
        return copy;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        ListTag cards = new ListTag();
        for (CardInstance card : collection) {
            cards.add(card.save());
        }
        tag.put("collection", cards);
        ListTag deckIds = new ListTag();
        for (UUID id : deck) {
            deckIds.add(StringTag.valueOf(id.toString()));
        }
        tag.put("deck", deckIds);
        return tag;
    }

    /**
     * Loading replaces both lists. Deck ids that do not parse, repeat, or name no collection card
     * are dropped.
     */
    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        collection.clear();
        deck.clear();
        ListTag cards = tag.getList("collection", Tag.TAG_COMPOUND);
        for (int i = 0; i < cards.size(); i++) {
            CardInstance card = CardInstance.load(cards.getCompound(i));
            if (findCard(card.id()).isEmpty()) {
                collection.add(card);
            }
        }
        Set<UUID> deckIds = new LinkedHashSet<>();
        ListTag deckTags = tag.getList("deck", Tag.TAG_STRING);
        for (int i = 0; i < deckTags.size(); i++) {
            try {
                UUID id = UUID.fromString(deckTags.getString(i));
                if (findCard(id).isPresent()) {
                    deckIds.add(id);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        deck.addAll(deckIds);
    }
}
