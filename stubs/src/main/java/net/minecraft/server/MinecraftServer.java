// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: the levels, the players and the tick, all in this process.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer(Path worldPath, Collection<ResourceKey<Level>> dimensions) {
        this.worldPath = worldPath;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        dimensions.forEach(key -> levels.putIfAbsent(key, new ServerLevel(this, key)));
    }

    /** The overworld, then a level for each shipped dimension with its type's build range. */
    public MinecraftServer(Path worldPath, Map<ResourceKey<Level>, DimensionType> dimensions) {
        this.worldPath = worldPath;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        dimensions.forEach((key, type) -> levels.putIfAbsent(key, new ServerLevel(this, key, type.minY(), type.height())));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void execute(Runnable task) {
        // Always queues until the next tickServer, where the game runs the task at once when
        // called on the server thread outside another task.
        tasks.add(task);
    }

    /** One game tick: queued work, then the Pre event, the levels, and the Post event. */
    public void tickServer() {
        tickCount++;
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        levels.values().forEach(ServerLevel::tick);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
