package com.talrilia.moonspire.card;

/**
 * What one effect of a card instance does in battle. DeveloperCardEffect.Kind has a constant of
 * the same name for each.
 */
public enum CardEffectKind {
    DAMAGE,
    BLOCK,
    DRAW,
    EXHAUST,
    RETAIN,
    RETAIN_REDUCE_COST,
    REMOTE,
    ARROW,
    CONSUME_ARROW,
    GLOWING
}
