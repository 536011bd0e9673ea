// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language: English strings from the assets/<namespace>/lang/en_us.json
// files on the class path, for the game's namespace and each loaded mod's.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Language {
    private static final Set<String> NAMESPACES = new LinkedHashSet<>(List.of("minecraft"));
    private static Language instance;

    private final Map<String, String> strings = new HashMap<>();

    private Language() {
        try {
            for (String namespace : NAMESPACES) {
                Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                        // Only English is read here, whatever language is chosen, and a key in a
                        // later file or namespace overwrites an earlier one; the game's client
                        // reads the chosen language through its resource packs.
                        object.entrySet().forEach(entry -> strings.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A loaded mod's strings are read with the game's, from the next lookup on. */
    public static synchronized void addNamespace(String namespace) {
        NAMESPACES.add(namespace);
        instance = null;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }
}
