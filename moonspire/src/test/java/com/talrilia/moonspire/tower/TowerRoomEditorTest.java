/*
 * Drives the room editor through its commands, the room tool's use and attack clicks sent from the
 * console, and the developer data store. Each result is checked through the messages the player
 * was told, the server's blocks and entities, ClientTowerRoomEditorState and DeveloperDataManager.
 * A session starts with tower room editor or tower room edit, which move the operator to the
 * editor level. The tool's clicks then set corners, spawns and facing in that session, and tower
 * room save writes them as a room definition. Tests that save or rename rooms change the developer
 * data, which the after-each hook removes.
 */
package com.talrilia.moonspire.tower;

import static com.talrilia.moonspire.TestWorld.find;
import static com.talrilia.moonspire.TestWorld.operator;
import static com.talrilia.moonspire.TestWorld.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.client.ClientTowerRoomEditorState;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperPaths;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * The room editor as an operator meets it: its commands, the room tool's clicks and tool action
 * payloads, saving rooms into the developer data, and a session kept over a respawn and a new
 * login.
 */
class TowerRoomEditorTest {
    /**
     * A new temporary world directory for each test.
     */
    @TempDir
    Path world;

    /**
     * Removes whatever developer data a test saved, renamed or deleted, so the built-in rooms are
     * what the next test finds.
     */
    @AfterEach
    void putBackTheBuiltInData() throws IOException {
        TestWorld.removeDeveloperData();
    }

    /**
     * The editor command is refused to a non-operator. For an operator, the tool command hands out
     * the tool, and the editor command takes them to a pad in the editor level and back to the
     * exact position they left. Exiting with no session reports that instead.
     */
    @Test
    void theToolAndTheEditorCommandsTakeAnOperatorToAFreshPadAndBack() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer plain = launcher.join("EditorPlain");
        assertFalse(launcher.runCommand(plain, "tower room editor").isEmpty(), "the editor is for operators");
        ServerPlayer player = operator(launcher, "Editor");
        // Kept so the exit can be checked to return to this exact position, not just to the
        // overworld.
        Vec3 start = player.position();

        launcher.runCommand(player, "tower room tool");
        assertTrue(told(player, "command.moonspire.tower.room.tool.success"));
        assertEquals(ModItems.TOWER_ROOM_TOOL.get(), player.getItemInHand(InteractionHand.MAIN_HAND).getItem());
        launcher.runCommand(player, "tower room editor");
        launcher.tick(1);
        assertTrue(told(player, "command.moonspire.tower.room.editor.success"));
        assertEquals(TowerRoomEditorManager.EDITOR_LEVEL, player.level().dimension());
        assertTrue(ClientTowerRoomEditorState.active());
        assertEquals("room", ClientTowerRoomEditorState.modeId());
        assertFalse(player.serverLevel().getBlockState(player.blockPosition().below()).isAir(), "the pad has a floor");

        launcher.runCommand(player, "tower room exit");
        launcher.tick(1);
        assertTrue(told(player, "command.moonspire.tower.room.exit.success"));
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(start, player.position());
        assertFalse(ClientTowerRoomEditorState.active());
        launcher.runCommand(player, "tower room exit");
        assertTrue(told(player, "command.moonspire.tower.room.exit.none"));
    }

    /**
     * Builds a room from tool clicks: corners, a mode change, and a cleared spawn point that
     * blocks saving. A spawn is then set again with a facing, and a save records the chest, the
     * CHEST type and the yaw.
     */
    @Test
    void theToolsPointsMakeARoomThatSavesOnlyWithTheSpawnItsTypeNeeds() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Tool");
        Console console = new Console(launcher, player);
        launcher.runCommand(player, "tower room tool");
        // A tool click before any session only produces the no-session message.
        console.run("use 0 63 0");
        assertTrue(told(player, "message.moonspire.room_tool.no_session"));
        launcher.runCommand(player, "tower room editor");
        BlockPos floor = player.blockPosition().below();
        // A tower chest is placed at floor offset 2, 0, 2, so it stands at 2, 1, 2 above the
        // floor, the block the tool's next right click targets.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TOWER_CHEST.get()));
        console.run(use(floor.offset(2, 0, 2)));
        // The chest replaced the tool in the main hand, so the tool is handed out again.
        launcher.runCommand(player, "tower room tool");

        // A right click sets the room's far corner, here on the chest just placed; a left click the near one.
        console.run(use(floor.offset(2, 1, 2)));
        assertTrue(told(player, "message.moonspire.room_tool.point_hint"));
        // The box spans whole blocks: clicking the block at floor x plus 2 puts maxX at its far
        // face, floor x plus 3.
        assertEquals(floor.getX() + 3, ClientTowerRoomEditorState.roomBox().maxX);
        console.run("attack " + (floor.getX() - 3) + " " + floor.getY() + " " + (floor.getZ() - 3));
        // A left click on the block at floor x minus 3 sets minX to that block's near face, which
        // is floor x minus 3 itself.
        assertEquals(floor.getX() - 3, ClientTowerRoomEditorState.roomBox().minX);
        // Sneaking cycles the mode; the player spawn mode's point is then cleared.
        player.setShiftKeyDown(true);
        // A sneaking use advances the mode, here from room to player_spawn.
        console.run(use(floor));
        player.setShiftKeyDown(false);
        assertTrue(told(player, "message.moonspire.room_tool.mode_hint"));
        assertEquals("player_spawn", ClientTowerRoomEditorState.modeId());
        player.setShiftKeyDown(true);
        // A sneaking attack clears the point of the current mode, the player spawn, rather than
        // setting it.
        console.run("attack " + floor.getX() + " " + floor.getY() + " " + floor.getZ());
        player.setShiftKeyDown(false);
        assertTrue(told(player, "message.moonspire.room_tool.clear_hint"));
        assertNull(ClientTowerRoomEditorState.playerSpawnBox());
        // Saving as a chest room without a player spawn is refused and writes nothing under the
        // id.
        launcher.runCommand(player, "tower room save test_vault chest -");
        assertTrue(told(player, "command.moonspire.tower.room.save.no_player_spawn"));
        assertTrue(DeveloperDataManager.room("test_vault").isEmpty());

        console.run(use(floor.offset(-2, 0, -2)));
        // The spawn box is checked at the bottom centre of the block above the clicked one, where
        // a player would stand.
        assertTrue(ClientTowerRoomEditorState.playerSpawnBox().contains(Vec3.atBottomCenterOf(floor.offset(-2, 1, -2))),
                "a spawn stands on the clicked block");
        // In a spawn mode a left click, into the air too, turns the spawn to where the player looks.
        player.setYRot(90.0F);
        console.run("attack");
        assertTrue(told(player, "message.moonspire.room_tool.facing_hint"));
        assertEquals(90.0F, ClientTowerRoomEditorState.playerSpawnYaw());
        // One who is no longer an operator is refused without a word, not told there is no session.
        player.setPermissionLevel(0);
        // This int counts the messages so far, and the refused attack must leave the count
        // unchanged; Java keeps variables and methods apart, so told(...) below still calls the
        // static helper.
        int told = player.receivedMessages().size();
        console.run("attack");
        assertEquals(told, player.receivedMessages().size());
        // Operator level 2 is restored before saving, as the editor commands are for operators.
        player.setPermissionLevel(2);
        launcher.runCommand(player, "tower room save test_vault chest -");
        launcher.tick(1);
        assertTrue(told(player, "command.moonspire.tower.room.save.success"));
        DeveloperRoomDefinition saved = DeveloperDataManager.room("test_vault").orElseThrow();
        assertEquals(DeveloperRoomType.CHEST, saved.roomType());
        assertTrue(saved.hasBlock("moonspire:tower_chest"));
        assertEquals(90.0F, saved.playerSpawnYaw());
        assertEquals("test_vault", ClientTowerRoomEditorState.editingRoomId());
    }

    /**
     * Checks several things in turn: edit's reply for a missing id, that editing a stored room
     * lays its blocks on the pad, and that reset puts back a block broken there. It also checks
     * that switching rooms with editor and then edit shows the second room.
     */
    @Test
    void editLoadsARoomOntoThePadAndResetPastesItAgain() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Edit");
        launcher.runCommand(player, "tower room edit test_nowhere");
        assertTrue(told(player, "command.moonspire.tower.room.missing"));

        launcher.runCommand(player, "tower room edit builtin_treasure_vault");
        launcher.tick(1);
        assertTrue(told(player, "command.moonspire.tower.room.edit.success"));
        assertEquals("builtin_treasure_vault", ClientTowerRoomEditorState.editingRoomId());
        // The room's chest is found near the player and removed, so reset has a missing block to
        // restore at the same position.
        BlockPos chest = find(player.serverLevel(), player.blockPosition(), ModBlocks.TOWER_CHEST.get());
        player.serverLevel().setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());

        launcher.runCommand(player, "tower room reset");
        assertTrue(told(player, "command.moonspire.tower.room.reset.success"));
        assertTrue(player.serverLevel().getBlockState(chest).is(ModBlocks.TOWER_CHEST.get()));

        // Entering the editor under another stored room's id lays that room on the pad, so editing
        // it next, which keeps the pad of the room already loaded, shows it too.
        launcher.runCommand(player, "tower room editor builtin_cave_campfire");
        launcher.runCommand(player, "tower room edit builtin_cave_campfire");
        assertNotNull(find(player.serverLevel(), player.blockPosition(), ModBlocks.TOWER_CAMPFIRE.get()));
    }

    /**
     * Moves only the far corner of a built-in shop's selection before saving it as a new shop. The
     * test then requires the same single merchant at the block where it stood, even though the
     * saved room's anchor moved.
     */
    @Test
    void aShopSavedFromAnOffCentreSelectionKeepsItsOneMerchantWhereItStood() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "ShopEditor");
        launcher.runCommand(player, "tower room edit builtin_shop");
        launcher.runCommand(player, "tower room tool");
        launcher.tick(1);
        // The merchant's block is read before the selection changes; the final check compares
        // against it.
        BlockPos stood = merchants(player).getFirst().blockPosition();
        // The far corner moves 4 blocks out, so the selection's centre, the saved room's anchor, moves 2.
        AABB box = ClientTowerRoomEditorState.roomBox();
        // The clicked block's x is box.maxX plus 3, so its far face, and with it the new maxX,
        // lies 4 out from box.maxX.
        new Console(launcher, player).run(use(BlockPos.containing(box.maxX + 3, box.minY, box.maxZ - 1)));
        launcher.runCommand(player, "tower room save test_shop shop -");
        assertTrue(told(player, "command.moonspire.tower.room.save.success"));
        // The list must hold exactly one merchant at the recorded block, so a lost, doubled or
        // shifted merchant each fail it.
        assertEquals(List.of(stood), merchants(player).stream().map(MerchantEntity::blockPosition).toList());
    }

    /**
     * Every merchant within 48 blocks of the player's bounding box, with a filter that accepts all
     * of them.
     */
    private static List<MerchantEntity> merchants(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(MerchantEntity.class, player.getBoundingBox().inflate(48.0D), merchant -> true);
    }

    /**
     * Covers rooms that reach the game through the data file. A reload picks up a room written
     * outside the game, the list shows it, and a rename changes its display name. A built-in
     * rename goes to a separate non-built-in copy, deleting a built-in is refused, and deleting
     * the written room removes it.
     */
    @Test
    void roomsWrittenToTheFileAreReloadedListedRenamedAndDeleted() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Rooms");
        // A one-chest room, written to the file outside the game.
        DeveloperData data = DeveloperDataManager.load();
        // A one-block room: its palette maps key 0 to the tower chest, and its single block sits
        // at 0, 0, 0 with that key; the other fields are left null or empty.
        data.rooms.add(new DeveloperRoomDefinition("test_closet", "Closet", DeveloperRoomType.CHEST, null, null, null, null, null,
                null, null, "", Map.of("0", "moonspire:tower_chest"), List.of(new DeveloperRoomDefinition.RoomBlock(0, 0, 0, "0", null)), false));
        // createDirectories does nothing when the folder exists, so this works whether or not data
        // was written before.
        Files.createDirectories(DeveloperPaths.dataFile().getParent());
        Files.writeString(DeveloperPaths.dataFile(), data.toJson());

        // The reload must pick up the file written above for the list to show test_closet.
        launcher.runCommand(player, "tower room reload");
        assertTrue(told(player, "command.moonspire.tower.room.reload.success"));
        launcher.runCommand(player, "tower room list");
        assertTrue(player.receivedMessages().stream().anyMatch(line -> line.getString().contains("test_closet")));

        launcher.runCommand(player, "tower room rename test_closet Broom Closet");
        assertTrue(told(player, "command.moonspire.tower.room.rename.success"));
        assertEquals("Broom Closet", DeveloperDataManager.room("test_closet").orElseThrow().displayName());
        // A built-in room keeps its default; the new name goes to its custom fork.
        launcher.runCommand(player, "tower room rename builtin_shop Market");
        // Reads the stored data rather than the room lookup, since the lookup for builtin_shop
        // still answers with the built-in's own name.
        assertTrue(DeveloperDataManager.load().rooms.stream().anyMatch(room -> !room.builtin() && room.displayName().equals("Market")));
        assertNotEquals("Market", DeveloperDataManager.room("builtin_shop").orElseThrow().displayName());
        launcher.runCommand(player, "tower room delete builtin_treasure_vault");
        assertTrue(told(player, "command.moonspire.tower.room.delete_builtin"));
        launcher.runCommand(player, "tower room delete test_closet");
        assertTrue(told(player, "command.moonspire.tower.room.delete.success"));
        assertTrue(DeveloperDataManager.room("test_closet").isEmpty());
    }

    /**
     * An editor session opened with a draft id must survive a respawn and a logout with rejoin.
     * The new player object must come back to the editor level on the same block, and the editing
     * id must be sent to the client again.
     */
    @Test
    void anEditorSessionOutlastsARespawnAndANewLogin() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = operator(launcher, "Session");
        launcher.runCommand(player, "tower room editor test_draft");
        // The pad block the player is first placed on; the rejoined player must stand on it again.
        BlockPos pad = player.blockPosition();

        ServerPlayer respawned = launcher.server().getPlayerList().respawn(player, false);
        assertTrue(TowerRoomEditorManager.hasEditorSession(respawned));
        launcher.server().getPlayerList().remove(respawned);
        ServerPlayer back = launcher.join("Session");
        launcher.tick(1);
        assertTrue(TowerRoomEditorManager.hasEditorSession(back));
        assertEquals(TowerRoomEditorManager.EDITOR_LEVEL, back.level().dimension());
        assertEquals(pad, back.blockPosition());
        assertEquals("test_draft", ClientTowerRoomEditorState.editingRoomId());
    }

    /**
     * Formats a block position as the console's use command, with x, y and z separated by spaces.
     */
    private static String use(BlockPos pos) {
        return "use " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
}
