// The stand-in host's reader of the dimensions a mod ships (no Minecraft or NeoForge class): each
// data/MODID/dimension/NAME.json on the class path becomes the level MODID:NAME, with the build range of the
// dimension_type JSON its "type" names, as the game reads a data pack.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

final class ShippedDimensions {
    private ShippedDimensions() {
    }

    /** The mod's dimensions by key, in name order; a dimension whose type file is missing fails the start. */
    static Map<ResourceKey<Level>, DimensionType> find(String modId) {
        ClassLoader loader = ShippedDimensions.class.getClassLoader();
        String folder = "data/" + modId + "/dimension/";
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(folder))) {
                names.addAll(jsonFileNames(url, folder));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Can't list " + folder, e);
        }
        Collections.sort(names);
        Map<ResourceKey<Level>, DimensionType> dimensions = new LinkedHashMap<>();
        for (String name : names) {
            JsonObject dimension = readJson(loader, folder + name + ".json");
            ResourceLocation typeId = ResourceLocation.parse(dimension.get("type").getAsString());
            JsonObject type = readJson(loader, "data/" + typeId.getNamespace() + "/dimension_type/" + typeId.getPath() + ".json");
            dimensions.put(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(modId, name)),
                    new DimensionType(type.get("min_y").getAsInt(), type.get("height").getAsInt()));
        }
        return dimensions;
    }

    /** The names, without ".json", of the JSON files in a class-path folder, whether a directory or inside a jar. */
    private static List<String> jsonFileNames(URL url, String folder) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if ("file".equals(url.getProtocol())) {
            try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".json"))
                        .forEach(file -> names.add(file.substring(0, file.length() - ".json".length())));
            }
        } else if ("jar".equals(url.getProtocol())) {
            JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
            jar.stream().map(entry -> entry.getName())
                    .filter(entry -> entry.startsWith(folder) && entry.endsWith(".json") && entry.indexOf('/', folder.length()) < 0)
                    .forEach(entry -> names.add(entry.substring(folder.length(), entry.length() - ".json".length())));
        }
        return names;
    }

    private static JsonObject readJson(ClassLoader loader, String path) {
        try (InputStream input = loader.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("Missing " + path + " on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
