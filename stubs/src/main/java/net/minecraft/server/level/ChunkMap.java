// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ChunkMap: which players see a chunk. The mod only sends
// them vanilla packets, which go nowhere here, so every player of the level counts.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        return level.players();
    }
}
