// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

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

    /** The state at a place inside the section, each coordinate 0 to 15. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(SectionPos.sectionToBlockCoord(sectionX) + x,
                SectionPos.sectionToBlockCoord(sectionY) + y, SectionPos.sectionToBlockCoord(sectionZ) + z));
    }
}
