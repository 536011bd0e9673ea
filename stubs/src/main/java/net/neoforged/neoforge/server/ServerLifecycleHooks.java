// Stand-in for NeoForge 21.1's net.neoforged.neoforge.server.ServerLifecycleHooks: the running server, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The launcher sets the server as it starts and clears it as it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
