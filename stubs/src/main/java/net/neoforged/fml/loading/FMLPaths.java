// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLPaths: the game's folders. The stand-in game runs in its
// working directory, as a launched game does in its game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relativePath;

    FMLPaths(String relativePath) {
        this.relativePath = relativePath;
    }

    public Path get() {
        return Path.of(relativePath).toAbsolutePath();
    }
}
