// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.ServerLevelData: a server level's time and weather with its timers.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setDayTime(long time);

    void setRaining(boolean raining);

    void setThundering(boolean thundering);

    int getClearWeatherTime();

    void setClearWeatherTime(int time);

    int getRainTime();

    void setRainTime(int time);

    int getThunderTime();

    void setThunderTime(int time);
}
