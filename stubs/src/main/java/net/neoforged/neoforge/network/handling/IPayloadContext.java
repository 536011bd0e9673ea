// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: who a payload came to, and work for that side's tick.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.world.entity.player.Player;

public record IPayloadContext(Player player, Consumer<Runnable> sideQueue) {
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        sideQueue.accept(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }
}
