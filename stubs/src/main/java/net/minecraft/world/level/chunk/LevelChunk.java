// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunk: a 16-wide column of a level, a view of the level's blocks.
package net.minecraft.world.level.chunk;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.pos = new ChunkPos(chunkX, chunkZ);
    }

    /** One section per 16 block rows of the build height, lowest first. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level, pos.x, level.getMinSection() + i, pos.z);
        }
        return sections;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return level.blockEntityPositions(pos.x, pos.z);
    }

    public BlockEntity getBlockEntity(BlockPos blockPos) {
        boolean inside = SectionPos.blockToSectionCoord(blockPos.getX()) == pos.x && SectionPos.blockToSectionCoord(blockPos.getZ()) == pos.z;
        return inside ? level.getBlockEntity(blockPos) : null;
    }
}
