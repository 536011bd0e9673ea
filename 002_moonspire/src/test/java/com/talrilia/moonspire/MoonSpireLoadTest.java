package com.talrilia.moonspire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInLauncher;

class MoonSpireLoadTest {
    @TempDir
    Path world;

    @Test
    void theModLoadsFromItsStartAndAPlayerJoins() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);
        launcher.join("Tester");
        launcher.tick(2);

        assertInstanceOf(MoonSpire.class, launcher.mod());
        assertEquals("moonspire", launcher.container().getModId());
        ModConfig config = launcher.container().getConfigs().getFirst();
        assertEquals(ModConfig.Type.SERVER, config.type());
        assertSame(MoonSpireServerConfig.SPEC, config.spec());
        assertEquals(MoonSpireServerConfig.FILE_NAME, config.fileName());
    }
}
