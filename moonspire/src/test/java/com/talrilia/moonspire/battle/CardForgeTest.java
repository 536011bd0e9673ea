/*
 * Checks the card forge in a campfire room from the client's side. The one-time setup points the
 * developer data at a one-room tower that lists only the built-in forest campfire room, with
 * battle, chest and shop rules disabled; the one-time teardown removes that data again. Each test
 * starts a world in its own temporary folder, runs a single player into the first room and places
 * them beside the forge block. It then sends craft and finish payloads, and reads the result from
 * the client's card state, the player's attachments and the messages the player was told.
 */
package com.talrilia.moonspire.battle;

import static com.talrilia.moonspire.TestWorld.told;
import static com.talrilia.moonspire.battle.BattleTestWorld.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.CardForgeScreen;
import com.talrilia.moonspire.client.ClientCardState;
import com.talrilia.moonspire.client.ClientTowerState;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.network.CompleteCardForgePayload;
import com.talrilia.moonspire.network.CraftCardPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * The card forge of a campfire room. The developer data is given a one-room tower whose room is
 * the built-in campfire room while these tests run, and is put back after them.
 */
class CardForgeTest {
    /**
     * This is both the recipe id sent with CraftCardPayload and the card id the forged card
     * carries, as the check on the last collection card shows.
     */
    private static final String ARROW_RECIPE = "item_minecraft_arrow";

    /**
     * JUnit makes a new folder for each test, so every world starts from nothing.
     */
    @TempDir
    Path world;
    /**
     * This and the player are only set by standAtTheForge, so each test must call it before using
     * them.
     */
    private StandInLauncher launcher;
    private ServerPlayer player;

    /**
     * Runs once before any test, so TestWorld.start in every test already loads the changed data.
     */
    @BeforeAll
    static void useACampfireTower() throws IOException {
        DeveloperTowerLayerRule.RoomTypeRule campfire = new DeveloperTowerLayerRule.RoomTypeRule(true, 1, 0, 0,
                List.of("builtin_forest_day_campfire"), true);
        // Adding the tower is not enough on its own; the active id below is what makes the run
        // pick it.
        TestWorld.changeDeveloperData(data -> {
            data.towers.add(new DeveloperTowerDefinition("test_campfire_tower", "Campfire", 1, 80.0F,
                    List.of(new DeveloperTowerLayerRule(1, "Campfire", 1, 1, Map.of(
                            DeveloperRoomType.CAMPFIRE, campfire, DeveloperRoomType.BATTLE, DeveloperTowerLayerRule.RoomTypeRule.disabled(),
                            DeveloperRoomType.CHEST, DeveloperTowerLayerRule.RoomTypeRule.disabled(),
                            DeveloperRoomType.SHOP, DeveloperTowerLayerRule.RoomTypeRule.disabled()), List.of())),
                    false));
            data.activeTowerId = "test_campfire_tower";
        });
    }

    /**
     * Undoes the setup so that test classes running later see the built-in tower again.
     */
    @AfterAll
    static void putBackTheBuiltInData() throws IOException {
        TestWorld.removeDeveloperData();
    }

    /**
     * Takes a new player into the run's campfire room and next to its forge.
     */
    private BlockPos standAtTheForge(String name) throws ReflectiveOperationException {
        // A new world and player on each call, so the two tests share no run or backpack.
        launcher = TestWorld.start(world);
        player = launcher.join(name);
        BattleTestWorld.enterFirstRoom(launcher, List.of(player));
        // Fails early if the run did not end in the campfire room, before the block search relies
        // on a forge being there.
        assertEquals("screen.moonspire.tower_status.campfire", ClientTowerState.snapshot().statusKey());
        // Searches outward from the player's block for the card forge placed by the room.
        BlockPos forge = TestWorld.find(player.serverLevel(), player.blockPosition(), ModBlocks.CARD_FORGE.get());
        // One and a half blocks along x from the forge, centred on the block in z; the second test
        // moves to 20.5 to be out of range.
        player.setPos(forge.getX() + 1.5D, forge.getY(), forge.getZ() + 0.5D);
        return forge;
    }

    @Test
    void theForgeOpensAndForgesACardFromBackpackMaterials() throws ReflectiveOperationException {
        BlockPos forge = standAtTheForge("Smith");
        // Opens the forge the way a player does, by using the block, and not through a payload.
        new Console(launcher, player).run("use " + forge.getX() + " " + forge.getY() + " " + forge.getZ());
        assertInstanceOf(CardForgeScreen.class, Minecraft.getInstance().screen);

        // The arrow takes one arrow from the backpack: refused without it, forged with it.
        int cards = player.getData(ModAttachments.PLAYER_CARDS).collection().size();
        send(launcher, new CraftCardPayload(ARROW_RECIPE, forge));
        assertTrue(told(player, "message.moonspire.forge.not_enough_materials"));
        // An id that no recipe has gets its own message, which is different from the
        // missing-materials message.
        send(launcher, new CraftCardPayload("no_such_recipe", forge));
        assertTrue(told(player, "message.moonspire.forge.unknown_recipe"));
        // Reads the client's copy after both refusals, so this also checks that no card update was
        // sent.
        assertEquals(cards, ClientCardState.cards().collection().size());

        // Exactly the one arrow the recipe needs, so a successful forge leaves zero in the
        // backpack.
        BattleManager.grantMaterialReward(player, "minecraft:arrow", 1);
        send(launcher, new CraftCardPayload(ARROW_RECIPE, forge));
        List<CardInstance> collection = ClientCardState.cards().collection();
        assertEquals(cards + 1, collection.size());
        assertEquals(ARROW_RECIPE, collection.getLast().cardId());
        assertEquals(0, player.getData(ModAttachments.TOWER_BACKPACK).materialCount("minecraft:arrow"));
        assertTrue(Console.screenText().contains("Forged"));
    }

    @Test
    void awayFromTheForgeNeitherForgingNorFinishingIsTaken() throws ReflectiveOperationException {
        BlockPos forge = standAtTheForge("Wanderer");
        // The material is present, so only the distance can cause the refusal.
        BattleManager.grantMaterialReward(player, "minecraft:arrow", 1);
        player.setPos(forge.getX() + 20.5D, forge.getY(), forge.getZ() + 0.5D);
        int cards = player.getData(ModAttachments.PLAYER_CARDS).collection().size();
        send(launcher, new CraftCardPayload(ARROW_RECIPE, forge));
        assertEquals(cards, ClientCardState.cards().collection().size());
        assertEquals(1, player.getData(ModAttachments.TOWER_BACKPACK).materialCount("minecraft:arrow"));
        // Clears earlier messages so that told can only match the reply to the finish payload
        // below.
        player.receivedMessages().clear();
        send(launcher, new CompleteCardForgePayload(forge));
        assertTrue(told(player, "message.moonspire.forge_too_far"));
    }
}
