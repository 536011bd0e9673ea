package com.talrilia.moonspire.battle;

import static com.talrilia.moonspire.battle.BattleTestWorld.combatant;
import static com.talrilia.moonspire.battle.BattleTestWorld.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.client.ClientBattleState;
import com.talrilia.moonspire.developer.DeveloperMonsterDefinition;
import com.talrilia.moonspire.developer.DeveloperMonsterInitialEffect;
import com.talrilia.moonspire.network.ChallengeTargetPayload;
import com.talrilia.moonspire.network.EndTurnPayload;
import com.talrilia.moonspire.network.UseCardPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.tower.TowerDimensionRules;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInLauncher;

/**
 * How damage meets block, through a challenge in the training ground as the client plays it: a
 * zombie that, as an operator may set it, only defends, against enchanted strikes.
 */
class BattleRulesTest {
    private static final String STRIKE = "builtin_moonspire_strike";
    private static final String DEFEND = "builtin_moonspire_defend";

    @TempDir
    Path world;

    private static CardInstance strike(CardEnchantment enchantment, int level) {
        return MoonSpireCardRegistry.cardInstance(STRIKE).orElseThrow().withAddedEnchantment(enchantment, level);
    }

    /** Plays the hand's strike that carries this enchantment, as the battle screen sends it. */
    private static void play(StandInLauncher launcher, CardEnchantment enchantment, int targetId) {
        List<CardInstance> hand = ClientBattleState.snapshot().hand();
        CardInstance card = hand.stream().filter(each -> each.enchantmentLevel(enchantment) > 0).findFirst().orElseThrow();
        send(launcher, new UseCardPayload(1L, hand.indexOf(card), targetId, card.id()));
    }

    @Test
    void blockTakesTheHitFirstUnlessPiercedOrBurntAndBonusesAddUp() throws Exception {
        TestWorld.changeDeveloperData(data -> data.monsters.replaceAll(monster -> !monster.entityTypeId().equals("minecraft:zombie") ? monster
                : new DeveloperMonsterDefinition(monster.entityTypeId(), 20.0F, 1, monster.speed(), List.of(),
                        List.of(DEFEND, DEFEND, DEFEND), true, monster.rewardCardIds(), monster.rewardOverride(), monster.relicDrops(),
                        monster.materialDrops(), monster.consumableDrops(), monster.goldReward())));
        try {
            StandInLauncher launcher = TestWorld.start(world);
            ServerPlayer player = launcher.join("RulesBlock");
            player.teleportTo(launcher.server().getLevel(TowerDimensionRules.TRAINING_GROUND_LEVEL), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            PlayerCardData cards = new PlayerCardData();
            cards.addCard(strike(CardEnchantment.ARMOR_PIERCING, 1));
            cards.addCard(strike(CardEnchantment.SHARPNESS, 1).withAddedEnchantment(CardEnchantment.FIRE_ASPECT, 1));
            player.setData(ModAttachments.PLAYER_CARDS, cards);
            BattleManager.grantRelicReward(player, MoonSpireRelics.ACCUMULATED_POWER);
            Zombie zombie = EntityType.ZOMBIE.create(player.serverLevel());
            zombie.moveTo(0.5D, 64.0D, 3.5D, 0.0F, 0.0F);
            player.serverLevel().addFreshEntity(zombie);
            send(launcher, new ChallengeTargetPayload(zombie.getId()));
            // The zombie's first turn gives it 5 block, which it keeps through the player's next turn.
            send(launcher, new EndTurnPayload());
            assertEquals(5, combatant(ClientBattleState.snapshot(), zombie.getId()).block());

            // 6 + 1 accumulated power, with ARMOR_PIERCING 1 ignoring 5 block.
            play(launcher, CardEnchantment.ARMOR_PIERCING, zombie.getId());
            assertEquals(13.0F, combatant(ClientBattleState.snapshot(), zombie.getId()).health());
            assertEquals(5, combatant(ClientBattleState.snapshot(), zombie.getId()).block());
            // 6 + 1 + 3 for SHARPNESS 1, the block taking the first 5; FIRE_ASPECT 1 sets it BURNING 2.
            play(launcher, CardEnchantment.SHARPNESS, zombie.getId());
            BattleSnapshot.Combatant hit = combatant(ClientBattleState.snapshot(), zombie.getId());
            assertEquals(8.0F, hit.health());
            assertEquals(0, hit.block());
            assertEquals(2, hit.effects().get(BattleEffectType.BURNING));
            // The burn at the round's end ignores the block the zombie has just gained.
            send(launcher, new EndTurnPayload());
            BattleSnapshot.Combatant burnt = combatant(ClientBattleState.snapshot(), zombie.getId());
            assertEquals(6.0F, burnt.health());
            assertEquals(5, burnt.block());
        } finally {
            TestWorld.removeDeveloperData();
        }
    }

    /**
     * A defending zombie of 3 health that splits once dies of its burn at the round's end: its two
     * halves each queue one card, all that their 1 energy allows, not a second one at the new round.
     */
    @Test
    void halvesOfAMonsterBurntToDeathAtTheRoundsEndQueueOnlyWhatTheirEnergyAllows() throws Exception {
        TestWorld.changeDeveloperData(data -> data.monsters.replaceAll(monster -> !monster.entityTypeId().equals("minecraft:zombie") ? monster
                : new DeveloperMonsterDefinition(monster.entityTypeId(), 3.0F, 1, monster.speed(), List.of(DeveloperMonsterInitialEffect.of(BattleEffectType.SPLIT, 1)),
                        List.of(DEFEND, DEFEND, DEFEND), true, monster.rewardCardIds(), monster.rewardOverride(), monster.relicDrops(),
                        monster.materialDrops(), monster.consumableDrops(), monster.goldReward())));
        try {
            StandInLauncher launcher = TestWorld.start(world);
            ServerPlayer player = launcher.join("RulesSplit");
            player.teleportTo(launcher.server().getLevel(TowerDimensionRules.TRAINING_GROUND_LEVEL), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            PlayerCardData cards = new PlayerCardData();
            cards.addCard(strike(CardEnchantment.FIRE_ASPECT, 1));
            player.setData(ModAttachments.PLAYER_CARDS, cards);
            Zombie zombie = EntityType.ZOMBIE.create(player.serverLevel());
            zombie.moveTo(0.5D, 64.0D, 3.5D, 0.0F, 0.0F);
            player.serverLevel().addFreshEntity(zombie);
            send(launcher, new ChallengeTargetPayload(zombie.getId()));
            send(launcher, new EndTurnPayload());
            // 6 against 5 block leaves 2 health, and BURNING 2 ends it after the zombie's turn.
            play(launcher, CardEnchantment.FIRE_ASPECT, zombie.getId());
            send(launcher, new EndTurnPayload());
            List<BattleEnemyIntentSnapshot> intents = ClientBattleState.snapshot().enemyIntents();
            assertEquals(2, intents.size());
            intents.forEach(half -> assertEquals(1, half.cards().size()));
        } finally {
            TestWorld.removeDeveloperData();
        }
    }
}
