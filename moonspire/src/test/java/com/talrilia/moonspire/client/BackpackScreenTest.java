package com.talrilia.moonspire.client;

import static com.talrilia.moonspire.TestWorld.click;
import static com.talrilia.moonspire.TestWorld.frame;
import static com.talrilia.moonspire.TestWorld.texts;
import static com.talrilia.moonspire.client.ClientTestSupport.blits;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.client.ClientTestSupport.Session;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backpack screen and the fly-ins of what the backpack gains, in a run on the default tower.
 */
class BackpackScreenTest {
    private static final String LAPIS = "minecraft:lapis_lazuli";
    private static final String RELIC_ICON = "moonspire:textures/gui/relics/lucky_pocket.png";
    private static final String FLESH_ICON = "moonspire:textures/gui/consumables/rotten_flesh.png";

    @TempDir
    Path world;

    /** A run of its own for each test, with no screen open. */
    private Session startRun(String name) throws ReflectiveOperationException {
        Session session = ClientTestSupport.startRun(world, name);
        session.console().run("key ESCAPE");
        return session;
    }

    private static List<String> items() {
        return frame().drawn().stream().filter(item -> item.kind().equals("item")).map(GuiGraphics.Drawn::text).toList();
    }

    @Test
    void theBackpackShowsItsCellsByFilterWithTooltips() throws Exception {
        Session session = startRun("PackFilterer");
        BattleManager.grantMaterialReward(session.player(), LAPIS, 2);
        BattleManager.grantConsumableReward(session.player(), MoonSpireConsumables.ROTTEN_FLESH, 1);
        session.console().run("key B");
        assertInstanceOf(BackpackScreen.class, Minecraft.getInstance().screen);
        List<String> all = texts();
        assertTrue(all.containsAll(List.of("Backpack", "All", "Relics", "Materials", "Consumables", "2")), all.toString());
        assertTrue(!blits(RELIC_ICON).isEmpty() && !blits(FLESH_ICON).isEmpty());

        click(session.console(), "Consumables");
        // The relic and the two lapis are filtered out (a lapis may still be flying in, without a count).
        assertTrue(blits(RELIC_ICON).isEmpty() && !texts().contains("2"));
        // Hovering the one cell left shows the consumable's tooltip.
        GuiGraphics hovered = new GuiGraphics();
        GuiGraphics.Drawn icon = blits(FLESH_ICON).getFirst();
        Minecraft.getInstance().screen.render(hovered, icon.x() + 4, icon.y() + 4, 0.0F);
        assertTrue(hovered.texts().containsAll(List.of("Rotten Flesh", "Consumable")), hovered.texts().toString());
    }

    /** Draws frames until no flight is left, at most 200: a flight lasts 8 ticks of at least 0.05 each a frame. */
    private static boolean flightsEnd() {
        int frames = 1;
        while (frames < 200 && !items().isEmpty()) {
            frames++;
        }
        return frames < 200;
    }

    @Test
    void aGainFliesToTheTopBarWhileTheBackpacksFirstSyncDoesNot() throws Exception {
        Session session = startRun("PackGainer");
        // The starter relic came with the run's first sync: nothing flies. The flights of an earlier
        // test's run in this process end first.
        assertTrue(blits(RELIC_ICON).isEmpty());
        assertTrue(flightsEnd());

        BattleManager.grantMaterialReward(session.player(), LAPIS, 1);
        session.launcher().tick(1);
        assertEquals(List.of("1 Item{" + LAPIS + "}"), items());
        assertTrue(flightsEnd());
    }
}
