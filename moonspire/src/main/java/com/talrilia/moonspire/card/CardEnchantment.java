/*
 * Defines the card enchantments with their stable ids, translation keys, per-level numbers and
 * rules for which cards each one may go on. descriptionComponent passes each kind's scaled value
 * (for example sharpnessBonus or protectionPercent) into its translated description. byId turns
 * stored or typed text back into a constant. normalized and sortedKeys tidy level maps before they
 * are stored or displayed. canApply checks a card's effects to decide eligibility.
 */
package com.talrilia.moonspire.card;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public enum CardEnchantment {

    SHARPNESS("sharpness"),
    FIRE_ASPECT("fire_aspect"),
    ARMOR_PIERCING("armor_piercing"),
    LOYALTY("loyalty"),
    SWEEPING_EDGE("sweeping_edge"),
    PROTECTION("protection"),
    QUICK_CHARGE("quick_charge"),
    DURABILITY("durability");

    public static final String LAPIS_MATERIAL_ID = "minecraft:lapis_lazuli";

    private final String id;

    CardEnchantment(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String nameKey() {
        return "enchantment.moonspire." + id + ".name";
    }

    public String descriptionKey() {
        return "enchantment.moonspire." + id + ".description";
    }

    public Component nameComponent() {
        return Component.translatable(nameKey());
    }

    /**
     * Levels below 1 are raised to 1, so a level-0 tooltip still shows a nonzero figure. For
     * example, SHARPNESS at level 2 passes sharpnessBonus(2) = 6 as the argument, while LOYALTY,
     * QUICK_CHARGE and DURABILITY pass the level itself.
     */
    public Component descriptionComponent(int level) {
        int safeLevel = Math.max(1, level);
        return switch (this) {
            case SHARPNESS -> Component.translatable(descriptionKey(), sharpnessBonus(safeLevel));
            case FIRE_ASPECT -> Component.translatable(descriptionKey(), fireAspectBurn(safeLevel));
            case ARMOR_PIERCING -> Component.translatable(descriptionKey(), armorPiercingBonus(safeLevel));
            case LOYALTY -> Component.translatable(descriptionKey(), safeLevel);
            case SWEEPING_EDGE -> Component.translatable(descriptionKey(), sweepingPercent(safeLevel));
            case PROTECTION -> Component.translatable(descriptionKey(), protectionPercent(safeLevel));
            case QUICK_CHARGE -> Component.translatable(descriptionKey(), safeLevel);
            case DURABILITY -> Component.translatable(descriptionKey(), safeLevel);
        };
    }

    /**
     * The line pairs the translated name with a level that is clamped to at least 1, just as in
     * descriptionComponent.
     */
    public Component cardLineComponent(int level) {
        int safeLevel = Math.max(1, level);
        return Component.translatable("card.moonspire.enchantment.line", nameComponent(), safeLevel);
    }

    public Component optionComponent() {
        return Component.translatable("screen.moonspire.tower_enchanting.option", nameComponent());
    }

    /**
     * Matching ignores surrounding spaces and case, and accepts either the id or the constant
     * name. For example, " Fire_Aspect " becomes "fire_aspect" and matches FIRE_ASPECT. Null or
     * unmatched input returns null, so callers must check the result.
     */
    public static CardEnchantment byId(String id) {
        String cleaned = id == null ? "" : id.trim().toLowerCase(java.util.Locale.ROOT);
        for (CardEnchantment enchantment : values()) {
            if (enchantment.id.equals(cleaned) || enchantment.name().toLowerCase(java.util.Locale.ROOT).equals(cleaned)) {
                return enchantment;
            }
        }
        return null;
    }

    /**
     * Entries with a null key, a null level or a level of zero or below are dropped. The result is
     * an unmodifiable copy, so later changes to the argument do not reach it.
     */
    public static Map<CardEnchantment, Integer> normalized(Map<CardEnchantment, Integer> enchantments) {
        EnumMap<CardEnchantment, Integer> normalized = new EnumMap<>(CardEnchantment.class);
        if (enchantments != null) {
            for (Map.Entry<CardEnchantment, Integer> entry : enchantments.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0) {
                    normalized.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return Map.copyOf(normalized);
    }

    /**
     * Keys follow the enum's declaration order rather than the map's order, and only those with a
     * positive level are included.
     */
    public static List<CardEnchantment> sortedKeys(Map<CardEnchantment, Integer> enchantments) {
        List<CardEnchantment> keys = new ArrayList<>();
        if (enchantments != null) {
            for (CardEnchantment enchantment : values()) {
                if (enchantments.getOrDefault(enchantment, 0) > 0) {
                    keys.add(enchantment);
                }
            }
        }
        return List.copyOf(keys);
    }

    /**
     * These scalers clamp negative levels to 0 and grow linearly, for example sharpnessBonus(3) =
     * 9 and protectionPercent(2) = 50.
     */
    public static int sharpnessBonus(int level) {
        return Math.max(0, level) * 3;
    }

    public static int fireAspectBurn(int level) {
        return Math.max(0, level) * 2;
    }

    public static int armorPiercingBonus(int level) {
        return Math.max(0, level) * 5;
    }

    public static int sweepingPercent(int level) {
        return Math.max(0, level) * 20;
    }

    public static int protectionPercent(int level) {
        return Math.max(0, level) * 25;
    }

    /**
     * Integer division rounds up by adding 99 before dividing. For example, amount 7 at 25 percent
     * gives (175 + 99) / 100 = 2, matching the ceiling of 1.75.
     */
    public static int ceilPercent(int amount, int percent) {
        if (amount <= 0 || percent <= 0) {
            return 0;
        }
        return (amount * percent + 99) / 100;
    }

    public boolean canApply(CardInstance card) {
        if (card == null) {
            return false;
        }
        return switch (this) {
            case SHARPNESS, FIRE_ASPECT, ARMOR_PIERCING -> hasEnemyAttack(card);
            case LOYALTY -> true;
            // Sweeping needs an enemy attack and is refused when any attack hits more than one
            // enemy.
            case SWEEPING_EDGE -> hasEnemyAttack(card) && !hasMultiEnemyAttack(card);
            case PROTECTION -> card.hasSelfEffect(CardEffectKind.BLOCK);
            case QUICK_CHARGE -> true;
            case DURABILITY -> card.hasEffect(CardEffectKind.EXHAUST);
        };
    }

    /**
     * An attack qualifies only if it targets an enemy and deals a positive amount.
     */
    private static boolean hasEnemyAttack(CardInstance card) {
        return card.effects().stream().anyMatch(effect -> CardInstance.isAttackDamageEffect(effect.kind())
                && effect.target().targetsEnemy()
                && effect.amount() > 0);
    }

    /**
     * targetCountRank above 1 marks an attack as multi-target.
     */
    private static boolean hasMultiEnemyAttack(CardInstance card) {
        return card.effects().stream().anyMatch(effect -> CardInstance.isAttackDamageEffect(effect.kind())
                && effect.target().targetsEnemy()
                && effect.target().targetCountRank() > 1
                && effect.amount() > 0);
    }
}
