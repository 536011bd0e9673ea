// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data, kept in memory.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) data.computeIfAbsent(name, key -> factory.constructor().get());
    }
}
