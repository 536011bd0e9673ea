package com.talrilia.moonspire;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: the loader constructs it once with the mod bus, and it wires the registries, the
 * server config, the network and the game-bus events that reach the tower's entry points.
 */
@Mod("moonspire")
public final class MoonSpire {
    public static final Logger LOGGER = LoggerFactory.getLogger("moonspire");

    public MoonSpire(IEventBus modEventBus, ModContainer modContainer) {
        // A server config: it is read from the world's serverconfig folder when a world starts.
        modContainer.registerConfig(ModConfig.Type.SERVER, MoonSpireServerConfig.SPEC, MoonSpireServerConfig.FILE_NAME);
    }
}
