// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/**
 * hasOnlyAir asks the level on each call; Minecraft checks the section's own non-air block count.
 */
public class LevelChunkSection {
    private final Level level;
    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;

    LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.sectionX = sectionX;
        this.sectionY = sectionY;
        this.sectionZ = sectionZ;
    }

    public boolean hasOnlyAir() {
        return level.sectionHasOnlyAir(sectionX, sectionY, sectionZ);
    }
}
