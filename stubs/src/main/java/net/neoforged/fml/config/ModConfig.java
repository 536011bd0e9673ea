// Stand-in for NeoForge 21.1's net.neoforged.fml.config.ModConfig: a registered config with its side and file name.
package net.neoforged.fml.config;

public record ModConfig(Type type, IConfigSpec spec, String fileName) {
    public enum Type {
        SERVER
    }
}
