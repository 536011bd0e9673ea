// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ThreadedLevelLightEngine. The stand-in computes no light,
// so no light work is ever pending.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

public class ThreadedLevelLightEngine {
    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }
}
