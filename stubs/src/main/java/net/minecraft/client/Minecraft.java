// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the one local client of a single-player game, in this process.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");

    private static Minecraft instance;

    private MinecraftServer singleplayerServer;

    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** What the player aims at, for the attack and use keys. */
    public HitResult hitResult;
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Camera camera = new Camera();
    private final LayeredDraw hud;
    private final List<PreparableReloadListener> reloadListeners;

    private Minecraft(LayeredDraw hud, List<PreparableReloadListener> reloadListeners) {
        this.hud = hud;
        this.reloadListeners = reloadListeners;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Starts the client for a joined player with the HUD layers and reload listeners the mods registered; until then
     * getInstance() is null, as on a dedicated server. The first start loads the resources; a client still playing
     * leaves its server first, as a game does before it joins another.
     */
    public static Minecraft start(LocalPlayer localPlayer, LayeredDraw hud, List<PreparableReloadListener> reloadListeners,
            MinecraftServer server) {
        if (instance == null) {
            instance = new Minecraft(hud, reloadListeners);
            instance.reloadResources();
        }
        instance.disconnect();
        instance.player = localPlayer;
        instance.singleplayerServer = server;
        instance.level = (ClientLevel) localPlayer.level();
        instance.screen = null;
        return instance;
    }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Window getWindow() {
        return window;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Loads the resources: the reload listeners run, then the entity renderers are made from their providers. */
    public void reloadResources() {
        reloadListeners.forEach(listener -> listener.reload(resourceManager));
        EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(new EntityModelSet()));
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** One client tick: the tick events around queued work (payload handlers among it) and the open screen. */
    public void tick() {
        followServerPlayer();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The client's player goes where the integrated server moved it; a new dimension gets a new client level. */
    private void followServerPlayer() {
        ServerPlayer serverPlayer = player == null || singleplayerServer == null ? null
                : singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer == null) {
            return;
        }
        if (!serverPlayer.level().dimension().equals(level.dimension())) {
            level = new ClientLevel(serverPlayer.level().dimension());
        }
        player.follow(level, serverPlayer);
    }

    /**
     * The attack key pressed on hitResult, as the game's key handling meets it: the client's player first follows
     * the server's, then the input event is posted. Returns whether a mod took the click from the game.
     */
    public boolean startAttack() {
        followServerPlayer();
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0)).isCanceled();
    }

    /**
     * Draws one frame: the world's render stage from the player's eyes (what it drew stays in renderBuffers() until
     * the next frame), then the HUD layers and the open screen. Returns what the GUI drew.
     */
    public GuiGraphics renderFrame(float partialTick) {
        renderBuffers.bufferSource().drawn().clear();
        DeltaTracker deltaTracker = runsNormally -> partialTick;
        if (player != null) {
            camera.setup(player);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera,
                    deltaTracker));
            renderBuffers.bufferSource().endBatch();
        }
        GuiGraphics graphics = new GuiGraphics();
        hud.render(graphics, deltaTracker);
        if (screen != null) {
            screen.render(graphics, -1, -1, partialTick);
        }
        return graphics;
    }

    /** Leaves the server: the logging-out event, then the client has no player, level or screen. */
    public void disconnect() {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        setScreen(null);
        player = null;
        level = null;
    }
}
