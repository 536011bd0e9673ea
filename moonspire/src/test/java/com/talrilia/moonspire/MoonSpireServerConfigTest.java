/*
 * Writes a server config into the world's serverconfig folder, starts the mod on that world, then
 * checks the tower interaction blacklist it reads.
 */
package com.talrilia.moonspire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoonSpireServerConfigTest {
    @TempDir
    Path world;

    @Test
    void blacklistIsReadFromTheWorldsServerConfig() throws Exception {
        Path file = world.resolve("serverconfig").resolve(MoonSpireServerConfig.FILE_NAME);
        // Files.writeString does not create parent folders, so the folder is made first.
        Files.createDirectories(file.getParent());
        // Of a padded id, its duplicate, a blank, a tag, an invalid id and a double-hashed tag,
        // only the chest id and the single-hash tag remain.
        Files.writeString(file, """
                [tower]
                towerInteractionBlacklist = [" minecraft:chest", "minecraft:chest", "", "#minecraft:flower_pots", "Not A Block!", "##minecraft:beds"]
                """);

        TestWorld.start(world);

        // Blanks and invalid ids are dropped by the spec; trimming and duplicates by the accessor.
        assertEquals(List.of("minecraft:chest", "#minecraft:flower_pots"), MoonSpireServerConfig.INSTANCE.towerInteractionBlacklist());
    }
}
