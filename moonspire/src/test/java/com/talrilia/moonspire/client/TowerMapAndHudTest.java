/*
 * Checks the run's client side on the default tower: the map opened with M, the top bar the HUD
 * draws while no screen is open, the backpack hotkeys, and the room tool's overlay in the room
 * editor. Tests start a run or only join, send keys and commands through the session console, and
 * tick until the expected screen or text appears. They then read what was drawn from a frame or
 * from the render buffers' vertices.
 */
package com.talrilia.moonspire.client;

import static com.talrilia.moonspire.TestWorld.click;
import static com.talrilia.moonspire.TestWorld.frame;
import static com.talrilia.moonspire.TestWorld.texts;
import static com.talrilia.moonspire.client.ClientTestSupport.startRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.client.ClientTestSupport.Session;
import com.talrilia.moonspire.registry.ModItems;
import com.talrilia.moonspire.tower.TowerRoomEditorManager;
import com.talrilia.moonspire.tower.TowerRunManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tower map, the top info bar, the world hotkeys and the room editor's world overlay, on the default tower.
 */
class TowerMapAndHudTest {
    /**
     * A fresh world folder for each test.
     */
    @TempDir
    Path world;

    /** The map's last step is drawn highest; its node can't be chosen yet. */
    private static GuiGraphics.Drawn topNode() {
        // The labels the map draws for its room nodes.
        Set<String> labels = Set.of("Bat", "Box", "Shop", "Fire");
        // The smallest y is highest on screen, which is where the last step is drawn.
        return frame().drawn().stream().filter(item -> labels.contains(item.text()))
                .min(Comparator.comparingInt(GuiGraphics.Drawn::y)).orElseThrow();
    }

    @Test
    void theMapKeyOpensTheRunMapAndAClickOnAnAvailableNodeChoosesTheRoom() throws Exception {
        Session session = startRun(world, "MapVoter");
        // startRun leaves the map open, so this first press closes it.
        session.console().run("key M");
        assertNull(Minecraft.getInstance().screen);

        // Without a screen the key goes to the server, whose fresh snapshot opens the map.
        session.console().run("key M");
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof TowerMapScreen);
        assertInstanceOf(TowerMapScreen.class, Minecraft.getInstance().screen);
        List<String> map = texts();
        // The default tower's first layer has five rooms, none done yet.
        assertTrue(map.containsAll(List.of("Tower Map", "Choose the next room", "Layer 1 (1/1): 0 of 5 rooms done")), map.toString());

        // A node of a later step can't be chosen yet: nothing is sent.
        click(session.console(), topNode());
        session.launcher().tick(5);
        // The map still asks for a room, so the click chose nothing.
        assertTrue(texts().contains("Choose the next room"));

        // The Bat node is on the step that can be chosen now; choosing it enters the battle room
        // in the tower dimension.
        click(session.console(), "Bat");
        session.tickUntil(() -> texts().contains("Clear the room"));
        assertTrue(texts().contains("Clear the room"), texts().toString());
        assertEquals(TowerRunManager.TOWER_LEVEL, session.player().level().dimension());
    }

    @Test
    void theTopBarShowsTheRunAndItsIconsOpenTheirScreens() throws Exception {
        Session session = ClientTestSupport.join(world, "BarReader");
        // Without a run the HUD draws no text at all.
        assertTrue(texts().isEmpty(), "no bar without a run");

        // Starting the run by command opens the map; Escape closes it so the HUD draws the bar.
        session.console().run("/tower start BarReader");
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof TowerMapScreen);
        session.console().run("key ESCAPE");
        // The HUD draws the bar while no screen is open: health, gold and the icons' keys.
        assertEquals(List.of("80 / 80", "100"), texts().subList(0, 2));
        assertTrue(texts().containsAll(List.of("B", "K", "M")));

        session.console().run("key M");
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof TowerMapScreen);
        // The backpack icon carries its key's letter.
        click(session.console(), "B");
        assertInstanceOf(BackpackScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void theHotkeysOpenAndCloseTheBackpack() throws Exception {
        Session session = startRun(world, "KeyPresser");
        session.console().run("key ESCAPE");
        // B opens the backpack once no screen is open, and E closes it.
        session.console().run("key B");
        assertInstanceOf(BackpackScreen.class, Minecraft.getInstance().screen);
        session.console().run("key E");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void theRoomEditorOverlayDrawsTheEditedRoomsBoxesInTheEditorOnly() throws Exception {
        Session session = ClientTestSupport.join(world, "RoomDrawer");
        Item tool = ModItems.TOWER_ROOM_TOOL.get();
        // Outside the room editor the tool's tooltip is this single line.
        assertEquals(List.of("Only works in the room editor."), tooltip(tool));
        // No lines are drawn before a frame, and none after a frame outside the editor.
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().drawn().isEmpty());
        frame();
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().drawn().isEmpty());

        // Opens the built-in forest battle room in the editor; two ticks let the client reach the
        // editor level.
        session.console().run("/tower room edit builtin_forest_day_battle");
        session.launcher().tick(2);
        assertEquals(TowerRoomEditorManager.EDITOR_LEVEL, Minecraft.getInstance().level.dimension());
        frame();
        // Every vertex drawn in the editor frame, one colour each.
        List<MultiBufferSource.Vertex> lines = Minecraft.getInstance().renderBuffers().bufferSource().drawn();
        // Room blue, player spawn green, monster spawn yellow, trigger red.
        Set<String> colours = lines.stream().map(vertex -> vertex.red() + "/" + vertex.green() + "/" + vertex.blue())
                .collect(Collectors.toSet());
        // Each colour is written as red/green/blue, so the set shows exactly the four box kinds
        // and no others.
        assertEquals(Set.of("0.25/0.58/1.0", "0.25/1.0/0.25", "1.0/0.88/0.18", "1.0/0.2/0.18"), colours);
        // In the editor the tooltip's first line gives the tool's mode.
        assertEquals("Mode: Room", tooltip(tool).getFirst());
    }

    private static List<String> tooltip(Item tool) {
        // Builds the hover text of a new stack of the tool with an empty context and the normal
        // flag, as plain strings.
        List<Component> lines = new ArrayList<>();
        tool.appendHoverText(new ItemStack(tool), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }
}
