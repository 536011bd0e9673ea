package com.talrilia.moonspire.client;

import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Tests that save developer data remove the developer folder after them, with the config folders
 * above it when nothing else is in them, so the built-in data is what the next test loads.
 */
final class DeveloperFolder {
    private DeveloperFolder() {
    }

    static void remove() throws IOException {
        Path root = DeveloperPaths.rootDirectory();
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        for (Path folder : List.of(root.getParent(), root.getParent().getParent())) {
            if (Files.isDirectory(folder)) {
                try (Stream<Path> children = Files.list(folder)) {
                    if (children.findAny().isEmpty()) {
                        Files.delete(folder);
                    }
                }
            }
        }
        DeveloperDataManager.reload();
    }
}
