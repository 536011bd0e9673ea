package com.talrilia.moonspire.client;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule.RoomTypeRule;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule.StepRule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import standin.Console;
import standin.StandInLauncher;

/**
 * What the client screen tests share: a fresh world joined by one operator, a run started on it, the textures
 * the frame drew, and a small tower whose first step offers a shop and a campfire.
 */
final class ClientTestSupport {
    private static final String TOWER_ID = "client_test_tower";

    private ClientTestSupport() {
    }

    record Session(StandInLauncher launcher, ServerPlayer player, Console console) {
        void tickUntil(BooleanSupplier condition) {
            TestWorld.tickUntil(launcher, condition);
        }
    }

    static Session join(Path world, String name) throws ReflectiveOperationException {
        StandInLauncher launcher = TestWorld.start(world);
        ServerPlayer player = TestWorld.operator(launcher, name);
        return new Session(launcher, player, new Console(launcher, player));
    }

    /** Starts a run by the operator's command; its map opens. */
    static Session startRun(Path world, String name) throws ReflectiveOperationException {
        Session session = join(world, name);
        session.console().run("/tower start " + name);
        session.tickUntil(() -> Minecraft.getInstance().screen instanceof TowerMapScreen);
        return session;
    }

    /** What the frame blitted from textures whose name holds the given part. */
    static List<GuiGraphics.Drawn> blits(String texturePart) {
        return TestWorld.frame().drawn().stream().filter(item -> item.kind().equals("blit") && item.text().contains(texturePart)).toList();
    }

    /**
     * Saves developer data whose active tower has two steps (a shop and a campfire, then a campfire) and with a
     * second character.
     */
    static void useTestTower() throws IOException {
        RoomTypeRule off = new RoomTypeRule(false, 0, 0, 0, List.of(), false);
        RoomTypeRule shop = new RoomTypeRule(true, 1, 0, 1, List.of("builtin_shop"), false);
        RoomTypeRule campfire = new RoomTypeRule(true, 1, 1, 2, List.of("builtin_forest_day_campfire"), false);
        DeveloperTowerLayerRule layer = new DeveloperTowerLayerRule(1, "Test Layer", 2, 1, 1, 2,
                Map.of(DeveloperRoomType.BATTLE, off, DeveloperRoomType.CHEST, off, DeveloperRoomType.SHOP, shop,
                        DeveloperRoomType.CAMPFIRE, campfire),
                // A step refills a chest or shop rule it leaves out, so the steps switch the chest off themselves.
                List.of(new StepRule(1, 2, Map.of(DeveloperRoomType.CHEST, off, DeveloperRoomType.SHOP, shop, DeveloperRoomType.CAMPFIRE, campfire)),
                        new StepRule(2, 1, Map.of(DeveloperRoomType.CAMPFIRE, campfire.withFixed(true)))));
        TestWorld.changeDeveloperData(data -> {
            data.towers.add(new DeveloperTowerDefinition(TOWER_ID, "Test Tower", 1, 80.0F, List.of(layer), false));
            data.activeTowerId = TOWER_ID;
            data.characters.add(new DeveloperCharacterDefinition("client_test_knight", "Knight", "", "", 50.0F,
                    List.of("builtin_moonspire_strike"), List.of(), 300, List.of(), 0.0F, "", "", false));
        });
    }
}
