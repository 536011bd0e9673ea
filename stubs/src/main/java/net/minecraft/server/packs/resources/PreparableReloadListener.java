// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.PreparableReloadListener: told when resources
// (re)load. The real one prepares off-thread and applies in stages; the stand-in loads in one call.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
