package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.battle.BattleEffectType;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * A battle effect a monster starts each battle with. The type is kept as its lower-case name, so
 * data naming a type this version lacks still loads and is only skipped.
 */
public record DeveloperMonsterInitialEffect(String effectId, int amount) {
    public DeveloperMonsterInitialEffect {
        effectId = effectId == null ? "" : effectId.trim().toLowerCase(Locale.ROOT);
        amount = Math.max(0, amount);
    }

    public static DeveloperMonsterInitialEffect of(BattleEffectType type, int amount) {
        return new DeveloperMonsterInitialEffect(type == null ? "" : type.name(), amount);
    }

    public Optional<BattleEffectType> effectType() {
        return Arrays.stream(BattleEffectType.values())
                .filter(type -> type.name().toLowerCase(Locale.ROOT).equals(effectId))
                .findFirst();
    }

    /**
     * Only a known type with a positive amount does anything.
     */
    public boolean isEffective() {
        return amount > 0 && effectType().isPresent();
    }
}
