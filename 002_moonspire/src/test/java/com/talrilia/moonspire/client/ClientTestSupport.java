package com.talrilia.moonspire.client;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule.RoomTypeRule;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule.StepRule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import standin.Console;
import standin.StandInLauncher;

/**
 * What the client screen tests share: a fresh world joined by one player, clicks on what the frame drew,
 * and a small tower whose first step offers a shop and a campfire.
 */
final class ClientTestSupport {
    private static final String TOWER_ID = "client_test_tower";

    private ClientTestSupport() {
    }

    record Session(StandInLauncher launcher, ServerPlayer player, Console console) {
        void tickUntil(BooleanSupplier condition) {
            for (int tick = 0; tick < 200 && !condition.getAsBoolean(); tick++) {
                launcher.tick(1);
            }
        }
    }

    /** A new world joined by an operator; the client of an earlier test leaves its world first. */
    static Session join(Path world, String name) throws ReflectiveOperationException {
        StandInLauncher launcher = StandInLauncher.load(MoonSpire.class.getName());
        launcher.startServer(world);
        ServerPlayer player = launcher.join(name);
        player.setPermissionLevel(2);
        return new Session(launcher, player, new Console(launcher, player));
    }

    static GuiGraphics frame() {
        return Minecraft.getInstance().renderFrame(0);
    }

    static List<String> texts() {
        return frame().texts();
    }

    static long count(String text) {
        return texts().stream().filter(text::equals).count();
    }

    /** What the frame blitted from textures whose name holds the given part. */
    static List<GuiGraphics.Drawn> blits(String texturePart) {
        return frame().drawn().stream().filter(item -> item.kind().equals("blit") && item.text().contains(texturePart)).toList();
    }

    /** Clicks the middle of the lowest text on screen that equals the given one, as a map's first step is lowest. */
    static String click(Session session, String text) {
        return click(session, frame().drawn().stream()
                .filter(item -> item.kind().equals("text") && item.text().equals(text))
                .max(Comparator.comparingInt(GuiGraphics.Drawn::y))
                .orElseThrow(() -> new AssertionError("nothing drew " + text + ": " + texts())));
    }

    static String click(Session session, GuiGraphics.Drawn drawn) {
        return session.console().run("click " + (drawn.x() + drawn.width() / 2) + " " + (drawn.y() + drawn.height() / 2));
    }

    /**
     * Saves developer data whose active tower has two steps (a shop and a campfire, then a campfire) and with a
     * second character; returns the data to put back.
     */
    static String useTestTower() throws IOException {
        DeveloperData data = DeveloperDataManager.load();
        String previous = data.toJson();
        RoomTypeRule off = new RoomTypeRule(false, 0, 0, 0, List.of(), false);
        RoomTypeRule shop = new RoomTypeRule(true, 1, 0, 1, List.of("builtin_shop"), false);
        RoomTypeRule campfire = new RoomTypeRule(true, 1, 1, 2, List.of("builtin_forest_day_campfire"), false);
        DeveloperTowerLayerRule layer = new DeveloperTowerLayerRule(1, "Test Layer", 2, 1, 1, 2,
                Map.of(DeveloperRoomType.BATTLE, off, DeveloperRoomType.CHEST, off, DeveloperRoomType.SHOP, shop,
                        DeveloperRoomType.CAMPFIRE, campfire),
                // A step refills a chest or shop rule it leaves out, so the steps switch the chest off themselves.
                List.of(new StepRule(1, 2, Map.of(DeveloperRoomType.CHEST, off, DeveloperRoomType.SHOP, shop, DeveloperRoomType.CAMPFIRE, campfire)),
                        new StepRule(2, 1, Map.of(DeveloperRoomType.CAMPFIRE, campfire.withFixed(true)))));
        data.towers.add(new DeveloperTowerDefinition(TOWER_ID, "Test Tower", 1, 80.0F, List.of(layer), false));
        data.activeTowerId = TOWER_ID;
        data.characters.add(new DeveloperCharacterDefinition("client_test_knight", "Knight", "", "", 50.0F,
                List.of("builtin_moonspire_strike"), List.of(), 300, List.of(), 0.0F, "", "", false));
        DeveloperDataManager.save(data);
        return previous;
    }

    static void restore(String developerData) throws IOException {
        DeveloperDataManager.save(DeveloperData.fromJson(developerData));
    }
}
