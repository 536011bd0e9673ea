// The stand-in host's launcher (no Minecraft or NeoForge class): loads the mod named on the command line as the
// loader would, starts a server with its levels, joins one local player and reads console lines as that player's input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class StandInLauncher {
    private static StandInLauncher loaded;

    private final Object mod;
    private final ModContainer container;
    private final List<Method> gameTests = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final LayeredDraw hud = new LayeredDraw();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private MinecraftServer server;
    private Commands commands;

    private StandInLauncher(Object mod, ModContainer container) {
        this.mod = mod;
        this.container = container;
    }

    /**
     * Constructs the mod class with its bus and container, then posts the registration events on the mod bus. The game
     * bus is static, as in NeoForge, so a process loads its mod once; later calls return the same load.
     */
    public static synchronized StandInLauncher load(String modClassName) throws ReflectiveOperationException {
        if (loaded != null) {
            return loaded;
        }
        Class<?> modClass = Class.forName(modClassName);
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null) {
            throw new IllegalArgumentException(modClassName + " has no @Mod annotation");
        }
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(annotation.value());
        Language.addNamespace(annotation.value());
        Constructor<?> constructor = modClass.getConstructor(IEventBus.class, ModContainer.class);
        Object mod = constructor.newInstance(modBus, container);
        for (MappedRegistry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        loaded = new StandInLauncher(mod, container);
        modBus.post(new RegisterGameTestsEvent(loaded.gameTests));
        // The process is a client with its own server, as in single player, so the client's registrations run too.
        modBus.post(new RegisterKeyMappingsEvent(loaded.keyMappings));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterGuiLayersEvent(loaded.hud));
        modBus.post(new RegisterClientReloadListenersEvent(loaded.reloadListeners));
        return loaded;
    }

    public Object mod() {
        return mod;
    }

    public ModContainer container() {
        return container;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The key mappings the mod registered for the options. */
    public List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    /**
     * Starts a world in the given folder: the overworld and a level for each dimension the mod ships on the class
     * path, the mod's configs (server configs, the only kind it registers), then the starting events.
     */
    public MinecraftServer startServer(Path worldPath) {
        server = new MinecraftServer(worldPath, ShippedDimensions.find(container.getModId()));
        ServerLifecycleHooks.setCurrentServer(server);
        for (ModConfig config : container.getConfigs()) {
            config.spec().load(worldPath.resolve("serverconfig").resolve(config.fileName()));
        }
        PacketDistributor.connect(server);
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        return server;
    }

    /** A player joins the overworld at the origin, and the local client starts as that player. */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        player.setPos(0.5D, 64.0D, 0.5D);
        UUID id = player.getUUID();
        LocalPlayer localPlayer = new LocalPlayer(new ClientLevel(player.level().dimension()), name, id);
        localPlayer.setId(player.getId());
        Minecraft.start(localPlayer, hud, reloadListeners, server);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Runs the server and the client for the given number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            if (Minecraft.getInstance() != null) {
                Minecraft.getInstance().tick();
            }
        }
    }

    /** Runs a command line (without its slash) as the player; returns the error, if any. */
    public String runCommand(ServerPlayer player, String command) {
        try {
            commands.getDispatcher().execute(command, new CommandSourceStack(server, player));
            return "";
        } catch (CommandSyntaxException e) {
            return e.getMessage() + "\n";
        }
    }

    /** Runs the game tests the mod registered, on the started server; one result each, in name order. */
    public List<GameTestRunner.Result> runGameTests() {
        return GameTestRunner.run(this, gameTests);
    }

    public void stop() {
        if (Minecraft.getInstance() != null) {
            Minecraft.getInstance().disconnect();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        server.getPlayerList().getPlayers().forEach(player -> server.getPlayerList().remove(player));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Usage: StandInLauncher MOD_CLASS [WORLD_FOLDER]. Reads console lines until the input ends or "stop". */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInLauncher MOD_CLASS [WORLD_FOLDER]");
            System.exit(2);
        }
        StandInLauncher launcher = load(args[0]);
        launcher.startServer(Path.of(args.length > 1 ? args[1] : "world"));
        ServerPlayer player = launcher.join("Dev");
        // The single-player host with cheats on is an operator, as the developer tools need.
        player.setPermissionLevel(4);
        Console console = new Console(launcher, player);
        System.out.println("Loaded " + launcher.container().getModId() + "; " + player.getScoreboardName()
                + " joined the overworld. Type help for the console's lines.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            try {
                System.out.print(console.run(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        launcher.stop();
    }
}
