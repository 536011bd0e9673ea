package com.talrilia.moonspire.client;

import com.talrilia.moonspire.network.AbandonTowerRunPayload;
import com.talrilia.moonspire.network.ChallengeTargetPayload;
import com.talrilia.moonspire.network.DeveloperCenterPayload;
import com.talrilia.moonspire.network.RequestDeveloperCenterPayload;
import com.talrilia.moonspire.network.RequestTowerMapPayload;
import com.talrilia.moonspire.network.StartTowerJourneyPayload;
import com.talrilia.moonspire.network.TowerRoomToolActionPayload;
import com.talrilia.moonspire.registry.ModItems;
import com.talrilia.moonspire.tower.TowerDimensionRules;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The client's wiring: the mod's key mappings and what they do in the world, the stomp-animated mob
 * renderers, the reload of the stomp animation files, the top info bar on the HUD, the room editor's
 * world overlay, the per-tick work and the client state dropped on logout. Registered from MoonSpire
 * on the client only.
 */
public final class ClientEvents {
    private static final String CATEGORY = "key.categories.moonspire";

    public static final KeyMapping OPEN_TOWER_MAP = new KeyMapping("key.moonspire.open_tower_map", GLFW.GLFW_KEY_M, CATEGORY);
    public static final KeyMapping OPEN_BACKPACK = new KeyMapping("key.moonspire.open_backpack", GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping OPEN_DECK = new KeyMapping("key.moonspire.open_deck", GLFW.GLFW_KEY_K, CATEGORY);
    public static final KeyMapping ABANDON_TOWER_RUN = new KeyMapping("key.moonspire.abandon_tower_run", GLFW.GLFW_KEY_R, CATEGORY);
    /** Starts the journey in the lobby; in a campfire room the same key finishes the room. */
    public static final KeyMapping START_TOWER_JOURNEY = new KeyMapping("key.moonspire.start_tower_journey", GLFW.GLFW_KEY_J, CATEGORY);
    /** Asks the server for the developer center; it opens for operators only. */
    public static final KeyMapping OPEN_DEVELOPER_CENTER = new KeyMapping("key.moonspire.open_developer_center", GLFW.GLFW_KEY_O, CATEGORY);

    private ClientEvents() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(RegisterKeyMappingsEvent.class, ClientEvents::registerKeyMappings);
        modEventBus.addListener(EntityRenderersEvent.RegisterRenderers.class, ClientEvents::registerRenderers);
        modEventBus.addListener(RegisterClientReloadListenersEvent.class, ClientEvents::registerReloadListeners);
        modEventBus.addListener(RegisterGuiLayersEvent.class, ClientEvents::registerGuiLayers);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, ClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(InputEvent.InteractionKeyMappingTriggered.class, ClientEvents::onInteractionKey);
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, ClientEvents::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, ClientEvents::onLoggingOut);
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_TOWER_MAP);
        event.register(OPEN_BACKPACK);
        event.register(OPEN_DECK);
        event.register(ABANDON_TOWER_RUN);
        event.register(START_TOWER_JOURNEY);
        event.register(OPEN_DEVELOPER_CENTER);
    }

    /** Hoglins, zoglins and ravagers get the vanilla look with the stomp pose on top. */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EntityType.HOGLIN, MoonSpireHoglinRenderer::new);
        event.registerEntityRenderer(EntityType.ZOGLIN, MoonSpireZoglinRenderer::new);
        event.registerEntityRenderer(EntityType.RAVAGER, MoonSpireRavagerRenderer::new);
    }

    /**
     * A resource reload (F3+T) rereads both stomp configs, so a resource pack's stomp files can be tuned in a running
     * game; without such files they keep their built-in defaults.
     */
    private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            StompModelAnimationConfig.reload();
            StompWaveAnimationConfig.reload();
        });
    }

    /** Screens draw the top bar themselves, so the HUD draws it only while none is open. */
    private static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("moonspire", "tower_top_info_bar"), (graphics, deltaTracker) -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen == null) {
                TowerTopInfoBar.render(graphics, minecraft.font, graphics.guiWidth(), -1, -1);
                // A gain made with no screen open flies to the bar now, not in the next screen opened.
                TowerRewardFlyInAnimations.renderTopmost(graphics, minecraft.font);
            }
        });
    }

    /**
     * The world keys act only without a screen (a screen takes the keys itself). The map key asks
     * the server, whose fresh snapshot then opens the map.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        ClientBattleState.tick();
        MoonSpireClientWarmup.clientTick();
        if (Minecraft.getInstance().player == null) {
            return;
        }
        while (OPEN_TOWER_MAP.consumeClick()) {
            PacketDistributor.sendToServer(new RequestTowerMapPayload());
        }
        while (OPEN_BACKPACK.consumeClick()) {
            ClientScreens.openBackpackScreen();
        }
        while (OPEN_DECK.consumeClick()) {
            ClientScreens.openDeckScreen();
        }
        while (ABANDON_TOWER_RUN.consumeClick()) {
            PacketDistributor.sendToServer(new AbandonTowerRunPayload());
        }
        while (START_TOWER_JOURNEY.consumeClick()) {
            PacketDistributor.sendToServer(new StartTowerJourneyPayload());
        }
        while (OPEN_DEVELOPER_CENTER.consumeClick()) {
            PacketDistributor.sendToServer(new RequestDeveloperCenterPayload(DeveloperCenterPayload.cachedAssetFingerprints()));
        }
    }

    /**
     * The attack key with the room tool edits the room and breaks nothing: sneaking it clears the mode's points, in a
     * spawn mode it turns the spawn to where the player looks (into the air too), else it sets the near corner on the
     * block aimed at; the server checks the permission. In the training ground it challenges the mob aimed at instead
     * of hitting it.
     */
    private static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!event.isAttack() || minecraft.player == null) {
            return;
        }
        HitResult hit = minecraft.hitResult;
        if (minecraft.player.getMainHandItem().is(ModItems.TOWER_ROOM_TOOL.get())) {
            event.setCanceled(true);
            String mode = ClientTowerRoomEditorState.modeId();
            if (minecraft.player.isShiftKeyDown()) {
                PacketDistributor.sendToServer(new TowerRoomToolActionPayload(TowerRoomToolActionPayload.Action.CLEAR_CURRENT));
            } else if (mode.equals("player_spawn") || mode.equals("monster_spawn")) {
                PacketDistributor.sendToServer(new TowerRoomToolActionPayload(TowerRoomToolActionPayload.Action.SET_FACING));
            } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
                PacketDistributor.sendToServer(new TowerRoomToolActionPayload(TowerRoomToolActionPayload.Action.SET_POINT,
                        blockHit.getBlockPos(), blockHit.getDirection(), false));
            }
        } else if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof Mob
                && TowerDimensionRules.allowsManualChallenge(minecraft.level)) {
            event.setCanceled(true);
            PacketDistributor.sendToServer(new ChallengeTargetPayload(entityHit.getEntity().getId()));
        }
    }

    /**
     * The editor's boxes are lines drawn over the translucent blocks, so glass does not hide them; the stomp waves,
     * translucent themselves, are drawn there too.
     */
    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            TowerRoomEditorWorldOverlay.render(event.getPoseStack(), event.getCamera(), Minecraft.getInstance().renderBuffers().bufferSource());
            StompWaveRenderer.render(event.getPoseStack(), event.getCamera(), Minecraft.getInstance().renderBuffers().bufferSource(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    /** Nothing of one server's run may show on the next server joined. */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientTowerState.clear();
        ClientTowerLobbyState.clear();
        ClientBackpackState.clear();
        ClientTowerRoomEditorState.clear();
        ClientCardState.clear();
        ClientBattleState.clear();
    }
}
