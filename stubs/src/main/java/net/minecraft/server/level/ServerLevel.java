// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: a dimension of the server, ticked with it.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        return entities.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    /** Ticks every live entity, then drops the removed ones. */
    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isAlive() && !(entity instanceof ServerPlayer)) {
                entity.tick();
            }
        }
        entities.removeIf(entity -> entity.isRemoved() && !(entity instanceof ServerPlayer));
    }

    void removePlayer(ServerPlayer player) {
        entities.remove(player);
    }

    void addPlayer(ServerPlayer player) {
        if (!entities.contains(player)) {
            entities.add(player);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
