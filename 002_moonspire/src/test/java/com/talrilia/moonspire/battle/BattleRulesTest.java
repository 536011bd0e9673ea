package com.talrilia.moonspire.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.battle.BattleManager.Battle;
import com.talrilia.moonspire.battle.BattleManager.Combatant;
import com.talrilia.moonspire.card.CardEffectKind;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.CardSourceType;
import com.talrilia.moonspire.card.CardTarget;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The battle rules that need no server: a battle of plain combatants without players or mobs.
 */
class BattleRulesTest {
    private static final int PLAYER_ID = 1;
    private static final int MONSTER_ID = 2;

    private final Battle battle = new Battle(null, null, new Random(7));
    private final Combatant player = new Combatant(UUID.randomUUID(), null, PLAYER_ID, "minecraft:player", 30.0F, 30.0F,
            BattleManager.PLAYER_ENERGY, 0, List.of(), battle.random);
    private final Combatant monster = new Combatant(null, null, MONSTER_ID, "minecraft:zombie", 20.0F, 20.0F,
            1, 0, List.of(), battle.random);

    BattleRulesTest() {
        battle.players.add(player);
        battle.enemies.add(monster);
        player.energy = BattleManager.PLAYER_ENERGY;
    }

    private static CardInstance card(int cost, CardInstance.Effect... effects) {
        return new CardInstance(null, "test_card", "", "", "", cost, List.of(effects), CardSourceType.CUSTOM,
                "", "", "", 0, 0, 1.0F, "", Map.of());
    }

    private static CardInstance.Effect effect(CardEffectKind kind, int amount, CardTarget target) {
        return new CardInstance.Effect(kind, amount, target);
    }

    private boolean play(CardInstance card) {
        if (!player.hand.contains(card)) {
            player.hand.add(card);
        }
        return BattleManager.playCard(battle, player, card, MONSTER_ID, BattleManager.effectiveCost(player, card));
    }

    @Test
    void blockTakesTheHitFirstAndBonusesAddUp() {
        monster.block = 5;
        BattleManager.dealDamage(battle, monster, 8, 0);
        assertEquals(0, monster.block);
        assertEquals(17.0F, monster.health);

        // 6 + 1 accumulated power + 3 sharpness, then half again for VULNERABLE.
        player.attackBonus = 1;
        BattleManager.addStacks(monster, BattleEffectType.VULNERABLE, 1);
        CardInstance sword = card(1, effect(CardEffectKind.DAMAGE, 6, CardTarget.SINGLE_ENEMY))
                .withAddedEnchantment(CardEnchantment.SHARPNESS, 1);
        assertEquals(15, BattleManager.attackDamage(player, sword, monster, 6));
        // ARMOR_PIERCING 1 ignores 5 block, BURNING all of it.
        monster.block = 7;
        BattleManager.dealDamage(battle, monster, 4, CardEnchantment.armorPiercingBonus(1));
        assertEquals(5, monster.block);
        assertEquals(15.0F, monster.health);
        BattleManager.dealDamage(battle, monster, 3, Integer.MAX_VALUE);
        assertEquals(5, monster.block);
        assertEquals(12.0F, monster.health);
    }

    @Test
    void effectKindsDoTheirWork() {
        CardInstance guard = card(0, effect(CardEffectKind.BLOCK, 5, CardTarget.SELF), effect(CardEffectKind.DRAW, 1, CardTarget.SELF),
                effect(CardEffectKind.VULNERABLE, 2, CardTarget.SINGLE_ENEMY));
        player.drawPile.add(card(0));
        assertTrue(play(guard));
        assertEquals(5, player.block);
        assertEquals(1, player.hand.size());
        assertEquals(2, BattleManager.stacks(monster, BattleEffectType.VULNERABLE));

        // With two monsters a plain card reaches only the front one; a REMOTE one, or any card at a
        // GLOWING monster, reaches the one behind.
        Combatant back = new Combatant(null, null, 3, "minecraft:zombie", 20.0F, 20.0F, 1, 0, List.of(), battle.random);
        battle.enemies.add(back);
        CardInstance strike = card(0, effect(CardEffectKind.DAMAGE, 6, CardTarget.SINGLE_ENEMY));
        player.hand.add(strike);
        assertFalse(BattleManager.playCard(battle, player, strike, 3, 0));
        BattleManager.addStacks(back, BattleEffectType.GLOWING, 1);
        assertTrue(BattleManager.playCard(battle, player, strike, 3, 0));
        assertEquals(14.0F, back.health);

        // A bow shoots an ARROW card from the hand, or nothing with ABUNDANT_ARROWS.
        CardInstance bow = card(0, effect(CardEffectKind.REMOTE, 1, CardTarget.SELF),
                effect(CardEffectKind.CONSUME_ARROW, 7, CardTarget.SINGLE_ENEMY));
        assertFalse(play(bow));
        CardInstance arrow = card(1, effect(CardEffectKind.ARROW, 1, CardTarget.SELF));
        player.hand.add(arrow);
        assertTrue(play(bow));
        assertEquals(List.of(arrow), player.exhaustPile);
        // 7, half again for VULNERABLE.
        assertEquals(10.0F, monster.health);
        BattleManager.addStacks(player, BattleEffectType.ABUNDANT_ARROWS, 1);
        player.hand.add(bow);
        assertTrue(BattleManager.playCard(battle, player, bow, 3, 0));
        assertEquals(7.0F, back.health);
    }

    @Test
    void monstersPlayTheirIntentsThenTheRoundEnds() {
        CardInstance bite = card(1, effect(CardEffectKind.DAMAGE, 7, CardTarget.SINGLE_ENEMY));
        CardInstance lunge = card(1, effect(CardEffectKind.DAMAGE, 9, CardTarget.SINGLE_ENEMY));
        monster.drawPile.addAll(List.of(bite, lunge));
        BattleManager.startRound(battle);
        // One energy: one card queued, aimed at the only player; the other stays in the hand.
        assertEquals(1, monster.intents.size());
        assertSame(player, monster.intentTargets.getFirst());
        assertEquals(1, monster.hand.size());

        // While a monster spreads DARKNESS the player draws one card fewer.
        for (int i = 0; i < BattleManager.TURN_DRAW * 2; i++) {
            player.drawPile.add(card(1));
        }
        BattleManager.addStacks(monster, BattleEffectType.DARKNESS, 2);
        player.block = 3;
        BattleManager.addStacks(player, BattleEffectType.VULNERABLE, 1);
        int damage = (int) (monster.intents.getFirst().effects().getFirst().amount() * 1.5F);
        BattleManager.endTurn(player);
        BattleManager.enemyTurn(battle);
        assertEquals(30.0F - (damage - 3), player.health);
        assertEquals(0, BattleManager.stacks(player, BattleEffectType.VULNERABLE));
        // A new round began: the player has its energy back and the monster queued again.
        assertEquals(2, battle.round);
        assertEquals(BattleManager.PLAYER_ENERGY, player.energy);
        assertEquals(BattleManager.TURN_DRAW - 1, player.hand.size());
        assertEquals(1, monster.intents.size());
    }
}
