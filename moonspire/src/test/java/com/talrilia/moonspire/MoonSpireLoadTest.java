/*
 * Starts the mod on a fresh world and checks, in one pass, what its start-up registered: two
 * network payloads, the card forge block, the tower command and three key mappings.
 */
package com.talrilia.moonspire;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.network.ChallengeTargetPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModBlocks;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInLauncher;

class MoonSpireLoadTest {
    @TempDir
    Path world;

    @Test
    void theStartRegistersThePayloadsBlocksCommandsAndKeys() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        // TestWorld.operator gives the joined player permission level 2 before the command below
        // is run for it.
        ServerPlayer player = TestWorld.operator(launcher, "Tester");

        assertNotNull(PayloadRegistrar.registration(ChallengeTargetPayload.TYPE.id()));
        assertNotNull(PayloadRegistrar.registration(TowerRunSnapshotPayload.TYPE.id()));
        // assertSame requires the registry lookup by the holder's id to return the very block
        // object the holder yields, not just an equal one.
        assertSame(ModBlocks.CARD_FORGE.get(), BuiltInRegistries.BLOCK.get(ModBlocks.CARD_FORGE.getId()));
        launcher.runCommand(player, "tower abandon");
        // With no run started, abandoning must answer with this translation key; told matches it
        // against the keys of MutableComponent messages the player received.
        assertTrue(TestWorld.told(player, "command.moonspire.tower.abandon.none"));
        // containsAll only needs these three names among the mappings, so other registered keys do
        // not fail the test.
        assertTrue(launcher.keyMappings().stream().map(KeyMapping::getName).toList().containsAll(List.of(
                "key.moonspire.open_tower_map", "key.moonspire.open_deck", "key.moonspire.open_developer_center")));
    }
}
