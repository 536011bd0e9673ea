// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerChunkCache: a level's chunks. The stand-in keeps a
// whole level in memory, so every chunk is loaded and a chunk is a view of the level's blocks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return new LevelChunk(level, chunkX, chunkZ);
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
