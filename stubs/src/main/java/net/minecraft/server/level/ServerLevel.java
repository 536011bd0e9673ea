// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: a dimension of the server, ticked with it.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    /** A level with the overworld's build range. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** A level with its dimension type's build range: the lowest y and the number of block rows. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minBuildHeight, int height) {
        super(dimension, false, minBuildHeight, height);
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

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /** Every chunk of a level is in memory here, so the cache always has it. */
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.getChunkNow(chunkX, chunkZ);
    }

    public void setDayTime(long time) {
        levelData.setDayTime(time);
    }

    /** As the weather command sets it: the clear spell, then one length for both the rain and the thunder timers. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        levelData.setClearWeatherTime(clearTime);
        levelData.setRainTime(weatherTime);
        levelData.setThunderTime(weatherTime);
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
    }

    /**
     * Time of day runs on (the weather timers are kept, not counted down, so the weather changes only when set).
     * Every live entity is ticked (players too, as their connection ticks them in the game) and told of the blocks
     * it stands in, then the removed ones go; players leave only by disconnecting or changing level.
     */
    public void tick() {
        levelData.setDayTime(levelData.getDayTime() + 1);
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isAlive()) {
                entity.tick();
            }
            if (entity.isAlive() && entity.level() == this) {
                entity.checkInsideBlocks();
            }
            // Below the world: living things take void damage each tick, anything else is removed.
            if (entity.isAlive() && entity.level() == this && entity.getY() < getMinBuildHeight() - 64) {
                if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
                    living.hurt(new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD), 4.0F);
                } else {
                    entity.discard();
                }
            }
        }
        entities.removeIf(entity -> entity.isRemoved() && !(entity instanceof ServerPlayer));
    }

    /** Takes a player out of the level at once, as a respawn, a disconnect or a change of level does. */
    public void removePlayerImmediately(ServerPlayer player) {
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
