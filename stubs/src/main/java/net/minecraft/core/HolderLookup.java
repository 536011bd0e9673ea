// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderLookup: only the provider type that saving passes along.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
