/*
 * Enumerates four battle pile constants; it holds nothing beyond their names and declared order.
 */
package com.talrilia.moonspire.battle;

public enum BattlePileSource {
    BATTLE_DECK,
    DRAW,
    DISCARD,
    EXHAUST
}
