// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.LevelData: what a level's saved state tells of its time and weather.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getDayTime();

    boolean isRaining();

    boolean isThundering();
}
