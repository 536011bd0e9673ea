package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.card.CardEffectKind;
import com.talrilia.moonspire.card.CardTarget;

/**
 * One effect line of a developer card. A card instance carries it as a CardInstance.Effect with
 * the CardEffectKind of the same name.
 */
public record DeveloperCardEffect(Kind kind, int amount, CardTarget target) {
    public DeveloperCardEffect {
        kind = kind == null ? Kind.DAMAGE : kind;
        amount = Math.max(0, amount);
        target = target == null ? CardTarget.SELF : target;
    }

    /**
     * Effects written without a target act on the card's user, as REMOTE, RETAIN or EXHAUST do.
     */
    public DeveloperCardEffect(Kind kind, int amount) {
        this(kind, amount, CardTarget.SELF);
    }

    public enum Kind {
        DAMAGE,
        BLOCK,
        DRAW,
        EXHAUST,
        RETAIN,
        RETAIN_REDUCE_COST,
        REMOTE,
        ARROW,
        CONSUME_ARROW,
        GLOWING;

        public CardEffectKind cardEffectKind() {
            return CardEffectKind.valueOf(name());
        }
    }
}
