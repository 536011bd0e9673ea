// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLEnvironment: the physical side this process runs as. The
// stand-in runs a server and its one local client together, as a single-player game does, so it is the client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
