package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.PlayerCardData;

/**
 * Client-side copy of the player's synced cards. The version increments on every set or clear, so
 * screens that show the cards can tell when to rebuild.
 */
public final class ClientCardState {
    private static PlayerCardData cards = new PlayerCardData();
    private static long version;

    private ClientCardState() {
    }

    public static PlayerCardData cards() {
        return cards;
    }

    public static long version() {
        return version;
    }

    public static void setCards(PlayerCardData data) {
        // A copy is kept, so later changes to the caller's object do not leak in. Null becomes no
        // cards.
        cards = data == null ? new PlayerCardData() : data.copy();
        version++;
    }

    public static void clear() {
        cards = new PlayerCardData();
        version++;
    }
}
