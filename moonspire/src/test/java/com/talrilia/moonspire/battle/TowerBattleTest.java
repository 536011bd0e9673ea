/*
 * Fights battles in the first room of the built-in tower, which is a battle room. Each test starts
 * a new world, joins players, takes them to the room with BattleTestWorld and then swaps in a
 * fixed deck. Walking into the trigger starts the battle. Most actions are client payloads
 * followed by one tick, and their results are read from ClientBattleState and ClientTowerState. A
 * player who is not the last to join is not the local client, so that player is driven through
 * BattleManager and read through lastSent. The damage checks trace from a front enemy that starts
 * at 20 health: one strike of 6 leaves 14, and a bash of 8 plus a strike of 6 leave 6.
 */
package com.talrilia.moonspire.battle;

import static com.talrilia.moonspire.battle.BattleTestWorld.combatant;
import static com.talrilia.moonspire.battle.BattleTestWorld.enemies;
import static com.talrilia.moonspire.battle.BattleTestWorld.giveDeck;
import static com.talrilia.moonspire.battle.BattleTestWorld.handCard;
import static com.talrilia.moonspire.battle.BattleTestWorld.play;
import static com.talrilia.moonspire.battle.BattleTestWorld.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.BattleScreen;
import com.talrilia.moonspire.client.CardRewardScreen;
import com.talrilia.moonspire.client.ClientBackpackState;
import com.talrilia.moonspire.client.ClientBattleState;
import com.talrilia.moonspire.client.ClientTowerState;
import com.talrilia.moonspire.network.BattleSnapshotPayload;
import com.talrilia.moonspire.network.CancelBattlePayload;
import com.talrilia.moonspire.network.EndTurnPayload;
import com.talrilia.moonspire.network.PrepareCardsPayload;
import com.talrilia.moonspire.network.RequestBattlePilePayload;
import com.talrilia.moonspire.network.SelectBattleTargetPayload;
import com.talrilia.moonspire.network.SetThinkingPayload;
import com.talrilia.moonspire.network.UseCardPayload;
import com.talrilia.moonspire.network.UsePreparedCardPayload;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.tower.TowerRunManager;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * Battles of a tower run: the first room of the built-in tower is a battle room, fought from the
 * client through the battle payloads.
 */
class TowerBattleTest {
    private static final String STRIKE = "builtin_moonspire_strike";
    private static final String DEFEND = "builtin_moonspire_defend";
    private static final String BASH = "builtin_moonspire_bash";

    @TempDir
    Path world;
    /**
     * Replaced before each test, so no battle or run carries over from one test to the next.
     */
    private StandInLauncher launcher;

    @BeforeEach
    void startWorld() throws ReflectiveOperationException {
        launcher = TestWorld.start(world);
    }

    /**
     * The deck is swapped after the run has started and before the trigger is walked into, so the
     * battle's first hand is drawn from these cards.
     */
    private ServerPlayer enterBattleRoom(String name, String... deck) {
        ServerPlayer player = launcher.join(name);
        BattleTestWorld.enterFirstRoom(launcher, List.of(player));
        giveDeck(player, deck);
        return player;
    }

    /**
     * Takes enemies in the order of the client's latest snapshot and skips dead ones. It throws if
     * none is alive, so it is only called while a battle is running.
     */
    private static int frontEnemy() {
        return enemies(ClientBattleState.snapshot()).stream().filter(enemy -> enemy.health() > 0.0F)
                .findFirst().orElseThrow().entityId();
    }

    @Test
    void walkingIntoTheTriggerBoxStartsTheRoomsBattle() {
        ServerPlayer player = enterBattleRoom("Trigger", STRIKE, STRIKE, DEFEND, DEFEND, BASH);
        // Still outside the trigger box: the room is entered but no battle has begun.
        assertEquals("screen.moonspire.tower_status.room", ClientTowerState.snapshot().statusKey());
        assertFalse(ClientBattleState.active());

        BattleTestWorld.walkIntoTrigger(launcher, player);
        BattleSnapshot battle = ClientBattleState.snapshot();
        assertTrue(battle.active());
        assertInstanceOf(BattleScreen.class, Minecraft.getInstance().screen);
        assertEquals("screen.moonspire.tower_status.battle", ClientTowerState.snapshot().statusKey());
        assertEquals(80.0F, battle.playerHealth());
        assertEquals(BattleManager.PLAYER_ENERGY, battle.energy());
        // The five-card deck is drawn whole, so all five cards are in hand.
        assertEquals(5, battle.hand().size());
        // The room's monsters stand still while the cards fight, each with a card queued at the player.
        assertFalse(battle.enemyIntents().isEmpty());
        for (BattleEnemyIntentSnapshot intent : battle.enemyIntents()) {
            // Only works because each intent's entity is a Mob; the cast would throw for any other
            // entity.
            assertTrue(((Mob) player.serverLevel().getEntity(intent.entityId())).isNoAi());
            assertFalse(intent.cards().isEmpty());
            // With a single player in the party, every queued card can only target that player.
            assertTrue(intent.targetEntityIds().stream().allMatch(id -> id == player.getId()));
        }
    }

    @Test
    void aCardIsPlayedAtTheSelectedTargetAndItsPileCanBeViewed() {
        ServerPlayer player = enterBattleRoom("Striker", STRIKE, STRIKE, DEFEND, DEFEND, BASH);
        BattleTestWorld.walkIntoTrigger(launcher, player);
        int target = frontEnemy();
        // The selection travels to the server and comes back in the next snapshot within the same
        // tick.
        send(launcher, new SelectBattleTargetPayload(target));
        assertEquals(target, ClientBattleState.snapshot().selectedTargetId());

        // No target named: the strike goes to the selected one, 6 against no block.
        play(launcher, STRIKE, -1);
        BattleSnapshot battle = ClientBattleState.snapshot();
        // Worked example: 20 - 6 = 14.
        assertEquals(14.0F, combatant(battle, target).health());
        assertEquals(BattleManager.PLAYER_ENERGY - 1, battle.energy());
        // The strike went from hand to discard: 5 cards become 4, and the discard pile holds 1.
        assertEquals(4, battle.hand().size());
        assertEquals(1, battle.discardPileSize());

        // The server's answer opens a pile view whose title the console screen text shows.
        send(launcher, new RequestBattlePilePayload(BattlePileSource.DISCARD));
        assertTrue(Console.screenText().contains("Discard Pile"));
    }

    @Test
    void preparedCardsArePaidAtOnceWhileUnaffordableOrStaleCardsAreRefused() {
        ServerPlayer player = enterBattleRoom("Preparer", STRIKE, STRIKE, DEFEND, DEFEND, BASH);
        BattleTestWorld.walkIntoTrigger(launcher, player);
        int target = frontEnemy();
        // A random id matches no hand card, so the play is refused and hand and energy stay as
        // they were.
        send(launcher, new UseCardPayload(1L, 0, target, UUID.randomUUID()));
        assertTrue(Console.screenText().contains("That card could not be played."));
        assertEquals(5, ClientBattleState.snapshot().hand().size());
        assertEquals(BattleManager.PLAYER_ENERGY, ClientBattleState.snapshot().energy());

        CardInstance bash = handCard(BASH);
        CardInstance strike = handCard(STRIKE);
        // Preparing pays both costs now: energy falls from PLAYER_ENERGY to 0, and the strike's
        // known cost of 1 means the bash costs the rest.
        send(launcher, new PrepareCardsPayload(List.of(bash.id(), strike.id())));
        BattleSnapshot battle = ClientBattleState.snapshot();
        assertEquals(0, battle.energy());
        // Prepared cards keep the order in which they were sent.
        assertEquals(List.of(bash.id(), strike.id()), battle.preparedCards().stream().map(CardInstance::id).toList());
        assertEquals(3, battle.hand().size());

        // With no energy left a hand card can be neither played nor prepared.
        CardInstance defend = handCard(DEFEND);
        play(launcher, DEFEND, -1);
        send(launcher, new PrepareCardsPayload(List.of(defend.id())));
        battle = ClientBattleState.snapshot();
        assertEquals(3, battle.hand().size());
        // Zero block shows the defend was never played, even though the client sent it.
        assertEquals(0, combatant(battle, player.getId()).block());
        assertEquals(2, battle.preparedCards().size());

        // Prepared cards play for free: the bash's 8, then the strike's 6.
        send(launcher, new UsePreparedCardPayload(2L, bash.id(), target));
        send(launcher, new UsePreparedCardPayload(3L, strike.id(), target));
        battle = ClientBattleState.snapshot();
        // 20 - 8 - 6 = 6, and neither play took energy, since energy was already 0.
        assertEquals(6.0F, combatant(battle, target).health());
        assertTrue(battle.preparedCards().isEmpty());
        // Both prepared cards reach the discard pile once used.
        assertEquals(2, battle.discardPileSize());
    }

    @Test
    void monstersActOnTheirIntentsOnceEveryPlayerHasEndedTheTurn() {
        // Ally joins first and Leader last, so Leader is the local client and Ally acts only
        // through BattleManager calls.
        ServerPlayer ally = launcher.join("Ally");
        ServerPlayer player = launcher.join("Leader");
        BattleTestWorld.enterFirstRoom(launcher, List.of(ally, player));
        giveDeck(ally, STRIKE, STRIKE, DEFEND, DEFEND, BASH);
        giveDeck(player, STRIKE, STRIKE, DEFEND, DEFEND, BASH);
        BattleTestWorld.walkIntoTrigger(launcher, player);
        // One player walking into the trigger brings the whole party into the battle.
        assertTrue(BattleManager.isInBattle(ally));

        send(launcher, new SetThinkingPayload(true));
        // Ally is not the client, so its view comes from the last snapshot payload the server sent
        // to it.
        BattleSnapshot allyView = BattleTestWorld.lastSent(ally, BattleSnapshotPayload.class).snapshot();
        assertTrue(combatant(allyView, player.getId()).thinking());

        CardInstance strike = handCard(STRIKE);
        // The strike is prepared before ending the turn, so it is still held later to test the
        // out-of-turn refusal.
        send(launcher, new PrepareCardsPayload(List.of(strike.id())));
        play(launcher, DEFEND, -1);
        send(launcher, new EndTurnPayload());
        BattleSnapshot battle = ClientBattleState.snapshot();
        assertTrue(combatant(battle, player.getId()).endedTurn());
        assertEquals(5, combatant(battle, player.getId()).block());
        // Only Leader has ended the turn, so the round does not advance yet.
        assertEquals(1, battle.round());

        // Out of turn even a paid card is refused.
        send(launcher, new UsePreparedCardPayload(1L, strike.id(), frontEnemy()));
        assertTrue(Console.screenText().contains("That card could not be played."));
        assertEquals(1, ClientBattleState.snapshot().preparedCards().size());

        // The monsters' queued cards hit their targets when the ally ends too; the block takes the first 5.
        int toPlayer = 0;
        int toAlly = 0;
        for (BattleEnemyIntentSnapshot intent : battle.enemyIntents()) {
            for (int i = 0; i < intent.cards().size(); i++) {
                int damage = intent.cards().get(i).effects().getFirst().amount();
                if (intent.targetEntityIds().get(i) == player.getId()) {
                    toPlayer += damage;
                } else {
                    toAlly += damage;
                }
            }
        }
        // The last player to end the turn triggers the monsters' actions; one tick brings the
        // resulting snapshot to the client.
        BattleManager.endTurn(ally);
        launcher.tick(1);
        battle = ClientBattleState.snapshot();
        assertEquals(2, battle.round());
        // Block soaks damage first. For example, 7 damage against 5 block costs 2 health and
        // leaves 78, while 3 damage costs nothing.
        assertEquals(80.0F - Math.max(0, toPlayer - 5), battle.playerHealth());
        assertEquals(80.0F - toAlly, combatant(battle, ally.getId()).health());
        // A new round clears block and the ended-turn flag and refills energy.
        assertEquals(0, combatant(battle, player.getId()).block());
        assertFalse(combatant(battle, player.getId()).endedTurn());
        assertEquals(BattleManager.PLAYER_ENERGY, battle.energy());
    }

    @Test
    void leavingATowerBattlePausesTheRoomUntilItIsEnteredAgain() {
        ServerPlayer player = enterBattleRoom("BattleLeaver", STRIKE, STRIKE, DEFEND, DEFEND, BASH);
        BattleTestWorld.walkIntoTrigger(launcher, player);
        int enemy = frontEnemy();
        // The entity is kept now because the cancel removes it from the level.
        Entity mob = player.serverLevel().getEntity(enemy);
        UUID battleId = ClientBattleState.snapshot().battleId();
        play(launcher, STRIKE, enemy);
        send(launcher, new EndTurnPayload());
        // Read after the monsters' turn, since this is the health the run has to keep.
        float health = ClientBattleState.snapshot().playerHealth();

        // The run keeps the health, removes the monsters and sends the party back to the room's spawn.
        send(launcher, new CancelBattlePayload());
        assertFalse(BattleManager.isInBattle(player));
        assertFalse(ClientBattleState.active());
        assertTrue(mob.isRemoved());
        assertEquals("screen.moonspire.tower_status.room", ClientTowerState.snapshot().statusKey());
        assertEquals(health, ClientTowerState.snapshot().health());

        // Entering again starts a new battle with a fresh id, the kept health, and monsters back
        // at full health.
        BattleTestWorld.walkIntoTrigger(launcher, player);
        BattleSnapshot battle = ClientBattleState.snapshot();
        assertNotEquals(battleId, battle.battleId());
        assertEquals(health, battle.playerHealth());
        assertTrue(enemies(battle).stream().allMatch(each -> each.health() == each.maxHealth()));
    }

    @Test
    void aWonBattleStoresTheHealthAndOpensTheRoomsRewards() {
        ServerPlayer player = enterBattleRoom("Victor", STRIKE, STRIKE, STRIKE, STRIKE, BASH);
        BattleTestWorld.walkIntoTrigger(launcher, player);
        float health = 0.0F;
        // Capped at 20 turns so a battle that never ends fails the test instead of hanging.
        for (int turn = 0; turn < 20 && ClientBattleState.active(); turn++) {
            // Read at the start of each turn. The win comes during the card plays, before the
            // monsters act again, so this is the health the run should store.
            health = ClientBattleState.snapshot().playerHealth();
            // A copy, because each play replaces the client's snapshot. Activity and energy are
            // checked again for each card, since a play can end the battle or use up the energy.
            for (CardInstance card : List.copyOf(ClientBattleState.snapshot().hand())) {
                if (ClientBattleState.active() && card.cost() <= ClientBattleState.snapshot().energy()) {
                    play(launcher, card.cardId(), frontEnemy());
                }
            }
            if (ClientBattleState.active()) {
                send(launcher, new EndTurnPayload());
            }
        }
        assertFalse(ClientBattleState.active());
        assertInstanceOf(CardRewardScreen.class, Minecraft.getInstance().screen);
        assertEquals("screen.moonspire.tower_status.reward", ClientTowerState.snapshot().statusKey());
        assertEquals(1, ClientTowerState.snapshot().completedFights());
        assertEquals(health, ClientTowerState.snapshot().health());
    }

    @Test
    void aLostBattleEndsTheRun() {
        // A single defend card cannot hurt the enemies, so repeated ending of turns lets the
        // monsters win within the 40-turn cap.
        ServerPlayer player = enterBattleRoom("Loser", DEFEND);
        BattleTestWorld.walkIntoTrigger(launcher, player);
        for (int turn = 0; turn < 40 && ClientBattleState.active(); turn++) {
            send(launcher, new EndTurnPayload());
        }
        // Two more ticks for the run's end to reach the client after the battle closes.
        launcher.tick(2);
        assertFalse(ClientBattleState.active());
        assertFalse(ClientTowerState.active());
        assertFalse(TowerRunManager.isInTower(player));
        assertTrue(TestWorld.told(player, "message.moonspire.tower.failed"));
    }

    @Test
    void relicsActWhenGainedAndInBattle() {
        ServerPlayer player = enterBattleRoom("Collector", STRIKE, STRIKE, DEFEND, DEFEND, BASH);
        // Relics are granted before the battle, so their effects show both in the tower state and
        // in the new battle.
        BattleManager.grantRelicReward(player, MoonSpireRelics.RUNNING_SHOES);
        BattleManager.grantRelicReward(player, MoonSpireRelics.QUIVER);
        // A unique relic held already comes as accumulated power.
        BattleManager.grantRelicReward(player, MoonSpireRelics.QUIVER);
        BattleManager.grantRelicReward(player, MoonSpireRelics.LIFE_FRUIT);
        // One tick to sync the backpack and tower state to the client.
        launcher.tick(1);
        assertEquals(1, ClientBackpackState.backpack().count(MoonSpireRelics.QUIVER));
        assertEquals(1, ClientBackpackState.backpack().count(MoonSpireRelics.ACCUMULATED_POWER));
        // With these relics, health and max health both go from the 80 seen without relics to 105.
        assertEquals(105.0F, ClientTowerState.snapshot().maxHealth());
        assertEquals(105.0F, ClientTowerState.snapshot().health());

        BattleTestWorld.walkIntoTrigger(launcher, player);
        BattleSnapshot battle = ClientBattleState.snapshot();
        assertEquals(105.0F, battle.playerMaxHealth());
        assertEquals(BattleManager.PLAYER_ENERGY + 1, battle.energy());
        assertEquals(1, combatant(battle, player.getId()).effects().get(BattleEffectType.ABUNDANT_ARROWS));
        int target = frontEnemy();
        play(launcher, STRIKE, target);
        // The strike does 7 here, not 6: 20 - 7 = 13.
        assertEquals(13.0F, combatant(ClientBattleState.snapshot(), target).health());
    }
}
