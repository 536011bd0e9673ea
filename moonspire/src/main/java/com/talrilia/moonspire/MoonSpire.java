/*
 * Boots the mod. The constructor registers blocks, items, block entities, entity types and
 * attachments on the mod bus. It then adds the merchant's attributes, the network payloads, the
 * game tests, the server config and, on a client only, the client events. Game-bus listeners hand
 * play to the tower code: each server tick drives TowerRunManager, and logins, logouts and player
 * clones reach the run and room-editor managers. Damage, entity joins, right-clicks and natural
 * spawns are cancelled or failed where the tower rules say so. The /tower command tree is built
 * anew for each command registration.
 */
package com.talrilia.moonspire;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.talrilia.moonspire.client.ClientEvents;
import com.talrilia.moonspire.developer.DeveloperRoomSaveGameTests;
import com.talrilia.moonspire.network.ModNetworking;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlockEntities;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.registry.ModEntityTypes;
import com.talrilia.moonspire.registry.ModItems;
import com.talrilia.moonspire.tower.TowerDimensionRules;
import com.talrilia.moonspire.tower.TowerRoomEditorManager;
import com.talrilia.moonspire.tower.TowerRunGenerationGameTests;
import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: the loader constructs it once with the mod bus, and it wires the registries, the
 * server config, the network and the game-bus events that reach the tower's entry points.
 */
@Mod("moonspire")
public final class MoonSpire {
    /**
     * The mod's shared logger, named after the mod id; MoonSpirePerfDiagnostics also writes
     * through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("moonspire");

    /** Operators only, as the developer and room-editor payload handlers check. */
    private static final int OPERATOR_LEVEL = 2;

    /**
     * The loader passes the mod's own event bus. The registers are attached here, in the
     * constructor, so their entries exist when the loader fires the registry events.
     */
    public MoonSpire(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModEntityTypes.register(modEventBus);
        ModAttachments.register(modEventBus);
        // A living entity type needs a default attribute set. This event is where the merchant's
        // comes from, built fresh from ModEntityTypes.merchantAttributes().
        modEventBus.addListener(EntityAttributeCreationEvent.class,
                event -> event.put(ModEntityTypes.MERCHANT.get(), ModEntityTypes.merchantAttributes().build()));
        modEventBus.addListener(ModNetworking::register);
        // Both test classes are registered on every run, so the game-test framework can find them.
        modEventBus.addListener(RegisterGameTestsEvent.class, event -> {
            event.register(DeveloperRoomSaveGameTests.class);
            event.register(TowerRunGenerationGameTests.class);
        });
        // A server config: it is read from the world's serverconfig folder when a world starts.
        modContainer.registerConfig(ModConfig.Type.SERVER, MoonSpireServerConfig.SPEC, MoonSpireServerConfig.FILE_NAME);
        // The dist is checked so that a dedicated server never touches ClientEvents or the
        // client-only classes it uses.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientEvents.register(modEventBus);
        }

        // NeoForge.EVENT_BUS is the game bus, apart from the mod bus above. These listeners fire
        // during play, not during loading.
        IEventBus gameBus = NeoForge.EVENT_BUS;
        // Post fires after each server tick. Runs advance before the training-ground environment
        // is synced.
        gameBus.addListener(ServerTickEvent.Post.class, event -> {
            TowerRunManager.tick(event.getServer());
            TowerDimensionRules.syncTrainingGroundEnvironment(event.getServer());
        });
        // The instanceof check keeps these calls to server-side players. On login the room editor
        // hears first; on logout the run manager does, the reverse order.
        gameBus.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                TowerRoomEditorManager.onLogin(player);
                TowerRunManager.onLogin(player);
            }
        });
        gameBus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                TowerRunManager.onLogout(player);
                TowerRoomEditorManager.onLogout(player);
            }
        });
        // Clone fires when a player entity is replaced, for example on respawn. Both managers get
        // the old and the new entity so per-player state can follow.
        gameBus.addListener(PlayerEvent.Clone.class, event -> {
            if (event.getOriginal() instanceof ServerPlayer oldPlayer && event.getEntity() instanceof ServerPlayer newPlayer) {
                TowerRoomEditorManager.onClone(oldPlayer, newPlayer);
                TowerRunManager.onClone(oldPlayer, newPlayer);
            }
        });
        // TowerRunManager decides where a player respawns.
        gameBus.addListener(PlayerRespawnPositionEvent.class, TowerRunManager::onRespawnPosition);
        gameBus.addListener(LivingIncomingDamageEvent.class, MoonSpire::protectTowerPlayer);
        // Cancelling the join keeps the entity out of the level. An entity is cancelled only when
        // the tower marks it for removal and it is not an allowed drop.
        gameBus.addListener(EntityJoinLevelEvent.class, event -> {
            if (TowerRunManager.shouldRemoveTowerDrop(event.getEntity(), event.getLevel())
                    && !TowerRunManager.isAllowedTowerDrop(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        // This check uses only the level and position, so it applies to any player on whichever
        // side the event fires.
        gameBus.addListener(PlayerInteractEvent.RightClickBlock.class, event -> {
            if (TowerDimensionRules.blocksTowerInteraction(event.getLevel(), event.getPos())) {
                event.setCanceled(true);
            }
        });
        // Unlike the block check, this one runs only for server players, and TowerRunManager
        // decides for that player.
        gameBus.addListener(PlayerInteractEvent.RightClickItem.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player && TowerRunManager.blockTowerInteraction(player)) {
                event.setCanceled(true);
            }
        });
        // Only NATURAL spawns are refused, and only in levels where TowerDimensionRules blocks
        // them; other spawn types pass unchanged.
        gameBus.addListener(MobSpawnEvent.PositionCheck.class, event -> {
            if (event.getSpawnType() == MobSpawnType.NATURAL && TowerDimensionRules.blocksNaturalMobSpawns(event.getLevel())) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            }
        });
        // The tree comes from towerCommand() on each registration, so a reload gets fresh
        // builders.
        gameBus.addListener(RegisterCommandsEvent.class, event -> event.getDispatcher().register(towerCommand()));
    }

    /**
     * Players in a run or the lobby take no damage; one who falls into the void is brought back instead.
     */
    private static void protectTowerPlayer(LivingIncomingDamageEvent event) {
        // Entities other than server players take damage as usual.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Void damage is tried as a rescue first. If no rescue happens, the general protection
        // below still gets its chance to cancel the hit, like any other damage.
        if (event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD) && TowerRunManager.rescueTowerPlayer(player)) {
            event.setCanceled(true);
        } else if (TowerRunManager.protectTowerPlayer(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * The literals follow the command.moonspire.tower.* message keys.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> towerCommand() {
        // start and the whole room subtree require permission level 2, while abandon has no
        // requirement. getPlayerOrException makes the player-bound branches fail for a source
        // without a player, such as the console. Word arguments take a single token, so ids, types
        // and pools cannot hold spaces. The name in rename is greedy and takes the rest of the
        // line. editor works with or without an id, choosing between the two enterEditor
        // overloads.
        return Commands.literal("tower")
                .then(Commands.literal("start").requires(source -> source.hasPermission(OPERATOR_LEVEL))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> TowerRunManager.start(context.getSource(), EntityArgument.getPlayers(context, "players")))))
                .then(Commands.literal("abandon")
                        .executes(context -> TowerRunManager.abandon(context.getSource(), context.getSource().getPlayerOrException())))
                .then(Commands.literal("room").requires(source -> source.hasPermission(OPERATOR_LEVEL))
                        .then(Commands.literal("tool")
                                .executes(context -> TowerRoomEditorManager.giveTool(context.getSource(), context.getSource().getPlayerOrException())))
                        .then(Commands.literal("editor")
                                .executes(context -> TowerRoomEditorManager.enterEditor(context.getSource(), context.getSource().getPlayerOrException()))
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> TowerRoomEditorManager.enterEditor(context.getSource(),
                                                context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "id")))))
                        .then(Commands.literal("edit").then(Commands.argument("id", StringArgumentType.word())
                                .executes(context -> TowerRoomEditorManager.editRoom(context.getSource(),
                                        context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "id")))))
                        .then(Commands.literal("reset")
                                .executes(context -> TowerRoomEditorManager.resetEditor(context.getSource(), context.getSource().getPlayerOrException())))
                        .then(Commands.literal("save").then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .then(Commands.argument("pool", StringArgumentType.word())
                                                .executes(context -> TowerRoomEditorManager.saveCurrentRoom(context.getSource(),
                                                        context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "type"), StringArgumentType.getString(context, "pool")))))))
                        .then(Commands.literal("exit")
                                .executes(context -> TowerRoomEditorManager.exitEditor(context.getSource(), context.getSource().getPlayerOrException())))
                        .then(Commands.literal("reload").executes(context -> TowerRoomEditorManager.reload(context.getSource())))
                        .then(Commands.literal("list").executes(context -> TowerRoomEditorManager.listRooms(context.getSource())))
                        .then(Commands.literal("rename").then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(context -> TowerRoomEditorManager.renameRoom(context.getSource(),
                                                StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "name"))))))
                        .then(Commands.literal("delete").then(Commands.argument("id", StringArgumentType.word())
                                .executes(context -> TowerRoomEditorManager.deleteRoom(context.getSource(), StringArgumentType.getString(context, "id"))))));
    }
}
