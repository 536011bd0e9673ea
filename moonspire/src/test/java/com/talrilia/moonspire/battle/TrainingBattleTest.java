/*
 * Runs challenges in the training ground level, where one player fights a single mob spawned three
 * blocks along z from them. Each test starts a new world. The player is either joined and
 * teleported into the level or left outside it, and the challenge comes from a payload, a console
 * attack or a direct BattleManager call. When a second player joins after the fighter, that second
 * player is the local client, so the fighter is driven through BattleManager and read through
 * lastSent. The checks cover where challenges are allowed, the forged item cards, slime splitting,
 * reward claims and backpack consumables.
 */
package com.talrilia.moonspire.battle;

import static com.talrilia.moonspire.battle.BattleTestWorld.combatant;
import static com.talrilia.moonspire.battle.BattleTestWorld.enemies;
import static com.talrilia.moonspire.battle.BattleTestWorld.giveDeck;
import static com.talrilia.moonspire.battle.BattleTestWorld.handCard;
import static com.talrilia.moonspire.battle.BattleTestWorld.lastSent;
import static com.talrilia.moonspire.battle.BattleTestWorld.play;
import static com.talrilia.moonspire.battle.BattleTestWorld.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.client.BattleScreen;
import com.talrilia.moonspire.client.ClientBattleState;
import com.talrilia.moonspire.client.ClientCardState;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;
import com.talrilia.moonspire.network.BattleSnapshotPayload;
import com.talrilia.moonspire.network.CancelBattlePayload;
import com.talrilia.moonspire.network.ChallengeTargetPayload;
import com.talrilia.moonspire.network.EndTurnPayload;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.SelectHandCardsPayload;
import com.talrilia.moonspire.network.SelectRewardPayload;
import com.talrilia.moonspire.network.UseConsumableResultPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.tower.TowerDimensionRules;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * Challenges in the training ground: one player against one mob, with the battle's own rewards,
 * the deck editor and the backpack's consumables.
 */
class TrainingBattleTest {
    private static final String STRIKE = "builtin_moonspire_strike";
    private static final String DEFEND = "builtin_moonspire_defend";
    private static final String BASH = "builtin_moonspire_bash";
    /**
     * Card ids of the forged item cards, as the arrow recipe id in the forge test also shows.
     */
    private static final String BOW = "item_minecraft_bow";
    private static final String CROSSBOW = "item_minecraft_crossbow";
    private static final String ARROW = "item_minecraft_arrow";
    private static final String SPECTRAL_ARROW = "item_minecraft_spectral_arrow";

    @TempDir
    Path world;
    private StandInLauncher launcher;

    @BeforeEach
    void startWorld() throws ReflectiveOperationException {
        launcher = TestWorld.start(world);
    }

    private ServerLevel trainingGround() {
        return launcher.server().getLevel(TowerDimensionRules.TRAINING_GROUND_LEVEL);
    }

    /**
     * Generic in the mob type, so a caller such as the slime test gets the subtype back without a
     * cast. The mob is placed before being added, so it joins the level at that position.
     */
    private static <T extends Mob> T spawnBeside(ServerPlayer player, EntityType<T> type) {
        T mob = type.create(player.level());
        mob.moveTo(player.getX(), player.getY(), player.getZ() + 3.0D, 0.0F, 0.0F);
        player.level().addFreshEntity(mob);
        return mob;
    }

    /**
     * Joined in the default level first, then moved, so the challenge below happens inside the
     * training ground.
     */
    private ServerPlayer joinInTrainingGround(String name) {
        ServerPlayer player = launcher.join(name);
        player.teleportTo(trainingGround(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * The client's challenge, answered on the next tick.
     */
    private Mob challenge(ServerPlayer player, EntityType<? extends Mob> type) {
        // The mob is spawned on the server and challenged by the client; send ticks once so the
        // answer has arrived when this returns.
        Mob mob = spawnBeside(player, type);
        send(launcher, new ChallengeTargetPayload(mob.getId()));
        return mob;
    }

    @Test
    void aMobIsChallengedOnlyInTheTrainingGround() {
        // Left in the default level, so the challenge below is refused.
        ServerPlayer player = launcher.join("Challenger");
        challenge(player, EntityType.ZOMBIE);
        assertFalse(BattleManager.isInBattle(player));
        assertTrue(TestWorld.told(player, "message.moonspire.challenge.unavailable"));

        // There the attack key challenges the mob aimed at instead of hitting it.
        player.teleportTo(trainingGround(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        Mob zombie = spawnBeside(player, EntityType.ZOMBIE);
        // The console attacks the mob by its entity id.
        new Console(launcher, player).run("attack " + zombie.getId());
        BattleSnapshot battle = ClientBattleState.snapshot();
        assertTrue(battle.active());
        assertInstanceOf(BattleScreen.class, Minecraft.getInstance().screen);
        // A challenge brings only the aimed mob into the battle, not other mobs nearby.
        assertEquals(List.of(zombie.getId()), enemies(battle).stream().map(BattleSnapshot.Combatant::entityId).toList());
        assertTrue(zombie.isNoAi());
        // A player without cards fights with the default character's starter deck and health.
        assertEquals(10, ClientCardState.cards().deck().size());
        assertEquals(80.0F, battle.playerHealth());
    }

    @Test
    void theForgedCardsShootArrowsRetainAndMarkTheirTarget() {
        ServerPlayer player = joinInTrainingGround("Archer");
        // Exactly five cards, so the first hand holds all of them.
        giveDeck(player, BOW, CROSSBOW, ARROW, SPECTRAL_ARROW, BASH);
        int zombie = challenge(player, EntityType.ZOMBIE).getId();

        // The bow shoots the arrow chosen in the hand for 7; that arrow is used up.
        CardInstance arrow = handCard(ARROW);
        // Choosing the arrow in hand first is what gives the bow something to shoot.
        send(launcher, new SelectHandCardsPayload(List.of(arrow.id())));
        play(launcher, BOW, zombie);
        BattleSnapshot battle = ClientBattleState.snapshot();
        // 20 - 7 = 13. The arrow left the hand and went to the exhaust pile.
        assertEquals(13.0F, combatant(battle, zombie).health());
        assertFalse(battle.hand().contains(arrow));
        assertEquals(1, battle.exhaustPileSize());
        // The spectral arrow hits for 3, makes the target GLOWING and exhausts itself.
        play(launcher, SPECTRAL_ARROW, zombie);
        battle = ClientBattleState.snapshot();
        // 13 - 3 = 10, and the exhaust pile now holds both arrows.
        assertEquals(10.0F, combatant(battle, zombie).health());
        assertEquals(1, combatant(battle, zombie).effects().get(BattleEffectType.GLOWING));
        assertEquals(2, battle.exhaustPileSize());

        // The crossbow (2) is kept over the turn and costs 1 less, but with no arrow left it cannot shoot.
        send(launcher, new EndTurnPayload());
        battle = ClientBattleState.snapshot();
        assertEquals(1, handCard(CROSSBOW).cost());
        // Sorted, because the order of the drawn cards is not fixed.
        assertEquals(List.of(BASH, BOW, CROSSBOW), battle.hand().stream().map(CardInstance::cardId).sorted().toList());
        play(launcher, CROSSBOW, zombie);
        // Still 10: the crossbow found no arrow to shoot.
        assertEquals(10.0F, combatant(ClientBattleState.snapshot(), zombie).health());
        play(launcher, BASH, zombie);
        battle = ClientBattleState.snapshot();
        // The bash does 8: 10 - 8 = 2.
        assertEquals(2.0F, combatant(battle, zombie).health());
    }

    @Test
    void aSlimeSplitsIntoHalvesThatVanishWhenTheBattleIsLeft() {
        ServerPlayer player = joinInTrainingGround("SlimeHunter");
        giveDeck(player, STRIKE, STRIKE, STRIKE, STRIKE, STRIKE);
        Slime slime = spawnBeside(player, EntityType.SLIME);
        // Size 3 is set before the challenge, so the battle builds the enemy from a size-3 slime.
        slime.setSize(3, true);
        send(launcher, new ChallengeTargetPayload(slime.getId()));
        play(launcher, STRIKE, slime.getId());
        play(launcher, STRIKE, slime.getId());

        // 9 health, so two halves of 5, one size smaller and without SPLIT, that queue their cards at once.
        assertTrue(slime.isRemoved());
        BattleSnapshot battle = ClientBattleState.snapshot();
        // Counts only living enemies as halves, so any combatant at 0 health is left out.
        List<BattleSnapshot.Combatant> halves = enemies(battle).stream().filter(enemy -> enemy.health() > 0.0F).toList();
        assertEquals(2, halves.size());
        for (BattleSnapshot.Combatant half : halves) {
            assertEquals(5.0F, half.maxHealth());
            assertFalse(half.effects().containsKey(BattleEffectType.SPLIT));
            assertEquals(2, ((Slime) player.level().getEntity(half.entityId())).getSize());
        }
        assertEquals(2, battle.enemyIntents().size());

        // Leaving the battle removes the halves from the level, so looking up their ids returns
        // null.
        send(launcher, new CancelBattlePayload());
        assertFalse(ClientBattleState.active());
        assertTrue(halves.stream().allMatch(half -> player.level().getEntity(half.entityId()) == null));
    }

    @Test
    void aWonChallengeOffersItsRewardsToTheWinnerOnce() {
        // Winner joins first and WinnerWatcher last, so the watcher is the local client and the
        // winner is played through direct calls.
        ServerPlayer winner = joinInTrainingGround("Winner");
        ServerPlayer watcher = launcher.join("WinnerWatcher");
        giveDeck(winner, BASH, STRIKE, STRIKE, STRIKE, STRIKE);
        giveDeck(watcher, DEFEND);
        Mob zombie = spawnBeside(winner, EntityType.ZOMBIE);
        BattleManager.challenge(winner, zombie.getId());
        // Each step plays the first affordable card in the last snapshot sent to the winner, or
        // ends the turn when none is affordable. The 40-step cap stops a battle that never ends.
        for (int step = 0; step < 40 && BattleManager.isInBattle(winner); step++) {
            BattleSnapshot battle = lastSent(winner, BattleSnapshotPayload.class).snapshot();
            CardInstance card = battle.hand().stream().filter(each -> each.cost() <= battle.energy()).findFirst().orElse(null);
            if (card == null) {
                BattleManager.endTurn(winner);
            } else {
                // The step counter goes in useCard's first argument, so each call carries a
                // different value.
                BattleManager.useCard(winner, step, battle.hand().indexOf(card), zombie.getId(), card.id());
            }
        }
        assertTrue(zombie.isRemoved());
        OpenRewardScreenPayload reward = lastSent(winner, OpenRewardScreenPayload.class);
        // The first page of the reward screen offers the zombie's own card.
        OpenRewardScreenPayload.RewardPage page = reward.pages().getFirst();
        assertEquals(OpenRewardScreenPayload.RewardKind.CARD, page.kind());
        CardInstance offered = page.cards().getFirst();
        assertEquals("monster_minecraft_zombie", offered.cardId());

        // Another player's claim, and a claim of the wrong kind, take nothing.
        BattleManager.selectCardReward(watcher, reward.rewardId(), 0, offered.id(), SelectRewardPayload.Action.TAKE_CARD);
        BattleManager.selectCardReward(winner, reward.rewardId(), 0, null, SelectRewardPayload.Action.TAKE_RELIC);
        // Both decks are unchanged: the watcher still has its one defend, and the winner still has
        // its five cards.
        assertEquals(1, watcher.getData(ModAttachments.PLAYER_CARDS).collection().size());
        assertEquals(5, winner.getData(ModAttachments.PLAYER_CARDS).collection().size());
        // Claimed twice, yet the count below goes up by only one, so a reward can be taken once.
        for (int claim = 0; claim < 2; claim++) {
            BattleManager.selectCardReward(winner, reward.rewardId(), 0, offered.id(), SelectRewardPayload.Action.TAKE_CARD);
        }
        PlayerCardData cards = winner.getData(ModAttachments.PLAYER_CARDS);
        assertEquals(6, cards.collection().size());
        assertEquals("monster_minecraft_zombie", cards.collection().getLast().cardId());
    }

    @Test
    void rottenFleshHealsOnlyInABattle() {
        ServerPlayer eater = joinInTrainingGround("Eater");
        // The watcher joins last and becomes the local client, so Eater's replies are read with
        // lastSent.
        launcher.join("EaterWatcher");
        giveDeck(eater, DEFEND);
        String flesh = MoonSpireConsumables.ROTTEN_FLESH;
        // With nothing in the backpack, the missing message comes before any battle check.
        BattleManager.useBackpackConsumable(eater, flesh);
        assertEquals("message.moonspire.consumable.missing", lastSent(eater, UseConsumableResultPayload.class).messageKey());
        // Two pieces, so a successful use can be seen as the count dropping to 1.
        BattleManager.grantConsumableReward(eater, flesh, 2);
        BattleManager.useBackpackConsumable(eater, flesh);
        assertEquals("message.moonspire.consumable.battle_only", lastSent(eater, UseConsumableResultPayload.class).messageKey());
        // An id that is not one of the consumables gets the unknown message.
        BattleManager.useBackpackConsumable(eater, "golden_apple");
        assertEquals("message.moonspire.consumable.unknown", lastSent(eater, UseConsumableResultPayload.class).messageKey());

        BattleManager.challenge(eater, spawnBeside(eater, EntityType.ZOMBIE).getId());
        // One turn passes before eating, and the health to compare against is read after it.
        BattleManager.endTurn(eater);
        float health = lastSent(eater, BattleSnapshotPayload.class).snapshot().playerHealth();
        BattleManager.useBackpackConsumable(eater, flesh);
        UseConsumableResultPayload result = lastSent(eater, UseConsumableResultPayload.class);
        assertTrue(result.accepted());
        // The heal is added to the health read just before the use.
        assertEquals(health + BattleManager.ROTTEN_FLESH_HEAL, lastSent(eater, BattleSnapshotPayload.class).snapshot().playerHealth());
        assertEquals(1, eater.getData(ModAttachments.TOWER_BACKPACK).consumableCount(flesh));
    }
}
