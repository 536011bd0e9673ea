package com.talrilia.moonspire.tower;

import static com.talrilia.moonspire.TestWorld.enterLobby;
import static com.talrilia.moonspire.TestWorld.operator;
import static com.talrilia.moonspire.TestWorld.tickUntil;
import static com.talrilia.moonspire.TestWorld.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.client.ClientTowerState;
import com.talrilia.moonspire.network.SelectTowerNodePayload;
import com.talrilia.moonspire.registry.ModItems;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * What the server does for the tower around the runs themselves: its tick's protections and
 * rescues, logins, logouts and respawns, the rules of the mod's dimensions, and runs ended by a
 * developer data change.
 */
class TowerLifecycleTest {
    /**
     * JUnit injects a new temporary directory for each test, so every server starts on an empty
     * world.
     */
    @TempDir
    Path world;

    /**
     * Runs after each test, passed or failed, so developer data written by a test, such as the
     * rename in the last one, does not carry into the next test's rooms and towers.
     */
    @AfterEach
    void putBackTheBuiltInData() throws IOException {
        TestWorld.removeDeveloperData();
    }

    /**
     * Checks each protection the tower's tick applies, all within one tick: a player knocked out
     * of adventure, left at food level 3 and moved 30 blocks below the room is returned to
     * adventure, a full food level of 20 and the room's spawn.
     */
    @Test
    void theTowerKeepsItsPlayersUnhurtInAdventureAndFedAndBringsBackTheFallen() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Guarded");
        launcher.runCommand(player, "tower start @s");
        tickUntil(launcher, ClientTowerState::canChoose);
        Vec3 spawn = player.position();

        // hurt returns false when the damage is refused, here 5 points of mob attack on a player
        // in a run.
        assertFalse(player.hurt(new DamageSource(DamageTypes.MOB_ATTACK), 5.0F));
        ItemStack tool = new ItemStack(ModItems.TOWER_ROOM_TOOL.get());
        // A sneaking use of the room tool outside an editor would report that no session exists;
        // in a run no such message appears, which shows the use is stopped before the tool handles
        // it.
        player.setShiftKeyDown(true);
        player.gameMode.useItem(player, player.level(), tool, InteractionHand.MAIN_HAND);
        assertFalse(told(player, "message.moonspire.room_tool.no_session"), "held items do nothing in a run");
        player.setGameMode(GameType.CREATIVE);
        player.getFoodData().setFoodLevel(3);
        player.setPos(spawn.x, spawn.y - 30.0D, spawn.z);
        launcher.tick(1);
        assertEquals(GameType.ADVENTURE, player.gameMode.getGameModeForPlayer());
        assertEquals(20, player.getFoodData().getFoodLevel());
        assertTrue(player.position().distanceTo(spawn) < 3.0D, "a fallen player is put back at the room's spawn");

        // Drops don't stay in the tower, except those the run lets fall.
        ServerLevel tower = player.serverLevel();
        // addFreshEntity returns false when the level refuses the entity, so a plain dropped stack
        // never appears in the tower.
        assertFalse(tower.addFreshEntity(new ItemEntity(tower, spawn.x, spawn.y, spawn.z, new ItemStack(Items.DIRT))));
        ItemEntity allowed = new ItemEntity(tower, spawn.x, spawn.y, spawn.z, new ItemStack(Items.DIRT));
        // Marks this one entity as let fall by the run, after which the same level accepts it.
        TowerRunManager.allowTowerDrop(allowed);
        assertTrue(tower.addFreshEntity(allowed));
    }

    /**
     * Covers both places a returning player can belong. After a logout from the lobby they come
     * back in the lobby's level. After a logout mid-run they come back in the run, with the client
     * sent its state again. A respawn then puts them at the room's spawn in adventure mode.
     */
    @Test
    void playersWhoLogBackInOrRespawnReturnToTheLobbyOrTheRunTheyLeft() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Returning");
        enterLobby(launcher, player, new Console(launcher, player));
        // Removing the player from the list acts as a logout; join then returns a different
        // ServerPlayer, so the old reference is not checked again.
        launcher.server().getPlayerList().remove(player);
        ServerPlayer back = launcher.join("Returning");
        launcher.tick(5);
        assertTrue(TowerRunManager.isInTowerLobby(back));
        assertTrue(TowerRunManager.isTowerLevel(back.level()));

        launcher.runCommand(back, "tower start @s");
        tickUntil(launcher, ClientTowerState::canChoose);
        // Recorded once the run can choose, when the player stands at the room's spawn; the
        // respawn below is measured against it with a 3 block margin.
        Vec3 spawn = back.position();
        launcher.server().getPlayerList().remove(back);
        ServerPlayer again = launcher.join("Returning");
        launcher.tick(1);
        assertTrue(TowerRunManager.isInTower(again));
        assertTrue(ClientTowerState.active(), "the rejoined client is sent the run");

        ServerPlayer respawned = launcher.server().getPlayerList().respawn(again, false);
        assertTrue(TowerRunManager.isInTower(respawned));
        assertTrue(respawned.position().distanceTo(spawn) < 3.0D, "back at the room's spawn");
        assertEquals(GameType.ADVENTURE, respawned.gameMode.getGameModeForPlayer());
    }

    /**
     * A two-player run has its vote blocked by a player who logs out. Removing that player lets
     * the run go into a room, and when the run is later abandoned the absent player's inventory
     * backup is given back at their next login.
     */
    @Test
    void aRunWaitingOnlyOnAPlayerWhoLeftGoesOnAndTheyGetTheirThingsBackWhenItIsGone() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer leaver = operator(launcher, "RunLeaver");
        // Three dirt are put in before the run so the restored backup can be recognised in slot 0
        // afterwards.
        leaver.getInventory().add(new ItemStack(Items.DIRT, 3));
        ServerPlayer stayer = operator(launcher, "Stayer");
        launcher.runCommand(stayer, "tower start @a");
        tickUntil(launcher, ClientTowerState::canChoose);

        // One vote goes in for the first available node; with two players in the run, the status
        // still ends with choose three ticks later.
        PacketDistributor.sendToServer(new SelectTowerNodePayload(ClientTowerState.snapshot().availableNodeIds().getFirst()));
        launcher.tick(3);
        assertTrue(ClientTowerState.snapshot().statusKey().endsWith("choose"), "the vote waits for the other player");
        // The leaver logs out while the vote waits, and the run then reaches a room without their
        // vote.
        launcher.server().getPlayerList().remove(leaver);
        tickUntil(launcher, () -> ClientTowerState.snapshot().statusKey().endsWith("room"));

        // The run ends while the leaver is offline, so their backup is handed back on their next
        // join, with a message, in the overworld.
        launcher.runCommand(stayer, "tower abandon");
        ServerPlayer back = launcher.join("RunLeaver");
        assertTrue(told(back, "message.moonspire.tower.restored_backup"));
        assertFalse(TowerRunManager.isInTower(back));
        assertEquals(Level.OVERWORLD, back.level().dimension());
        assertEquals(3, back.getInventory().getItem(0).getCount());
    }

    /**
     * Posts a natural zombie spawn check to every level the server holds. The overworld's result
     * must stay DEFAULT, and every other level must answer FAIL, with the level's own text as the
     * failure message so a failing level is named. Then the overworld's time and rain are changed,
     * and one tick later the training ground must show the same.
     */
    @Test
    void theModsDimensionsSpawnNoMobsAndTheTrainingGroundFollowsTheOverworldsSky() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerLevel overworld = launcher.server().overworld();
        ServerLevel trainingGround = launcher.server().getLevel(TowerDimensionRules.TRAINING_GROUND_LEVEL);
        for (ServerLevel level : launcher.server().getAllLevels()) {
            MobSpawnEvent.PositionCheck check = NeoForge.EVENT_BUS.post(
                    new MobSpawnEvent.PositionCheck(EntityType.ZOMBIE.create(level), level, MobSpawnType.NATURAL));
            assertEquals(level == overworld ? MobSpawnEvent.PositionCheck.Result.DEFAULT : MobSpawnEvent.PositionCheck.Result.FAIL,
                    check.getResult(), level.toString());
        }

        overworld.setDayTime(18000L);
        // Arguments are clear time 0, rain time 6000, raining and not thundering; one tick must
        // copy both the day time and the rain into the training ground.
        overworld.setWeatherParameters(0, 6000, true, false);
        launcher.tick(1);
        assertEquals(overworld.getDayTime(), trainingGround.getDayTime());
        assertTrue(trainingGround.getLevelData().isRaining());
    }

    /**
     * A developer data change, here renaming a built-in room, must end the running tower: the
     * player is told why, leaves the run, the client state goes inactive and they are back in the
     * overworld.
     */
    @Test
    void savingARoomEndsEveryRunAndReturnsItsPlayers() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer runner = operator(launcher, "Runner");
        launcher.runCommand(runner, "tower start @s");
        tickUntil(launcher, ClientTowerState::canChoose);

        launcher.runCommand(runner, "tower room rename builtin_treasure_vault Old Vault");
        launcher.tick(1);
        assertTrue(told(runner, "message.moonspire.tower.developer_data_changed"));
        assertFalse(TowerRunManager.isInTower(runner));
        assertFalse(ClientTowerState.active());
        assertEquals(Level.OVERWORLD, runner.level().dimension());
    }
}
