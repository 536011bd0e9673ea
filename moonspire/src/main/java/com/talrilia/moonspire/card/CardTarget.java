package com.talrilia.moonspire.card;

/**
 * Who one card effect lands on.
 */
public enum CardTarget {
    SELF,
    SINGLE_ENEMY,
    ALL_ENEMIES;

    public boolean targetsEnemy() {
        return this == SINGLE_ENEMY || this == ALL_ENEMIES;
    }

    /**
     * 1 for one target, 2 for every enemy; CardEnchantment treats a rank above 1 as a
     * multi-enemy attack.
     */
    public int targetCountRank() {
        return this == ALL_ENEMIES ? 2 : 1;
    }
}
