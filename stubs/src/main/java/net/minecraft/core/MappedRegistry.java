// Stand-in for Minecraft 1.21.1's net.minecraft.core.MappedRegistry: a registry kept in insertion order.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public T register(ResourceLocation id, T value) {
        // Registrations are taken at any time here, while the game's registries refuse them once
        // frozen.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** Whether the value is in the tag, as the tag files on the class path list it. */
    public boolean isInTag(TagKey<T> tag, T value) {
        ResourceLocation id = getKey(value);
        return id != null && tags.computeIfAbsent(tag.location(), this::readTag).contains(id);
    }

    /** The ids a tag lists, from data/NAMESPACE/tags/REGISTRY/PATH.json as data packs hold them; no file, no ids. */
    private Set<ResourceLocation> readTag(ResourceLocation tag) {
        Set<ResourceLocation> members = new HashSet<>();
        String path = "data/" + tag.getNamespace() + "/tags/" + key.location().getPath() + "/" + tag.getPath() + ".json";
        // Only the first matching file on the class path and plain id strings are read, and the
        // result is kept for good, while the game merges the tag from every data pack, expands
        // #tag and object entries, and reloads them.
        try (InputStream input = MappedRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (input != null) {
                for (JsonElement entry : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("values")) {
                    members.add(ResourceLocation.parse(entry.getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return members;
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
