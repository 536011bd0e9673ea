package com.talrilia.moonspire.battle;

/**
 * A status effect stacked on one combatant. Sent by ordinal (BattleSnapshot.Combatant), so new
 * types go at the end.
 */
public enum BattleEffectType {
    DARKNESS,
    SPLIT,
    ABUNDANT_ARROWS,
    // Applied by cards in battle rather than named by the data: GLOWING by the GLOWING effect,
    // BURNING by the FIRE_ASPECT enchantment.
    GLOWING,
    BURNING
}
