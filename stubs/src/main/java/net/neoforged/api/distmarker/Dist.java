// Stand-in for NeoForge 21.1's net.neoforged.api.distmarker.Dist: the physical side a game runs as.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}
