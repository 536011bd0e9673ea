/*
 * Walks through a tower run the way a player and the client drive it. It covers the portal into
 * and out of the lobby, the start key and character selection screen, the operator start and
 * abandon commands, and the rooms a run offers. The client side is reached through console
 * commands for keys, clicks and walking and through PacketDistributor payloads. It is checked with
 * ClientTowerState, ClientTowerLobbyState and the open Minecraft screen. Some tests first replace
 * the active tower in the developer data before the server starts, which the after-each hook
 * undoes. The private helpers hold the steps several tests share.
 */
package com.talrilia.moonspire.tower;

import static com.talrilia.moonspire.TestWorld.changeDeveloperData;
import static com.talrilia.moonspire.TestWorld.click;
import static com.talrilia.moonspire.TestWorld.enterLobby;
import static com.talrilia.moonspire.TestWorld.find;
import static com.talrilia.moonspire.TestWorld.operator;
import static com.talrilia.moonspire.TestWorld.texts;
import static com.talrilia.moonspire.TestWorld.tickUntil;
import static com.talrilia.moonspire.TestWorld.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.client.CardRewardScreen;
import com.talrilia.moonspire.client.CharacterSelectionScreen;
import com.talrilia.moonspire.client.ClientTowerLobbyState;
import com.talrilia.moonspire.client.ClientTowerState;
import com.talrilia.moonspire.client.TowerMapScreen;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule.RoomTypeRule;
import com.talrilia.moonspire.network.SelectTowerNodePayload;
import com.talrilia.moonspire.registry.ModBlocks;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * A tower run as players meet it: the portal and lobby, the character selection, the command
 * start and the run's rooms, up to the battle another test class takes over.
 */
class TowerRunTest {
    /**
     * The start key's name, passed to the console's key command by pressStartKey.
     */
    private static final String START_KEY = "key.moonspire.start_tower_journey";

    /**
     * A new temporary world for each test, including the bare second server in the last test,
     * which lives in a subfolder of it.
     */
    @TempDir
    Path world;

    /**
     * Entering the tower portal must build and enter the lobby in adventure mode with the
     * inventory held away. The lobby's portal must bring the player back to the overworld portal
     * block with their three dirt.
     */
    @Test
    void thePortalTakesAPlayerIntoTheLobbyAndBackWithTheirThings() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = launcher.join("Portal");
        Console console = new Console(launcher, player);
        player.getInventory().add(new ItemStack(Items.DIRT, 3));
        // The portal block is placed at 4, 64, 0 and walked into at its block centre; the return
        // trip must land on this same block.
        launcher.server().overworld().setBlockAndUpdate(new BlockPos(4, 64, 0), ModBlocks.TOWER_PORTAL.get().defaultBlockState());

        // A fresh lobby is built first and the player goes in once it has stood a few ticks.
        console.run("walk 4.5 64 0.5");
        tickUntil(launcher, () -> TowerRunManager.isTowerLevel(player.level()));
        assertEquals(GameType.ADVENTURE, player.gameMode.getGameModeForPlayer());
        // Slot 0 held the three dirt before the walk, so an empty slot shows the inventory was
        // taken away for the tower.
        assertTrue(player.getInventory().getItem(0).isEmpty(), "the tower keeps the player's things out");
        assertTrue(ClientTowerLobbyState.active());

        // The lobby's own portal takes them back once their portal cooldown has run down.
        BlockPos lobbyPortal = find(player.serverLevel(), player.blockPosition(), ModBlocks.TOWER_PORTAL.get());
        console.run("tick 20");
        console.run("walk " + (lobbyPortal.getX() + 0.5) + " " + lobbyPortal.getY() + " " + (lobbyPortal.getZ() + 0.5));
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(new BlockPos(4, 64, 0), player.blockPosition());
        assertEquals(3, player.getInventory().getItem(0).getCount());
        assertFalse(ClientTowerLobbyState.active());
    }

    /**
     * The start key is refused outside the lobby and outside its start area, and opens the
     * character selection inside it. The screen's Cancel leaves the player in the lobby, while
     * Confirm starts a run at 80 health and 100 gold with the map open. R on the map then abandons
     * back to the lobby.
     */
    @Test
    void theStartKeyInTheLobbysStartAreaOpensTheCharacterSelectionWhoseConfirmStartsTheRun() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = launcher.join("Journey");
        Console console = new Console(launcher, player);
        pressStartKey(launcher, console);
        assertTrue(told(player, "message.moonspire.tower_journey.not_in_lobby"));
        enterLobby(launcher, player, console);
        pressStartKey(launcher, console);
        assertTrue(told(player, "message.moonspire.tower_journey.not_in_start_area"));
        // No screen opened for the refused key press.
        assertNull(Minecraft.getInstance().screen);

        walkIntoLobbyTrigger(console, player);
        assertTrue(ClientTowerLobbyState.canStart());
        pressStartKey(launcher, console);
        assertInstanceOf(CharacterSelectionScreen.class, Minecraft.getInstance().screen);
        assertTrue(Console.screenText().contains("Adventurer"));
        click(console, "Cancel");
        launcher.tick(1);
        assertNull(Minecraft.getInstance().screen);
        assertTrue(told(player, "message.moonspire.character_selection.cancelled"));
        assertTrue(TowerRunManager.isInTowerLobby(player));

        pressStartKey(launcher, console);
        click(console, "Confirm");
        tickUntil(launcher, ClientTowerState::canChoose);
        assertTrue(TowerRunManager.isInTower(player));
        assertFalse(TowerRunManager.isInTowerLobby(player));
        assertEquals(80.0F, ClientTowerState.snapshot().health());
        assertEquals(100, ClientTowerState.snapshot().gold());
        assertInstanceOf(TowerMapScreen.class, Minecraft.getInstance().screen);

        // R on the map abandons the whole run; a run started in the lobby returns there.
        console.run("key R");
        tickUntil(launcher, () -> !ClientTowerState.active());
        assertTrue(told(player, "message.moonspire.tower.failed_lobby"));
        assertTrue(TowerRunManager.isInTowerLobby(player));
        assertNull(Minecraft.getInstance().screen);
    }

    /**
     * Only operators can start by command, and a second start during a run is busy. Entering the
     * first room's trigger starts a battle. Abandoning ends it and returns the player to the
     * overworld with the three dirt, and a second abandon finds no run.
     */
    @Test
    void anOperatorsRunByCommandReachesItsBattleAndIsAbandonedByCommand() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer plain = launcher.join("Plain");
        assertFalse(launcher.runCommand(plain, "tower start @s").isEmpty(), "only operators start runs");
        ServerPlayer player = operator(launcher, "Command");
        player.getInventory().add(new ItemStack(Items.DIRT, 3));

        launcher.runCommand(player, "tower start @s");
        assertTrue(told(player, "command.moonspire.tower.start.success"));
        tickUntil(launcher, ClientTowerState::canChoose);
        launcher.runCommand(player, "tower start @s");
        assertTrue(told(player, "command.moonspire.tower.start.busy"));

        // The first step is a battle room; its trigger box lies 5 blocks in front of the spawn.
        PacketDistributor.sendToServer(new SelectTowerNodePayload(ClientTowerState.snapshot().availableNodeIds().getFirst()));
        tickUntil(launcher, () -> ClientTowerState.snapshot().statusKey().equals("screen.moonspire.tower_status.room"));
        // Stepping 5 blocks toward negative z from the spawn enters that trigger box, and one tick
        // lets the room start the battle.
        player.setPos(player.getX(), player.getY(), player.getZ() - 5.0D);
        launcher.tick(1);
        assertTrue(BattleManager.isInBattle(player));

        launcher.runCommand(player, "tower abandon");
        assertTrue(told(player, "command.moonspire.tower.abandon.success"));
        assertTrue(told(player, "message.moonspire.tower.failed"));
        assertFalse(BattleManager.isInBattle(player));
        assertEquals(Level.OVERWORLD, player.level().dimension());
        // The dirt added before the run is back in slot 0 after the abandon.
        assertEquals(3, player.getInventory().getItem(0).getCount());
        launcher.runCommand(player, "tower abandon");
        assertTrue(told(player, "command.moonspire.tower.abandon.none"));
    }

    /**
     * With the one-room tower, opening the chest shows the card rewards, and taking a gold reward
     * raises the run's gold and marks it taken. Finish then completes the run and returns the
     * player with their things.
     */
    @Test
    void aChestRoomsRewardsAreTakenAndFinishingTheLastRoomWinsTheRun() throws Exception {
        // Changes the developer data before TestWorld.start, so the server begins with the
        // one-room tower active.
        useChestOrCampfireTower();
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Chest");
        Console console = new Console(launcher, player);
        player.getInventory().add(new ItemStack(Items.DIRT, 3));
        launcher.runCommand(player, "tower start @s");
        enterRoom(launcher, "chest");

        BlockPos chest = find(player.serverLevel(), player.blockPosition(), ModBlocks.TOWER_CHEST.get());
        console.run("use " + chest.getX() + " " + chest.getY() + " " + chest.getZ());
        assertInstanceOf(CardRewardScreen.class, Minecraft.getInstance().screen);
        int gold = ClientTowerState.snapshot().gold();
        // The first reward whose shown text ends in " Gold" is clicked; the gold read just before
        // is kept for the comparison.
        click(console, texts().stream().filter(text -> text.endsWith(" Gold")).findFirst().orElseThrow());
        assertTrue(ClientTowerState.snapshot().gold() > gold);
        assertTrue(Console.screenText().contains("Taken"));

        // Finish forfeits the other pages; this was the tower's only room, so the run is won.
        click(console, "Finish");
        launcher.tick(1);
        assertTrue(told(player, "message.moonspire.tower.complete"));
        assertFalse(ClientTowerState.active());
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(3, player.getInventory().getItem(0).getCount());
    }

    /**
     * Sets the run's health to 40 of 80, then checks three things: the campfire heals once to 60,
     * a second use is refused without healing, and the start key ends the room and with it the
     * one-room run.
     */
    @Test
    void aCampfireHealsEachPlayerOnceAndTheStartKeyFinishesTheRoom() throws Exception {
        useChestOrCampfireTower();
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "RunCampfire");
        Console console = new Console(launcher, player);
        launcher.runCommand(player, "tower start @s");
        enterRoom(launcher, "campfire");
        // As a battle left paused at 40 of 80 would report it.
        TowerRunManager.onTowerBattlePaused(ClientTowerState.snapshot().runId(), Map.of(player.getUUID(), 40.0F));

        BlockPos campfire = find(player.serverLevel(), player.blockPosition(), ModBlocks.TOWER_CAMPFIRE.get());
        // The player is placed at the centre of the block two past the campfire along positive z
        // before using it.
        console.run("walk " + (campfire.getX() + 0.5) + " " + campfire.getY() + " " + (campfire.getZ() + 2.5));
        String use = "use " + campfire.getX() + " " + campfire.getY() + " " + campfire.getZ();
        console.run(use);
        // A quarter of the 80 maximum is 20, so the paused 40 becomes 60.
        assertTrue(told(player, "message.moonspire.tower.campfire_healed"));
        assertEquals(60.0F, ClientTowerState.snapshot().health(), "a quarter of 80 more");
        console.run(use);
        assertTrue(told(player, "message.moonspire.tower.campfire_already_used"));
        assertEquals(60.0F, ClientTowerState.snapshot().health());

        // The map stays open after the vote; the player closes it to use the key in the world.
        console.run("key M");
        // With the map closed the start key reaches the world, finishing the campfire room; as the
        // tower has one room, that also completes the run.
        pressStartKey(launcher, console);
        assertTrue(told(player, "message.moonspire.tower.campfire_completed"));
        assertTrue(told(player, "message.moonspire.tower.complete"));
        assertFalse(TowerRunManager.isInTower(player));
    }

    /**
     * A tower whose only layer can't be planned refuses the start command with invalid_route. A
     * server without the mod's dimensions refuses the portal, the editor and the start command
     * with missing_dimension messages, leaving the player outside both run and lobby.
     */
    @Test
    void nothingStartsForATowerWithoutAValidRouteOrInAWorldWithoutTheModsDimensions() throws Exception {
        // Two battles can't fit in a one-room layer.
        DeveloperTowerLayerRule twoBattlesInOneRoom = new DeveloperTowerLayerRule(1, "", 1, 1,
                Map.of(DeveloperRoomType.BATTLE, new RoomTypeRule(true, 1, 2, 2, List.of(), false)), List.of());
        changeDeveloperData(data -> {
            data.towers.add(new DeveloperTowerDefinition("test_unplannable", "", 1, 80.0F, List.of(twoBattlesInOneRoom), false));
            // The unplannable tower becomes the active tower, so the start command below plans it.
            data.activeTowerId = "test_unplannable";
        });
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Unplannable");
        launcher.runCommand(player, "tower start @s");
        assertTrue(told(player, "command.moonspire.tower.start.invalid_route"));
        assertFalse(TowerRunManager.isInTower(player));

        // A world whose data packs lack the mod's dimensions has the overworld only.
        MinecraftServer bare = new MinecraftServer(world.resolve("bare"), List.of());
        ServerPlayer stranger = new ServerPlayer(bare, bare.overworld(), "Stranger");
        stranger.setPermissionLevel(2);
        bare.getPlayerList().placeNewPlayer(stranger);
        // The portal is placed at the stranger's own block, so the next server tick finds them
        // inside it.
        bare.overworld().setBlockAndUpdate(stranger.blockPosition(), ModBlocks.TOWER_PORTAL.get().defaultBlockState());
        bare.tickServer();
        assertTrue(told(stranger, "command.moonspire.tower.start.missing_dimension"));
        assertEquals(Level.OVERWORLD, stranger.level().dimension());
        launcher.runCommand(stranger, "tower room editor");
        assertTrue(told(stranger, "command.moonspire.tower.room.editor.missing_dimension"));
        launcher.runCommand(stranger, "tower start @s");
        // Read from the last message so the reply checked is the start command's, not the earlier
        // missing_dimension message from the portal.
        assertEquals("command.moonspire.tower.start.missing_dimension", ((MutableComponent) stranger.receivedMessages().getLast()).getKey());
        assertFalse(TowerRunManager.isInTower(stranger) || TowerRunManager.isInTowerLobby(stranger));
    }

    /**
     * Removes the tower definitions and active tower id that tests wrote, so each test begins with
     * the built-in data.
     */
    @AfterEach
    void putBackTheBuiltInData() throws IOException {
        TestWorld.removeDeveloperData();
    }

    /** A tower of one room, reached through a chest node or a campfire node. */
    private static void useChestOrCampfireTower() throws IOException {
        // Battle and shop are disabled; chest and campfire are the types enabled here, each tied
        // to one named built-in room.
        RoomTypeRule off = RoomTypeRule.disabled();
        DeveloperTowerLayerRule layer = new DeveloperTowerLayerRule(1, "", 1, 2, Map.of(
                DeveloperRoomType.BATTLE, off, DeveloperRoomType.SHOP, off,
                DeveloperRoomType.CHEST, new RoomTypeRule(true, 1, 0, 1, List.of("builtin_treasure_vault"), false),
                DeveloperRoomType.CAMPFIRE, new RoomTypeRule(true, 1, 0, 1, List.of("builtin_forest_day_campfire"), false)), List.of());
        // Adds the tower and makes it active; both callers run this before TestWorld.start.
        changeDeveloperData(data -> {
            data.towers.add(new DeveloperTowerDefinition("test_one_room", "", 1, 80.0F, List.of(layer), false));
            data.activeTowerId = "test_one_room";
        });
    }

    /** Votes, as the client's map does, for the available node of this room type and waits for its room. */
    private static void enterRoom(StandInLauncher launcher, String roomType) {
        tickUntil(launcher, ClientTowerState::canChoose);
        TowerRunSnapshot map = ClientTowerState.snapshot();
        // The first node that both has the wanted type and is currently available; orElseThrow
        // fails the test when the map offers none.
        String node = map.nodes().stream()
                .filter(each -> each.roomType().equals(roomType) && map.availableNodeIds().contains(each.id()))
                .findFirst().orElseThrow().id();
        PacketDistributor.sendToServer(new SelectTowerNodePayload(node));
        // The status key names the room type once the run is inside that room.
        tickUntil(launcher, () -> ClientTowerState.snapshot().statusKey().equals("screen.moonspire.tower_status." + roomType));
    }

    /** The key goes to the client, its payload to the server, the answer back. */
    private static void pressStartKey(StandInLauncher launcher, Console console) {
        console.run("key " + START_KEY);
        launcher.tick(1);
    }

    /** From the lobby spawn to the middle of the lobby room's start trigger. */
    private static void walkIntoLobbyTrigger(Console console, ServerPlayer player) {
        DeveloperRoomDefinition lobby = DeveloperDataManager.room(DeveloperDataManager.lobbyRoomId()).orElseThrow();
        // The lobby room is laid out at the origin only to read its spawn and trigger box, since
        // the offset between them does not depend on where the room is built.
        TowerRoomTemplate.Placement placement = TowerRoomTemplate.describeDeveloperRoom(BlockPos.ZERO, lobby);
        // Adding that offset to the position of the player, who stands at the lobby spawn, gives
        // the trigger centre in the real lobby. If the spawn were at 0, 1, 0 and the trigger
        // centre at 0, 1, -4, the walk would go 4 blocks toward negative z.
        Vec3 trigger = player.position().add(placement.triggerBox().getCenter().subtract(placement.playerSpawn()));
        // The player's own y is kept rather than the trigger centre's y.
        console.run("walk " + trigger.x + " " + player.getY() + " " + trigger.z);
    }
}
