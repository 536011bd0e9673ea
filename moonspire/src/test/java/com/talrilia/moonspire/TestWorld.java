package com.talrilia.moonspire;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperPaths;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.tower.TowerRunManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

import standin.Console;
import standin.StandInLauncher;

/**
 * What the tests that go through the whole program share: the mod on a fresh world, players on it, what a
 * player was told or a screen draws, and the developer data they change and put back.
 */
public final class TestWorld {
    private TestWorld() {
    }

    /** The previous test's client logs out first, so none of its client state (a run, a battle) is left. */
    public static StandInLauncher start(Path world) throws ReflectiveOperationException {
        StandInLauncher launcher = StandInLauncher.load(MoonSpire.class.getName());
        if (Minecraft.getInstance() != null) {
            Minecraft.getInstance().disconnect();
        }
        launcher.startServer(world);
        return launcher;
    }

    public static ServerPlayer operator(StandInLauncher launcher, String name) {
        ServerPlayer player = launcher.join(name);
        player.setPermissionLevel(2);
        return player;
    }

    /**
     * Room building and clearing get a few milliseconds of each tick, so on a busy machine they
     * take many ticks.
     */
    public static void tickUntil(StandInLauncher launcher, BooleanSupplier condition) {
        for (int tick = 0; tick < 2000 && !condition.getAsBoolean(); tick++) {
            launcher.tick(1);
        }
        assertTrue(condition.getAsBoolean(), "the condition never held");
    }

    /** Whether the player was told the message of this translation key. */
    public static boolean told(ServerPlayer player, String key) {
        return player.receivedMessages().stream()
                .anyMatch(message -> message instanceof MutableComponent component && key.equals(component.getKey()));
    }

    public static GuiGraphics frame() {
        return Minecraft.getInstance().renderFrame(0);
    }

    public static List<String> texts() {
        return frame().texts();
    }

    /** Clicks the middle of the lowest text on screen that equals the given one, as a map's first step is lowest. */
    public static String click(Console console, String text) {
        return click(console, frame().drawn().stream()
                .filter(item -> item.kind().equals("text") && item.text().equals(text))
                .max(Comparator.comparingInt(GuiGraphics.Drawn::y))
                .orElseThrow(() -> new AssertionError("nothing drew " + text + ": " + texts())));
    }

    public static String click(Console console, GuiGraphics.Drawn drawn) {
        return console.run("click " + (drawn.x() + drawn.width() / 2) + " " + (drawn.y() + drawn.height() / 2));
    }

    /** The nearest block of this kind within 24 blocks across and 8 up or down. */
    public static BlockPos find(ServerLevel level, BlockPos center, Block block) {
        BlockPos found = null;
        for (int x = -24; x <= 24; x++) {
            for (int y = -8; y <= 8; y++) {
                for (int z = -24; z <= 24; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if (level.getBlockState(pos).is(block) && (found == null || pos.distSqr(center) < found.distSqr(center))) {
                        found = pos;
                    }
                }
            }
        }
        return found;
    }

    /** Steps into a portal placed beside the player and waits until the lobby took them in. */
    public static void enterLobby(StandInLauncher launcher, ServerPlayer player, Console console) {
        BlockPos portal = player.blockPosition().offset(3, 0, 0);
        player.serverLevel().setBlockAndUpdate(portal, ModBlocks.TOWER_PORTAL.get().defaultBlockState());
        console.run("walk " + (portal.getX() + 0.5) + " " + portal.getY() + " " + (portal.getZ() + 0.5));
        tickUntil(launcher, () -> TowerRunManager.isTowerLevel(player.level()));
    }

    /** Saves the developer data with a change made to it, as the developer center would. */
    public static void changeDeveloperData(Consumer<DeveloperData> change) throws IOException {
        DeveloperData data = DeveloperDataManager.load();
        change.accept(data);
        DeveloperDataManager.save(data);
    }

    /**
     * Removes the developer folder, with the config folders above it when nothing else is in
     * them, so the built-in data is what the next test loads.
     */
    public static void removeDeveloperData() throws IOException {
        Path root = DeveloperPaths.rootDirectory();
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        for (Path folder : List.of(root.getParent(), root.getParent().getParent())) {
            if (Files.isDirectory(folder)) {
                try (Stream<Path> children = Files.list(folder)) {
                    if (children.findAny().isEmpty()) {
                        Files.delete(folder);
                    }
                }
            }
        }
        DeveloperDataManager.reload();
    }
}
