package com.talrilia.moonspire.tower;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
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
 * What the tower run, room editor and lifecycle tests share: the mod on a fresh world, the
 * developer data they change and put back, and reading what a player was told or a screen shows.
 */
final class TowerTestWorld {
    private TowerTestWorld() {
    }

    /** The previous test's client logs out first, so none of its client state is left. */
    static StandInLauncher start(Path world) throws ReflectiveOperationException {
        StandInLauncher launcher = StandInLauncher.load(MoonSpire.class.getName());
        if (Minecraft.getInstance() != null) {
            Minecraft.getInstance().disconnect();
        }
        launcher.startServer(world);
        return launcher;
    }

    static ServerPlayer operator(StandInLauncher launcher, String name) {
        ServerPlayer player = launcher.join(name);
        player.setPermissionLevel(2);
        return player;
    }

    /**
     * Room building and clearing get a few milliseconds of each tick, so on a busy machine they
     * take many ticks.
     */
    static void tickUntil(StandInLauncher launcher, BooleanSupplier condition) {
        for (int tick = 0; tick < 2000 && !condition.getAsBoolean(); tick++) {
            launcher.tick(1);
        }
        assertTrue(condition.getAsBoolean(), "the condition never held");
    }

    /** Whether the player was told the message of this translation key. */
    static boolean told(ServerPlayer player, String key) {
        return player.receivedMessages().stream()
                .anyMatch(message -> message instanceof MutableComponent component && key.equals(component.getKey()));
    }

    /** Clicks the middle of the first text the open screen draws that matches, as a player would. */
    static String click(Console console, Predicate<String> text) {
        GuiGraphics.Drawn drawn = Minecraft.getInstance().renderFrame(0).drawn().stream()
                .filter(item -> item.kind().equals("text") && text.test(item.text()))
                .findFirst().orElseThrow(() -> new AssertionError("no such text on " + Minecraft.getInstance().screen));
        return console.run("click " + (drawn.x() + drawn.width() / 2) + " " + (drawn.y() + drawn.height() / 2));
    }

    /** The nearest block of this kind within 24 blocks across and 8 up or down. */
    static BlockPos find(ServerLevel level, BlockPos center, Block block) {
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

    /** Saves the developer data with a change made to it, as the developer center would. */
    static void changeDeveloperData(Consumer<DeveloperData> change) throws IOException {
        DeveloperData data = DeveloperDataManager.load();
        change.accept(data);
        DeveloperDataManager.save(data);
    }

    /**
     * Removes the developer folder, with the config folders above it when nothing else is in
     * them, so the built-in data is what the next test loads.
     */
    static void removeDeveloperData() throws IOException {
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
