/*
 * Drives the developer center end to end. Each test starts a world in a temporary folder, joins a
 * player, sets its permission level and presses O through the console. It then moves through the
 * screen by clicking widgets found by the text they show. Edits are saved, or cards given, through
 * the screen's buttons, and the launcher is ticked so the server can handle them. The stored data
 * is then read again through DeveloperDataManager to check the result. Saved developer data is
 * deleted after every test, so each one starts from the built-in data.
 */
package com.talrilia.moonspire.client;

import static com.talrilia.moonspire.TestWorld.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.developer.DeveloperCenterScreen;
import com.talrilia.moonspire.developer.DeveloperCardDefinition;
import com.talrilia.moonspire.developer.DeveloperCardRecipe;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperPaths;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.GiveDeveloperCardPayload;
import com.talrilia.moonspire.network.SaveDeveloperDataChunkPayload;
import com.talrilia.moonspire.registry.ModAttachments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * The developer center as an operator opens it with its key, edits the data and saves it, against
 * the server that stores it in the developer folder.
 */
class DeveloperCenterTest {
    /**
     * A fresh world folder for each test, handed to TestWorld.start.
     */
    @TempDir
    Path world;

    /**
     * Set by pressCenterKey, so every test calls it, directly or through openFirstCard, before
     * using launcher or player.
     */
    private StandInLauncher launcher;
    private ServerPlayer player;

    @AfterEach
    void removeSavedData() throws Exception {
        // Runs after every test, pass or fail, so a save written by one test never becomes the
        // data the next test loads.
        TestWorld.removeDeveloperData();
    }

    /** The player joins with the given permission level and presses the center's key. */
    private void pressCenterKey(String name, int permissionLevel) throws Exception {
        launcher = TestWorld.start(world);
        player = launcher.join(name);
        // The level is set before the key is pressed, so the press is made with it in place;
        // aNonOperatorIsRefused relies on this to find no screen at level 0.
        player.setPermissionLevel(permissionLevel);
        new Console(launcher, player).run("key O");
        // Three ticks let the press take effect before the tests look at Minecraft's current
        // screen.
        launcher.tick(3);
    }

    /** An operator's center, open on the first card of the data's cards. */
    private DeveloperCardDefinition openFirstCard(String name) throws Exception {
        // Level 2 is the operator level these tests use.
        pressCenterKey(name, 2);
        click(widget("cards >"));
        // Clicks a fixed point inside the list where its first row sits, opening the first card's
        // editor.
        Minecraft.getInstance().screen.mouseClicked(12, 25, 0);
        // Read from the cached data so the test can compare the screen with the card it shows.
        return DeveloperDataManager.cachedOrLoad().cards.getFirst();
    }

    /** A widget of the open screen by the text it shows. */
    private static AbstractWidget widget(String message) {
        // Looks only at the open screen's children, keeps the first AbstractWidget whose text
        // equals the message exactly, and throws an AssertionError naming the text when none
        // matches.
        return Minecraft.getInstance().screen.children().stream()
                .filter(child -> child instanceof AbstractWidget widget && widget.getMessage().getString().equals(message))
                .map(AbstractWidget.class::cast)
                .findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + message));
    }

    private static void click(AbstractWidget widget) {
        // Clicks one pixel inside the widget's top-left corner with button 0, the left button.
        Minecraft.getInstance().screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }

    private DeveloperCardDefinition storedCard(String id) {
        // Reads the cached data, so a test calls DeveloperDataManager.reload() first to see what
        // the server saved; throws if no card has the id.
        return DeveloperDataManager.cachedOrLoad().cards.stream().filter(card -> card.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void theCenterShowsTheDeveloperData() throws Exception {
        DeveloperCardDefinition card = openFirstCard("CenterShown");
        assertInstanceOf(DeveloperCenterScreen.class, Minecraft.getInstance().screen);
        List<String> texts = texts();
        // The list shows each entry's id, cut to the list's width.
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("0  ") && card.id().startsWith(text.substring(3))), texts.toString());
        // The editor's id field holds the whole id, even where the list row cut it short.
        assertEquals(card.id(), ((EditBox) widget("id")).getValue());
        click(widget("Back"));
        // After Back, the top level shows one button per data section, labelled with its name and
        // " >"; widget throws if any of them is missing.
        for (String list : List.of("towers", "rooms", "monsterPools", "monsters", "cards", "materials", "characters")) {
            widget(list + " >");
        }
    }

    @Test
    void aCardIsGivenToTheOperator() throws Exception {
        DeveloperCardDefinition card = openFirstCard("CenterGive");
        click(widget("Give card"));
        // Two ticks let the give reach the server and land in the player's PLAYER_CARDS
        // attachment.
        launcher.tick(2);
        List<CardInstance> collection = player.getData(ModAttachments.PLAYER_CARDS).collection();
        // The collection must hold exactly this one card, so the new player starts with an empty
        // collection.
        assertEquals(List.of(card.id()), collection.stream().map(CardInstance::cardId).toList());
    }

    /** A player without operator rights gets no center, no card and no save. */
    @Test
    void aNonOperatorIsRefused() throws Exception {
        pressCenterKey("CenterRefused", 0);
        // At level 0 the key opens no screen.
        assertNull(Minecraft.getInstance().screen);
        String cardId = DeveloperDataManager.cachedOrLoad().cards.getFirst().id();
        // The give and the save are sent directly, without the screen, to check that the server
        // refuses each on its own.
        PacketDistributor.sendToServer(new GiveDeveloperCardPayload(cardId));
        SaveDeveloperDataChunkPayload.send(UUID.randomUUID(), DeveloperDataManager.load().toJson(), 0);
        launcher.tick(3);
        assertTrue(player.getData(ModAttachments.PLAYER_CARDS).collection().isEmpty());
        // No data file in the developer folder shows that the save was not written; this check
        // depends on removeSavedData having cleared the folder after the previous test.
        assertFalse(Files.exists(DeveloperPaths.dataFile()));
    }

    /** CAMPFIRE, absent from the first step's type rules, is added there with + and turned on. */
    @Test
    void aTypeRuleAddedAtAStepIsSavedAndReadBackOnTheServer() throws Exception {
        pressCenterKey("CenterRule", 2);
        // At each level the list is opened and its first row clicked, reaching the first step rule
        // of the first tower's first layer.
        for (String list : List.of("towers >", "layers >", "stepRules >")) {
            click(widget(list));
            Minecraft.getInstance().screen.mouseClicked(12, 25, 0);
        }
        click(widget("typeRules >"));
        // + lists the room types missing from this step's type rules; choosing CAMPFIRE adds it
        // and opens its fields.
        click(widget("+"));
        click(widget("CAMPFIRE >"));
        ((EditBox) widget("enabled")).setValue("true");
        ((EditBox) widget("weight")).setValue("1");
        click(widget("Save"));
        // Four ticks let the saved data reach the server before it is read back.
        launcher.tick(4);
        // Reloading makes cachedOrLoad return the data as saved, not what it held before the save.
        DeveloperDataManager.reload();
        assertTrue(DeveloperDataManager.cachedOrLoad().towers.getFirst().layers().getFirst().stepRule(1).ruleFor(DeveloperRoomType.CAMPFIRE).enabled());
    }

    /** The first card has no recipe: its absent field is filled, then given a material. */
    @Test
    void aRecipeGivenToACardIsSavedAndReadBackOnTheServer() throws Exception {
        DeveloperCardDefinition card = openFirstCard("CenterRecipe");
        String material = DeveloperDataManager.cachedOrLoad().materials.getFirst().id();
        // Twenty scroll steps of -1 move the editor down to its end, where the recipe field is.
        for (int row = 0; row < 20; row++) {
            Minecraft.getInstance().screen.mouseScrolled(300, 100, 0, -1);
        }
        // recipe + fills the card's absent recipe, and recipe > opens it for editing.
        click(widget("recipe +"));
        click(widget("recipe >"));
        ((EditBox) widget("cardId")).setValue(card.id());
        ((EditBox) widget("materials")).setValue("[{\"materialId\": \"" + material + "\", \"amount\": 2}]");
        click(widget("Save"));
        launcher.tick(4);
        DeveloperDataManager.reload();
        // The recipe is compared as a whole, so the saved recipe must name this card and hold
        // exactly this one cost.
        assertEquals(new DeveloperCardRecipe(card.id(), List.of(new DeveloperCardRecipe.MaterialCost(material, 2))), storedCard(card.id()).recipe());
    }

    @Test
    void aMisspeltKindIsRefusedWithTheFieldsName() throws Exception {
        pressCenterKey("CenterKind", 2);
        click(widget("rooms >"));
        Minecraft.getInstance().screen.mouseClicked(12, 25, 0);
        DeveloperRoomDefinition room = DeveloperDataManager.cachedOrLoad().rooms.getFirst();
        ((EditBox) widget("roomType")).setValue("BATLE");
        click(widget("Save"));
        launcher.tick(4);
        // The refusal is shown on screen and names the field that failed.
        assertTrue(texts().contains("Not a valid value: roomType"), texts().toString());
        // The stored room is equal to the one read before the edit, so nothing of the refused save
        // was written.
        assertEquals(room, DeveloperDataManager.room(room.id()).orElseThrow());
    }
}
