// Stand-in for NeoForge 21.1's net.neoforged.fml.config.IConfigSpec: a config that loads from a TOML file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    void load(Path file);
}
