/*
 * Plays a run through its shop and campfire rooms on the client. enterRoom starts a run on the
 * test tower, clicks the room's node on the map, ticks until the room's status text shows and
 * closes the map. openShop then interacts with every merchant in the server level and waits for
 * ShopScreen. Assertions read drawn text and texture blits from the frame, gold from
 * ClientTowerState and cards from ClientCardState. Console output without "[chat]" shows that a
 * refused action produced no chat line. The test tower is set up before each test, and the
 * developer data is removed after it.
 */
package com.talrilia.moonspire.client;

import static com.talrilia.moonspire.TestWorld.click;
import static com.talrilia.moonspire.TestWorld.texts;
import static com.talrilia.moonspire.client.ClientTestSupport.blits;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.client.ClientTestSupport.Session;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shop with its card removal, and the campfire's enchanting table, in a run of the test tower whose first
 * step offers both rooms. The adventurer starts with 100 gold: a card or the removal is affordable, a relic
 * (150 or more) never.
 */
class ShopAndEnchantingScreensTest {
    /**
     * Card faces on screen are found and counted by the blits of this texture.
     */
    private static final String CARD_FACE = "moonspire:textures/gui/card/card_face.png";
    /**
     * Item id of the lapis the enchanting table spends, and the key under which the backpack
     * counts it.
     */
    private static final String LAPIS = "minecraft:lapis_lazuli";

    @TempDir
    Path world;

    @BeforeEach
    void useTestTower() throws Exception {
        // Makes the test tower the data the run uses, so its first step offers both the Shop and
        // the Fire rooms.
        ClientTestSupport.useTestTower();
    }

    @AfterEach
    void putBackTheBuiltInData() throws Exception {
        // Removes the data useTestTower wrote, so the next test starts from the built-in data
        // again.
        TestWorld.removeDeveloperData();
    }

    /** Starts a run, chooses the room of that label on the map and closes the map in it. */
    private Session enterRoom(String name, String node, String status) throws ReflectiveOperationException {
        Session session = ClientTestSupport.startRun(world, name);
        // Clicks the node by its label on the map, which startRun leaves open.
        click(session.console(), node);
        session.tickUntil(() -> texts().contains(status));
        // Escape closes the map, leaving the player in the room with no screen open.
        session.console().run("key ESCAPE");
        return session;
    }

    private Session openShop(String name) throws ReflectiveOperationException {
        Session session = enterRoom(name, "Shop", "Visit the shop");
        // Every merchant found in the level is interacted with; the test only needs a ShopScreen
        // to open.
        for (Entity entity : session.player().serverLevel().allEntities()) {
            if (entity instanceof MerchantEntity) {
                session.console().run("interact " + entity.getId());
            }
        }
        // Ticks until the client shows the shop.
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof ShopScreen);
        return session;
    }

    private static int gold() {
        // Gold as the client last received it, so tests tick before reading a change made on the
        // server.
        return ClientTowerState.snapshot().gold();
    }

    @Test
    void theMerchantOpensTheShopWhereOnlyAnAffordableOfferIsBought() throws Exception {
        Session session = openShop("ShopBuyer");
        assertTrue(texts().containsAll(List.of("Shop", "Remove a Card", "75", "Leave")), texts().toString());
        // Seven card faces and three relic textures are drawn for the offers.
        assertEquals(7, blits(CARD_FACE).size());
        assertEquals(3, blits("relics/").size());
        int relics = session.player().getData(ModAttachments.TOWER_BACKPACK).relicCounts().size();

        // A relic costs more than the 100 gold: the click is taken but nothing is sent.
        String output = click(session.console(), blits("relics/").getFirst()) + session.console().run("tick 2");
        assertEquals(100, gold());
        assertEquals(relics, session.player().getData(ModAttachments.TOWER_BACKPACK).relicCounts().size());
        assertFalse(output.contains("[chat]"), output);

        // Counted before buying, so the card the purchase adds can be checked as one more.
        int cards = ClientCardState.cards().collection().size();
        click(session.console(), blits(CARD_FACE).getFirst());
        // Buying takes gold, so a drop below 100 shows the server has handled the purchase.
        session.tickUntil(() -> gold() < 100);
        assertEquals(cards + 1, ClientCardState.cards().collection().size());
        // The sold card leaves its slot and flies to the deck icon, gone after its 8 ticks (at least 0.05 a frame).
        assertEquals(7, blits(CARD_FACE).size());
        int frames = 1;
        // blits is called again until the count changes; the 200-call cap stops the loop if the
        // card never leaves, and the next assertion then fails.
        while (frames < 200 && blits(CARD_FACE).size() == 7) {
            frames++;
        }
        assertEquals(6, blits(CARD_FACE).size());
    }

    @Test
    void theRemovalScreenListsTheCollectionAndRemovesTheFirstCardClickedOnly() throws Exception {
        Session session = openShop("ShopRemover");
        click(session.console(), "Remove a Card");
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof CardRemovalScreen);
        // The removal grid shows all ten cards of the starting collection.
        assertEquals(10, blits(CARD_FACE).size());
        // Esc backs out to the shop; nothing is removed.
        session.console().run("key ESCAPE");
        assertInstanceOf(ShopScreen.class, Minecraft.getInstance().screen);

        click(session.console(), "Remove a Card");
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof CardRemovalScreen);
        GuiGraphics.Drawn first = blits(CARD_FACE).getFirst();
        Screen removal = Minecraft.getInstance().screen;
        // Two clicks on the same spot: the first removes the card, and the second finds the
        // removal already used, so only one card goes.
        removal.mouseClicked(first.x() + 5, first.y() + 5, 0);
        removal.mouseClicked(first.x() + 5, first.y() + 5, 0);
        String output = session.console().run("tick 3");
        // The removal screen stays open on the grid without the card; the shop under it has its removal used up.
        assertSame(removal, Minecraft.getInstance().screen);
        // Ten cards less the one removed.
        assertEquals(9, ClientCardState.cards().collection().size());
        assertEquals(9, blits(CARD_FACE).size());
        session.console().run("key ESCAPE");
        // 100 gold less the 75 the shop showed for the removal leaves 25.
        assertEquals(25, gold());
        // The removal can be bought once per shop, so its offer is gone.
        assertFalse(texts().contains("Remove a Card"));
        assertFalse(output.contains("[chat]"), output);
    }

    @Test
    void leavingTheShopCompletesTheRoom() throws Exception {
        Session session = openShop("ShopLeaver");
        // The last one out completes the room, and the map opens on the next step.
        String output = click(session.console(), "Leave");
        assertTrue(output.contains("You left the shop."), output);
        assertInstanceOf(TowerMapScreen.class, Minecraft.getInstance().screen);
        // The test layer has two rooms, and the shop is the first completed.
        assertTrue(texts().containsAll(List.of("Choose the next room", "Test Layer (1/1): 1 of 2 rooms done")), texts().toString());
    }

    @Test
    void escapeInTheShopOpensAPauseMenuReturningToItAndTheBarKeysOpenScreensOverIt() throws Exception {
        Session session = openShop("ShopPauser");
        Screen shop = Minecraft.getInstance().screen;
        // Escape in the shop opens the pause menu, and Back to Game returns to the same shop
        // screen object.
        session.console().run("key ESCAPE");
        assertInstanceOf(MoonSpireReturnPauseScreen.class, Minecraft.getInstance().screen);
        click(session.console(), "Back to Game");
        assertSame(shop, Minecraft.getInstance().screen);

        // B opens the backpack over the shop, and E closes it back to that shop.
        session.console().run("key B");
        assertInstanceOf(BackpackScreen.class, Minecraft.getInstance().screen);
        session.console().run("key E");
        assertSame(shop, Minecraft.getInstance().screen);
    }

    @Test
    void theEnchantingTableRerollsAndEnchantsForLapisOnly() throws Exception {
        Session session = enterRoom("Enchanter", "Fire", "Rest at the campfire or use the forge");
        // Two lapis, shown as the "2" on the table's screen.
        BattleManager.grantMaterialReward(session.player(), LAPIS, 2);
        BlockPos table = TestWorld.find(session.player().serverLevel(), session.player().blockPosition(),
                ModBlocks.TOWER_ENCHANTING_TABLE.get());
        // Uses the enchanting table block found near the player's position.
        session.console().run("use " + table.getX() + " " + table.getY() + " " + table.getZ());
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof TowerEnchantingScreen);
        assertTrue(texts().containsAll(List.of("Tower Enchanting", "2", "Refresh", "Done")), texts().toString());

        click(session.console(), "Refresh");
        // A reroll spends one lapis, 2 to 1, so the test waits for "1" to show.
        session.tickUntil(() -> texts().contains("1"));
        assertEquals(1, session.player().getData(ModAttachments.TOWER_BACKPACK).materialCounts().get(LAPIS));

        // Every option but durability has a target among the starter cards.
        String option = texts().stream().filter(text -> text.startsWith("Enchant: ") && !text.endsWith("Durability")).findFirst().orElseThrow();
        // The enchantment is found by matching the end of the option's text against each
        // enchantment's display name.
        CardEnchantment enchantment = Arrays.stream(CardEnchantment.values())
                .filter(each -> option.endsWith(each.nameComponent().getString())).findFirst().orElseThrow();
        click(session.console(), option);
        assertTrue(texts().contains("Choose a card for " + enchantment.nameComponent().getString()), texts().toString());
        // Picking the first card face as the target spends the last lapis, so the test waits for
        // "0".
        click(session.console(), blits(CARD_FACE).getFirst());
        session.tickUntil(() -> texts().contains("0"));
        // Exactly one card in the collection now holds the chosen enchantment at level 1.
        assertEquals(1, ClientCardState.cards().collection().stream().filter(card -> card.enchantmentLevel(enchantment) == 1).count());

        // Without lapis an option opens no targets and the reroll sends nothing.
        String next = texts().stream().filter(text -> text.startsWith("Enchant: ")).findFirst().orElseThrow();
        click(session.console(), next);
        String output = click(session.console(), "Refresh") + session.console().run("tick 2");
        // Refresh is still shown and "0" appears only once: no grid of targets opened and the
        // lapis count did not change.
        assertTrue(texts().contains("Refresh") && Collections.frequency(texts(), "0") == 1, texts().toString());
        assertFalse(output.contains("[chat]"), output);
        click(session.console(), "Done");
        // Done closes the table's screen.
        assertNull(Minecraft.getInstance().screen);
    }
}
