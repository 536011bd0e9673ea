package com.talrilia.moonspire.developer;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Where the developer data lives: one JSON file and a folder per DeveloperAsset.Kind, under the
 * game's config folder. Server and client of one game share them; a client of another server
 * keeps the assets it was sent there too.
 */
public final class DeveloperPaths {
    private DeveloperPaths() {
    }

    public static Path rootDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve("moonspire").resolve("developer");
    }

    public static Path dataFile() {
        return rootDirectory().resolve("developer_data.json");
    }

    public static Path cardArtDirectory() {
        return rootDirectory().resolve("card_art");
    }

    public static Path cardFacesDirectory() {
        return rootDirectory().resolve("card_faces");
    }

    public static Path materialIconsDirectory() {
        return rootDirectory().resolve("material_icons");
    }

    public static Path characterImagesDirectory() {
        return rootDirectory().resolve("character_images");
    }
}
