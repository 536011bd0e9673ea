/*
 * Drives the character selection screen from a player in the lobby start area, using test
 * developer data. Before each test, useTestTower adds a knight as a second character and an active
 * test tower. After each test, that developer data is removed again. The shared helper walks the
 * player into the start area and waits until the client reports that a run can start. Only then
 * does the J key open the selection screen, where the test browses characters, opens the deck
 * preview and presses Escape.
 */
package com.talrilia.moonspire.client;

import static com.talrilia.moonspire.TestWorld.click;
import static com.talrilia.moonspire.TestWorld.texts;
import static com.talrilia.moonspire.client.ClientTestSupport.blits;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.client.ClientTestSupport.Session;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The character selection a lobby player opens with the start key, with the test data's two characters: the
 * adventurer (80 health, 100 gold) and a knight (50 health, 300 gold).
 */
class CharacterSelectionScreenTest {
    @TempDir
    Path world;

    /**
     * Each test needs the second character, so the data must be saved before the world starts
     * inside the test.
     */
    @BeforeEach
    void useTestCharacters() throws Exception {
        ClientTestSupport.useTestTower();
    }

    /**
     * Removing the data keeps the test tower and knight from leaking into other tests in the same
     * process.
     */
    @AfterEach
    void putBackTheBuiltInData() throws Exception {
        TestWorld.removeDeveloperData();
    }

    /** Walks through a portal into the lobby and on into its start area, five blocks ahead of its spawn. */
    private Session joinLobbyStartArea(String name) throws ReflectiveOperationException {
        Session session = ClientTestSupport.join(world, name);
        TestWorld.enterLobby(session.launcher(), session.player(), session.console());
        // The walk moves toward negative z from where the lobby left the player.
        session.console().run("walk " + session.player().getX() + " " + session.player().getY() + " " + (session.player().getZ() - 5));
        // Pressing the start key before the client knows the player is in the start area would
        // open nothing.
        session.tickUntil(() -> ClientTowerLobbyState.canStart());
        return session;
    }

    private static Session openSelection(Session session) {
        session.console().run("key J");
        // The screen opens after a round trip to the server, so the test ticks until it appears
        // instead of checking at once.
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof CharacterSelectionScreen);
        return session;
    }

    @Test
    void theStartKeyOpensTheSelectionWhoseKeysBrowseAndWhoseDeckPreviewCloses() throws Exception {
        Session session = openSelection(joinLobbyStartArea("Chooser"));
        assertTrue(texts().containsAll(List.of("Choose Your Character", "Adventurer", "80 / 80", "100", "View Deck", "Confirm", "Cancel")),
                texts().toString());

        session.console().run("key RIGHT");
        assertTrue(texts().containsAll(List.of("Knight", "50 / 50", "300")), texts().toString());
        // With only two characters, a second RIGHT wraps from the knight back to the adventurer.
        session.console().run("key RIGHT");
        assertTrue(texts().contains("Adventurer"));

        click(session.console(), "View Deck");
        assertTrue(texts().contains("Adventurer's Deck"), texts().toString());
        // The preview draws one face per card, and the adventurer's starter deck has ten cards.
        assertEquals(10, blits("card_face.png").size());
        // Esc closes the preview only; the selection itself can't be dismissed by a key.
        Screen selection = Minecraft.getInstance().screen;
        session.console().run("key ESCAPE");
        assertTrue(!texts().contains("Adventurer's Deck") && texts().contains("Confirm"));
        session.console().run("key ESCAPE");
        assertSame(selection, Minecraft.getInstance().screen);
    }
}
