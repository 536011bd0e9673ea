// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ChunkMap: which players see a chunk.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** The server's default view distance, in chunks. */
    public static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The level's players within view distance of the chunk; with onlyOnBoundary, those just at its edge. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        return level.players().stream().filter(player -> {
            int dx = Math.abs(SectionPos.blockToSectionCoord(player.blockPosition().getX()) - pos.x);
            int dz = Math.abs(SectionPos.blockToSectionCoord(player.blockPosition().getZ()) - pos.z);
            int distance = Math.max(dx, dz);
            return onlyOnBoundary ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE;
        }).toList();
    }
}
