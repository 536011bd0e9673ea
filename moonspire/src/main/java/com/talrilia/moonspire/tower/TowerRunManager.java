package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.MoonSpirePerfDiagnostics;
import com.talrilia.moonspire.battle.BattleFormationPlacement;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.battle.MonsterRewardPool;
import com.talrilia.moonspire.block.TowerCampfireBlock;
import com.talrilia.moonspire.block.TowerChestBlock;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardForgeRecipe;
import com.talrilia.moonspire.card.CardForgeRecipes;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.CardSourceType;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;
import com.talrilia.moonspire.developer.DeveloperAsset;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperIntRange;
import com.talrilia.moonspire.developer.DeveloperMonsterDefinition;
import com.talrilia.moonspire.developer.DeveloperMonsterPoolDefinition;
import com.talrilia.moonspire.developer.DeveloperPaths;
import com.talrilia.moonspire.developer.DeveloperRewardDrop;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperShopDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerRoutePlanner;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.network.CloseCharacterSelectionPayload;
import com.talrilia.moonspire.network.DeveloperAssetSyncPayload;
import com.talrilia.moonspire.network.OpenCardForgeScreenPayload;
import com.talrilia.moonspire.network.OpenCardRemovalScreenPayload;
import com.talrilia.moonspire.network.OpenCharacterSelectionPayload;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.OpenShopScreenPayload;
import com.talrilia.moonspire.network.OpenTowerEnchantingPayload;
import com.talrilia.moonspire.network.SelectRewardPayload;
import com.talrilia.moonspire.network.ShopActionPayload;
import com.talrilia.moonspire.network.TowerLobbySnapshotPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.network.UpdateCharacterSelectionPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.registry.ModEntityTypes;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.TowerBackpackData;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Coordinates tower runs, the preparation lobby and the shared character selection
 * that precedes a lobby run.
 *
 * Server-side tower run state, kept in static maps keyed by run, player or reward id.
 *
 * Server-side run state lives only in these static maps. A backup attachment whose run id is no
 * longer in RUNS is treated as an orphan and restored on login or clone.
 *
 * Server-wide static state for the tower prep lobby. It is shared by every player, so each entry
 * and exit path must keep LOBBY_PLAYERS, the cached placement and PENDING_LOBBY_RESTORES in step.
 */
public final class TowerRunManager {
    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private record PendingCharacterSelection(UUID id, LobbyPlacement lobby, List<UUID> memberIds,
                                             Map<UUID, String> playerNames,
                                             Map<UUID, String> selectedByPlayer,
                                             Set<UUID> confirmedPlayers) {
        /**
         * Rules for every selection: a null id gets a random one and null collections become
         * empty. The collections are copied, so the record never shares the caller's maps.
         * memberIds is immutable; names, choices and confirmations stay mutable and keep insertion
         * order.
         */
        private PendingCharacterSelection {
            id = id == null ? UUID.randomUUID() : id;
            memberIds = List.copyOf(memberIds == null ? List.of() : memberIds);
            playerNames = new LinkedHashMap<>(playerNames == null ? Map.of() : playerNames);
            selectedByPlayer = new LinkedHashMap<>(selectedByPlayer == null ? Map.of() : selectedByPlayer);
            confirmedPlayers = new HashSet<>(confirmedPlayers == null ? Set.of() : confirmedPlayers);
        }
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
    );
    private static final int ROOM_SPACING = 96;
    private static final int LOBBY_Y = 96;
    /**
     * -288 and -96 are -3 and -1 times ROOM_SPACING.
     */
    private static final BlockPos PREP_LOBBY_ORIGIN = new BlockPos(-288, LOBBY_Y, -96);
    private static final double VOID_RESCUE_MARGIN = 24.0D;
    private static final int LEGACY_IDLE_CLEANUP_RUNS = 8;
    private static final int LEGACY_IDLE_CLEANUP_MIN_STEPS = 16;
    private static final int LEGACY_IDLE_CLEANUP_MIN_SLOTS = 8;
    private static final int ROOM_CLEANUP_RADIUS = 48;
    private static final int ROOM_CLEANUP_HEIGHT = 48;
    private static final double CAMPFIRE_HEAL_HORIZONTAL_RADIUS = 3.0D;
    private static final float CAMPFIRE_HEAL_MAX_HEALTH_RATIO = 0.25F;
    private static final float LIFE_FRUIT_MAX_HEALTH_BONUS = 25.0F;
    private static final double LOBBY_PLAYER_FORMATION_SPACING = 1.2D;
    private static final double ROOM_PLAYER_FORMATION_SPACING = 1.4D;
    private static final double MONSTER_FORMATION_SPACING = 2.6D;
    private static final int PORTAL_CONTACT_BOOTSTRAP_TICKS = 8;
    private static final int PORTAL_EXIT_CONFIRM_TICKS = 2;
    private static final int GENERATED_AREA_STABLE_TICKS = 4;
    /**
     * Interactive background cleanup gets a smaller budget than idle cleanup, 4096 against 32768,
     * so it takes less work per tick while players are active.
     */
    private static final int REQUIRED_CLEANUP_WORK_BUDGET = 8192;
    private static final int BACKGROUND_CLEANUP_INTERACTIVE_WORK_BUDGET = 4096;
    private static final int BACKGROUND_CLEANUP_IDLE_WORK_BUDGET = 32768;
    private static final int ROOM_GENERATION_WORK_BUDGET = 4096;
    // Per-tick time limits for queued world work, so cleanup and generation never stall one server tick.
    private static final long REQUIRED_CLEANUP_TICK_SOFT_LIMIT_NANOS = 6_000_000L;
    private static final long BACKGROUND_CLEANUP_TICK_SOFT_LIMIT_NANOS = 3_000_000L;
    private static final long ROOM_GENERATION_TICK_SOFT_LIMIT_NANOS = 6_000_000L;

    private static final String ALLOWED_TOWER_DROP_KEY = "moonspire.allowedTowerDrop";
    private static final String TOWER_GENERATION_AREAS_DATA = "moonspire_tower_generation_areas";
    /**
     * 2 and 32 are the Minecraft block update flags that notify clients and suppress drops. The
     * batched variant keeps only 32, so it sends no per-block client update.
     */
    static final int NO_DROP_BLOCK_UPDATE_FLAGS = 2 | 32;
    private static final int BATCHED_NO_DROP_BLOCK_UPDATE_FLAGS = 32;
    /**
     * PLAYER_RUNS maps each member to a key of RUNS and must be kept in step with it.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    private static final Map<UUID, PortalContactState> PORTAL_CONTACTS = new HashMap<>();
    private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();
    private static final Map<UUID, PendingCharacterSelection> CHARACTER_SELECTIONS = new HashMap<>();
    /**
     * Each player maps to one key of CHARACTER_SELECTIONS. Both maps are cleared together when a
     * session closes.
     */
    private static final Map<UUID, UUID> PLAYER_CHARACTER_SELECTIONS = new HashMap<>();

    private static LobbyPlacement prepLobbyPlacement;
    private static String prepLobbyRoomId = "";
    private static DeveloperRoomDefinition prepLobbyRoom;
    private static long prepLobbyStableAfterTick;
    /**
     * A LinkedHashMap keeps pending restores in insertion order.
     */
    private static final Map<UUID, PendingLobbyRestore> PENDING_LOBBY_RESTORES = new LinkedHashMap<>();
    private static final Deque<GenerationCleanupTask> REQUIRED_CLEANUPS = new ArrayDeque<>();
    private static final Deque<GenerationCleanupTask> BACKGROUND_CLEANUPS = new ArrayDeque<>();
    private static final Deque<RoomGenerationTask> ROOM_GENERATIONS = new ArrayDeque<>();
    private static final Set<String> QUEUED_BACKGROUND_CLEANUPS = new HashSet<>();
    private static final Set<Long> PENDING_CHUNK_LIGHT_REFRESHES = new HashSet<>();

    private TowerRunManager() {
    }

    private record TowerDropCleanupStats(boolean towerLevelPresent, int scannedEntities, int removedEntities) {
        private static TowerDropCleanupStats missingLevel() {
            return new TowerDropCleanupStats(false, 0, 0);
        }
    }

    private record PortalContactTickStats(int contactsBefore, int contactsAfter) {
    }

    private record LobbyTickStats(int initialLobbyPlayers, int finalLobbyPlayers, int snapshotSends) {
    }

    private record RunTickStats(int members, TowerPhase phase) {
    }

    private record CleanupTickStats(int activeTasks, int completedTasks, int workUnits, int changedBlocks,
                                    int removedEntities, int skippedChunks) {
        private static CleanupTickStats empty() {
            return new CleanupTickStats(0, 0, 0, 0, 0, 0);
        }

        private CleanupTickStats plus(CleanupTickStats other) {
            if (other == null) {
                return this;
            }
            return new CleanupTickStats(
                    this.activeTasks + other.activeTasks,
                    this.completedTasks + other.completedTasks,
                    this.workUnits + other.workUnits,
                    this.changedBlocks + other.changedBlocks,
                    this.removedEntities + other.removedEntities,
                    this.skippedChunks + other.skippedChunks
            );
        }
    }

    private record RoomGenerationTickStats(int activeTasks, int completedTasks, int workUnits, int changedBlocks) {
        private static RoomGenerationTickStats empty() {
            return new RoomGenerationTickStats(0, 0, 0, 0);
        }
    }

    private record PendingLobbyRestore(boolean capturedBackup) {
    }

    public static int start(CommandSourceStack source, Collection<ServerPlayer> requestedPlayers) {
        // A null collection counts as empty. Null or disconnected players are dropped, and
        // duplicates are removed so no player is entered into the run twice.
        List<ServerPlayer> players = requestedPlayers == null ? List.of() : requestedPlayers.stream()
                .filter(candidate -> candidate != null && !candidate.hasDisconnected())
                .distinct()
                .toList();
        if (players.isEmpty()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.start.no_players"));
            return 0;
        }

        // The tower level is looked up through the first player's server.
        ServerLevel towerLevel = players.getFirst().server.getLevel(TOWER_LEVEL);
        if (towerLevel == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.start.missing_dimension"));
            return 0;
        }

        // Every player is checked before any state changes, so one busy player aborts the whole
        // start and nothing is left half registered.
        for (ServerPlayer player : players) {
            if (activeRun(player) != null || BattleManager.isInBattle(player)) {
                source.sendFailure(Component.translatable("command.moonspire.tower.start.busy", player.getDisplayName()));
                return 0;
            }
        }

        // This must be read before RUNS.put below. The shared layout counters restart at 0, and
        // stale areas and drops are cleaned, only when no other run is using the tower dimension.
        boolean towerWasIdle = RUNS.isEmpty();
        DeveloperTowerDefinition towerDefinition = DeveloperDataManager.activeTowerDefinition();
        if (towerWasIdle) {
            prepareIdleTowerGenerationAreas(
                    towerLevel,
                    towerDefinition,
                    prepLobbyPlacement == null ? null : generationArea(prepLobbyPlacement.origin())
            );
            TowerRun.nextRouteIndex = 0;
            TowerRun.nextBaseX = 0;
            cleanupTowerDrops(towerLevel);
        }

        Optional<DeveloperDataManager.MonsterGroupCapacityError> capacityError =
                DeveloperDataManager.activeTowerMonsterGroupCapacityError(towerLevel);
        if (capacityError.isPresent()) {
            sendInvalidMonsterGroupsFailure(source, capacityError.get());
            return 0;
        }

        UUID runId = UUID.randomUUID();
        // The route seed comes from the first player's random source.
        TowerRoute route = safeCreateRoute(towerDefinition, players.getFirst().getRandom().nextLong()).orElse(null);
        if (route == null) {
            sendInvalidRouteFailure(source, towerDefinition);
            return 0;
        }
        // The command path always uses default characters; only the lobby path carries the
        // players' selections.
        Map<UUID, DeveloperCharacterDefinition> characters = defaultCharactersForPlayers(players);
        TowerRun run = new TowerRun(runId, players.stream().map(ServerPlayer::getUUID).toList(), route,
                towerDefinition, characters, false);
        // The generation areas are prepared and remembered before the run is registered and
        // players are moved in. The start room is scheduled only after every member has entered.
        prepareRunGenerationArea(run, towerLevel);
        rememberRunGenerationAreas(run, towerLevel);
        RUNS.put(runId, run);
        for (ServerPlayer player : players) {
            // Lobby state is cleared before the player is mapped to the run, so a player is never
            // both a lobby player and a run member.
            leaveLobbyStateForRunStart(player);
            PLAYER_RUNS.put(player.getUUID(), runId);
            enterTowerPlayer(player, run);
        }

        scheduleStartRoomGeneration(run, towerLevel, players);
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.start.success", players.size()), true);
        return players.size();
    }

    /**
     * This ends the requester's whole run, not just their own part in it.
     */
    public static int abandon(CommandSourceStack source, ServerPlayer requester) {
        TowerRun run = activeRun(requester);
        if (run == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.abandon.none"));
            return 0;
        }
        endRun(run, false, true);
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.abandon.success"), true);
        return 1;
    }

    public static boolean abandon(ServerPlayer requester) {
        TowerRun run = activeRun(requester);
        if (run == null) {
            return false;
        }
        endRun(run, false, true);
        return true;
    }

    public static void touchTowerPortal(ServerPlayer player) {
        touchTowerPortal(player, null);
    }

    public static void touchTowerPortal(ServerPlayer player, BlockPos portalPos) {
        if (player == null || player.hasDisconnected()) {
            return;
        }
        if (TowerRoomEditorManager.isEditorLevel(player.level()) || TowerRoomEditorManager.hasEditorSession(player)) {
            clearTowerPortalContact(player);
            return;
        }
        // Touching the portal during cooldown resets the cooldown, so a player standing in the
        // portal is never teleported again until they step out and it runs down.
        if (player.isOnPortalCooldown()) {
            player.setPortalCooldown();
            return;
        }

        UUID playerId = player.getUUID();
        PortalContactState contact = PORTAL_CONTACTS.get(playerId);
        // While the contact still needs an exit, a touch only refreshes the contact position and
        // never uses the portal.
        if (contact != null && contact.needsExit()) {
            BlockPos contactPos = towerPortalContactPos(player, portalPos);
            if (contactPos != null) {
                contact.touch(player.level().dimension(), contactPos);
            }
            return;
        }

        BlockPos touchingPos = touchingTowerPortalPos(player, portalPos);
        if (touchingPos == null) {
            return;
        }
        useTowerPortal(player, touchingPos);
    }

    /**
     * The order matters. Players in a battle or run are refused first, lobby players leave, and
     * anyone else already in the tower dimension is refused. Only players outside the tower can
     * enter the lobby.
     */
    private static boolean useTowerPortal(ServerPlayer player, BlockPos portalPos) {
        if (player == null || player.hasDisconnected()) {
            return false;
        }
        if (BattleManager.isInBattle(player) || isInTower(player)) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.portal_busy"), true);
            return false;
        }
        if (isInTowerLobby(player)) {
            return leaveTowerLobby(player);
        }
        if (isTowerLevel(player.level())) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.portal_busy"), true);
            return false;
        }
        return enterTowerLobby(player, portalPos);
    }

    public static void startJourneyFromLobby(ServerPlayer requester) {
        if (requester == null) {
            return;
        }
        // Membership is repaired before the lobby check, so a stale membership set does not
        // wrongly reject the requester.
        repairLobbyPlayerMembership(requester.server);
        if (!isInTowerLobby(requester)) {
            requester.displayClientMessage(Component.translatable("message.moonspire.tower_journey.not_in_lobby"), false);
            sendLobbySnapshot(requester, false, false);
            return;
        }
        if (BattleManager.isInBattle(requester) || isInTower(requester)) {
            requester.displayClientMessage(Component.translatable("message.moonspire.tower_journey.unavailable"), false);
            sendLobbySnapshot(requester, true, false);
            return;
        }
        LobbyPlacement lobby = ensurePrepLobby(requester.server);
        if (lobby == null) {
            requester.displayClientMessage(Component.translatable("command.moonspire.tower.start.missing_dimension"), false);
            sendLobbySnapshot(requester, true, false);
            return;
        }
        if (!playerInLobbyTrigger(requester, lobby)) {
            requester.displayClientMessage(Component.translatable("message.moonspire.tower_journey.not_in_start_area"), false);
            sendLobbySnapshot(requester, true, false);
            return;
        }
        // Only lobby players who are in the tower dimension, free of battles and runs, and
        // standing inside the start trigger box are taken into the selection.
        List<ServerPlayer> players = requester.server.getPlayerList().getPlayers().stream()
                .filter(player -> player != null && !player.hasDisconnected())
                .filter(TowerRunManager::isLobbyPlayer)
                .filter(player -> player.level().dimension().equals(TOWER_LEVEL))
                .filter(player -> !BattleManager.isInBattle(player) && !isInTower(player))
                .filter(player -> playerInLobbyTrigger(player, lobby))
                .distinct()
                .toList();
        if (players.isEmpty()) {
            requester.displayClientMessage(Component.translatable("message.moonspire.tower_journey.no_players"), false);
            sendLobbySnapshot(requester, true, playerInLobbyTrigger(requester, lobby));
            return;
        }
        openCharacterSelection(requester.server, players, lobby);
    }

    public static void handleStartJourneyKey(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TowerRun run = activeRun(player);
        // In an active campfire room the same key finishes the room instead of starting a journey.
        if (run != null && isActiveCampfireRoom(run)) {
            markCampfireRoomComplete(player);
            return;
        }
        startJourneyFromLobby(player);
    }

    public static boolean markCampfireRoomComplete(ServerPlayer player) {
        TowerRun run = activeRun(player);
        if (player == null || run == null || !isActiveCampfireRoom(run)) {
            return false;
        }
        extinguishCampfires(run);
        player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_completed"), true);
        completeNonBattleRoom(run);
        return true;
    }

    /**
     * Without a selection, every player gets the default character.
     */
    private static void startLobbyRun(MinecraftServer server, List<ServerPlayer> players, LobbyPlacement lobby) {
        startLobbyRun(server, players, lobby, defaultCharactersForPlayers(players));
    }

    private static void startLobbyRun(MinecraftServer server, List<ServerPlayer> players, LobbyPlacement lobby,
                                      Map<UUID, DeveloperCharacterDefinition> characters) {
        ServerLevel towerLevel = server == null ? null : server.getLevel(TOWER_LEVEL);
        if (towerLevel == null || players == null || players.isEmpty()) {
            return;
        }
        // The players are checked again because their state can change while selection is open.
        // One failing player aborts the start with no state changed and no message sent.
        for (ServerPlayer player : players) {
            if (activeRun(player) != null || BattleManager.isInBattle(player) || !isInTowerLobby(player)) {
                return;
            }
        }

        boolean towerWasIdle = RUNS.isEmpty();
        DeveloperTowerDefinition towerDefinition = DeveloperDataManager.activeTowerDefinition();
        if (towerWasIdle) {
            prepareIdleTowerGenerationAreas(towerLevel, towerDefinition, generationArea(lobby.origin()));
            TowerRun.nextRouteIndex = 0;
            TowerRun.nextBaseX = 0;
            cleanupTowerDrops(towerLevel);
            // The lobby area is remembered only when the tower was idle, right after the idle
            // cleanup.
            rememberLobbyGenerationArea(towerLevel, lobby);
        }
        Optional<DeveloperDataManager.MonsterGroupCapacityError> capacityError =
                DeveloperDataManager.activeTowerMonsterGroupCapacityError(towerLevel);
        if (capacityError.isPresent()) {
            players.getFirst().displayClientMessage(invalidMonsterGroupsMessage(
                    "command.moonspire.tower.start.invalid_monster_groups", capacityError.get()), false);
            for (ServerPlayer player : players) {
                sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
            }
            return;
        }

        UUID runId = UUID.randomUUID();
        TowerRoute route = safeCreateRoute(towerDefinition, players.getFirst().getRandom().nextLong()).orElse(null);
        if (route == null) {
            players.getFirst().displayClientMessage(Component.translatable(
                    "message.moonspire.tower_journey.invalid_route"), false);
            for (ServerPlayer player : players) {
                sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
            }
            return;
        }
        TowerRun run = new TowerRun(runId, players.stream().map(ServerPlayer::getUUID).toList(), route,
                towerDefinition, characters, true);
        prepareRunGenerationArea(run, towerLevel);
        rememberRunGenerationAreas(run, towerLevel);
        RUNS.put(runId, run);
        // Each player leaves the lobby and gets a closed snapshot before being mapped to the run.
        for (ServerPlayer player : players) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            PLAYER_RUNS.put(player.getUUID(), runId);
            enterTowerPlayer(player, run);
        }
        scheduleStartRoomGeneration(run, towerLevel, players);
    }

    /**
     * Each member is first sent the character assets and then the open payload, and all members
     * get the same payload instance.
     */
    private static void openCharacterSelection(MinecraftServer server, List<ServerPlayer> players, LobbyPlacement lobby) {
        if (server == null || players == null || players.isEmpty() || lobby == null) {
            return;
        }
        // Any earlier session of these players is cancelled first, so each player belongs to at
        // most one session. Otherwise the mapping below would be overwritten and the old session
        // would keep players who can no longer answer it.
        cancelCharacterSelectionsFor(players, null);
        List<DeveloperCharacterDefinition> characters = DeveloperDataManager.characterDefinitions();
        // The default definition stands in for an empty list, so getFirst below never fails.
        if (characters.isEmpty()) {
            characters = List.of(DeveloperDataManager.defaultCharacterDefinition());
        }
        DeveloperCharacterDefinition defaultCharacter = characters.getFirst();
        UUID sessionId = UUID.randomUUID();
        Map<UUID, String> selectedByPlayer = new LinkedHashMap<>();
        Map<UUID, String> playerNames = new LinkedHashMap<>();
        for (ServerPlayer player : players) {
            // Every member starts on the first character and is not yet confirmed.
            selectedByPlayer.put(player.getUUID(), defaultCharacter.id());
            playerNames.put(player.getUUID(), player.getGameProfile().getName());
        }
        PendingCharacterSelection selection = new PendingCharacterSelection(
                sessionId,
                lobby,
                players.stream().map(ServerPlayer::getUUID).toList(),
                playerNames,
                selectedByPlayer,
                new HashSet<>()
        );
        CHARACTER_SELECTIONS.put(sessionId, selection);
        for (ServerPlayer player : players) {
            PLAYER_CHARACTER_SELECTIONS.put(player.getUUID(), sessionId);
        }
        OpenCharacterSelectionPayload payload = openCharacterSelectionPayload(selection, characters);
        for (ServerPlayer player : players) {
            sendCharacterSelectionAssets(player, characters);
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * The full choice and confirmation state is sent every time, and only to members still online.
     */
    private static void syncCharacterSelection(PendingCharacterSelection selection) {
        if (selection == null) {
            return;
        }
        UpdateCharacterSelectionPayload payload = new UpdateCharacterSelectionPayload(
                selection.id,
                selection.selectedByPlayer,
                selection.confirmedPlayers
        );
        for (ServerPlayer member : onlineSelectionMembers(selection)) {
            PacketDistributor.sendToPlayer(member, payload);
        }
    }

    /**
     * The session and every member's mapping are removed before the close payload goes out, so no
     * lookup finds a closed session.
     */
    private static void closeCharacterSelection(PendingCharacterSelection selection) {
        if (selection == null) {
            return;
        }
        CHARACTER_SELECTIONS.remove(selection.id);
        for (UUID memberId : selection.memberIds) {
            PLAYER_CHARACTER_SELECTIONS.remove(memberId);
        }
        CloseCharacterSelectionPayload payload = new CloseCharacterSelectionPayload(selection.id);
        for (ServerPlayer member : onlineSelectionMembers(selection)) {
            PacketDistributor.sendToPlayer(member, payload);
        }
    }

    /**
     * A null message falls back to the generic cancelled text.
     */
    private static void cancelCharacterSelection(PendingCharacterSelection selection, Component message) {
        if (selection == null) {
            return;
        }
        // Members are collected before the session is closed, so the cancel message reaches the
        // same online members that are sent the close payload.
        List<ServerPlayer> members = onlineSelectionMembers(selection);
        closeCharacterSelection(selection);
        for (ServerPlayer member : members) {
            member.displayClientMessage(message == null
                    ? Component.translatable("message.moonspire.character_selection.cancelled")
                    : message, false);
        }
    }

    /**
     * A null collection or null players are ignored.
     */
    private static void cancelCharacterSelectionsFor(Collection<ServerPlayer> players, Component message) {
        // Several players can share one session, so their ids are gathered into a set and each
        // session is cancelled once, however many of its members are passed.
        Set<UUID> sessionIds = new HashSet<>();
        for (ServerPlayer player : players == null ? List.<ServerPlayer>of() : players) {
            UUID sessionId = player == null ? null : PLAYER_CHARACTER_SELECTIONS.get(player.getUUID());
            if (sessionId != null) {
                sessionIds.add(sessionId);
            }
        }
        for (UUID sessionId : sessionIds) {
            cancelCharacterSelection(CHARACTER_SELECTIONS.get(sessionId), message);
        }
    }

    private static void cancelAllCharacterSelections(MinecraftServer server, Component message) {
        if (server == null) {
            return;
        }
        // Iterates over a copy so that cancelling a selection can change CHARACTER_SELECTIONS
        // without breaking this loop.
        for (PendingCharacterSelection selection : List.copyOf(CHARACTER_SELECTIONS.values())) {
            cancelCharacterSelection(selection, message);
        }
    }

    private static OpenCharacterSelectionPayload openCharacterSelectionPayload(
            PendingCharacterSelection selection,
            List<DeveloperCharacterDefinition> characters) {
        List<OpenCharacterSelectionPayload.PlayerEntry> players = new ArrayList<>();
        for (UUID memberId : selection.memberIds) {
            players.add(new OpenCharacterSelectionPayload.PlayerEntry(
                    memberId,
                    selection.playerNames.getOrDefault(memberId, memberId.toString())));
        }
        return new OpenCharacterSelectionPayload(
                selection.id,
                players,
                characterEntries(characters),
                selection.selectedByPlayer,
                selection.confirmedPlayers);
    }

    private static List<OpenCharacterSelectionPayload.CharacterEntry> characterEntries(
            List<DeveloperCharacterDefinition> characters) {
        List<OpenCharacterSelectionPayload.CharacterEntry> entries = new ArrayList<>();
        for (DeveloperCharacterDefinition character : characters == null ? List.<DeveloperCharacterDefinition>of() : characters) {
            // Null entries and entries with a blank id are left out of the payload.
            if (character == null || character.id().isBlank()) {
                continue;
            }
            entries.add(new OpenCharacterSelectionPayload.CharacterEntry(
                    character.id(),
                    character.displayName(),
                    character.effectiveNameKey(),
                    character.description(),
                    character.maxHealth(),
                    character.initialGold(),
                    DeveloperDataManager.cardsByIds(character.starterCardIds()),
                    character.starterRelicIds(),
                    DeveloperDataManager.uniqueCardsByIds(character.exclusiveCardIds(), 64),
                    character.exclusiveRewardChance(),
                    character.iconPath(),
                    character.portraitPath()));
        }
        return entries;
    }

    private static void sendCharacterSelectionAssets(ServerPlayer player, List<DeveloperCharacterDefinition> characters) {
        if (player == null || characters == null || characters.isEmpty()) {
            return;
        }
        // One sync id covers every asset sent by this call.
        UUID syncId = UUID.randomUUID();
        // Files are deduplicated by cleaned name, so an icon shared with a portrait or with
        // another character is sent only once per call.
        Set<String> sent = new HashSet<>();
        for (DeveloperCharacterDefinition character : characters) {
            sendCharacterSelectionAsset(player, syncId, sent, character == null ? "" : character.iconPath());
            sendCharacterSelectionAsset(player, syncId, sent, character == null ? "" : character.portraitPath());
        }
    }

    private static void sendCharacterSelectionAsset(ServerPlayer player, UUID syncId, Set<String> sent, String path) {
        String fileName = DeveloperAsset.cleanFileName(path);
        // Blank names and names already sent in this batch are skipped.
        if (fileName.isBlank() || !sent.add(fileName)) {
            return;
        }
        try {
            Path source = DeveloperPaths.characterImagesDirectory().resolve(fileName);
            // A missing file is skipped without notice, and a read failure below skips only this
            // asset; the other characters are still sent.
            if (!Files.isRegularFile(source)) {
                return;
            }
            byte[] bytes = Files.readAllBytes(source);
            DeveloperAsset asset = new DeveloperAsset(DeveloperAsset.Kind.CHARACTER_IMAGE, fileName, bytes);
            // Only assets that pass validation are sent to the client.
            if (asset.valid()) {
                DeveloperAssetSyncPayload.sendToPlayer(player, syncId, asset);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns only members who are still connected. The result is empty when there is no selection
     * or no running server.
     */
    private static List<ServerPlayer> onlineSelectionMembers(PendingCharacterSelection selection) {
        if (selection == null) {
            return List.of();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID memberId : selection.memberIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(memberId);
            if (player != null && !player.hasDisconnected()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Every player gets the same default definition. The map keeps player order, and a null list
     * gives an empty map.
     */
    private static Map<UUID, DeveloperCharacterDefinition> defaultCharactersForPlayers(List<ServerPlayer> players) {
        DeveloperCharacterDefinition character = DeveloperDataManager.defaultCharacterDefinition();
        Map<UUID, DeveloperCharacterDefinition> characters = new LinkedHashMap<>();
        for (ServerPlayer player : players == null ? List.<ServerPlayer>of() : players) {
            if (player != null) {
                characters.put(player.getUUID(), character);
            }
        }
        return characters;
    }

    /**
     * Bad arguments and players who are not members of the session are ignored without any reply.
     */
    public static void selectTowerCharacter(ServerPlayer player, UUID sessionId, String characterId) {
        if (player == null || sessionId == null || characterId == null || characterId.isBlank()) {
            return;
        }
        PendingCharacterSelection selection = CHARACTER_SELECTIONS.get(sessionId);
        if (selection == null || !selection.memberIds().contains(player.getUUID())) {
            return;
        }
        LobbyPlacement lobby = ensurePrepLobby(player.server);
        // Any member leaving the lobby or its trigger box cancels the selection for every member,
        // not just for this player.
        if (lobby == null || !isInTowerLobby(player) || !playerInLobbyTrigger(player, lobby)) {
            cancelCharacterSelection(selection, Component.translatable("message.moonspire.character_selection.cancelled"));
            return;
        }
        // An unknown character id is not recorded; the selection is only resynced so the client
        // shows the unchanged state.
        DeveloperCharacterDefinition character = DeveloperDataManager.characterDefinition(characterId).orElse(null);
        if (character == null) {
            syncCharacterSelection(selection);
            return;
        }
        selection.selectedByPlayer.put(player.getUUID(), character.id());
        selection.confirmedPlayers.add(player.getUUID());
        // The run starts only once every member has confirmed. If any member is offline at that
        // point, the whole selection is cancelled rather than starting with fewer players.
        if (selection.confirmedPlayers.containsAll(selection.memberIds)) {
            List<ServerPlayer> players = onlineSelectionMembers(selection);
            if (players.size() != selection.memberIds.size()) {
                cancelCharacterSelection(selection, Component.translatable("message.moonspire.character_selection.cancelled"));
                return;
            }
            Map<UUID, DeveloperCharacterDefinition> selectedCharacters = new LinkedHashMap<>();
            for (ServerPlayer member : players) {
                // A stored id that no longer resolves falls back to the default character instead
                // of failing the start.
                DeveloperCharacterDefinition selected = DeveloperDataManager.characterDefinition(selection.selectedByPlayer.get(member.getUUID()))
                        .orElseGet(DeveloperDataManager::defaultCharacterDefinition);
                selectedCharacters.put(member.getUUID(), selected);
            }
            // The selection is closed before the run starts, so the session id can no longer be
            // answered once players are moved.
            closeCharacterSelection(selection);
            startLobbyRun(player.server, players, selection.lobby, selectedCharacters);
        } else {
            syncCharacterSelection(selection);
        }
    }

    /**
     * Only a member of the session can cancel it. Unknown session ids are ignored.
     */
    public static void cancelTowerCharacterSelection(ServerPlayer player, UUID sessionId) {
        if (player == null || sessionId == null) {
            return;
        }
        PendingCharacterSelection selection = CHARACTER_SELECTIONS.get(sessionId);
        if (selection != null && selection.memberIds().contains(player.getUUID())) {
            cancelCharacterSelection(selection, Component.translatable("message.moonspire.character_selection.cancelled"));
        }
    }

    /**
     * Validation exceptions are logged and turned into a layer 1 battle error, so the caller can
     * still report something. A null definition yields no error.
     */
    private static Optional<DeveloperTowerRoutePlanner.ValidationError> safeFirstInvalidLayer(DeveloperTowerDefinition towerDefinition) {
        try {
            return DeveloperTowerRoutePlanner.firstInvalidLayer(towerDefinition);
        } catch (RuntimeException exception) {
            MoonSpire.LOGGER.warn("Failed to validate tower route for tower {}.",
                    towerDefinition == null ? "<null>" : towerDefinition.id(), exception);
            if (towerDefinition == null) {
                return Optional.empty();
            }
            // Report the first layer's battle rule when validation itself failed.
            DeveloperTowerLayerRule rule = towerDefinition.layerRule(1);
            DeveloperRoomType type = DeveloperRoomType.BATTLE;
            DeveloperTowerLayerRule.RoomTypeRule typeRule = rule.ruleFor(type);
            return Optional.of(new DeveloperTowerRoutePlanner.ValidationError(
                    1,
                    type,
                    typeRule.minCount(),
                    typeRule.maxCount()));
        }
    }

    private static void sendInvalidRouteFailure(CommandSourceStack source, DeveloperTowerDefinition towerDefinition) {
        Optional<DeveloperTowerRoutePlanner.ValidationError> routeError = safeFirstInvalidLayer(towerDefinition);
        if (routeError.isPresent()) {
            DeveloperTowerRoutePlanner.ValidationError error = routeError.get();
            source.sendFailure(Component.translatable(
                    "command.moonspire.tower.start.invalid_route",
                    error.layer(),
                    Component.translatable("debug.moonspire.room_type." + error.roomType().id()),
                    error.minCount(),
                    error.maxCount()));
            return;
        }
        // Used when validation finds no invalid layer: it reports layer 1, battle, with min and
        // max 0.
        source.sendFailure(Component.translatable(
                "command.moonspire.tower.start.invalid_route",
                1,
                Component.translatable("debug.moonspire.room_type.battle"),
                0,
                0));
    }

    private static void sendInvalidMonsterGroupsFailure(CommandSourceStack source,
                                                        DeveloperDataManager.MonsterGroupCapacityError error) {
        source.sendFailure(invalidMonsterGroupsMessage(
                "command.moonspire.tower.start.invalid_monster_groups",
                error));
    }

    private static Component invalidMonsterGroupsMessage(String key,
                                                         DeveloperDataManager.MonsterGroupCapacityError error) {
        return Component.translatable(
                key,
                error.layer(),
                error.step(),
                error.requiredGroups(),
                error.roomId(),
                error.availableGroups());
    }

    /**
     * Route creation exceptions are logged and returned as empty, so the caller can fail without
     * throwing.
     */
    private static Optional<TowerRoute> safeCreateRoute(DeveloperTowerDefinition towerDefinition, long seed) {
        try {
            return Optional.of(TowerRoute.create(towerDefinition, seed));
        } catch (RuntimeException exception) {
            MoonSpire.LOGGER.warn("Failed to create tower route for tower {}.",
                    towerDefinition == null ? "<null>" : towerDefinition.id(), exception);
            return Optional.empty();
        }
    }

    private static void leaveLobbyStateForRunStart(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        // remove() is the left operand so it always runs and takes the player out of the lobby set
        // even when the backup check alone would decide; reversing the operands would leave the
        // UUID behind whenever the backup already marks a lobby.
        if (LOBBY_PLAYERS.remove(player.getUUID()) || isLobbyBackup(backup)) {
            sendLobbySnapshot(player, false, false);
        }
    }

    public static void tick(MinecraftServer server) {
        if (!MoonSpirePerfDiagnostics.enabled()) {
            cleanupTowerDrops(server);
            tickGenerationCleanupQueue(server);
            tickRoomGenerationQueue();
            tickTowerPortalContacts(server);
            tickLobbyPlayers(server);
            // Runs are ticked from a copy, so a run that ends or changes RUNS during its own tick
            // does not disturb the loop.
            for (TowerRun run : List.copyOf(RUNS.values())) {
                tickRun(run);
            }
            return;
        }
        long sectionStart = MoonSpirePerfDiagnostics.now();
        TowerDropCleanupStats cleanupStats = cleanupTowerDrops(server);
        long afterCleanup = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.cleanupDrops", afterCleanup - sectionStart,
                8_000_000L, "towerLevelPresent=" + cleanupStats.towerLevelPresent()
                        + " scannedEntities=" + cleanupStats.scannedEntities()
                        + " removedEntities=" + cleanupStats.removedEntities());
        // Each section is timed from the end of the previous one, so no time between sections goes
        // unmeasured.
        sectionStart = afterCleanup;
        CleanupTickStats generationCleanupStats = tickGenerationCleanupQueue(server);
        long afterGenerationCleanup = MoonSpirePerfDiagnostics.now();
        // Queue sizes are read after the cleanup tick, so they show what is left rather than what
        // was processed.
        MoonSpirePerfDiagnostics.mark("server.tower.generationCleanup", afterGenerationCleanup - sectionStart,
                8_000_000L, "requiredQueue=" + REQUIRED_CLEANUPS.size()
                        + " backgroundQueue=" + BACKGROUND_CLEANUPS.size()
                        + " activeTasks=" + generationCleanupStats.activeTasks()
                        + " completedTasks=" + generationCleanupStats.completedTasks()
                        + " workUnits=" + generationCleanupStats.workUnits()
                        + " changedBlocks=" + generationCleanupStats.changedBlocks()
                        + " removedEntities=" + generationCleanupStats.removedEntities()
                        + " skippedChunks=" + generationCleanupStats.skippedChunks());
        sectionStart = afterGenerationCleanup;
        RoomGenerationTickStats roomGenerationStats = tickRoomGenerationQueue();
        long afterRoomGeneration = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.roomGeneration", afterRoomGeneration - sectionStart,
                8_000_000L, "queue=" + ROOM_GENERATIONS.size()
                        + " activeTasks=" + roomGenerationStats.activeTasks()
                        + " completedTasks=" + roomGenerationStats.completedTasks()
                        + " workUnits=" + roomGenerationStats.workUnits()
                        + " changedBlocks=" + roomGenerationStats.changedBlocks());
        sectionStart = afterRoomGeneration;
        PortalContactTickStats portalStats = tickTowerPortalContacts(server);
        long afterPortalContacts = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.portalContacts", afterPortalContacts - sectionStart,
                8_000_000L, "contactsBefore=" + portalStats.contactsBefore()
                        + " contactsAfter=" + portalStats.contactsAfter());
        sectionStart = afterPortalContacts;
        LobbyTickStats lobbyStats = tickLobbyPlayers(server);
        long afterLobbyPlayers = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.lobbyPlayers", afterLobbyPlayers - sectionStart,
                8_000_000L, "initialLobbyPlayers=" + lobbyStats.initialLobbyPlayers()
                        + " finalLobbyPlayers=" + lobbyStats.finalLobbyPlayers()
                        + " snapshotSends=" + lobbyStats.snapshotSends());
        // Same copy rule as the plain path; the section order here must match the plain path above
        // so timings describe the same work.
        List<TowerRun> runs = List.copyOf(RUNS.values());
        int totalMembers = 0;
        sectionStart = afterLobbyPlayers;
        for (TowerRun run : runs) {
            long runStart = MoonSpirePerfDiagnostics.now();
            RunTickStats runStats = tickRun(run);
            long afterRun = MoonSpirePerfDiagnostics.now();
            totalMembers += runStats.members();
            MoonSpirePerfDiagnostics.mark("server.tower.runTick", afterRun - runStart,
                    8_000_000L, "runId=" + run.id
                            + " members=" + runStats.members()
                            + " phase=" + runStats.phase());
        }
        long afterRuns = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.runs", afterRuns - sectionStart,
                8_000_000L, "activeRuns=" + runs.size() + " totalMembers=" + totalMembers);
    }

    public static boolean isInTower(ServerPlayer player) {
        return player != null && PLAYER_RUNS.containsKey(player.getUUID());
    }

    public static boolean isInTowerLobby(ServerPlayer player) {
        return isLobbyPlayer(player);
    }

    /**
     * A player counts as in the lobby when listed in LOBBY_PLAYERS, or when the backup marks a
     * lobby and the player is currently in a tower level.
     */
    private static boolean isLobbyPlayer(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (LOBBY_PLAYERS.contains(player.getUUID())) {
            return true;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        return isLobbyBackup(backup) && isTowerLevel(player.level());
    }

    private static List<ServerPlayer> lobbyPlayers(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        // Disconnected players are dropped before the lobby check.
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player != null && !player.hasDisconnected())
                .filter(TowerRunManager::isLobbyPlayer)
                .toList();
    }

    /**
     * Only server players can be in the tower; every other living entity returns false.
     */
    public static boolean isInTower(LivingEntity entity) {
        return entity instanceof ServerPlayer player && isInTower(player);
    }

    /**
     * A player is protected while in a run or in the lobby.
     */
    public static boolean protectTowerPlayer(ServerPlayer player) {
        return isInTower(player) || isInTowerLobby(player);
    }

    public static boolean protectTowerLevel(Level level) {
        return isTowerLevel(level);
    }

    /**
     * The flag key here must match the one read in isAllowedTowerDrop.
     */
    public static void allowTowerDrop(ItemEntity item) {
        if (item != null) {
            item.getPersistentData().putBoolean(ALLOWED_TOWER_DROP_KEY, true);
        }
    }

    /**
     * Only server levels that are tower levels remove drops. Client levels never do.
     */
    public static boolean shouldRemoveTowerDrop(Entity entity, Level level) {
        return level instanceof ServerLevel && isTowerLevel(level) && isBlockedTowerDropEntity(entity);
    }

    public static boolean isAllowedTowerDrop(Entity entity) {
        return entity instanceof ItemEntity item && item.getPersistentData().getBoolean(ALLOWED_TOWER_DROP_KEY);
    }

    public static boolean blockTowerInteraction(ServerPlayer player) {
        return isInTower(player);
    }

    /**
     * There are three cases. A lobby backup captured in the editor level leaves the lobby and is
     * restored. A non-lobby backup only leaves the lobby. A lobby backup captured elsewhere keeps
     * lobby state.
     */
    public static void clearEditorTransitionState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Portal contact is cleared in every case for a non-null player.
        clearTowerPortalContact(player);
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (isLobbyBackup(backup) && backup.capturedIn(TowerRoomEditorManager.EDITOR_LEVEL)) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            // The backup is stored again and card data synced only when restore reports success.
            if (backup.restore(player, false)) {
                player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                BattleManager.syncCardData(player);
            }
        } else if (!isLobbyBackup(backup)) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
        }
    }

    private enum CleanupPolicy {
        REQUIRED_TARGET,
        OLD_ROOM_AFTER_ENTER,
        RUN_BACKGROUND,
        HISTORICAL_LEGACY,
        RUN_END,
        BACKGROUND
    }

	/**
	 * Ends every run and returns each player with an active backup to either the prep lobby or
	 * their saved state.
	 */
	public static void abortAllForDeveloperDataChange(MinecraftServer server) {
		if (server == null) {
			return;
		}
		cancelAllCharacterSelections(server, Component.translatable("message.moonspire.tower.developer_data_changed"));
		// The ids are captured before any run is ended, so every battle tied to a run is aborted
		// even if endRun changes RUNS.
		Set<UUID> runIds = new HashSet<>(RUNS.keySet());
		if (!runIds.isEmpty()) {
			BattleManager.abortTowerBattlesForRuns(runIds);
		}
		// This loops over a copy so endRun can change RUNS without breaking the loop.
		for (TowerRun run : List.copyOf(RUNS.values())) {
			endRun(run, false, true, Component.translatable("message.moonspire.tower.developer_data_changed"));
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
			if (!backup.active()) {
				continue;
			}
			PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
			// Lobby backups try to put the player back into the rebuilt lobby first. They fall
			// back to a full restore if the lobby can't be placed or the shell restore fails.
			if (isLobbyBackup(backup)) {
				LobbyPlacement lobby = ensurePrepLobby(server);
				if (lobby != null && restoreLobbyShell(player, lobby, true, 0, 1)) {
					LOBBY_PLAYERS.add(player.getUUID());
					sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
				} else {
					LOBBY_PLAYERS.remove(player.getUUID());
					clearTowerPortalContact(player);
					sendLobbySnapshot(player, false, false);
					backup.restore(player, true);
					// The restored backup is written back so its updated state persists on the
					// player.
					player.setData(ModAttachments.TOWER_BACKUP, backup);
					BattleManager.syncCardData(player);
				}
			} else {
				LOBBY_PLAYERS.remove(player.getUUID());
				clearTowerPortalContact(player);
				sendLobbySnapshot(player, false, false);
				backup.restore(player, true);
				player.setData(ModAttachments.TOWER_BACKUP, backup);
				BattleManager.syncCardData(player);
			}
			player.displayClientMessage(Component.translatable("message.moonspire.tower.developer_data_changed"), false);
		}
	}

	public static void refreshPrepLobbyForDeveloperDataChange(MinecraftServer server) {
		resetPrepLobby(server, true);
	}

	/**
	 * The cached lobby fields are cleared even when server is null, so the next ensurePrepLobby
	 * always rebuilds from scratch.
	 */
	public static void resetPrepLobby(MinecraftServer server, boolean restoreLobbyPlayers) {
		prepLobbyPlacement = null;
		prepLobbyRoomId = "";
		prepLobbyRoom = null;
		prepLobbyStableAfterTick = 0L;
		if (server == null) {
			return;
		}
		ServerLevel level = server.getLevel(TOWER_LEVEL);
		if (level != null) {
			enqueueGenerationCleanup(
					level,
					"prep_lobby_reset",
					List.of(generationArea(PREP_LOBBY_ORIGIN)),
					CleanupPolicy.BACKGROUND,
					true,
					"prep_lobby_reset"
			);
		}
		if (restoreLobbyPlayers) {
			List<ServerPlayer> lobbyPlayers = server.getPlayerList().getPlayers().stream()
					.filter(TowerRunManager::isInTowerLobby)
					.toList();
			if (!lobbyPlayers.isEmpty()) {
				LobbyPlacement lobby = ensurePrepLobby(server);
				if (lobby != null) {
					// This holds the lobby unstable for at least 4 more ticks. Math.max keeps any
					// later deadline already set.
					prepLobbyStableAfterTick = Math.max(prepLobbyStableAfterTick, currentServerTick() + GENERATED_AREA_STABLE_TICKS);
					for (ServerPlayer player : lobbyPlayers) {
						restoreLobbyShell(player, lobby, false, 0, 1);
						// Each lobby player is queued again so they are finished once the lobby is
						// stable.
						PENDING_LOBBY_RESTORES.put(player.getUUID(), new PendingLobbyRestore(false));
					}
				}
			}
		}
	}

	public static void requestMap(ServerPlayer player) {
		TowerRun run = activeRun(player);
		if (run == null) {
			PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
			return;
		}
		syncPlayer(run, player, true);
	}

	/**
	 * A vote is recorded only while the run is on the map with no room pending or generating. The
	 * start spawn must be set and the node must be one of the currently available nodes.
	 */
	public static void selectNode(ServerPlayer player, String nodeId) {
		TowerRun run = activeRun(player);
		if (run == null || nodeId == null || nodeId.isBlank()) {
			return;
		}
		if (run.phase != TowerPhase.MAP || run.pendingArea != null || run.pendingRoomGeneration != null || run.startSpawnPos == null || !run.availableNodeIds().contains(nodeId)) {
			// On a rejected vote the caller is resynced so the client drops the stale choice.
			syncPlayer(run, player, true);
			return;
		}
		run.votes.put(player.getUUID(), nodeId);
		// The vote settles only once every online member has voted. Offline members are not waited
		// on.
		if (allOnlineMembersVoted(run, onlineMembers(run))) {
			settleVote(run);
		} else {
			sync(run, true);
		}
	}

	/**
	 * This returns false only for an unknown reward or one owned by another player. Otherwise the
	 * request counts as handled, even when nothing is granted.
	 */
	public static boolean selectCardReward(ServerPlayer player, UUID rewardId, int pageIndex, UUID cardInstanceId, SelectRewardPayload.Action action) {
		if (player == null || rewardId == null) {
			return false;
		}
		PendingTowerReward reward = REWARDS.get(rewardId);
		if (reward == null || !reward.playerId().equals(player.getUUID())) {
			return false;
		}
		TowerRun run = RUNS.get(reward.runId());
		// If the run has already ended, the orphaned reward is dropped.
		if (run == null) {
			REWARDS.remove(rewardId);
			return true;
		}
		// Finishing forfeits any unclaimed pages and releases this player from the reward wait.
		if (action == SelectRewardPayload.Action.FINISH_REWARD) {
			REWARDS.remove(rewardId);
			run.pendingRewardPlayers.remove(player.getUUID());
			if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
				sync(run, false);
			}
			return true;
		}
		OpenRewardScreenPayload.RewardPage page = reward.page(pageIndex);
		// An already claimed page is ignored, so repeated packets can't grant the same page twice.
		if (page == null || reward.claimed(pageIndex)) {
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_RELIC) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.RELIC) {
				return true;
			}
			BattleManager.grantRelicReward(player, page.relicId());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			}
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_MATERIAL) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.MATERIAL) {
				return true;
			}
			BattleManager.grantMaterialReward(player, page.materialId(), page.materialAmount());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			}
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_CONSUMABLE) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.CONSUMABLE) {
				return true;
			}
			BattleManager.grantConsumableReward(player, page.consumableId(), page.consumableAmount());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			}
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_GOLD) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.GOLD) {
				return true;
			}
			addGold(run, player.getUUID(), page.goldAmount());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			} else {
				syncPlayer(run, player, false);
			}
			return true;
		}
		// A card page needs a card id that is one of the cards offered on that page.
		if (page.kind() != OpenRewardScreenPayload.RewardKind.CARD || cardInstanceId == null) {
			return true;
		}
		CardInstance selected = page.cards().stream()
				.filter(card -> card.id().equals(cardInstanceId))
				.findFirst()
				.orElse(null);
		if (selected == null) {
			return true;
		}
		// The card data is edited on a copy and stored back with setData, so the attachment is
		// only replaced as a whole.
		PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS).copy();
		data.addCard(selected.copyForBattle());
		player.setData(ModAttachments.PLAYER_CARDS, data);
		player.syncData(ModAttachments.PLAYER_CARDS);
		BattleManager.syncCardData(player);
		reward.claim(pageIndex);
		if (reward.allClaimed()) {
			REWARDS.remove(rewardId);
			run.pendingRewardPlayers.remove(player.getUUID());
			if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
				sync(run, false);
			}
		}
		return true;
	}

	public static void onRelicGranted(ServerPlayer player, String relicId) {
		if (player == null || !"life_fruit".equals(MoonSpireRelics.cleanId(relicId))) {
			return;
		}
		TowerRun run = activeRun(player);
		if (run == null) {
			return;
		}
		// Life fruit heals 25, capped at the effective max. For example, with a max of 100 and
		// current 90, the result is 100.
		float maxHealth = effectiveMaxTowerHealth(run, player);
		// A player with no tracked health is treated as being at base max.
		float current = run.towerHealth.getOrDefault(player.getUUID(), baseMaxTowerHealth(run, player.getUUID()));
		run.lifeFruitPlayers.add(player.getUUID());
		run.towerHealth.put(player.getUUID(), Math.min(maxHealth, current + LIFE_FRUIT_MAX_HEALTH_BONUS));
		syncPlayer(run, player, false);
	}

	public static boolean claimTowerCampfire(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		// The campfire must be one recorded for this room, and the player must be in heal range.
		if (!run.campfirePositions.contains(pos.immutable()) || !playerInCampfireHealRange(player, pos)) {
			return false;
		}
		UUID playerId = player.getUUID();
		// Each player heals at most once per campfire room. A repeat still returns true, so the
		// interaction counts as handled.
		if (run.campfireHealedPlayers.contains(playerId)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_already_used"), true);
			return true;
		}
		float maxHealth = effectiveMaxTowerHealth(run, player);
		// A player with no tracked health defaults to full and gains nothing.
		float current = run.towerHealth.getOrDefault(playerId, maxHealth);
		// The heal is 25% of effective max. For example, max 80 and current 50 gives +20, so 70.
		float healAmount = maxHealth * CAMPFIRE_HEAL_MAX_HEALTH_RATIO;
		run.towerHealth.put(playerId, Math.min(maxHealth, current + healAmount));
		run.campfireHealedPlayers.add(playerId);
		player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_healed"), true);
		sync(run, false);
		return true;
	}

	public static boolean handleCardForgeUse(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!player.blockPosition().closerThan(pos, 8.0) || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
			return false;
		}
		if (!ensureCardForgeChoice(player, pos)) {
			return true;
		}
		PacketDistributor.sendToPlayer(player, new OpenCardForgeScreenPayload(pos, true));
		return true;
	}

	public static boolean handleTowerEnchantingTableUse(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!validTowerEnchantingTable(player, pos)) {
			return false;
		}
		sendTowerEnchantingScreen(player, run, pos, false);
		return true;
	}

	public static boolean refreshTowerEnchantments(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!validTowerEnchantingTable(player, pos)) {
			player.displayClientMessage(Component.translatable("message.moonspire.enchanting_table_too_far"), true);
			return true;
		}
		TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
		// A reroll costs one lapis. The backpack is only stored and synced after the removal
		// succeeds.
		if (!backpack.removeMaterial(CardEnchantment.LAPIS_MATERIAL_ID, 1)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower_enchanting.not_enough_lapis"), true);
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		player.setData(ModAttachments.TOWER_BACKPACK, backpack);
		player.syncData(ModAttachments.TOWER_BACKPACK);
		BattleManager.syncBackpackData(player);
		rerollTowerEnchantments(player, run);
		sendTowerEnchantingScreen(player, run, pos, false);
		return true;
	}

	public static boolean applyTowerEnchantment(ServerPlayer player, BlockPos pos, CardEnchantment enchantment, UUID cardId) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run) || enchantment == null || cardId == null) {
			return false;
		}
		if (!validTowerEnchantingTable(player, pos)) {
			player.displayClientMessage(Component.translatable("message.moonspire.enchanting_table_too_far"), true);
			return true;
		}
		List<CardEnchantment> options = towerEnchantOptions(player, run);
		// Only enchantments currently offered to this player are accepted, which blocks forged or
		// stale choices.
		if (!options.contains(enchantment)) {
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS).copy();
		CardInstance card = data.findCard(cardId).orElse(null);
		if (card == null || !enchantment.canApply(card)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower_enchanting.invalid_target"), true);
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK).copy();
		if (!backpack.removeMaterial(CardEnchantment.LAPIS_MATERIAL_ID, 1)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower_enchanting.not_enough_lapis"), true);
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		CardInstance enchanted = card.withAddedEnchantment(enchantment, 1);
		// If replacing the card fails, neither the card data nor the backpack is stored back.
		if (!data.replaceCard(enchanted)) {
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		player.setData(ModAttachments.PLAYER_CARDS, data);
		player.syncData(ModAttachments.PLAYER_CARDS);
		player.setData(ModAttachments.TOWER_BACKPACK, backpack);
		player.syncData(ModAttachments.TOWER_BACKPACK);
		BattleManager.syncCardData(player);
		BattleManager.syncBackpackData(player);
		// Options are rerolled after every successful enchant, so an offer can't be reused.
		rerollTowerEnchantments(player, run);
		sendTowerEnchantingScreen(player, run, pos, false);
		return true;
	}

	/**
	 * This returns false only when the player is too far from a card forge. Outside an active
	 * campfire room it returns true and does not block.
	 */
	public static boolean ensureCardForgeChoice(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return true;
		}
		if (!player.blockPosition().closerThan(pos, 8.0) || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
			player.displayClientMessage(Component.translatable("message.moonspire.forge_too_far"), true);
			return false;
		}
		return true;
	}

	public static boolean completeCardForgeChoice(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!ensureCardForgeChoice(player, pos)) {
			return true;
		}
		return true;
	}

	public static void onCardForgeCrafted(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return;
		}
		if (!player.blockPosition().closerThan(pos, 8.0) || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
			return;
		}
		run.campfireForgeCraftedPlayers.add(player.getUUID());
		sync(run, false);
	}

	public static boolean claimTowerChest(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		// Chests can be claimed only while the room is ready and the selected encounter is a chest
		// room.
		if (player == null || pos == null || run == null || run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null) {
			return false;
		}
		// Each player claims at most one chest per room.
		if (run.selectedEncounter.roomType() != DeveloperRoomType.CHEST || !run.chestPositions.contains(pos) || run.claimedChestPlayers.contains(player.getUUID())) {
			return false;
		}
		run.claimedChestPlayers.add(player.getUUID());
		run.claimedChestPositions.put(player.getUUID(), pos.immutable());
		List<OpenRewardScreenPayload.RewardPage> pages = chestRewardPages(player, run);
		if (pages.isEmpty()) {
			return false;
		}
		UUID rewardId = UUID.randomUUID();
		REWARDS.put(rewardId, new PendingTowerReward(run.id, player.getUUID(), pages));
		run.pendingRewardPlayers.add(player.getUUID());
		sendClaimedChestVisual(player, run, pos);
		PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(rewardId, pages));
		// The run is synced here only when claiming did not complete the chest room.
		if (!maybeCompleteChestRoomAfterClaims(run, onlineMembers(run))) {
			sync(run, false);
		}
		return true;
	}

	public static void openMerchantShop(ServerPlayer player, MerchantEntity merchant) {
		tryOpenMerchantShop(player, merchant);
	}

	public static boolean tryOpenMerchantShop(ServerPlayer player, MerchantEntity merchant) {
		TowerRun run = activeRun(player);
		if (run != null && merchant != null && merchant.level() instanceof ServerLevel merchantLevel) {
			// Merchants are normalized before the checks, so the failure test sees the room's
			// current merchants.
			normalizeCurrentShopMerchants(run, merchantLevel, merchant);
		}
		String failure = merchantShopFailure(player, merchant, run);
		if (failure != null) {
			return false;
		}
		// Players who have left the shop get a waiting message instead of the shop.
		if (run.shopLeftPlayers.contains(player.getUUID())) {
			player.displayClientMessage(Component.translatable("message.moonspire.shop_waiting"), true);
			return true;
		}
		sendShop(player, run);
		return true;
	}

    private static final class PlayerShopState {
        private final List<ShopCardOffer> cards = new ArrayList<>();
        private final List<ShopItemOffer> relics = new ArrayList<>();
        private final List<ShopItemOffer> consumables = new ArrayList<>();
        private final List<ShopItemOffer> materials = new ArrayList<>();
        private final int removalPrice;
        private boolean removalUsed;

        private PlayerShopState(int removalPrice) {
            this.removalPrice = Math.max(0, removalPrice);
        }

        /**
         * Returns the first offer added for the slot, or null if there is none. Slots are not
         * checked for uniqueness.
         */
        private ShopCardOffer card(int slot) {
            return cards.stream().filter(offer -> offer.slot == slot).findFirst().orElse(null);
        }
    }

    private static final class ShopCardOffer {
        private final int slot;
        private final CardInstance card;
        private final int price;
        private boolean sold;

        private ShopCardOffer(int slot, CardInstance card, int price, boolean sold) {
            this.slot = Math.max(0, slot);
            // A null card is replaced by a placeholder so offer.card is never null when building
            // the payload.
            this.card = card == null ? CardInstance.simpleMonsterCard("", 0, 0, 0) : card;
            this.price = Math.max(0, price);
            this.sold = sold;
        }
    }

    private static final class ShopItemOffer {
        private final int slot;
        private final String id;
        private final int amount;
        private final int price;
        private boolean sold;

        private ShopItemOffer(int slot, String id, int amount, int price, boolean sold) {
            this.slot = Math.max(0, slot);
            // Null becomes empty and surrounding whitespace is trimmed, so slot lookups and grants
            // see a normalized id.
            this.id = id == null ? "" : id.trim();
            // At least one unit is always granted per purchase.
            this.amount = Math.max(1, amount);
            this.price = Math.max(0, price);
            this.sold = sold;
        }
    }

    /**
     * Returns null when the merchant may serve this player, otherwise a short reason key. Checks
     * run from cheapest to the room-area lookup, and the first failing one wins.
     */
    private static String merchantShopFailure(ServerPlayer player, MerchantEntity merchant, TowerRun run) {
        if (player == null) {
            return "no_player";
        }
        if (merchant == null) {
            return "no_merchant";
        }
        if (run == null) {
            return "no_run";
        }
        if (run.phase != TowerPhase.ROOM_READY) {
            // For example, a run in BATTLE yields "phase_battle".
            return "phase_" + run.phase.name().toLowerCase(Locale.ROOT);
        }
        if (run.selectedEncounter == null || run.selectedEncounter.roomType() != DeveloperRoomType.SHOP) {
            return "not_shop";
        }
        if (merchant.editorPreview()) {
            return "editor_preview";
        }
        if (!belongsToCurrentShop(run, merchant)) {
            return "merchant_not_registered";
        }
        return null;
    }

    private static boolean belongsToCurrentShop(TowerRun run, MerchantEntity merchant) {
        if (run == null || merchant == null || merchant.isRemoved()) {
            return false;
        }
        if (run.currentMerchantIds.contains(merchant.getUUID()) && !merchant.editorPreview()) {
            return true;
        }
        // Fallback adoption only runs while no merchant is registered yet for this room. It
        // accepts a tower-level merchant inside the room box that stands near a recorded spawn
        // position.
        if (!run.currentMerchantIds.isEmpty() || merchant.editorPreview() || !isTowerLevel(merchant.level())
                || run.merchantSpawnPositions.isEmpty() || run.roomOrigin == null) {
            return false;
        }
        AABB roomArea = generationBox(run.roomOrigin);
        if (!roomArea.contains(merchant.position())) {
            return false;
        }
        Vec3 merchantPos = merchant.position();
        for (Vec3 spawnPos : run.merchantSpawnPositions) {
            // Accept a merchant standing within 1.5 blocks of a recorded spawn position.
            if (spawnPos != null && merchantPos.distanceToSqr(spawnPos) <= 2.25D) {
                // Registering the merchant means later checks take the UUID fast path above
                // instead of repeating the distance scan.
                registerCurrentMerchant(run, merchant);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for anything this manager does not govern: client-side, non-tower levels, or
     * merchants outside every active shop room. Only a merchant inside such a room's generation
     * box is judged. The first matching run decides.
     */
    public static boolean validateRuntimeMerchant(MerchantEntity merchant) {
        if (merchant == null || merchant.level().isClientSide() || !(merchant.level() instanceof ServerLevel level)) {
            return true;
        }
        if (!isTowerLevel(level)) {
            return true;
        }
        for (TowerRun run : RUNS.values()) {
            if (run == null || run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null
                    || run.selectedEncounter.roomType() != DeveloperRoomType.SHOP || run.roomOrigin == null) {
                continue;
            }
            AABB roomArea = generationBox(run.roomOrigin);
            if (!roomArea.contains(merchant.position())) {
                continue;
            }
            // Normalizing may register or drop merchant ids, so the membership test below must run
            // after it.
            normalizeCurrentShopMerchants(run, level, merchant);
            return run.currentMerchantIds.contains(merchant.getUUID()) && !merchant.editorPreview()
                    && !merchant.isRemoved();
        }
        return true;
    }

    public static void handleShopAction(ServerPlayer player, ShopActionPayload.Action action, int slot) {
        TowerRun run = activeRun(player);
        if (!isActiveShopRoom(run, player)) {
            return;
        }

        UUID playerId = player.getUUID();
        // A player who has left cannot buy or remove until everyone online has left and the room
        // completes.
        if (run.shopLeftPlayers.contains(playerId)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_waiting"), true);
            return;
        }

        PlayerShopState shop = shopState(player, run);
        // A null action is treated as LEAVE.
        boolean changed = switch (action == null ? ShopActionPayload.Action.LEAVE : action) {
            case BUY_CARD -> buyShopCard(player, run, shop, slot);
            case BUY_RELIC -> buyShopItem(player, run, shop.relics, slot, ShopItemKind.RELIC);
            case BUY_CONSUMABLE -> buyShopItem(player, run, shop.consumables, slot, ShopItemKind.CONSUMABLE);
            case BUY_MATERIAL -> buyShopItem(player, run, shop.materials, slot, ShopItemKind.MATERIAL);
            // This only checks that removal is possible and opens the picker. Gold is charged
            // later in confirmCardRemoval, which checks everything again because gold or cards may
            // change in between.
            case OPEN_CARD_REMOVAL -> {
                if (shop.removalUsed) {
                    player.displayClientMessage(Component.translatable("message.moonspire.shop_removal_used"), true);
                } else if (gold(run, playerId) < shop.removalPrice) {
                    player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
                    sendShop(player, run);
                    syncPlayer(run, player, false);
                } else {
                    PacketDistributor.sendToPlayer(player,
                            new OpenCardRemovalScreenPayload(gold(run, playerId), shop.removalPrice));
                }
                // Opening the picker changes no shop state, so no resync follows.
                yield false;
            }
            case LEAVE -> {
                run.shopLeftPlayers.add(playerId);
                player.displayClientMessage(Component.translatable("message.moonspire.shop_left"), true);
                maybeCompleteShopRoom(run);
                // Leaving may complete the room and move the run out of ROOM_READY. The phase
                // check below then skips resending a shop that no longer applies.
                yield true;
            }
        };

        // Only a successful purchase or a leave resends the shop and gold. Card purchases also
        // push the updated card attachment.
        if (changed && run.phase == TowerPhase.ROOM_READY) {
            sendShop(player, run);
            syncPlayer(run, player, false);
            if (action == ShopActionPayload.Action.BUY_CARD) {
                player.syncData(ModAttachments.PLAYER_CARDS.get());
                BattleManager.syncCardData(player);
            }
        }
    }

    public static void confirmCardRemoval(ServerPlayer player, UUID cardInstanceId) {
        TowerRun run = activeRun(player);
        if (!isActiveShopRoom(run, player) || cardInstanceId == null) {
            return;
        }
        UUID playerId = player.getUUID();
        if (run.shopLeftPlayers.contains(playerId)) {
            return;
        }
        PlayerShopState shop = shopState(player, run);
        if (shop.removalUsed) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_removal_used"), true);
            sendShop(player, run);
            return;
        }
        // Work on a copy so every failure path leaves the attached card data untouched. The copy
        // is stored only after the removal succeeds.
        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS.get()).copy();
        if (data.findCard(cardInstanceId).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_card_missing"), true);
            sendShop(player, run);
            syncPlayer(run, player, false);
            return;
        }
        if (!spendGold(run, playerId, shop.removalPrice)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
            sendShop(player, run);
            syncPlayer(run, player, false);
            return;
        }
        // Gold was already spent, so a failed removal refunds the same price before reporting the
        // card as missing.
        if (!data.removeCard(cardInstanceId)) {
            addGold(run, playerId, shop.removalPrice);
            player.displayClientMessage(Component.translatable("message.moonspire.shop_card_missing"), true);
            sendShop(player, run);
            syncPlayer(run, player, false);
            return;
        }
        shop.removalUsed = true;
        // Each removal raises the price of later shops through removalPrice. The price in this
        // shop's state stays fixed, and removalUsed allows only one removal per shop.
        run.cardRemovalCounts.put(playerId, run.cardRemovalCounts.getOrDefault(playerId, 0) + 1);
        player.setData(ModAttachments.PLAYER_CARDS.get(), data);
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
        sendShop(player, run);
        syncPlayer(run, player, false);
    }

    private static boolean isActiveShopRoom(TowerRun run, ServerPlayer player) {
        return player != null && run != null && run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.SHOP;
    }

    private static void sendShop(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return;
        }
        // Generation or payload building can throw. Catching it here logs the failure and shows
        // the player a message instead of breaking the action handler.
        try {
            PlayerShopState shop = shopState(player, run);
            PacketDistributor.sendToPlayer(player, shopPayload(player, run, shop));
        } catch (RuntimeException exception) {
            MoonSpire.LOGGER.warn("Failed to open Moon Spire shop for player {} in run {} room {}",
                    player.getGameProfile().getName(), run.id,
                    run.selectedRoom == null ? "<none>" : run.selectedRoom.id(), exception);
            player.displayClientMessage(Component.translatable("message.moonspire.shop_inventory_failed"), true);
        }
    }

    private static OpenShopScreenPayload shopPayload(ServerPlayer player, TowerRun run, PlayerShopState shop) {
        List<OpenShopScreenPayload.CardOffer> cards = shop.cards.stream()
                .map(offer -> new OpenShopScreenPayload.CardOffer(
                        offer.slot,
                        offer.card,
                        offer.price,
                        offer.sold))
                .toList();
        List<OpenShopScreenPayload.ItemOffer> relics = shop.relics.stream()
                .map(offer -> new OpenShopScreenPayload.ItemOffer(offer.slot, offer.id, offer.amount, offer.price, offer.sold))
                .toList();
        List<OpenShopScreenPayload.ItemOffer> consumables = shop.consumables.stream()
                .map(offer -> new OpenShopScreenPayload.ItemOffer(offer.slot, offer.id, offer.amount, offer.price, offer.sold))
                .toList();
        List<OpenShopScreenPayload.ItemOffer> materials = shop.materials.stream()
                .map(offer -> new OpenShopScreenPayload.ItemOffer(offer.slot, offer.id, offer.amount, offer.price, offer.sold))
                .toList();
        UUID playerId = player.getUUID();
        return new OpenShopScreenPayload(gold(run, playerId), cards, relics, consumables, materials,
                shop.removalPrice, shop.removalUsed, run.shopLeftPlayers.contains(playerId));
    }

    private static PlayerShopState shopState(ServerPlayer player, TowerRun run) {
        // The shop is generated on the first access for a player. Later calls reuse the same
        // offers, so prices and sold flags persist across reopenings.
        return run.shopStates.computeIfAbsent(player.getUUID(), id -> generateShopState(player, run));
    }

    private static PlayerShopState generateShopState(ServerPlayer player, TowerRun run) {
        DeveloperShopDefinition config = run.selectedRoom == null ? DeveloperShopDefinition.defaults()
                : run.selectedRoom.shop();
        PlayerShopState state = new PlayerShopState(removalPrice(run, player.getUUID()));
        List<CardInstance> cardPool = shopCardPool(player, run, config);
        // At most 7 card offers, with slots 0 to 6 matching their index in the pool.
        for (int i = 0; i < Math.min(7, cardPool.size()); i++) {
            CardInstance card = cardPool.get(i);
            state.cards.add(new ShopCardOffer(i, card, config.cardPrice().random(run.random), false));
        }
        for (String relicId : shopRelicPool(player, config)) {
            if (state.relics.size() >= 3) {
                break;
            }
            state.relics.add(new ShopItemOffer(state.relics.size(), relicId, 1,
                    config.relicPrice().random(run.random), false));
        }
        // shopRelicPool never returns accumulated_power, so it appears only here, as three copies,
        // when no other relic is available.
        if (state.relics.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                state.relics.add(new ShopItemOffer(i, "accumulated_power", 1,
                        config.relicPrice().random(run.random), false));
            }
        }
        for (String consumableId : shopConsumablePool(config, run.random)) {
            if (state.consumables.size() >= 3) {
                break;
            }
            state.consumables.add(new ShopItemOffer(state.consumables.size(), consumableId, 1,
                    config.consumablePrice().random(run.random), false));
        }
        for (String materialId : shopMaterialPool(config, run.random)) {
            if (state.materials.size() >= 5) {
                break;
            }
            state.materials.add(new ShopItemOffer(state.materials.size(), materialId, 1,
                    config.materialPrice().random(run.random), false));
        }
        return state;
    }

    /**
     * Price grows by 25 per earlier removal in this run. For example, two removals give 75 + 2 *
     * 25 = 125.
     */
    private static int removalPrice(TowerRun run, UUID playerId) {
        int removals = run == null || playerId == null ? 0 : run.cardRemovalCounts.getOrDefault(playerId, 0);
        return 75 + removals * 25;
    }

    private static List<CardInstance> shopCardPool(ServerPlayer player, TowerRun run, DeveloperShopDefinition config) {
        List<String> monsterIds = config.overrideCards()
                ? new ArrayList<>(config.cardIds())
                : MoonSpireCardRegistry.allCards().stream()
                .filter(card -> card.sourceType() == CardSourceType.MONSTER)
                .map(card -> card.id())
                .toList();
        List<String> shuffled = new ArrayList<>(monsterIds);
        shuffle(shuffled, run.random);
        List<CardInstance> cards = new ArrayList<>();
        Set<String> used = new LinkedHashSet<>();
        DeveloperCharacterDefinition character = run.character(player.getUUID());
        List<String> exclusiveIds = new ArrayList<>(character.exclusiveCardIds());
        shuffle(exclusiveIds, run.random);
        for (String id : shuffled) {
            if (cards.size() >= 7) {
                break;
            }
            // Duplicate ids in the pool are skipped. Ids missing from the registry are dropped, so
            // the result can hold fewer than 7 cards.
            if (used.add(id)) {
                MoonSpireCardRegistry.cardInstance(id).ifPresent(cards::add);
            }
        }
        // Each slot rolls separately against the character's chance. A successful roll uses up the
        // next exclusive id even when that id is already offered or not registered, and then the
        // slot keeps its card.
        for (int i = 0; i < cards.size(); i++) {
            if (exclusiveIds.isEmpty() || run.random.nextFloat() >= character.exclusiveRewardChance()) {
                continue;
            }
            String exclusiveId = exclusiveIds.removeFirst();
            if (!used.contains(exclusiveId)) {
                Optional<CardInstance> replacement = MoonSpireCardRegistry.cardInstance(exclusiveId);
                if (replacement.isPresent()) {
                    // Keep used in step with the list so a later exclusive id cannot duplicate a
                    // card already shown.
                    used.remove(cards.get(i).cardId());
                    used.add(exclusiveId);
                    cards.set(i, replacement.get());
                }
            }
        }
        return cards;
    }

    private static List<String> shopRelicPool(ServerPlayer player, DeveloperShopDefinition config) {
        TowerBackpackData backpack = player == null ? new TowerBackpackData()
                : player.getData(ModAttachments.TOWER_BACKPACK.get());
        List<String> source = config.overrideRelics() ? config.relicIds() : MoonSpireRelics.chestUniquePool();
        List<String> relics = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String id : source) {
            // Ids are mapped through the backpack-aware replacement first, so duplicates are
            // removed after that mapping.
            String actual = MoonSpireRelics.replacementFor(backpack, id);
            if (!actual.isBlank() && !"accumulated_power".equals(actual) && seen.add(actual)) {
                relics.add(actual);
            }
        }
        // Relic order comes from the player's random rather than run.random, so it does not
        // advance the run's sequence.
        shuffle(relics, new Random(player == null ? System.nanoTime() : player.getRandom().nextLong()));
        return relics;
    }

    private static List<String> shopConsumablePool(DeveloperShopDefinition config, Random random) {
        List<String> ids = new ArrayList<>(config.overrideConsumables()
                ? config.consumableIds()
                : MoonSpireConsumables.definitions().stream().map(definition -> definition.id()).toList());
        shuffle(ids, random);
        return ids;
    }

    private static List<String> shopMaterialPool(DeveloperShopDefinition config, Random random) {
        List<String> ids = new ArrayList<>(config.overrideMaterials()
                ? config.materialIds()
                : DeveloperDataManager.load().materials.stream().map(material -> material.id()).toList());
        shuffle(ids, random);
        return ids;
    }

    /**
     * Fisher-Yates shuffle in place. Without a given random, a fresh unseeded one is used.
     */
    private static <T> void shuffle(List<T> values, Random random) {
        Random source = random == null ? new Random() : random;
        for (int i = values.size() - 1; i > 0; i--) {
            Collections.swap(values, i, source.nextInt(i + 1));
        }
    }

    private static boolean buyShopCard(ServerPlayer player, TowerRun run, PlayerShopState shop, int slot) {
        // An unknown slot or an already sold offer is a silent no-op.
        ShopCardOffer offer = shop.card(slot);
        if (offer == null || offer.sold) {
            return false;
        }
        // Gold is taken before the card is granted. If the player cannot pay, nothing is added and
        // the offer stays unsold.
        if (!spendGold(run, player.getUUID(), offer.price)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
            return false;
        }
        // Copy, add, then store, so the attachment is replaced as a whole.
        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS.get()).copy();
        data.addCard(offer.card.copyForBattle());
        player.setData(ModAttachments.PLAYER_CARDS.get(), data);
        offer.sold = true;
        return true;
    }

    private static boolean buyShopItem(ServerPlayer player, TowerRun run, List<ShopItemOffer> offers, int slot,
                                       ShopItemKind kind) {
        ShopItemOffer offer = offers.stream().filter(item -> item.slot == slot).findFirst().orElse(null);
        if (offer == null || offer.sold) {
            return false;
        }
        // Same order as card purchases: pay first, then grant, then mark sold.
        if (!spendGold(run, player.getUUID(), offer.price)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
            return false;
        }
        switch (kind) {
            case RELIC -> BattleManager.grantRelicReward(player, offer.id);
            case CONSUMABLE -> BattleManager.grantConsumableReward(player, offer.id, offer.amount);
            case MATERIAL -> BattleManager.grantMaterialReward(player, offer.id, offer.amount);
        }
        offer.sold = true;
        return true;
    }

    private static void maybeCompleteShopRoom(TowerRun run) {
        if (run == null || run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null
                || run.selectedEncounter.roomType() != DeveloperRoomType.SHOP) {
            return;
        }
        Set<UUID> onlineIds = onlineMemberIds(onlineMembers(run));
        // With nobody online the room is not completed, even though containsAll would be true for
        // an empty set.
        if (!onlineIds.isEmpty() && run.shopLeftPlayers.containsAll(onlineIds)) {
            completeNonBattleRoom(run);
        }
    }

    private enum ShopItemKind {
        RELIC,
        CONSUMABLE,
        MATERIAL
    }

    /**
     * Enemies are discarded before the victory check, so a lost room is cleared the same way as a
     * won one.
     */
    public static void onBattleFinished(
            UUID runId,
            boolean victory,
            Map<UUID, Float> playerHealths,
            List<MonsterRewardPool> monsterRewardPools
    ) {
        TowerRun run = RUNS.get(runId);
        if (run == null) {
            return;
        }
        run.currentEnemies.forEach(entity -> {
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
            }
        });
        run.currentEnemies.clear();
        // The group key is blanked without touching encounteredRoomGroups, so a finished group
        // stays recorded. Compare onTowerBattlePaused, which removes it.
        run.currentEncounteredGroupKey = "";
        if (!victory) {
            endRun(run, false, true);
            return;
        }
        // Health from the battle is stored before advanceAfterRoom, so the next room starts with
        // the clamped values.
        for (Map.Entry<UUID, Float> entry : playerHealths.entrySet()) {
            run.towerHealth.put(entry.getKey(), clampTowerHealth(run, entry.getKey(), entry.getValue()));
        }
        advanceAfterRoom(run);
        // The completion check runs after advancing, so clearing the last room ends the run as a
        // win and opens no reward screen.
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }
        run.phase = TowerPhase.REWARD;
        // Only players who actually get reward pages are added below. A player with no pages is
        // never waited on.
        run.pendingRewardPlayers.clear();
        List<ServerPlayer> members = onlineMembers(run);
        for (ServerPlayer player : members) {
            List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>(
                    BattleManager.rewardPages(player, monsterRewardPools)
            );
            pages.addAll(monsterGoldRewardPages(player, run, monsterRewardPools));
            // The exclusive reward is applied after the monster and gold pages and before the
            // room's post-battle pages. This keeps the page order fixed for every player.
            applyExclusiveBattleReward(player, run, pages);
            pages.addAll(roomPostBattleRewardPages(player, run));
            if (pages.isEmpty()) {
                continue;
            }
            UUID rewardId = UUID.randomUUID();
            REWARDS.put(rewardId, new PendingTowerReward(run.id, player.getUUID(), pages));
            run.pendingRewardPlayers.add(player.getUUID());
            PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(rewardId, pages));
        }
        // With no member online the run stays in REWARD and nothing is synced.
        if (members.isEmpty()) {
            return;
        }
        // A full sync is sent only when the run did not advance here.
        if (!maybeAdvanceWaitingRun(run, members)) {
            sync(run, false);
        }
    }

    /**
     * Undoes the room's encounter so it can be fought again. The group key is removed from
     * encounteredRoomGroups, and every pending reward for this run is dropped. No sync is sent
     * from here.
     */
    public static void onTowerBattlePaused(UUID runId, Map<UUID, Float> playerHealths) {
        TowerRun run = RUNS.get(runId);
        if (run == null) {
            return;
        }
        run.currentEnemies.forEach(entity -> {
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
            }
        });
        run.currentEnemies.clear();
        if (!run.currentEncounteredGroupKey.isBlank()) {
            run.encounteredRoomGroups.remove(run.currentEncounteredGroupKey);
            run.currentEncounteredGroupKey = "";
        }
        for (Map.Entry<UUID, Float> entry : playerHealths.entrySet()) {
            run.towerHealth.put(entry.getKey(), clampTowerHealth(run, entry.getKey(), entry.getValue()));
        }
        run.pendingRewardPlayers.clear();
        REWARDS.entrySet().removeIf(entry -> run.id.equals(entry.getValue().runId()));
        run.phase = TowerPhase.ROOM_READY;
    }

    /**
     * There are three cases for an active backup: a lobby backup, a backup whose run no longer
     * exists (restored in full), or a live run (player re-attached to it).
     */
    public static void onLogin(ServerPlayer player) {
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (backup.active()) {
            if (isLobbyBackup(backup)) {
                restoreLobbyLogin(player, backup);
                return;
            }
            TowerRun run = RUNS.get(backup.runId());
            if (run == null) {
                backup.restore(player, true);
                // The backup is written back after restore so its changed state is the one stored
                // on the player.
                player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                LOBBY_PLAYERS.remove(player.getUUID());
                clearTowerPortalContact(player);
                sendLobbySnapshot(player, false, false);
                BattleManager.syncCardData(player);
                player.displayClientMessage(Component.translatable("message.moonspire.tower.restored_backup"), false);
                clearTowerBackpack(player);
                return;
            }
            PLAYER_RUNS.put(player.getUUID(), run.id);
            LOBBY_PLAYERS.remove(player.getUUID());
            // Outside the tower dimension the run's shell is rebuilt. Inside it, only the
            // inventory, game mode and vitals restrictions are re-applied.
            if (!player.level().dimension().equals(TowerRunManager.TOWER_LEVEL)) {
                restoreTowerShell(player, run, false);
            } else {
                sanitizeTowerInventory(player);
                player.setGameMode(GameType.ADVENTURE);
                freezeVanillaVitals(player);
            }
            BattleManager.syncCardData(player);
            BattleManager.syncBackpackData(player);
            sendLobbySnapshot(player, false, false);
            if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
                syncPlayer(run, player, true);
            }
            // Runs after the run sync, so a reward left open before logout is shown again on top
            // of the current state.
            resendPendingTowerReward(player, run);
        }
    }

    /**
     * Only redirects respawns of players whose level is the tower and who have an active backup.
     * If the lobby, level or respawn point is missing, the vanilla respawn is left untouched.
     */
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isTowerLevel(player.level())) {
            return;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (!backup.active()) {
            return;
        }
        if (isLobbyBackup(backup)) {
            LobbyPlacement lobby = ensurePrepLobby(player.server);
            ServerLevel level = player.server.getLevel(TowerRunManager.TOWER_LEVEL);
            if (lobby != null && level != null) {
                Vec3 spawn = spawnPositionForPlayer(level, player, lobby.spawn());
                event.setDimensionTransition(new DimensionTransition(
                        level,
                        spawn,
                        Vec3.ZERO,
                        lobby.spawnYaw(),
                        0.0F,
                        DimensionTransition.DO_NOTHING
                ));
            }
            return;
        }
        TowerRun run = RUNS.get(backup.runId());
        if (run == null) {
            return;
        }
        ServerLevel level = towerLevel(run);
        Vec3 respawnPos = towerRespawnPosition(run);
        if (level != null && respawnPos != null) {
            event.setDimensionTransition(new DimensionTransition(
                    level,
                    spawnPositionForPlayer(level, player, respawnPos),
                    Vec3.ZERO,
                    towerRespawnYaw(run),
                    0.0F,
                    DimensionTransition.DO_NOTHING
            ));
        }
    }

    public static void onLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearTowerPortalContact(player);
        TowerRun run = activeRun(player);
        if (run != null) {
            // The logging-out player is excluded from the member list, so a run that was waiting
            // only on them can advance.
            maybeAdvanceWaitingRun(run, onlineMembers(run, player.getUUID()));
        }
    }

    /**
     * The backup is copied onto the new player object before anything else, so every branch below
     * works on the new player's own copy.
     */
    public static void onClone(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        if (oldPlayer == null || newPlayer == null) {
            return;
        }
        TowerPlayerBackup oldBackup = oldPlayer.getData(ModAttachments.TOWER_BACKUP.get());
        if (!oldBackup.active()) {
            return;
        }
        TowerPlayerBackup copiedBackup = oldBackup.copy();
        newPlayer.setData(ModAttachments.TOWER_BACKUP.get(), copiedBackup);
        clearTowerPortalContact(oldPlayer);
        clearTowerPortalContact(newPlayer);
        if (isLobbyBackup(oldBackup)) {
            LobbyPlacement lobby = ensurePrepLobby(newPlayer.server);
            // The player is re-added to LOBBY_PLAYERS only when the shell restore succeeds. On
            // failure they are left out of the lobby.
            if (lobby != null && restoreLobbyShell(newPlayer, lobby, true, 0, 1)) {
                LOBBY_PLAYERS.add(newPlayer.getUUID());
                PacketDistributor.sendToPlayer(newPlayer, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
                clearTowerBackpack(newPlayer);
                sendLobbySnapshot(newPlayer, true, playerInLobbyTrigger(newPlayer, lobby));
            }
            return;
        }
        TowerRun run = RUNS.get(oldBackup.runId());
        if (run == null) {
            copiedBackup.restore(newPlayer, true);
            newPlayer.setData(ModAttachments.TOWER_BACKUP.get(), copiedBackup);
            LOBBY_PLAYERS.remove(newPlayer.getUUID());
            clearTowerPortalContact(newPlayer);
            sendLobbySnapshot(newPlayer, false, false);
            BattleManager.syncCardData(newPlayer);
            clearTowerBackpack(newPlayer);
            return;
        }
        PLAYER_RUNS.put(newPlayer.getUUID(), run.id);
        LOBBY_PLAYERS.remove(newPlayer.getUUID());
        restoreTowerShell(newPlayer, run, false);
        BattleManager.syncCardData(newPlayer);
        BattleManager.syncBackpackData(newPlayer);
        sendLobbySnapshot(newPlayer, false, false);
        syncPlayer(run, newPlayer, true);
    }

    public static boolean isTowerLevel(Level level) {
        return level != null && level.dimension().equals(TOWER_LEVEL);
    }

    private static TowerDropCleanupStats cleanupTowerDrops(MinecraftServer server) {
        if (server == null) {
            return TowerDropCleanupStats.missingLevel();
        }
        ServerLevel level = server.getLevel(TOWER_LEVEL);
        if (level == null) {
            return TowerDropCleanupStats.missingLevel();
        }
        return cleanupTowerDrops(level);
    }

    private static TowerDropCleanupStats cleanupTowerDrops(ServerLevel level) {
        if (level == null) {
            return TowerDropCleanupStats.missingLevel();
        }
        int scannedEntities = 0;
        int removedEntities = 0;
        // Scans every entity in the tower level and discards the ones matching
        // isBlockedTowerDropEntity. The returned stats count both. Iterates over a copy because
        // entities are discarded inside the loop.
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            scannedEntities++;
            if (isBlockedTowerDropEntity(entity)) {
                entity.discard();
                removedEntities++;
            }
        }
        return new TowerDropCleanupStats(true, scannedEntities, removedEntities);
    }

    private static PortalContactTickStats tickTowerPortalContacts(MinecraftServer server) {
        int contactsBefore = PORTAL_CONTACTS.size();
        if (server == null || PORTAL_CONTACTS.isEmpty()) {
            return new PortalContactTickStats(contactsBefore, PORTAL_CONTACTS.size());
        }
        // Iterates a copy because entries are removed inside the loop. Offline players lose their
        // contact entry.
        for (UUID playerId : List.copyOf(PORTAL_CONTACTS.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null || player.hasDisconnected()) {
                PORTAL_CONTACTS.remove(playerId);
                continue;
            }
            PortalContactState state = PORTAL_CONTACTS.get(playerId);
            if (state == null) {
                continue;
            }
            BlockPos touchingPos = touchingTowerPortalContactPos(player);
            boolean touching = touchingPos != null;
            // A true result from tick means the contact is finished and its entry is dropped.
            if (state.tick(player, player.level().dimension(), touching, touchingPos)) {
                PORTAL_CONTACTS.remove(playerId);
            }
        }
        return new PortalContactTickStats(contactsBefore, PORTAL_CONTACTS.size());
    }

    private static boolean isTouchingTowerPortal(ServerPlayer player) {
        return touchingTowerPortalPos(player) != null;
    }

    // Prefers a portal whose shape intersects the player, falling back to any portal block in the bounds.
    private static BlockPos touchingTowerPortalContactPos(ServerPlayer player) {
        BlockPos portalPos = touchingTowerPortalPos(player);
        return portalPos == null ? touchingTowerPortalBlockPos(player) : portalPos;
    }

    private static BlockPos towerPortalContactPos(ServerPlayer player, BlockPos portalPos) {
        if (isTowerPortalBlock(player, portalPos)) {
            return portalPos.immutable();
        }
        return touchingTowerPortalContactPos(player);
    }

    private static BlockPos touchingTowerPortalPos(ServerPlayer player) {
        return touchingTowerPortalPos(player, null);
    }

    private static BlockPos touchingTowerPortalPos(ServerPlayer player, BlockPos preferredPortalPos) {
        if (player == null || player.level() == null) {
            return null;
        }
        // AABB.intersects uses strict comparisons, so a player exactly flush with a portal face
        // would not count. The tiny inflation makes touching faces intersect.
        AABB bounds = player.getBoundingBox().inflate(0.00001D);
        BlockPos preferred = touchingTowerPortalShapePos(player, bounds, preferredPortalPos);
        if (preferred != null) {
            return preferred;
        }
        // Flooring both edges gives the inclusive block range. For example, minX 4.7 and maxX 5.3
        // check blocks 4 and 5.
        int minX = Mth.floor(bounds.minX);
        int maxX = Mth.floor(bounds.maxX);
        int minY = Mth.floor(bounds.minY);
        int maxY = Mth.floor(bounds.maxY);
        int minZ = Mth.floor(bounds.minZ);
        int maxZ = Mth.floor(bounds.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = player.level().getBlockState(pos);
                    if (!state.is(ModBlocks.TOWER_PORTAL.get())) {
                        continue;
                    }
                    // Block shapes are relative to the block's corner, so each box is moved to pos
                    // before testing.
                    for (AABB shapeBounds : state.getShape(player.level(), pos).toAabbs()) {
                        if (bounds.intersects(shapeBounds.move(pos))) {
                            // pos is mutable and reused by the loop, so an immutable copy is
                            // returned.
                            return pos.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks only the given position. Null, a non-portal block or null bounds all return null.
     */
    private static BlockPos touchingTowerPortalShapePos(ServerPlayer player, AABB bounds, BlockPos portalPos) {
        if (!isTowerPortalBlock(player, portalPos) || bounds == null) {
            return null;
        }
        BlockState state = player.level().getBlockState(portalPos);
        for (AABB shapeBounds : state.getShape(player.level(), portalPos).toAabbs()) {
            if (bounds.intersects(shapeBounds.move(portalPos))) {
                return portalPos.immutable();
            }
        }
        return null;
    }

    private static boolean isTowerPortalBlock(ServerPlayer player, BlockPos portalPos) {
        return player != null && player.level() != null
                && portalPos != null
                && player.level().getBlockState(portalPos).is(ModBlocks.TOWER_PORTAL.get());
    }

    /**
     * Unlike touchingTowerPortalPos, this ignores block shapes and accepts any portal block in the
     * overlapped cells.
     */
    private static BlockPos touchingTowerPortalBlockPos(ServerPlayer player) {
        if (player == null || player.level() == null) {
            return null;
        }
        AABB bounds = player.getBoundingBox().inflate(0.00001D);
        int minX = Mth.floor(bounds.minX);
        int maxX = Mth.floor(bounds.maxX);
        int minY = Mth.floor(bounds.minY);
        int maxY = Mth.floor(bounds.maxY);
        int minZ = Mth.floor(bounds.minZ);
        int maxZ = Mth.floor(bounds.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    if (player.level().getBlockState(pos).is(ModBlocks.TOWER_PORTAL.get())) {
                        return pos.immutable();
                    }
                }
            }
        }
        return null;
    }

    private static void markTowerPortalLocked(ServerPlayer player) {
        markTowerPortalLocked(player, touchingTowerPortalContactPos(player));
    }

    private static void markTowerPortalLocked(ServerPlayer player, BlockPos portalPos) {
        markTowerPortalLocked(player, player != null && player.level() != null ? player.level().dimension() : null, portalPos);
    }

    /**
     * Without a dimension, nothing is recorded. A null portalPos is still stored in the locked
     * state.
     */
    private static void markTowerPortalLocked(ServerPlayer player, ResourceKey<Level> dimension, BlockPos portalPos) {
        if (player == null || dimension == null) {
            return;
        }
        PORTAL_CONTACTS.put(player.getUUID(), PortalContactState.locked(dimension, portalPos));
    }

    private static void clearTowerPortalContact(ServerPlayer player) {
        if (player != null) {
            PORTAL_CONTACTS.remove(player.getUUID());
        }
    }

    private static boolean prepLobbyReady() {
        return currentServerTick() >= prepLobbyStableAfterTick;
    }

    private static long currentServerTick() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? 0L : server.getTickCount();
    }

    private static String generatedAreaTargetSummary(Collection<ServerPlayer> players) {
        return "players=" + (players == null ? 0 : players.size());
    }

    private static LobbyTickStats tickLobbyPlayers(MinecraftServer server) {
        int initialLobbyPlayers = LOBBY_PLAYERS.size();
        int snapshotSends = 0;
        if (server == null) {
            return new LobbyTickStats(initialLobbyPlayers, LOBBY_PLAYERS.size(), snapshotSends);
        }
        // Membership is repaired before the empty check, so players added by the repair are
        // handled in this tick.
        repairLobbyPlayerMembership(server);
        if (LOBBY_PLAYERS.isEmpty()) {
            return new LobbyTickStats(initialLobbyPlayers, LOBBY_PLAYERS.size(), snapshotSends);
        }
        LobbyPlacement lobby = ensurePrepLobby(server);
        // Iterates a copy because players are removed from LOBBY_PLAYERS inside the loop.
        for (UUID playerId : List.copyOf(LOBBY_PLAYERS)) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null || player.hasDisconnected()) {
                LOBBY_PLAYERS.remove(playerId);
                PENDING_LOBBY_RESTORES.remove(playerId);
                continue;
            }
            PendingLobbyRestore pendingLobbyRestore = PENDING_LOBBY_RESTORES.get(playerId);
            if (pendingLobbyRestore != null) {
                // A pending restore waits here until the lobby is ready. The player stays in both
                // collections until then.
                if (!prepLobbyReady()) {
                    continue;
                }
                PENDING_LOBBY_RESTORES.remove(playerId);
                // On failure the player leaves the lobby, and a backup captured for this restore
                // is cleared rather than restored.
                if (lobby == null || !restoreLobbyShell(player, lobby, true, 0, 1)) {
                    TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
                    if (pendingLobbyRestore.capturedBackup() && backup.active()) {
                        backup.clear();
                        player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                    }
                    LOBBY_PLAYERS.remove(playerId);
                    clearTowerPortalContact(player);
                    sendLobbySnapshot(player, false, false);
                    snapshotSends++;
                    continue;
                }
                clearTowerBackpack(player);
                sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
                snapshotSends++;
                continue;
            }
            // Players editing rooms in the editor level are skipped entirely. They keep their
            // lobby membership but get no restrictions or snapshots.
            if (TowerRoomEditorManager.hasEditorSession(player)
                    && TowerRoomEditorManager.isEditorLevel(player.level())) {
                continue;
            }
            // Leaving the tower dimension ends lobby membership. A lobby backup is restored with
            // false here, unlike the true used for orphaned run backups.
            if (!isTowerLevel(player.level())) {
                LOBBY_PLAYERS.remove(playerId);
                clearTowerPortalContact(player);
                sendLobbySnapshot(player, false, false);
                snapshotSends++;
                TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
                if (isLobbyBackup(backup)) {
                    backup.restore(player, false);
                    player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                    BattleManager.syncCardData(player);
                }
                continue;
            }
            if (lobby != null && shouldRescueFallenLobbyPlayer(player, lobby)) {
                teleportToLobby(player, lobby, 0, 1);
            }
            sanitizeTowerInventory(player);
            freezeVanillaVitals(player);
            // The mode is set only when it differs, so it is not reset every tick.
            if (player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
                player.setGameMode(GameType.ADVENTURE);
            }
            clearPlayerCardsIfNeeded(player);
            // Starting requires all four: a lobby exists, the player stands in the trigger box,
            // the player has no active run, and the player is not in battle.
            boolean canStart = lobby != null
                    && playerInLobbyTrigger(player, lobby)
                    && activeRun(player) == null
                    && !BattleManager.isInBattle(player);
            sendLobbySnapshot(player, true, canStart);
            snapshotSends++;
        }
        return new LobbyTickStats(initialLobbyPlayers, LOBBY_PLAYERS.size(), snapshotSends);
    }

    private static void repairLobbyPlayerMembership(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == null || player.hasDisconnected()) {
                continue;
            }
            TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
            if (TowerRoomEditorManager.hasEditorSession(player)) {
                continue;
            }
            // Players with a lobby backup who are in the tower or a battle are neither added nor
            // removed here. Editor sessions are skipped above.
            if (isLobbyBackup(backup) && !isInTower(player) && !BattleManager.isInBattle(player)) {
                LOBBY_PLAYERS.add(player.getUUID());
                continue;
            }
            if (!isLobbyBackup(backup)) {
                LOBBY_PLAYERS.remove(player.getUUID());
            }
        }
    }

    private static boolean playerInLobbyTrigger(ServerPlayer player, LobbyPlacement lobby) {
        if (player == null || lobby == null || !isTowerLevel(player.level())) {
            return false;
        }
        // The trigger is widened by 0.25 blocks so a player standing at its edge still counts.
        return lobby.triggerBox().inflate(0.25).intersects(player.getBoundingBox());
    }

    private static boolean isBlockedTowerDropEntity(Entity entity) {
        return entity instanceof ExperienceOrb
                || entity instanceof ItemEntity && !isAllowedTowerDrop(entity);
    }

    private static boolean shouldRescueFallenLobbyPlayer(ServerPlayer player, LobbyPlacement lobby) {
        if (player == null || lobby == null || !isTowerLevel(player.level())) {
            return false;
        }
        // A lobby player more than 24 blocks below the lobby spawn counts as fallen.
        return player.getY() < lobby.spawn().y - VOID_RESCUE_MARGIN;
    }

    public static boolean rescueTowerPlayer(ServerPlayer player) {
        if (player == null || !isTowerLevel(player.level())) {
            return false;
        }
        // Lobby players are restored to the prep lobby shell. Everyone else needs an active run
        // with a backup to be rescued.
        if (isInTowerLobby(player)) {
            LobbyPlacement lobby = ensurePrepLobby(player.server);
            if (lobby == null) {
                return false;
            }
            restoreLobbyShell(player, lobby, true, 0, 1);
            sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
            return true;
        }
        TowerRun run = activeRunWithBackup(player);
        if (run == null) {
            return false;
        }
        rescueTowerPlayer(player, run);
        return true;
    }

    private static RunTickStats tickRun(TowerRun run) {
        List<ServerPlayer> onlineMembers = onlineMembers(run);
        RunTickStats stats = new RunTickStats(onlineMembers.size(), run.phase);
        for (ServerPlayer player : onlineMembers) {
            // Fallen players are rescued only when no generated area is pending. While one is
            // pending, the teleport that ends the wait places them.
            if (run.pendingArea == null) {
                if (shouldRescueFallenTowerPlayer(player, run)) {
                    rescueTowerPlayer(player, run);
                    continue;
                }
            }
            freezeVanillaVitals(player);
            if (player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
                player.setGameMode(GameType.ADVENTURE);
            }
        }
        // The order matters. Vitals and adventure mode are enforced above even while waiting. Then
        // a pending area, a queued room and a waiting advance each end the tick before any room
        // logic runs.
        if (tickRunGeneratedArea(run, onlineMembers)) {
            return stats;
        }
        if (run.pendingRoomGeneration != null) {
            return stats;
        }
        if (maybeAdvanceWaitingRun(run, onlineMembers)) {
            return stats;
        }
        if (onlineMembers.isEmpty()) {
            return stats;
        }
        // Shop merchants are normalized on every tick while the shop room is ready.
        if (run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.SHOP) {
            normalizeCurrentShopMerchants(run, towerLevel(run));
        }
        if (run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE) {
            tickCampfireRoom(run, onlineMembers);
        } else if (run.phase == TowerPhase.ROOM_READY && run.triggerBox != null) {
            // The first online member whose position lies inside the trigger box starts the
            // battle. Only the feet position is tested, not the bounding box.
            ServerPlayer trigger = onlineMembers.stream()
                    .filter(player -> run.triggerBox.contains(player.position()))
                    .findFirst()
                    .orElse(null);
            if (trigger != null) {
                startRoomBattle(run, onlineMembers, trigger);
            }
        }
        return stats;
    }

    private static BlockBatchUpdate.GeneratedAreaStats generateStartRoom(TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null) {
            return BlockBatchUpdate.GeneratedAreaStats.empty();
        }
        BlockPos center = lobbyOrigin(run);
        run.startOrigin = center;
        DeveloperRoomDefinition startRoom = resolveConfiguredRoom(
                run.towerDefinition.startRoomId(),
                DeveloperRoomType.START,
                TowerRoomTemplate.defaultStartRoom()
        );
        TowerRoomTemplate.Placement placement;
        BlockBatchUpdate.GeneratedAreaStats stats;
        // The batch is closed even if generation throws. Stats are read before it closes.
        try (BlockBatchUpdate batch = beginBlockBatch(level)) {
            placement = TowerRoomTemplate.generateDeveloperRoom(level, center, startRoom, batch, true);
            stats = batch.stats();
        }
        run.startSpawnPos = placement.playerSpawn();
        run.startSpawnYaw = placement.playerSpawnYaw();
        return stats;
    }

    private static RoomGenerationPlan prepareSelectedRoomGeneration(TowerRun run, String nodeId) {
        ServerLevel level = towerLevel(run);
        if (level == null || run == null) {
            return RoomGenerationPlan.failure();
        }
        BlockPos origin = roomOriginForNode(run, nodeId);
        // roomOrigin is overwritten even with null, so a failed lookup leaves no stale origin.
        run.roomOrigin = origin;
        if (origin == null) {
            // Merchant spawns are cleared on every failure path, so no spawns from the old room
            // survive.
            run.merchantSpawnPositions.clear();
            return RoomGenerationPlan.failure();
        }
        // Old merchants are discarded before room selection, so a failed selection leaves none
        // from the previous room.
        discardMerchants(run);
        DeveloperRoomDefinition room = selectRoomDefinition(run, nodeId, level);
        if (room == null) {
            run.merchantSpawnPositions.clear();
            return RoomGenerationPlan.failure();
        }
        TowerRoomTemplate.Placement placement = TowerRoomTemplate.describeDeveloperRoom(origin, room);
        return new RoomGenerationPlan(true, origin, room, placement);
    }

    private static DeveloperRoomDefinition selectRoomDefinition(TowerRun run, String nodeId, ServerLevel level) {
        Encounter encounter = run == null ? null : run.selectedEncounter;
        if (encounter == null) {
            run.selectedRoom = DeveloperDefaultData.defaultBattleRoom();
            return run.selectedRoom;
        }
        List<DeveloperRoomDefinition> candidates = DeveloperDataManager.candidateRooms(
                run.towerDefinition,
                encounter.roomType(),
                encounter.towerLayer(),
                encounter.allowedRoomIds()
        );
        if (encounter.roomType() == DeveloperRoomType.BATTLE) {
            candidates = candidates.stream()
                    .filter(room -> roomHasUnusedMonsterGroups(run, room, level))
                    .toList();
            // When filtering removed every configured battle room but some existed, this returns
            // null instead of the default battle room. The plan then fails and the run ends.
            if (candidates.isEmpty() && !DeveloperDataManager.candidateRooms(
                    run.towerDefinition,
                    encounter.roomType(),
                    encounter.towerLayer(),
                    encounter.allowedRoomIds()
            ).isEmpty()) {
                run.selectedRoom = null;
                return null;
            }
        }
        DeveloperRoomDefinition selected = candidates.isEmpty()
                ? null
                : candidates.get(Math.floorMod(nodeId.hashCode() ^ run.random.nextInt(), candidates.size()));
        if (selected != null) {
            run.selectedRoom = selected;
            return selected;
        }
        run.selectedRoom = null;
        // With no candidate at all, a battle encounter still gets the default room only if unused
        // monster groups remain for a null room.
        if (encounter.roomType() == DeveloperRoomType.BATTLE && !roomHasUnusedMonsterGroups(run, null, level)) {
            return null;
        }
        DeveloperRoomDefinition fallback = switch (encounter.roomType()) {
            case SHOP -> DeveloperDefaultData.defaultShopRoom();
            case CHEST -> TowerRoomTemplate.defaultChestRoom();
            case CAMPFIRE -> DeveloperDefaultData.defaultCampfireRoom();
            default -> DeveloperDefaultData.defaultBattleRoom();
        };
        run.selectedRoom = fallback;
        return fallback;
    }

    private static boolean teleportMembersToLobby(TowerRun run) {
        return teleportPlayersToLobby(onlineMembers(run), run);
    }

    private static boolean teleportPlayersToLobby(List<ServerPlayer> players, TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null || run == null) {
            return false;
        }
        Vec3 spawn = run.startSpawnPos;
        // Without a recorded spawn, this uses the centre of the block above the lobby origin.
        if (spawn == null) {
            BlockPos center = lobbyOrigin(run);
            spawn = new Vec3(center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5);
        }
        return teleportPlayersToFormation(level, spawn, run.startSpawnYaw, players, LOBBY_PLAYER_FORMATION_SPACING);
    }

    private static boolean teleportMemberToLobby(TowerRun run, ServerPlayer player, int index, int players) {
        ServerLevel level = towerLevel(run);
        if (level == null || run == null || player == null) {
            return false;
        }
        Vec3 spawn = run.startSpawnPos;
        if (spawn == null) {
            BlockPos center = lobbyOrigin(run);
            spawn = new Vec3(center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5);
        }
        // Members are spread sideways around the spawn, 1.2 blocks apart. With 3 players, indices
        // 0, 1 and 2 get offsets of -1.2, 0 and 1.2. The max calls keep a negative index or zero
        // count from shifting the line.
        double lateral = (Math.max(0, index) - (Math.max(1, players) - 1) / 2.0) * LOBBY_PLAYER_FORMATION_SPACING;
        return teleportPlayerToSafePosition(level, player, horizontalOffset(spawn, run.startSpawnYaw, lateral), run.startSpawnYaw);
    }

    private static void scheduleRunAreaReady(
            TowerRun run,
            String kind,
            boolean openScreen,
            BlockBatchUpdate.GeneratedAreaStats stats,
            Collection<ServerPlayer> targetPlayers
    ) {
        if (run == null) {
            return;
        }
        run.pendingArea = new PendingGeneratedArea(
                kind,
                currentServerTick(),
                GENERATED_AREA_STABLE_TICKS,
                openScreen,
                stats,
                targetPlayers == null ? 0 : targetPlayers.size()
        );
        if (MoonSpirePerfDiagnostics.enabled()) {
            MoonSpirePerfDiagnostics.log("server.tower.generatedArea.pending", "kind=" + kind + " run=" + run.id + " stableTicks=4 " + run.pendingArea.statsSummary());
        }
    }

    private static boolean tickRunGeneratedArea(TowerRun run, List<ServerPlayer> onlineMembers) {
        if (run == null || run.pendingArea == null) {
            return false;
        }
        // While the generated area waits out its stable ticks, returning true makes tickRun skip
        // votes, triggers and battles. Generated at tick 100 with 4 stable ticks, it is ready from
        // tick 104.
        if (!run.pendingArea.ready(currentServerTick())) {
            return true;
        }
        PendingGeneratedArea pending = run.pendingArea;
        // The pending area is cleared before teleporting, so a teleport failure that ends the run
        // does not also replay this area on the next tick.
        run.pendingArea = null;
        if (MoonSpirePerfDiagnostics.enabled()) {
            MoonSpirePerfDiagnostics.log("server.tower.generatedArea.ready", "kind=" + pending.kind() + " run=" + run.id + " waitedTicks=" + (currentServerTick() - pending.generatedTick()) + " " + pending.statsSummary());
        }
        boolean success = true;
        if (PendingGeneratedArea.START_ROOM.equals(pending.kind())) {
            success = teleportMembersToLobby(run);
            if (success) {
                sync(run, pending.openScreen());
            }
        } else if (PendingGeneratedArea.ROUTE_ROOM.equals(pending.kind())) {
            // The phase becomes ROOM_READY before the teleport, so the room's trigger is live as
            // soon as members arrive.
            run.phase = TowerPhase.ROOM_READY;
            success = teleportMembersToRoom(run);
            if (success) {
                sync(run, pending.openScreen());
            }
        }
        if (!success) {
            endRun(run, false, true);
        } else if (PendingGeneratedArea.ROUTE_ROOM.equals(pending.kind())) {
            // The previous room is queued for cleanup only after members entered the new one
            // successfully.
            enqueueCompletedRoomCleanup(run, towerLevel(run), "old_room_after_route_enter");
        }
        return true;
    }

    private static BlockPos lobbyOrigin(TowerRun run) {
        return lobbyOrigin(run.baseX);
    }

    private static BlockPos lobbyOrigin(int baseX) {
        // Every lobby sits at y 96 and z -96. Runs are separated only by baseX.
        return new BlockPos(baseX, LOBBY_Y, -96);
    }

    private static void settleVote(TowerRun run) {
        List<String> available = run.availableNodeIds();
        Map<String, Integer> counts = voteCounts(run);
        // Starting below zero lets a node with no votes still win, so some node is always chosen
        // when any is available. Ties are broken with the run's random.
        int best = -1;
        List<String> winners = new ArrayList<>();
        for (String nodeId : available) {
            int value = counts.getOrDefault(nodeId, 0);
            if (value > best) {
                best = value;
                winners.clear();
                winners.add(nodeId);
            } else if (value == best) {
                winners.add(nodeId);
            }
        }
        // With no available nodes, the votes are kept and nothing is scheduled.
        if (winners.isEmpty()) {
            return;
        }
        String selected = winners.get(run.random.nextInt(winners.size()));
        run.votes.clear();
        run.currentNodeId = selected;
        run.selectedEncounter = run.route.encounter(selected);
        scheduleRouteRoomGeneration(run, selected);
    }

    private static void scheduleStartRoomGeneration(TowerRun run, ServerLevel level, Collection<ServerPlayer> targetPlayers) {
        if (run == null || level == null) {
            if (run != null) {
                endRun(run, false, true);
            }
            return;
        }
        // Players are captured as UUIDs and resolved again when generation completes, so anyone
        // who disconnected meanwhile is dropped.
        List<UUID> targetIds = targetPlayers == null
                ? List.of()
                : targetPlayers.stream()
                        .filter(Objects::nonNull)
                        .map(Entity::getUUID)
                        .toList();
        // Old blocks in the lobby area are cleared before the start room is generated. The
        // callback may fire after the run has ended, hence the RUNS check.
        enqueueRequiredGenerationCleanup(level, "start_room:" + run.id, List.of(generationArea(lobbyOrigin(run))), () -> {
            if (!RUNS.containsKey(run.id)) {
                return;
            }
            enqueueStartRoomGeneration(run, targetIds);
        });
    }

    private static void scheduleRouteRoomGeneration(TowerRun run, String selected) {
        ServerLevel level = towerLevel(run);
        if (run == null || selected == null || selected.isBlank() || level == null) {
            if (run != null) {
                endRun(run, false, true);
            }
            return;
        }
        // Set before sync and cleanup so tickRun's early return holds the run while the room is
        // queued. The node id is what stale callbacks are compared against.
        run.pendingRoomGeneration = new PendingRoomGeneration(selected);
        sync(run, false);
        enqueueRequiredGenerationCleanup(level, "route_room:" + run.id + ":" + selected, routeStepGenerationAreas(run, selected), () -> {
            // This callback runs later, after cleanup finishes. It goes on only if the run still
            // exists and is still waiting on this same node. Otherwise a newer vote or an ended
            // run has replaced it.
            if (!RUNS.containsKey(run.id) || run.pendingRoomGeneration == null || !selected.equals(run.pendingRoomGeneration.nodeId())) {
                return;
            }
            enqueueRouteRoomGeneration(run, selected);
        });
    }

    private static void enqueueStartRoomGeneration(TowerRun run, List<UUID> targetIds) {
        ServerLevel level = towerLevel(run);
        if (run == null || level == null) {
            if (run != null) {
                endRun(run, false, true);
            }
            return;
        }
        DeveloperRoomDefinition startRoom = resolveConfiguredRoom(
                run.towerDefinition.startRoomId(),
                DeveloperRoomType.START,
                TowerRoomTemplate.defaultStartRoom()
        );
        BlockPos origin = lobbyOrigin(run);
        run.startOrigin = origin;
        TowerRoomTemplate.Placement placement = TowerRoomTemplate.describeDeveloperRoom(origin, startRoom);
        ROOM_GENERATIONS.add(RoomGenerationTask.create(level, "start_room:" + run.id, origin, startRoom, placement, () -> RUNS.containsKey(run.id), generation -> {
            if (!RUNS.containsKey(run.id)) {
                return;
            }
            if (!generation.success()) {
                endRun(run, false, true);
                return;
            }
            TowerRoomTemplate.Placement generatedPlacement = generation.placement();
            run.startSpawnPos = generatedPlacement.playerSpawn();
            run.startSpawnYaw = generatedPlacement.playerSpawnYaw();
            // The phase becomes MAP only once the start room exists. Members are moved there after
            // the stable wait.
            run.phase = TowerPhase.MAP;
            scheduleRunAreaReady(run, PendingGeneratedArea.START_ROOM, true, generation.stats(), onlineMembersById(targetIds));
        }));
    }

    private static void enqueueRouteRoomGeneration(TowerRun run, String selected) {
        ServerLevel level = towerLevel(run);
        if (run == null || selected == null || selected.isBlank() || level == null) {
            if (run != null) {
                endRun(run, false, true);
            }
            return;
        }
        RoomGenerationPlan plan = prepareSelectedRoomGeneration(run, selected);
        if (!plan.success()) {
            // The pending marker is cleared before ending the run, so no later callback for this
            // node passes its guard.
            run.pendingRoomGeneration = null;
            endRun(run, false, true);
            return;
        }
        // The liveness check passed to the task repeats the callback's guard below, so the task
        // and its completion agree on when the work still belongs to this run.
        ROOM_GENERATIONS.add(RoomGenerationTask.create(level, "route_room:" + run.id + ":" + selected, plan.origin(), plan.room(), plan.placement(), () -> RUNS.containsKey(run.id) && run.pendingRoomGeneration != null && selected.equals(run.pendingRoomGeneration.nodeId()), generation -> {
            if (!RUNS.containsKey(run.id) || run.pendingRoomGeneration == null || !selected.equals(run.pendingRoomGeneration.nodeId())) {
                return;
            }
            // The pending marker is cleared before the success check, so a failed generation
            // cannot leave tickRun returning early forever while endRun tears the run down.
            run.pendingRoomGeneration = null;
            if (!generation.success()) {
                endRun(run, false, true);
                return;
            }
            finishSelectedRoomGeneration(run, selected, generation.placement());
            scheduleRunAreaReady(run, PendingGeneratedArea.ROUTE_ROOM, false, generation.stats(), onlineMembers(run));
        }));
    }

    private static List<ServerPlayer> onlineMembersById(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : ids) {
            ServerPlayer player = id == null ? null : server.getPlayerList().getPlayer(id);
            if (player != null && !player.hasDisconnected()) {
                players.add(player);
            }
        }
        return players;
    }

    private static RoomGenerationResult generateSelectedRoom(TowerRun run, String nodeId) {
        ServerLevel level = towerLevel(run);
        if (level == null || run == null) {
            return RoomGenerationResult.failure();
        }
        RoomGenerationPlan plan = prepareSelectedRoomGeneration(run, nodeId);
        if (!plan.success()) {
            return RoomGenerationResult.failure();
        }
        BlockBatchUpdate.GeneratedAreaStats stats;
        try (BlockBatchUpdate batch = beginBlockBatch(level)) {
            TowerRoomTemplate.generateDeveloperRoom(level, plan.origin(), plan.room(), batch, true);
            stats = batch.stats();
        }
        finishSelectedRoomGeneration(run, nodeId, plan.placement());
        return new RoomGenerationResult(true, stats);
    }

    private record Encounter(
            String key,
            int towerLayer,
            int stepInLayer,
            int absoluteStep,
            DeveloperRoomType roomType,
            String roomTemplateKey,
            List<String> allowedRoomIds
    ) {
        /**
         * Normalizes input so an Encounter is always usable. Layer and step values below 1 become
         * 1, a null room type becomes BATTLE, and a null or blank template becomes "stone_arena".
         * The room-id list is copied into an immutable list, with null giving an empty one.
         */
        private Encounter {
            key = key == null ? "" : key;
            towerLayer = Math.max(1, towerLayer);
            stepInLayer = Math.max(1, stepInLayer);
            absoluteStep = Math.max(1, absoluteStep);
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            roomTemplateKey = roomTemplateKey == null || roomTemplateKey.isBlank()
                    ? "stone_arena"
                    : roomTemplateKey;
            allowedRoomIds = List.copyOf(allowedRoomIds == null ? List.of() : allowedRoomIds);
        }
    }

    private record PendingGeneratedArea(
            String kind,
            long generatedTick,
            int stableTicks,
            boolean openScreen,
            BlockBatchUpdate.GeneratedAreaStats stats,
            int targetPlayerCount) {
        private static final String START_ROOM = "start_room";
        private static final String ROUTE_ROOM = "route_room";

        /**
         * Null stats become empty and negative player counts become 0, so statsSummary never sees
         * null.
         */
        private PendingGeneratedArea {
            stats = stats == null ? BlockBatchUpdate.GeneratedAreaStats.empty() : stats;
            targetPlayerCount = Math.max(0, targetPlayerCount);
        }

        /**
         * A negative stableTicks counts as 0. For example, generated at tick 100 with stableTicks
         * 20, the area is ready from tick 120.
         */
        private boolean ready(long currentTick) {
            return currentTick - generatedTick >= Math.max(0, stableTicks);
        }

        private String statsSummary() {
            return stats.summary() + " players=" + targetPlayerCount;
        }
    }

    /**
     * A null node id is stored as an empty string.
     */
    private record PendingRoomGeneration(String nodeId) {
        private PendingRoomGeneration {
            nodeId = nodeId == null ? "" : nodeId;
        }
    }

    private record RoomGenerationPlan(
            boolean success,
            BlockPos origin,
            DeveloperRoomDefinition room,
            TowerRoomTemplate.Placement placement) {
        private static RoomGenerationPlan failure() {
            return new RoomGenerationPlan(false, null, null, null);
        }
    }

    private record RoomGenerationResult(boolean success, BlockBatchUpdate.GeneratedAreaStats stats) {
        private RoomGenerationResult {
            stats = stats == null ? BlockBatchUpdate.GeneratedAreaStats.empty() : stats;
        }

        private static RoomGenerationResult failure() {
            return new RoomGenerationResult(false, BlockBatchUpdate.GeneratedAreaStats.empty());
        }
    }

    /**
     * Applies a finished placement to the run and resets all per-room state, such as campfire,
     * forge, enchant and chest claims, so nothing carries over from the previous room. For a shop
     * room, merchants are cleared from the whole route step and from this room's box before one is
     * spawned. Unregistered leftovers are then swept again, and normalization may spawn a
     * replacement if none survived.
     */
    private static void finishSelectedRoomGeneration(TowerRun run, String nodeId, TowerRoomTemplate.Placement placement) {
        ServerLevel level = towerLevel(run);
        if (run == null || level == null || placement == null) {
            return;
        }

        run.spawnPos = placement.playerSpawn();
        run.monsterSpawnPos = placement.monsterSpawn();
        run.merchantSpawnPositions.clear();
        if (!placement.merchantSpawns().isEmpty()) {
            // Only the first merchant spawn is kept, so a shop room has at most one merchant spawn
            // position and at most one merchant.
            run.merchantSpawnPositions.add(placement.merchantSpawns().getFirst());
        }
        run.spawnYaw = placement.playerSpawnYaw();
        run.monsterSpawnYaw = placement.monsterSpawnYaw();
        run.triggerBox = placement.triggerBox();
        run.campfirePositions.clear();
        run.campfirePositions.addAll(placement.campfirePositions());
        run.campfireHealedPlayers.clear();
        run.campfireForgePlayers.clear();
        run.campfireForgeCraftedPlayers.clear();
        run.campfireForgeCompletedPlayers.clear();
        run.towerEnchantOptions.clear();
        run.chestPositions.clear();
        run.chestPositions.addAll(placement.chestPositions());
        run.claimedChestPositions.clear();
        run.claimedChestPlayers.clear();
        if (run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.SHOP) {
            discardRouteStepMerchants(run, nodeId, level);
            discardRoomMerchants(level, generationBox(run.roomOrigin));
            spawnMerchants(run, level);
            discardUnregisteredRouteStepMerchants(run, nodeId, level);
            normalizeCurrentShopMerchants(run, level, null, true);
        }
    }

    private static void spawnMerchants(TowerRun run, ServerLevel level) {
        if (run == null || level == null || run.merchantSpawnPositions.isEmpty()) {
            return;
        }
        spawnMerchant(run, level, run.merchantSpawnPositions.getFirst());
    }

    private static void spawnMerchant(TowerRun run, ServerLevel level, Vec3 spawnPos) {
        if (run == null || level == null || spawnPos == null) {
            return;
        }
        MerchantEntity merchant = ModEntityTypes.MERCHANT.get().create(level);
        if (merchant == null) {
            return;
        }
        merchant.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, 180.0F, 0.0F);
        merchant.lockPosition(spawnPos.x, spawnPos.y, spawnPos.z);
        merchant.setEditorPreview(false);
        merchant.setYHeadRot(180.0F);
        merchant.setYBodyRot(180.0F);
        merchant.setPersistenceRequired();
        // The merchant is registered only if the level accepted it, so the ids never name an
        // entity that is not in the world.
        if (level.addFreshEntity(merchant)) {
            registerCurrentMerchant(run, merchant);
        }
    }

    private static void discardMerchants(TowerRun run) {
        if (run == null) {
            return;
        }
        run.currentMerchants.forEach(merchant -> {
            if (merchant != null && !merchant.isRemoved()) {
                merchant.discard();
            }
        });
        run.currentMerchants.clear();
        run.currentMerchantIds.clear();
    }

    private static void registerCurrentMerchant(TowerRun run, MerchantEntity merchant) {
        if (run == null) {
            return;
        }
        // Registering replaces the whole list, so at most one merchant is ever registered. Passing
        // null clears the registration.
        run.currentMerchants.clear();
        run.currentMerchantIds.clear();
        if (merchant != null && !merchant.isRemoved()) {
            run.currentMerchants.add(merchant);
            run.currentMerchantIds.add(merchant.getUUID());
        }
    }

    private static void discardRoomMerchants(ServerLevel level, AABB area) {
        if (level == null || area == null) {
            return;
        }
        discardMerchantsInAreas(level, List.of(area), merchant -> true);
    }

    private static void discardUnregisteredRoomMerchants(TowerRun run, ServerLevel level, AABB area) {
        if (run == null || level == null || area == null) {
            return;
        }
        discardMerchantsInAreas(level, List.of(area), merchant -> !run.currentMerchantIds.contains(merchant.getUUID()));
    }

    private static void discardRouteStepMerchants(TowerRun run, String nodeId, ServerLevel level) {
        if (run == null || level == null) {
            return;
        }
        List<AABB> areas = routeStepGenerationAreas(run, nodeId).stream()
                .map(GenerationArea::toAabb)
                .toList();
        discardMerchantsInAreas(level, areas, merchant -> true);
        run.currentMerchants.removeIf(merchant -> merchant == null
                || merchant.isRemoved()
                || merchantInAnyArea(merchant, areas));
        // Ids are rebuilt from the merchants that survived, keeping currentMerchantIds in step
        // with currentMerchants after the area sweep.
        run.currentMerchantIds.clear();
        run.currentMerchants.stream()
                .filter(Objects::nonNull)
                .filter(merchant -> !merchant.isRemoved())
                .map(Entity::getUUID)
                .forEach(run.currentMerchantIds::add);
    }

    private static void discardUnregisteredRouteStepMerchants(TowerRun run, String nodeId, ServerLevel level) {
        if (run == null || level == null) {
            return;
        }
        List<AABB> areas = routeStepGenerationAreas(run, nodeId).stream()
                .map(GenerationArea::toAabb)
                .toList();
        discardMerchantsInAreas(level, areas, merchant -> !run.currentMerchantIds.contains(merchant.getUUID()));
        run.currentMerchants.removeIf(merchant -> merchant == null || merchant.isRemoved());
        // retainAll can only drop ids, so a registered merchant whose entity is not in the list
        // loses its id. No id is added here.
        run.currentMerchantIds.retainAll(run.currentMerchants.stream()
                .filter(Objects::nonNull)
                .filter(merchant -> !merchant.isRemoved())
                .map(Entity::getUUID)
                .collect(Collectors.toSet()));
    }

    private static void discardMerchantsInAreas(ServerLevel level, List<AABB> areas, Predicate<MerchantEntity> predicate) {
        if (level == null || areas == null || areas.isEmpty()) {
            return;
        }
        // Overlapping areas can return the same merchant twice, so UUIDs are deduplicated. All
        // matches are collected before any is discarded.
        Set<UUID> seen = new HashSet<>();
        List<MerchantEntity> merchants = new ArrayList<>();
        for (AABB area : areas) {
            if (area == null) {
                continue;
            }
            for (MerchantEntity merchant : level.getEntitiesOfClass(
                    MerchantEntity.class,
                    area,
                    merchant -> shouldClearRuntimeMerchant(level, merchant)
            )) {
                if (seen.add(merchant.getUUID())) {
                    merchants.add(merchant);
                }
            }
        }
        for (MerchantEntity merchant : merchants) {
            // A null predicate discards every merchant found.
            if (predicate == null || predicate.test(merchant)) {
                merchant.discard();
            }
        }
    }

    private static boolean shouldClearRuntimeMerchant(ServerLevel level, MerchantEntity merchant) {
        if (merchant == null || merchant.isRemoved()) {
            return false;
        }
        // Editor-preview merchants are spared only inside the editor level. Everywhere else every
        // live merchant counts as a runtime merchant.
        return !merchant.editorPreview() || !TowerRoomEditorManager.isEditorLevel(level);
    }

    private static void normalizeCurrentShopMerchants(TowerRun run, ServerLevel level) {
        normalizeCurrentShopMerchants(run, level, null, false);
    }

    private static void normalizeCurrentShopMerchants(TowerRun run, ServerLevel level, MerchantEntity preferred) {
        normalizeCurrentShopMerchants(run, level, preferred, false);
    }

    private static void normalizeCurrentShopMerchants(TowerRun run, ServerLevel level, MerchantEntity preferred, boolean spawnIfMissing) {
        if (run == null
                || level == null
                || run.roomOrigin == null
                || run.selectedEncounter == null
                || run.selectedEncounter.roomType() != DeveloperRoomType.SHOP) {
            return;
        }

        AABB roomArea = generationBox(run.roomOrigin);
        List<MerchantEntity> merchants = currentShopMerchantCandidates(run, level, roomArea, preferred);
        if (merchants.isEmpty()) {
            registerCurrentMerchant(run, null);
            if (spawnIfMissing && !run.merchantSpawnPositions.isEmpty()) {
                spawnMerchant(run, level, run.merchantSpawnPositions.getFirst());
                // The recursive call passes spawnIfMissing=false, so at most one merchant is
                // spawned per call and the recursion stops after one extra pass.
                normalizeCurrentShopMerchants(run, level, null, false);
            }
            return;
        }

        MerchantEntity keeper = chooseCurrentShopMerchant(run, merchants, preferred);
        for (MerchantEntity merchant : merchants) {
            if (merchant != keeper && !merchant.isRemoved()) {
                merchant.discard();
            }
        }

        // The keeper is null when no candidate qualified. All candidates were just discarded, so a
        // fresh merchant is spawned and registered by the follow-up pass.
        if (keeper == null && spawnIfMissing && !run.merchantSpawnPositions.isEmpty()) {
            spawnMerchant(run, level, run.merchantSpawnPositions.getFirst());
            normalizeCurrentShopMerchants(run, level, null, false);
            return;
        }

        registerCurrentMerchant(run, keeper);
    }

    private static List<MerchantEntity> currentShopMerchantCandidates(TowerRun run, ServerLevel level, AABB roomArea, MerchantEntity preferred) {
        if (run == null || level == null || roomArea == null) {
            return List.of();
        }
        Set<UUID> seen = new HashSet<>();
        List<MerchantEntity> merchants = new ArrayList<>();
        for (MerchantEntity merchant : level.getEntitiesOfClass(
                MerchantEntity.class,
                roomArea,
                merchant -> shouldClearRuntimeMerchant(level, merchant)
        )) {
            addCurrentShopMerchantCandidate(level, roomArea, seen, merchants, merchant);
        }
        for (MerchantEntity merchant : run.currentMerchants) {
            addCurrentShopMerchantCandidate(level, roomArea, seen, merchants, merchant);
        }
        addCurrentShopMerchantCandidate(level, roomArea, seen, merchants, preferred);
        // 传入了首选商人或当前没有已登记商人时，再全量扫描世界中的商人作为兜底。
        if (preferred != null || run.currentMerchantIds.isEmpty()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof MerchantEntity merchant) {
                    addCurrentShopMerchantCandidate(level, roomArea, seen, merchants, merchant);
                }
            }
        }
        return merchants;
    }

    private static void addCurrentShopMerchantCandidate(ServerLevel level, AABB roomArea, Set<UUID> seen, List<MerchantEntity> merchants, MerchantEntity merchant) {
        if (level == null || roomArea == null || seen == null || merchants == null || !shouldClearRuntimeMerchant(level, merchant)) {
            return;
        }
        if (!roomArea.contains(merchant.position())) {
            return;
        }
        if (seen.add(merchant.getUUID())) {
            merchants.add(merchant);
        }
    }

    private static MerchantEntity chooseCurrentShopMerchant(TowerRun run, List<MerchantEntity> merchants, MerchantEntity preferred) {
        if (run == null || merchants == null || merchants.isEmpty() || run.merchantSpawnPositions.isEmpty()) {
            return null;
        }
        // A preferred merchant wins only when no merchant is registered yet. It must also be among
        // the candidates and within 1.5 blocks of a spawn, since 2.25 is the squared distance (1.5
        // × 1.5).
        if (preferred != null && !preferred.isRemoved() && !preferred.editorPreview()
                && run.currentMerchantIds.isEmpty()
                && merchants.stream().anyMatch(merchant -> merchant != null && merchant.getUUID().equals(preferred.getUUID()))
                && closestMerchantSpawnDistanceSqr(run, preferred) <= 2.25D) {
            return preferred;
        }

        MerchantEntity registered = null;
        double registeredDistance = Double.MAX_VALUE;
        MerchantEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (MerchantEntity merchant : merchants) {
            if (merchant == null || merchant.isRemoved() || merchant.editorPreview()) {
                continue;
            }
            double distance = closestMerchantSpawnDistanceSqr(run, merchant);
            if (run.currentMerchantIds.contains(merchant.getUUID()) && betterMerchantCandidate(merchant, distance, registered, registeredDistance)) {
                registered = merchant;
                registeredDistance = distance;
            }
            if (distance <= 2.25D && betterMerchantCandidate(merchant, distance, nearest, nearestDistance)) {
                nearest = merchant;
                nearestDistance = distance;
            }
        }

        // A registered merchant is kept however far it has wandered. An unregistered one is
        // adopted only within 1.5 blocks of a spawn. Otherwise this returns null, and the caller
        // discards every candidate.
        return registered != null ? registered : nearest;
    }

    private static boolean betterMerchantCandidate(MerchantEntity candidate, double candidateDistance, MerchantEntity current, double currentDistance) {
        if (candidate == null) {
            return false;
        }
        if (current == null || candidateDistance < currentDistance) {
            return true;
        }
        // Equal distances are broken by the lower UUID, so the same merchant is chosen on every
        // pass.
        return candidateDistance == currentDistance && candidate.getUUID().compareTo(current.getUUID()) < 0;
    }

    private static double closestMerchantSpawnDistanceSqr(TowerRun run, MerchantEntity merchant) {
        if (run == null || merchant == null || run.merchantSpawnPositions.isEmpty()) {
            // MAX_VALUE never passes the 2.25 check, so a run with no spawn positions never adopts
            // an unregistered merchant.
            return Double.MAX_VALUE;
        }
        Vec3 merchantPos = merchant.position();
        double best = Double.MAX_VALUE;
        for (Vec3 spawnPos : run.merchantSpawnPositions) {
            if (spawnPos != null) {
                best = Math.min(best, merchantPos.distanceToSqr(spawnPos));
            }
        }
        return best;
    }

    private static boolean merchantInAnyArea(MerchantEntity merchant, List<AABB> areas) {
        if (merchant == null || areas == null || areas.isEmpty()) {
            return false;
        }
        Vec3 pos = merchant.position();
        for (AABB area : areas) {
            if (area != null && area.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A room is used only if it exists, has the expected type and has blocks. A lobby must also
     * contain a tower portal block. The fallback itself is returned unchecked and may be null.
     */
    private static DeveloperRoomDefinition resolveConfiguredRoom(String roomId, DeveloperRoomType expectedType, DeveloperRoomDefinition fallback) {
        DeveloperRoomDefinition room = DeveloperDataManager.room(roomId)
                .filter(candidate -> candidate.roomType() == expectedType && !candidate.blocks().isEmpty())
                .orElse(fallback);
        if (room == null || room.blocks().isEmpty() || room.roomType() != expectedType) {
            return fallback;
        }
        if (expectedType == DeveloperRoomType.LOBBY && !room.hasBlock(DeveloperRoomDefinition.TOWER_PORTAL_BLOCK_ID)) {
            return fallback;
        }
        return room;
    }

    static void clearGenerationArea(ServerLevel level, AABB area) {
        // try-with-resources closes the batch even if clearing throws.
        try (TowerRunManager.BlockBatchUpdate batch = TowerRunManager.beginBlockBatch(level)) {
            clearGenerationArea(level, area, batch);
        }
    }

    static void clearGenerationArea(ServerLevel level, AABB area, TowerRunManager.BlockBatchUpdate batch) {
        if (level == null || area == null) {
            return;
        }

        // Bounds are floored and ceiled, and the loops include both ends, so a box from 0.0 to
        // 16.0 clears x 0 through 16, which is 17 columns. Y is clamped to the level's build
        // range.
        int minX = (int) Math.floor(area.minX);
        int minY = Math.max(level.getMinBuildHeight(), (int) Math.floor(area.minY));
        int minZ = (int) Math.floor(area.minZ);
        int maxX = (int) Math.ceil(area.maxX);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, (int) Math.ceil(area.maxY));
        int maxZ = (int) Math.ceil(area.maxZ);

        for (int x = minX; x <= maxX; ++x) {
            for (int y = minY; y <= maxY; ++y) {
                for (int z = minZ; z <= maxZ; ++z) {
                    setBlockNoDrops(level, new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), batch);
                }
            }
        }
        // Entities are removed after the blocks, using the area as given rather than the rounded
        // block bounds.
        level.getEntities((Entity) null, area, TowerRunManager::shouldClearFromGenerationArea)
                .forEach(Entity::discard);
    }

    static void setBlockNoDrops(ServerLevel level, BlockPos pos, BlockState state) {
        setBlockNoDrops(level, pos, state, null);
    }

    static void setGeneratedBlock(ServerLevel level, BlockPos pos, BlockState state, BlockBatchUpdate batch) {
        setBlockNoDrops(level, pos, state, batch);
    }

    static BlockBatchUpdate beginBlockBatch(ServerLevel level) {
        return new BlockBatchUpdate(level);
    }

    private static CleanupTickStats tickGenerationCleanupQueue(MinecraftServer server) {
        ServerLevel level = server == null ? null : server.getLevel(TOWER_LEVEL);
        if (level == null) {
            return CleanupTickStats.empty();
        }

        // Required cleanup gets up to 8192 work units and about 6 ms per tick.
        CleanupTickStats required = tickCleanupQueue(
                REQUIRED_CLEANUPS,
                REQUIRED_CLEANUP_WORK_BUDGET,
                REQUIRED_CLEANUP_TICK_SOFT_LIMIT_NANOS
        );
        // Background cleanup runs only when no required task was active this tick and the required
        // queue is empty.
        int backgroundBudget = required.activeTasks() <= 0 && REQUIRED_CLEANUPS.isEmpty()
                ? backgroundCleanupBudget(server)
                : 0;
        CleanupTickStats background = tickCleanupQueue(BACKGROUND_CLEANUPS, backgroundBudget, BACKGROUND_CLEANUP_TICK_SOFT_LIMIT_NANOS);
        return required.plus(background);
    }

    /**
     * Passing zero here means the queue is limited only by the budget.
     */
    private static CleanupTickStats tickCleanupQueue(Deque<GenerationCleanupTask> queue, int budget) {
        return tickCleanupQueue(queue, budget, 0L);
    }

    private static CleanupTickStats tickCleanupQueue(Deque<GenerationCleanupTask> queue, int budget, long softLimitNanos) {
        if (queue == null || queue.isEmpty() || budget <= 0) {
            return CleanupTickStats.empty();
        }
        long startNanos = System.nanoTime();
        // A soft limit of zero or less means no time limit, leaving only the work budget.
        long deadlineNanos = softLimitNanos <= 0L ? Long.MAX_VALUE : startNanos + softLimitNanos;
        int activeTasks = queue.size();
        int completedTasks = 0;
        int workUnits = 0;
        int changedBlocks = 0;
        int removedEntities = 0;
        int skippedChunks = 0;
        int deferredTasks = 0;
        while (!queue.isEmpty() && workUnits < budget && System.nanoTime() < deadlineNanos) {
            GenerationCleanupTask task = queue.peekFirst();
            CleanupProgress progress = task.work(budget - workUnits, deadlineNanos);
            workUnits += progress.workUnits();
            changedBlocks += progress.changedBlocks();
            removedEntities += progress.removedEntities();
            skippedChunks += progress.skippedChunks();
            // A deferred task is rotated to the back of the queue. The loop stops once as many
            // deferrals have happened as there were tasks at the start, so a queue of tasks that
            // all defer cannot spin.
            if (task.deferred()) {
                queue.removeFirst();
                queue.addLast(task);
                deferredTasks++;
                if (deferredTasks >= activeTasks) {
                    break;
                }
                continue;
            }
            if (task.done()) {
                queue.removeFirst();
                // The dedup key is released so an equal cleanup can be queued again later.
                if (!task.dedupKey().isBlank()) {
                    QUEUED_BACKGROUND_CLEANUPS.remove(task.dedupKey());
                }
                completedTasks++;
                // complete() runs only after the task has left the queue.
                task.complete();
                continue;
            }
            // An unfinished task that is not deferred stays at the head and ends this tick, so
            // tasks finish in FIFO order.
            break;
        }
        return new CleanupTickStats(activeTasks, completedTasks, workUnits, changedBlocks, removedEntities, skippedChunks);
    }

    private static RoomGenerationTickStats tickRoomGenerationQueue() {
        if (ROOM_GENERATIONS.isEmpty()) {
            return RoomGenerationTickStats.empty();
        }
        // Room generation gets about 6 ms and 4096 work units per tick. It is strictly FIFO: an
        // unfinished head task blocks the tasks behind it.
        long deadlineNanos = System.nanoTime() + ROOM_GENERATION_TICK_SOFT_LIMIT_NANOS;
        int activeTasks = ROOM_GENERATIONS.size();
        int completedTasks = 0;
        int workUnits = 0;
        int changedBlocks = 0;
        while (!ROOM_GENERATIONS.isEmpty() && workUnits < ROOM_GENERATION_WORK_BUDGET && System.nanoTime() < deadlineNanos) {
            RoomGenerationTask task = ROOM_GENERATIONS.peekFirst();
            RoomGenerationProgress progress = task.work(ROOM_GENERATION_WORK_BUDGET - workUnits, deadlineNanos);
            workUnits += progress.workUnits();
            changedBlocks += progress.changedBlocks();
            if (!task.done()) {
                break;
            }
            ROOM_GENERATIONS.removeFirst();
            completedTasks++;
            task.complete();
        }
        return new RoomGenerationTickStats(activeTasks, completedTasks, workUnits, changedBlocks);
    }

    private static void cancelQueuedRoomGenerations(UUID runId) {
        if (runId == null || ROOM_GENERATIONS.isEmpty()) {
            return;
        }
        // Drops every queued generation of the given run, including one already in progress at the
        // head.
        ROOM_GENERATIONS.removeIf(task -> task != null && task.belongsToRun(runId));
    }

    private static UUID parseRoomGenerationRunId(String reason) {
        if (reason == null || reason.isBlank()) {
            return null;
        }
        // Only reasons of the form "start_room:<uuid>" or "route_room:<uuid>" yield a run id.
        // Anything else, including a malformed UUID, yields null.
        String[] parts = reason.split(":");
        if (parts.length < 2 || !("start_room".equals(parts[0]) || "route_room".equals(parts[0]))) {
            return null;
        }
        try {
            return UUID.fromString(parts[1]);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The background budget drops from 32768 to 4096 while players are active in the tower.
     */
    private static int backgroundCleanupBudget(MinecraftServer server) {
        return towerHasInteractivePlayers(server)
                ? BACKGROUND_CLEANUP_INTERACTIVE_WORK_BUDGET
                : BACKGROUND_CLEANUP_IDLE_WORK_BUDGET;
    }

    private record CleanupProgress(int workUnits, int changedBlocks, int removedEntities, int skippedChunks) {
        private static CleanupProgress empty() {
            return new CleanupProgress(0, 0, 0, 0);
        }
    }

    private record RoomGenerationProgress(int workUnits, int changedBlocks) {
        private static RoomGenerationProgress empty() {
            return new RoomGenerationProgress(0, 0);
        }
    }

    private static boolean towerHasInteractivePlayers(MinecraftServer server) {
        if (server == null) {
            // Without a server, only active runs and lobby players count.
            return !RUNS.isEmpty() || !LOBBY_PLAYERS.isEmpty();
        }
        if (!RUNS.isEmpty() || !LOBBY_PLAYERS.isEmpty()) {
            return true;
        }
        // With no runs or lobby players, a connected player in a tower level, in an editor level
        // or with an editor session still counts as activity.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == null || player.hasDisconnected()) {
                continue;
            }
            if (isTowerLevel(player.level())
                    || TowerRoomEditorManager.hasEditorSession(player)
                    || TowerRoomEditorManager.isEditorLevel(player.level())) {
                return true;
            }
        }
        return false;
    }

    private static void enqueueRequiredGenerationCleanup(ServerLevel level, String reason, List<GenerationArea> areas, Runnable onComplete) {
        GenerationCleanupTask task = GenerationCleanupTask.create(level, reason, areas, CleanupPolicy.REQUIRED_TARGET, true, onComplete, "");
        if (task != null) {
            REQUIRED_CLEANUPS.add(task);
        } else if (onComplete != null) {
            onComplete.run();
        }
    }

    private static void enqueueBackgroundGenerationCleanup(ServerLevel level, String reason, List<GenerationArea> areas, boolean allowChunkLoad) {
        enqueueBackgroundGenerationCleanup(level, reason, areas, allowChunkLoad, null, false);
    }

    private static void enqueueBackgroundGenerationCleanup(ServerLevel level, String reason, List<GenerationArea> areas, boolean allowChunkLoad, String dedupKey) {
        enqueueBackgroundGenerationCleanup(level, reason, areas, allowChunkLoad, dedupKey, false);
    }

    private static void enqueueBackgroundGenerationCleanup(ServerLevel level, String reason, List<GenerationArea> areas, boolean allowChunkLoad, String dedupKey, boolean skipActiveAreas) {
        // skipActiveAreas selects HISTORICAL_LEGACY, which still skips areas that have players or
        // belong to live runs.
        CleanupPolicy policy = skipActiveAreas ? CleanupPolicy.HISTORICAL_LEGACY : CleanupPolicy.BACKGROUND;
        GenerationCleanupTask task = GenerationCleanupTask.create(level, reason, areas, policy, allowChunkLoad, null, dedupKey);
        if (task == null) {
            return;
        }
        // A blank key disables deduplication. Otherwise a key already in the set means an
        // identical task is queued, and this one is dropped.
        if (!task.dedupKey().isBlank() && !QUEUED_BACKGROUND_CLEANUPS.add(task.dedupKey())) {
            return;
        }
        BACKGROUND_CLEANUPS.add(task);
    }

    private static void enqueueRunGenerationAreaCleanup(TowerRun run, ServerLevel level, String reason, boolean allowChunkLoad) {
        if (run == null || level == null) {
            return;
        }
        // Only the exact reason "run_end" gets RUN_END, the one non-required policy allowed to
        // clear areas that live runs still use.
        CleanupPolicy policy = "run_end".equals(reason) ? CleanupPolicy.RUN_END : CleanupPolicy.RUN_BACKGROUND;
        enqueueGenerationCleanup(level, reason, runGenerationAreas(run), policy, allowChunkLoad, "run:" + run.id + ":" + reason);
    }

    private static void enqueueOldCurrentRoomCleanup(TowerRun run, ServerLevel level, String reason) {
        if (run == null || level == null || run.roomOrigin == null) {
            return;
        }
        // The key includes the origin, so each old room is queued at most once while its task is
        // pending.
        enqueueGenerationCleanup(level, reason, List.of(generationArea(run.roomOrigin)), CleanupPolicy.OLD_ROOM_AFTER_ENTER, true, "old_room:" + run.id + ":" + run.roomOrigin.asLong());
    }

    private static void rememberCompletedRoomCleanupArea(TowerRun run) {
        if (run == null || run.roomOrigin == null) {
            return;
        }
        run.completedRoomCleanupAreas.add(generationArea(run.roomOrigin));
    }

    private static void enqueueCompletedRoomCleanup(TowerRun run, ServerLevel level, String reason) {
        if (run == null || level == null || run.completedRoomCleanupAreas.isEmpty()) {
            return;
        }
        // The areas are copied because the run's list is cleared on the next line.
        List<GenerationArea> areas = List.copyOf(run.completedRoomCleanupAreas);
        run.completedRoomCleanupAreas.clear();
        enqueueGenerationCleanup(level, reason, areas, CleanupPolicy.OLD_ROOM_AFTER_ENTER, true, "old_room:" + run.id + ":" + reason);
    }

    private static void enqueueGenerationCleanup(ServerLevel level, String reason, List<GenerationArea> areas, CleanupPolicy policy, boolean allowChunkLoad, String dedupKey) {
        GenerationCleanupTask task = GenerationCleanupTask.create(level, reason, areas, policy, allowChunkLoad, null, dedupKey);
        if (task == null) {
            return;
        }
        // Same dedup rule as the background enqueue: a non-blank key that is already queued drops
        // this task.
        if (!task.dedupKey().isBlank() && !QUEUED_BACKGROUND_CLEANUPS.add(task.dedupKey())) {
            return;
        }
        BACKGROUND_CLEANUPS.add(task);
    }

    private static boolean cleanupPolicyAllowsArea(ServerLevel level, CleanupPolicy policy, GenerationArea area) {
        if (area == null) {
            return false;
        }
        // A null policy is handled like HISTORICAL_LEGACY.
        CleanupPolicy effectivePolicy = policy == null ? CleanupPolicy.HISTORICAL_LEGACY : policy;
        // A required target is cleared even when players stand in it or a run still uses it.
        if (effectivePolicy == CleanupPolicy.REQUIRED_TARGET) {
            return true;
        }
        if (areaHasProtectedPlayer(level, area)) {
            return false;
        }
        for (TowerRun run : RUNS.values()) {
            if (run == null) {
                continue;
            }
            // The first live run that owns this area decides the result: its start room, current
            // room or pending step may only be cleared by the RUN_END policy.
            if (run.startOrigin != null && generationArea(run.startOrigin).equals(area)) {
                return effectivePolicy == CleanupPolicy.RUN_END;
            }
            if (run.roomOrigin != null && generationArea(run.roomOrigin).equals(area)) {
                return effectivePolicy == CleanupPolicy.RUN_END;
            }
            if (run.pendingRoomGeneration != null && routeStepGenerationAreas(run, run.pendingRoomGeneration.nodeId()).contains(area)) {
                return effectivePolicy == CleanupPolicy.RUN_END;
            }
        }
        return true;
    }

    private static boolean areaHasProtectedPlayer(ServerLevel level, GenerationArea area) {
        if (level == null || area == null) {
            return false;
        }
        // The box grows by one block so a player standing on the boundary still protects the area.
        AABB bounds = area.toAabb().inflate(1.0D);
        MinecraftServer server = level.getServer();
        if (server == null) {
            return false;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == null || player.hasDisconnected() || player.level() != level) {
                continue;
            }
            if (bounds.intersects(player.getBoundingBox()) || bounds.contains(player.position())) {
                return true;
            }
        }
        return false;
    }

    private static void setBlockNoDrops(ServerLevel level, BlockPos pos, BlockState state, BlockBatchUpdate batch) {
        if (level == null || pos == null || state == null) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The container is emptied before the block is replaced so its items are not spilled as
        // drops.
        if (blockEntity instanceof Container container) {
            container.clearContent();
        }
        if (batch == null) {
            // Notify clients and suppress drops.
            level.setBlock(pos, state, NO_DROP_BLOCK_UPDATE_FLAGS);
        } else if (state.isAir() && level.getBlockState(pos).isAir() && blockEntity == null) {
            return;
        } else {
            // Suppress drops only; the batch sends the client updates.
            level.setBlock(pos, state, BATCHED_NO_DROP_BLOCK_UPDATE_FLAGS);
            batch.record(pos);
        }
    }

    private static boolean clearLoadedBlockNoDrops(ServerLevel level, BlockPos pos, BlockBatchUpdate batch) {
        if (level == null || pos == null) {
            return false;
        }
        // getChunkNow never loads a chunk, so unloaded positions return false. Block x 100 maps to
        // chunk x 6.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState current = level.getBlockState(pos);
        BlockEntity blockEntity = chunk.getBlockEntity(pos);
        // False means nothing changed, so callers only count blocks that were really cleared.
        if (current.isAir() && blockEntity == null) {
            return false;
        }
        if (blockEntity instanceof Container container) {
            container.clearContent();
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), BATCHED_NO_DROP_BLOCK_UPDATE_FLAGS);
        if (batch != null) {
            batch.record(pos);
        }
        return true;
    }

    private static int discardGenerationAreaEntities(ServerLevel level, AABB area) {
        if (level == null || area == null) {
            return 0;
        }
        List<Entity> entities = level.getEntities((Entity) null, area, TowerRunManager::shouldClearFromGenerationArea);
        for (Entity entity : entities) {
            entity.discard();
        }
        return entities.size();
    }

    /**
     * Mobs and experience orbs are always removed. Items stay only when isAllowedTowerDrop accepts
     * them, and players are never matched.
     */
    private static boolean shouldClearFromGenerationArea(Entity entity) {
        return entity instanceof ExperienceOrb
                || (entity instanceof ItemEntity item && !isAllowedTowerDrop(item))
                || entity instanceof Mob;
    }

    private static void clearHistoricalGenerationAreas(ServerLevel level) {
        clearHistoricalGenerationAreas(level, null);
    }

    private static void clearHistoricalGenerationAreas(ServerLevel level, GenerationArea skippedArea) {
        if (level == null) {
            return;
        }
        TowerGenerationAreasData data = towerGenerationAreas(level);
        // The skipped area is left out of the cleanup and re-added after the clear, so it stays
        // remembered.
        List<GenerationArea> areas = data.areas().stream().filter(area -> !area.equals(skippedArea)).toList();
        enqueueGenerationCleanup(level, "historical_generation_areas", areas, CleanupPolicy.HISTORICAL_LEGACY, false, "historical_generation_areas");
        data.clear();
        if (skippedArea != null) {
            data.add(skippedArea);
        }
    }

    private static void clearLegacyIdleGenerationAreas(ServerLevel level, DeveloperTowerDefinition towerDefinition) {
        clearLegacyIdleGenerationAreas(level, towerDefinition, null, false);
    }

    private static void clearLegacyIdleGenerationAreas(ServerLevel level, DeveloperTowerDefinition towerDefinition, GenerationArea skippedArea, boolean force) {
        if (level == null) {
            return;
        }
        TowerGenerationAreasData data = towerGenerationAreas(level);
        // Without force this scan runs once per level, tracked in the saved data.
        if (!force && data.legacyIdleCleanupDone()) {
            return;
        }
        // The scan covers at least 16 rooms and 8 slots per step, widened to the largest shape any
        // run has recorded, so areas from bigger past towers are still reached.
        int roomsPerRun = Math.max(LEGACY_IDLE_CLEANUP_MIN_STEPS, towerDefinition == null ? 0 : towerDefinition.totalRouteRooms());
        int maxNodesPerStep = Math.max(LEGACY_IDLE_CLEANUP_MIN_SLOTS, maxConfiguredNodesPerStep(towerDefinition));
        roomsPerRun = Math.max(roomsPerRun, data.maxRememberedSteps());
        maxNodesPerStep = Math.max(maxNodesPerStep, data.maxRememberedSlots());
        int runWidth = runSectionWidth(roomsPerRun, maxNodesPerStep);
        int legacyRunWidth = 288 * roomsPerRun;
        // Both layouts are sized from TowerRun.nextBaseX. With 16 rooms, runWidth is 16*96+96 =
        // 1632 and legacyRunWidth is 288*16 = 4608, so a nextBaseX of 10000 gives max(7, 3) = 7
        // runs, which LEGACY_IDLE_CLEANUP_RUNS raises to 8.
        int knownRunCount = Math.max(runWidth <= 0 ? 0 : (int) Math.ceil((double) TowerRun.nextBaseX / runWidth),
                legacyRunWidth <= 0 ? 0 : (int) Math.ceil((double) TowerRun.nextBaseX / legacyRunWidth));
        int runCount = Math.max(LEGACY_IDLE_CLEANUP_RUNS, knownRunCount);
        List<GenerationArea> areas = new ArrayList<>();

        for (int runIndex = 0; runIndex < runCount; runIndex++) {
            int baseX = runIndex * runWidth;
            for (GenerationArea area : legacyRunGenerationAreas(baseX, roomsPerRun, maxNodesPerStep)) {
                if (area.equals(skippedArea)) {
                    continue;
                }
                areas.add(area);
            }
            int legacyBaseX = runIndex * legacyRunWidth;
            for (GenerationArea area : fixedLegacyRunGenerationAreas(legacyBaseX, roomsPerRun)) {
                if (area.equals(skippedArea)) {
                    continue;
                }
                areas.add(area);
            }
        }

        // Both layouts put a lobby at baseX 0, so distinct() drops the duplicate areas before they
        // are queued. Chunk loading is off, so only loaded chunks are cleared.
        enqueueGenerationCleanup(level, "legacy_idle_generation_areas", areas.stream().distinct().toList(), CleanupPolicy.HISTORICAL_LEGACY, false, "legacy_idle_generation_areas");
        data.markLegacyIdleCleanupDone();
    }

    private static void prepareIdleTowerGenerationAreas(ServerLevel level, DeveloperTowerDefinition towerDefinition, GenerationArea skippedArea) {
        if (level == null) {
            return;
        }
        // Force reruns the legacy scan even when it already ran. The data is then reset to hold
        // only the skipped area.
        clearHistoricalGenerationAreas(level, skippedArea);
        clearLegacyIdleGenerationAreas(level, towerDefinition, skippedArea, true);
        TowerGenerationAreasData data = towerGenerationAreas(level);
        data.clear();
        if (skippedArea != null) {
            data.add(skippedArea);
        }
        data.markLegacyIdleCleanupDone();
    }

    private static void prepareRunGenerationArea(TowerRun run, ServerLevel level) {
        if (run == null || level == null) {
            return;
        }
        // Recording the shape lets later legacy scans reach this run's steps and slots.
        towerGenerationAreas(level).rememberShape(run.route.totalSteps(), run.route.maxNodesPerStep());
        // Background cleanup at run start never loads chunks. Run end (line 360) allows chunk
        // loading.
        enqueueRunGenerationAreaCleanup(run, level, "run_background", false);
    }

    private static void rememberRunGenerationAreas(TowerRun run, ServerLevel level) {
        if (run == null || level == null) {
            return;
        }
        TowerGenerationAreasData data = towerGenerationAreas(level);
        for (GenerationArea area : runGenerationAreas(run)) {
            data.add(area);
        }
    }

    private static void rememberLobbyGenerationArea(ServerLevel level, LobbyPlacement lobby) {
        if (level == null || lobby == null) {
            return;
        }
        towerGenerationAreas(level).add(generationArea(lobby.origin()));
    }

    private static TowerGenerationAreasData towerGenerationAreas(ServerLevel level) {
        // Creates the level's saved area data under this name on first use.
        return level.getDataStorage().computeIfAbsent(
                TowerGenerationAreasData.FACTORY,
                TOWER_GENERATION_AREAS_DATA
        );
    }

    private static void clearRunGenerationArea(TowerRun run, ServerLevel level) {
        if (run == null || level == null) {
            return;
        }
        enqueueRunGenerationAreaCleanup(run, level, "run_end", true);
    }

    private static List<GenerationArea> runGenerationAreas(TowerRun run) {
        if (run == null) {
            return List.of();
        }
        List<GenerationArea> areas = new ArrayList<>();
        areas.add(generationArea(lobbyOrigin(run)));
        for (TowerRunSnapshot.Node node : run.route.nodes()) {
            areas.add(generationArea(roomOriginForNode(run, node)));
        }
        // distinct() keeps one entry per area. The game test expects no overlaps, one area for the
        // lobby and one per node.
        return areas.stream().distinct().toList();
    }

    private static List<GenerationArea> legacyRunGenerationAreas(int baseX, int totalRooms, int maxNodesPerStep) {
        int rooms = Math.max(1, totalRooms);
        int slots = Math.max(1, maxNodesPerStep);
        List<GenerationArea> areas = new ArrayList<>();
        areas.add(generationArea(lobbyOrigin(baseX)));
        for (int absoluteStep = 1; absoluteStep <= rooms; absoluteStep++) {
            for (int slot = 0; slot < slots; slot++) {
                BlockPos origin = routeRoomOrigin(baseX, absoluteStep, slot);
                areas.add(generationArea(origin));
            }
        }
        return areas;
    }

    private static List<GenerationArea> fixedLegacyRunGenerationAreas(int baseX, int totalRooms) {
        int rooms = Math.max(1, totalRooms);
        List<GenerationArea> areas = new ArrayList<>();
        areas.add(generationArea(lobbyOrigin(baseX)));
        for (int roomIndex = 0; roomIndex < rooms; roomIndex++) {
            for (int branch = 0; branch < 3; branch++) {
                // Fixed legacy rooms sit 288 blocks apart on x, with three branches 96 apart on z.
                areas.add(generationArea(new BlockPos(baseX + roomIndex * ROOM_SPACING * 3, 96, branch * ROOM_SPACING)));
            }
        }
        return areas;
    }

    private static List<GenerationArea> routeStepGenerationAreas(TowerRun run, String nodeId) {
        if (run == null || nodeId == null) {
            return List.of();
        }
        TowerRunSnapshot.Node selected = run.route.node(nodeId);
        if (selected == null) {
            return List.of();
        }
        List<GenerationArea> areas = new ArrayList<>();
        for (TowerRunSnapshot.Node node : run.route.nodesForAbsoluteStep(selected.absoluteStep())) {
            areas.add(generationArea(roomOriginForNode(run, node)));
        }
        return areas.stream().distinct().toList();
    }

    private static void clearRouteStepGenerationAreas(TowerRun run, String nodeId, ServerLevel level, BlockBatchUpdate batch) {
        if (level == null) {
            return;
        }
        for (GenerationArea area : routeStepGenerationAreas(run, nodeId)) {
            clearGenerationArea(level, area.toAabb(), batch);
        }
    }

    private static BlockPos roomOriginForNode(TowerRun run, String nodeId) {
        if (run == null || nodeId == null) {
            return null;
        }
        TowerRunSnapshot.Node node = run.route.node(nodeId);
        return node == null ? null : roomOriginForNode(run, node);
    }

    private static BlockPos roomOriginForNode(TowerRun run, TowerRunSnapshot.Node node) {
        if (run == null || node == null) {
            // A null node falls back to the lobby origin. A null run uses baseX 0.
            return lobbyOrigin(run == null ? 0 : run.baseX);
        }
        int slot = run.route.slotInAbsoluteStep(node);
        return routeRoomOrigin(run.baseX, node.absoluteStep(), slot);
    }

    private static BlockPos routeRoomOrigin(int baseX, int absoluteStep, int slot) {
        // Steps advance 96 blocks along x and slots 96 along z. The step is clamped to at least 1
        // and the slot to at least 0: baseX 0, step 3, slot 2 gives (192, 96, 192).
        return new BlockPos(baseX + (Math.max(1, absoluteStep) - 1) * ROOM_SPACING, 96, Math.max(0, slot) * ROOM_SPACING);
    }

    private static int runSectionWidth(TowerRoute route) {
        if (route == null) {
            return ROOM_SPACING;
        }
        return runSectionWidth(route.totalSteps(), route.maxNodesPerStep());
    }

    private static int runSectionWidth(int totalSteps, int maxNodesPerStep) {
        int rooms = Math.max(1, totalSteps);
        // The width depends only on the step count, because slots spread along z. Nine steps give
        // 9*96+96 = 960.
        return Math.max(1, rooms) * ROOM_SPACING + ROOM_SPACING;
    }

    private static int maxConfiguredNodesPerStep(DeveloperTowerDefinition towerDefinition) {
        if (towerDefinition == null) {
            // A missing definition assumes 5 nodes per step.
            return 5;
        }
        int max = 1;
        int layerCount = Math.max(1, towerDefinition.layerCount());
        for (int layer = 1; layer <= layerCount; layer++) {
            DeveloperTowerLayerRule rule = towerDefinition.layerRule(layer);
            int roomCount = Math.max(1, rule.roomCount());
            for (int step = 1; step <= roomCount; step++) {
                max = Math.max(max, rule.stepRule(step).maxNodeCount());
            }
        }
        return max;
    }

    private static AABB generationBox(BlockPos origin) {
        return generationArea(origin).toAabb();
    }

    private static GenerationArea generationArea(BlockPos origin) {
        // The area is 96 wide on x and z, centred on the origin, and 48 high upward from it.
        // Origin (192,96,192) gives (144,96,144) to (240,144,240), so rooms 96 apart meet edge to
        // edge.
        return GenerationArea.fromCorners(
                origin.offset(-ROOM_CLEANUP_RADIUS, 0, -ROOM_CLEANUP_RADIUS),
                origin.offset(ROOM_CLEANUP_RADIUS, ROOM_CLEANUP_HEIGHT, ROOM_CLEANUP_RADIUS)
        );
    }

    static void verifyDynamicRunGenerationAreaCleanupForGameTest(ServerLevel level) {
        if (level == null) {
            throw new AssertionError("GameTest level is missing.");
        }
        // These static counters are reset so the route and base X are predictable. This changes
        // global state for any later run.
        TowerRun.nextRouteIndex = 0;
        TowerRun.nextBaseX = 0;
        int[] expectedNodesPerStep = {1, 3, 2, 5, 4, 2, 6, 1, 3};
        DeveloperTowerDefinition tower = dynamicGenerationAreaTestTower(expectedNodesPerStep);
        TowerRoute route = TowerRoute.create(tower, 123456789L);
        List<TowerRunSnapshot.Node> nodes = route.nodes();
        requireGameTest(route.layerCount() == 3, "Expected 3 tower layers.");
        requireGameTest(route.totalSteps() == expectedNodesPerStep.length, "Expected 9 absolute route steps.");
        requireGameTest(route.maxNodesPerStep() == 6, "Expected dynamic max nodes per step to be 6.");
        // 1+3+2+5+4+2+6+1+3 = 27 nodes over 9 steps, with at most 6 in one step.
        requireGameTest(nodes.size() == 27, "Expected 27 actual route nodes.");
        for (int step = 1; step <= expectedNodesPerStep.length; step++) {
            requireGameTest(route.nodesForAbsoluteStep(step).size() == expectedNodesPerStep[step - 1], "Unexpected node count for absolute step " + step + ".");
        }

        TowerRun run = gameTestRun(route, tower);
        List<GenerationArea> allAreas = runGenerationAreas(run);
        // The 28 areas hold only if every node area is distinct from the others and from the lobby
        // area.
        requireGameTest(allAreas.size() == nodes.size() + 1, "Run cleanup must include start slot plus every actual route node slot.");
        for (TowerRunSnapshot.Node node : nodes) {
            int expected = expectedNodesPerStep[node.absoluteStep() - 1];
            requireGameTest(routeStepGenerationAreas(run, node.id()).size() == expected, "Selected node cleanup must include every actual node slot in its absolute step.");
        }
        verifyRequiredCleanupQueueForGameTest(level);
        verifyMerchantRouteStepCleanupForGameTest(level);
    }

    private static void verifyRequiredCleanupQueueForGameTest(ServerLevel level) {
        // Resets the static slot counters so route indices and base X start at zero, making room
        // origins reproducible from test to test.
        TowerRun.nextRouteIndex = 0;
        TowerRun.nextBaseX = 0;
        int[] nodesPerStep = {1, 4, 2, 1};
        DeveloperTowerDefinition tower = compactDynamicGenerationAreaTestTower(nodesPerStep);
        TowerRoute route = TowerRoute.create(tower, 246813579L);
        requireGameTest(route.layerCount() == 2, "Compact cleanup route must cover multiple layers.");
        requireGameTest(route.totalSteps() == nodesPerStep.length, "Compact cleanup route must cover every configured step.");
        requireGameTest(route.nodes().size() == 8, "Compact cleanup route must keep every actual node.");
        requireGameTest(route.maxNodesPerStep() == 4, "Compact cleanup route must use the actual widest step.");

        TowerRun run = gameTestRun(route, tower);
        List<GenerationArea> areas = runGenerationAreas(run);
        // Expects 9 areas: 1 start slot plus the 8 route nodes (1 + 4 + 2 + 1).
        requireGameTest(areas.size() == 9, "Full run cleanup must cover start slot plus all compact route slots.");
        GenerationArea targetArea = areas.getFirst();

        polluteGenerationAreaForGameTest(level, centerOf(targetArea));
        enqueueRequiredGenerationCleanup(level, "game_test_required_cleanup", List.of(targetArea), null);

        // A 128-unit budget is far below what a polluted area needs, so the queue must still be
        // non-empty after this tick.
        CleanupTickStats firstTick = tickCleanupQueue(REQUIRED_CLEANUPS, 128);
        requireGameTest(firstTick.workUnits() <= 128, "Required cleanup must respect the per-tick budget.");
        requireGameTest(!REQUIRED_CLEANUPS.isEmpty(), "Large required cleanup must not finish in one tiny-budget tick.");

        int ticks = 0;
        // Capped at 200 ticks so a cleanup that never finishes fails the assertion below instead
        // of hanging the test.
        while (!REQUIRED_CLEANUPS.isEmpty() && ticks++ < 200) {
            tickCleanupQueue(REQUIRED_CLEANUPS, REQUIRED_CLEANUP_WORK_BUDGET);
        }
        requireGameTest(REQUIRED_CLEANUPS.isEmpty(), "Required cleanup task must finish across multiple budgeted ticks.");
        assertGenerationAreaCleanForGameTest(level, targetArea);

        // Cleaning an already empty area should skip air sections cheaply.
        enqueueRequiredGenerationCleanup(level, "game_test_empty_required_cleanup", List.of(targetArea), null);
        // Re-cleaning the same area, now all air, must finish within 128 units. This shows empty
        // sections are skipped rather than scanned block by block.
        CleanupTickStats emptyTick = tickCleanupQueue(REQUIRED_CLEANUPS, 128);
        requireGameTest(REQUIRED_CLEANUPS.isEmpty(), "Empty required cleanup should skip air sections and finish in one small-budget tick.");
        requireGameTest(emptyTick.workUnits() < 128, "Empty required cleanup should not spend the full small budget scanning air blocks.");

        verifyRoomGenerationQueueForGameTest(level, targetArea);

        // The run is registered before enqueueing because the assertion at the skip check expects
        // its current room to be protected from background cleanup.
        RUNS.put(run.id, run);
        run.startOrigin = lobbyOrigin(run);
        TowerRunSnapshot.Node currentNode = route.nodesForAbsoluteStep(1).getFirst();
        run.roomOrigin = roomOriginForNode(run, currentNode);
        GenerationArea activeArea = generationArea(run.roomOrigin);
        // The future area belongs to step 3, which is not the current step 1 and so must still be
        // cleaned.
        GenerationArea futureArea = generationArea(roomOriginForNode(run, route.nodesForAbsoluteStep(3).getFirst()));
        polluteGenerationAreaForGameTest(level, centerOf(activeArea));
        polluteGenerationAreaForGameTest(level, centerOf(futureArea));
        enqueueGenerationCleanup(level, "game_test_active_skip", List.of(activeArea, futureArea), CleanupPolicy.RUN_BACKGROUND, true, "game_test_active_skip");

        ticks = 0;
        while (!BACKGROUND_CLEANUPS.isEmpty() && ticks++ < 200) {
            tickCleanupQueue(BACKGROUND_CLEANUPS, BACKGROUND_CLEANUP_IDLE_WORK_BUDGET);
        }
        requireGameTest(!level.getBlockState(centerOf(activeArea)).isAir(), "Background cleanup must skip the active current room.");
        requireGameTest(level.getBlockState(centerOf(futureArea)).isAir(), "Background run cleanup must still pre-clean future route slots.");
        // The run is unregistered and its queued-cleanup key is dropped so a later enqueue with
        // the same key is not affected by this check.
        RUNS.remove(run.id);
        QUEUED_BACKGROUND_CLEANUPS.remove("game_test_active_skip");
        // The active area was deliberately skipped by cleanup, so it is cleared by hand here.
        discardGenerationAreaEntities(level, activeArea.toAabb());
        clearGenerationArea(level, activeArea.toAabb());
        discardGenerationAreaEntities(level, futureArea.toAabb());
        clearGenerationArea(level, futureArea.toAabb());

        TowerRun oldRoomRun = gameTestRun(route, tower);
        RUNS.put(oldRoomRun.id, oldRoomRun);
        TowerRunSnapshot.Node newCurrentNode = route.nodesForAbsoluteStep(2).getFirst();
        oldRoomRun.roomOrigin = roomOriginForNode(oldRoomRun, newCurrentNode);
        GenerationArea oldRoomArea = generationArea(roomOriginForNode(oldRoomRun, currentNode));
        // enqueueCompletedRoomCleanup takes its areas from completedRoomCleanupAreas, so the old
        // room must be listed there first.
        oldRoomRun.completedRoomCleanupAreas.add(oldRoomArea);
        requireGameTest(cleanupPolicyAllowsArea(level, CleanupPolicy.OLD_ROOM_AFTER_ENTER, oldRoomArea), "Old-room cleanup must be allowed for queued old rooms that are no longer current.");
        polluteGenerationAreaForGameTest(level, centerOf(oldRoomArea));
        enqueueCompletedRoomCleanup(oldRoomRun, level, "game_test_old_room_cleanup");
        ticks = 0;
        while (!BACKGROUND_CLEANUPS.isEmpty() && ticks++ < 200) {
            tickCleanupQueue(BACKGROUND_CLEANUPS, BACKGROUND_CLEANUP_IDLE_WORK_BUDGET);
        }
        requireGameTest(BACKGROUND_CLEANUPS.isEmpty(), "Old-room cleanup must complete once the old room is not protected.");
        assertGenerationAreaCleanForGameTest(level, oldRoomArea);
        RUNS.remove(oldRoomRun.id);
        // The key built by enqueueCompletedRoomCleanup here is "old_room:" + run id + ":" + the
        // given label.
        QUEUED_BACKGROUND_CLEANUPS.remove("old_room:" + oldRoomRun.id + ":game_test_old_room_cleanup");

        TowerRun pendingRun = gameTestRun(route, tower);
        RUNS.put(pendingRun.id, pendingRun);
        TowerRunSnapshot.Node pendingSelected = route.nodesForAbsoluteStep(2).get(1);
        pendingRun.pendingRoomGeneration = new PendingRoomGeneration(pendingSelected.id());
        GenerationArea pendingArea = generationArea(roomOriginForNode(pendingRun, pendingSelected));
        polluteGenerationAreaForGameTest(level, centerOf(pendingArea));
        enqueueGenerationCleanup(level, "game_test_pending_skip", List.of(pendingArea), CleanupPolicy.RUN_BACKGROUND, true, "game_test_pending_skip");
        ticks = 0;
        // Only 20 ticks, because the pending area is expected to survive and the queue may not
        // empty.
        while (!BACKGROUND_CLEANUPS.isEmpty() && ticks++ < 20) {
            tickCleanupQueue(BACKGROUND_CLEANUPS, BACKGROUND_CLEANUP_IDLE_WORK_BUDGET);
        }
        requireGameTest(!level.getBlockState(centerOf(pendingArea)).isAir(), "Background cleanup must skip a required-cleanup target step while it is pending generation.");
        RUNS.remove(pendingRun.id);
        QUEUED_BACKGROUND_CLEANUPS.remove("game_test_pending_skip");
        discardGenerationAreaEntities(level, pendingArea.toAabb());
        clearGenerationArea(level, pendingArea.toAabb());
    }

    private static void verifyRoomGenerationQueueForGameTest(ServerLevel level, GenerationArea targetArea) {
        DeveloperRoomDefinition room = TowerRoomTemplate.defaultStartRoom();
        // The room sits 24 blocks along Z from the target area's center. The cancelled room below
        // uses -24, keeping the two apart.
        BlockPos origin = centerOf(targetArea).offset(0, 0, 24);
        TowerRoomTemplate.Placement placement = TowerRoomTemplate.describeDeveloperRoom(origin, room);
        ROOM_GENERATIONS.add(RoomGenerationTask.create(level, "game_test_room_generation", origin, room, placement, null));
        RoomGenerationTickStats firstTick = tickRoomGenerationQueueForGameTest(16);
        requireGameTest(firstTick.workUnits() <= 16, "Room generation must respect a small per-tick budget.");
        requireGameTest(!ROOM_GENERATIONS.isEmpty(), "Large room generation must not finish in one tiny-budget tick.");

        int ticks = 0;
        while (!ROOM_GENERATIONS.isEmpty() && ticks++ < 200) {
            tickRoomGenerationQueueForGameTest(ROOM_GENERATION_WORK_BUDGET);
        }
        requireGameTest(ROOM_GENERATIONS.isEmpty(), "Room generation task must finish across multiple budgeted ticks.");
        requireGameTest(!level.getBlockState(origin.offset(room.playerSpawn().toBlockPos()).below()).isAir(),
                "Room generation must place the generated room blocks.");
        clearGenerationArea(level, generationArea(origin).toAabb());

        BlockPos cancelledOrigin = centerOf(targetArea).offset(0, 0, -24);
        DeveloperTowerDefinition cancelledTower = compactDynamicGenerationAreaTestTower(new int[]{1, 1, 1, 1});
        TowerRun cancelledRun = gameTestRun(TowerRoute.create(cancelledTower, 97531L), cancelledTower);
        RUNS.put(cancelledRun.id, cancelledRun);
        ROOM_GENERATIONS.add(RoomGenerationTask.create(level, "start_room:" + cancelledRun.id, cancelledOrigin, room,
                TowerRoomTemplate.describeDeveloperRoom(cancelledOrigin, room), () -> RUNS.containsKey(cancelledRun.id), null));
        // A budget of 1 places a partial room, so the cancellation below has blocks to leave in
        // place and then clean up.
        tickRoomGenerationQueueForGameTest(1);
        int placedBeforeCancel = countNonAirBlocksForGameTest(level, generationArea(cancelledOrigin));
        RUNS.remove(cancelledRun.id);
        tickRoomGenerationQueueForGameTest(ROOM_GENERATION_WORK_BUDGET);
        requireGameTest(ROOM_GENERATIONS.isEmpty(), "Invalid room generation must cancel on the next work tick.");
        requireGameTest(countNonAirBlocksForGameTest(level, generationArea(cancelledOrigin)) == placedBeforeCancel,
                "Invalid room generation must not continue placing blocks after the run is gone.");
        // The cancelled task must leave a background cleanup for the blocks it already placed.
        // Draining BACKGROUND_CLEANUPS below removes them.
        requireGameTest(!BACKGROUND_CLEANUPS.isEmpty(), "Cancelled room generation must queue cleanup for partial room blocks.");
        ticks = 0;
        while (!BACKGROUND_CLEANUPS.isEmpty() && ticks++ < 200) {
            tickCleanupQueue(BACKGROUND_CLEANUPS, BACKGROUND_CLEANUP_IDLE_WORK_BUDGET);
        }
        assertGenerationAreaCleanForGameTest(level, generationArea(cancelledOrigin));
        clearGenerationArea(level, generationArea(cancelledOrigin).toAabb());
    }

    /**
     * Drains ROOM_GENERATIONS strictly in FIFO order: a task that is not done after its share
     * stops the tick, so later tasks wait behind it. A task is handed only the remaining budget,
     * but workUnits can still exceed the budget if a task reports more than it was given.
     */
    private static RoomGenerationTickStats tickRoomGenerationQueueForGameTest(int budget) {
        if (ROOM_GENERATIONS.isEmpty()) {
            return RoomGenerationTickStats.empty();
        }
        // Counts the tasks queued at the start of the tick, before any finish.
        int activeTasks = ROOM_GENERATIONS.size();
        int completedTasks = 0;
        int workUnits = 0;
        int changedBlocks = 0;
        while (!ROOM_GENERATIONS.isEmpty() && workUnits < budget) {
            RoomGenerationTask task = ROOM_GENERATIONS.peekFirst();
            RoomGenerationProgress progress = task.work(budget - workUnits, Long.MAX_VALUE);
            workUnits += progress.workUnits();
            changedBlocks += progress.changedBlocks();
            if (!task.done()) {
                break;
            }
            // The task is removed from the queue before complete() runs.
            ROOM_GENERATIONS.removeFirst();
            completedTasks++;
            task.complete();
        }
        return new RoomGenerationTickStats(activeTasks, completedTasks, workUnits, changedBlocks);
    }

    private static void verifyMerchantRouteStepCleanupForGameTest(ServerLevel fallbackLevel) {
        MinecraftServer server = fallbackLevel.getServer();
        // Prefers the tower dimension because merchant handling differs there, as the isTowerLevel
        // branches below show. Falls back to the test level when the server or dimension is
        // absent.
        ServerLevel level = server == null ? null : server.getLevel(TOWER_LEVEL);
        if (level == null) {
            level = fallbackLevel;
        }
        TowerRun.nextRouteIndex = 0;
        TowerRun.nextBaseX = 0;
        int[] nodesPerStep = {1, 4, 2, 1};
        DeveloperTowerDefinition tower = compactDynamicGenerationAreaTestTower(nodesPerStep);
        TowerRoute route = TowerRoute.create(tower, 975318642L);
        TowerRun run = gameTestRun(route, tower);
        RUNS.put(run.id, run);
        TowerRunSnapshot.Node selected = route.nodesForAbsoluteStep(2).get(1);
        // The finally block unregisters the run even if an assertion throws, so it cannot leak
        // into other checks through RUNS.
        try {
            run.roomOrigin = roomOriginForNode(run, selected);
            run.phase = TowerPhase.ROOM_READY;
            run.selectedEncounter = new Encounter(selected.id(), selected.towerLayer(), selected.stepInLayer(), selected.absoluteStep(),
                    DeveloperRoomType.SHOP, "builtin_shop", List.of());
            // The current merchant spawns at the block center one above the room origin. The
            // stacked duplicates below are offset 0.10 to 0.25 along X from this point.
            Vec3 currentMerchantSpawn = Vec3.atCenterOf(run.roomOrigin.above());
            run.merchantSpawnPositions.clear();
            run.merchantSpawnPositions.add(currentMerchantSpawn);
            List<MerchantEntity> oldMerchants = new ArrayList<>();
            for (TowerRunSnapshot.Node node : route.nodesForAbsoluteStep(selected.absoluteStep())) {
                oldMerchants.add(spawnMerchantForGameTest(level, Vec3.atCenterOf(roomOriginForNode(run, node).above())));
            }
            List<GenerationArea> selectedStepAreas = routeStepGenerationAreas(run, selected.id());
            // absoluteStep is 1-based, so step 2 maps to nodesPerStep[1] = 4 slots.
            requireGameTest(selectedStepAreas.size() == nodesPerStep[selected.absoluteStep() - 1],
                    "Shop cleanup must use every actual node slot in the selected absolute step.");
            discardRouteStepMerchants(run, selected.id(), level);
            requireGameTest(liveMerchantCount(level, selectedStepAreas) == 0,
                    "Shop generation must discard old merchants in every actual node slot of the selected step.");

            MerchantEntity registered = spawnMerchantForGameTest(level, currentMerchantSpawn);
            run.currentMerchants.add(registered);
            run.currentMerchantIds.add(registered.getUUID());
            spawnMerchantForGameTest(level, currentMerchantSpawn.add(0.75, 0.0, 0.0));
            // Index 3 is the last of the 4 nodes in step 2, a sibling branch of the selected node.
            TowerRunSnapshot.Node otherNode = route.nodesForAbsoluteStep(selected.absoluteStep()).get(3);
            spawnMerchantForGameTest(level, Vec3.atCenterOf(roomOriginForNode(run, otherNode).above()));
            discardUnregisteredRouteStepMerchants(run, selected.id(), level);
            requireGameTest(!registered.isRemoved(), "Registered current shop merchant must survive post-generation cleanup.");
            requireGameTest(liveUnregisteredMerchantCount(run, level, selectedStepAreas) == 0,
                    "Unregistered merchants in the current shop room and same actual step must be discarded.");

            MerchantEntity stackedRegistered = registered;
            MerchantEntity stackedDuplicate = spawnMerchantForGameTest(level, currentMerchantSpawn.add(0.10, 0.0, 0.0));
            normalizeCurrentShopMerchants(run, level, stackedDuplicate);
            // An XOR of the two removed flags: exactly one of the stacked pair must be gone.
            requireGameTest(stackedDuplicate.isRemoved() != stackedRegistered.isRemoved(),
                    "Current shop room normalization must keep exactly one stacked merchant.");
            MerchantEntity keptStacked = stackedDuplicate.isRemoved() ? stackedRegistered : stackedDuplicate;
            requireGameTest(run.currentMerchantIds.size() == 1 && run.currentMerchantIds.contains(keptStacked.getUUID()),
                    "Current merchant registration must match the single kept merchant.");

            MerchantEntity clickDuplicate = spawnMerchantForGameTest(level, currentMerchantSpawn.add(0.15, 0.0, 0.0));
            normalizeCurrentShopMerchants(run, level, clickDuplicate);
            requireGameTest(!keptStacked.isRemoved() && clickDuplicate.isRemoved(),
                    "Clicking a stacked duplicate must not replace the already registered current shop merchant.");
            requireGameTest(run.currentMerchantIds.size() == 1 && run.currentMerchantIds.contains(keptStacked.getUUID()),
                    "Current merchant registration must stay on the original kept merchant.");

            MerchantEntity previewResidue = spawnMerchantForGameTest(level, currentMerchantSpawn.add(0.20, 0.0, 0.0));
            previewResidue.setEditorPreview(true);
            // In the tower dimension the merchant's own tick must discard preview-flagged residue.
            // Elsewhere that is left to normalizeCurrentShopMerchants.
            if (isTowerLevel(level)) {
                previewResidue.tick();
            } else {
                normalizeCurrentShopMerchants(run, level, previewResidue);
            }
            requireGameTest(previewResidue.isRemoved(), "Tower runtime shop normalization must discard preview-flagged merchant residue.");
            // With no registered merchants, the position-based fallback accepts merchants near the
            // current shop spawn only in the tower dimension. Outside it the fallback must accept
            // none.
            if (isTowerLevel(level)) {
                run.currentMerchants.clear();
                run.currentMerchantIds.clear();
                MerchantEntity nearCurrentSpawn = spawnMerchantForGameTest(level, currentMerchantSpawn.add(0.25, 0.0, 0.0));
                requireGameTest(belongsToCurrentShop(run, nearCurrentSpawn), "Merchant UUID fallback must allow only the current shop spawn area.");
                MerchantEntity oldBranchMerchant = spawnMerchantForGameTest(level, Vec3.atCenterOf(roomOriginForNode(run, otherNode).above()));
                requireGameTest(!belongsToCurrentShop(run, oldBranchMerchant), "Merchant UUID fallback must reject old merchants outside the current shop room.");
                nearCurrentSpawn.discard();
                oldBranchMerchant.discard();
            } else {
                run.currentMerchants.clear();
                run.currentMerchantIds.clear();
                MerchantEntity unregisteredOutsideTower = spawnMerchantForGameTest(level, currentMerchantSpawn.add(0.25, 0.0, 0.0));
                requireGameTest(!belongsToCurrentShop(run, unregisteredOutsideTower), "Merchant UUID fallback must stay disabled outside the tower dimension.");
                unregisteredOutsideTower.discard();
            }
            keptStacked.discard();
            for (GenerationArea area : routeStepGenerationAreas(run, selected.id())) {
                discardRoomMerchants(level, area.toAabb());
            }
        } finally {
            RUNS.remove(run.id);
        }
    }

    private static int liveMerchantCount(ServerLevel level, List<GenerationArea> areas) {
        int count = 0;
        // A null list counts as no areas and yields 0.
        for (GenerationArea area : areas == null ? List.<GenerationArea>of() : areas) {
            count += level.getEntitiesOfClass(MerchantEntity.class, area.toAabb(), merchant -> !merchant.isRemoved()).size();
        }
        return count;
    }

    private static int liveUnregisteredMerchantCount(TowerRun run, ServerLevel level, List<GenerationArea> areas) {
        int count = 0;
        for (GenerationArea area : areas == null ? List.<GenerationArea>of() : areas) {
            count += level.getEntitiesOfClass(MerchantEntity.class, area.toAabb(),
                    merchant -> !merchant.isRemoved() && !run.currentMerchantIds.contains(merchant.getUUID())).size();
        }
        return count;
    }

    /**
     * Checks only the center and the block east of it, which are the two blocks
     * polluteGenerationAreaForGameTest places.
     */
    private static void assertGenerationAreaCleanForGameTest(ServerLevel level, GenerationArea area) {
        BlockPos center = centerOf(area);
        requireGameTest(level.getBlockState(center).isAir(), "Cleanup must remove old container blocks.");
        requireGameTest(level.getBlockState(center.east()).isAir(), "Cleanup must remove old solid room blocks.");
        requireGameTest(level.getEntities((Entity) null, area.toAabb(), TowerRunManager::shouldClearFromGenerationArea).isEmpty(), "Cleanup must remove old merchants, monsters, item drops, and experience orbs.");
    }

    /**
     * Integer division truncates toward zero. For minX 0 and maxX 9 the center is 4, and for -5
     * and 0 it is -2. Y is one above the area floor.
     */
    private static BlockPos centerOf(GenerationArea area) {
        return new BlockPos((area.minX() + area.maxX()) / 2, area.minY() + 1, (area.minZ() + area.maxZ()) / 2);
    }

    /**
     * Bounds are inclusive, so a 10x10x10 area makes 1000 block lookups.
     */
    private static int countNonAirBlocksForGameTest(ServerLevel level, GenerationArea area) {
        int count = 0;
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int y = area.minY(); y <= area.maxY(); y++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * The member id is fixed, and the run id is new on every call.
     */
    private static TowerRun gameTestRun(TowerRoute route, DeveloperTowerDefinition tower) {
        UUID memberId = UUID.fromString("00000000-0000-0000-0000-000000000002");
        return new TowerRun(UUID.randomUUID(), List.of(memberId), route, tower, Map.of(memberId, gameTestCharacter()), false);
    }

    private static DeveloperCharacterDefinition gameTestCharacter() {
        return new DeveloperCharacterDefinition("game_test_character", "", "character.moonspire.adventurer.name", "", 80.0F, List.of(), List.of(), 100, List.of(), 0.0F, "", "", true);
    }

    /**
     * Layers read consecutive slices of the array: indices 0-2, 3-4 and 5-8. The array needs at
     * least 9 entries.
     */
    private static DeveloperTowerDefinition dynamicGenerationAreaTestTower(int[] expectedNodesPerStep) {
        DeveloperTowerLayerRule.RoomTypeRule battleRule = new DeveloperTowerLayerRule.RoomTypeRule(true, 1, 0, 0, List.of(), false);
        Map<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> battleOnly = Map.of(DeveloperRoomType.BATTLE, battleRule);
        return new DeveloperTowerDefinition("dynamic_generation_area_test", "Dynamic Generation Area Test", 3, 80.0F, "builtin_tower_start", List.of(
                dynamicGenerationAreaLayer(1, battleOnly, expectedNodesPerStep, 0, 3),
                dynamicGenerationAreaLayer(2, battleOnly, expectedNodesPerStep, 3, 2),
                dynamicGenerationAreaLayer(3, battleOnly, expectedNodesPerStep, 5, 4)
        ), true);
    }

    /**
     * Slices 0-1 and 2-3, so the array needs at least 4 entries.
     */
    private static DeveloperTowerDefinition compactDynamicGenerationAreaTestTower(int[] expectedNodesPerStep) {
        DeveloperTowerLayerRule.RoomTypeRule battleRule = new DeveloperTowerLayerRule.RoomTypeRule(true, 1, 0, 0, List.of(), false);
        Map<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> battleOnly = Map.of(DeveloperRoomType.BATTLE, battleRule);
        return new DeveloperTowerDefinition("compact_dynamic_generation_area_test", "Compact Dynamic Generation Area Test", 2, 80.0F, "builtin_tower_start", List.of(
                dynamicGenerationAreaLayer(1, battleOnly, expectedNodesPerStep, 0, 2),
                dynamicGenerationAreaLayer(2, battleOnly, expectedNodesPerStep, 2, 2)
        ), true);
    }

    /**
     * Min, max and the third count are all equal, which fixes each step's node count. Steps are
     * numbered from 1. counts needs start + length entries, or the loop throws.
     */
    private static DeveloperTowerLayerRule dynamicGenerationAreaLayer(int layer, Map<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> battleOnly, int[] counts, int start, int length) {
        List<DeveloperTowerLayerRule.StepRule> steps = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            int count = counts[start + i];
            steps.add(new DeveloperTowerLayerRule.StepRule(i + 1, count, count, count, battleOnly));
        }
        return new DeveloperTowerLayerRule(layer, "Layer " + layer, length, 1, 1, 6, battleOnly, steps);
    }

    /**
     * Places a chest holding dirt at the center, dirt one block east, and an item, an orb, a
     * zombie and a merchant around the point above the center. These match what the cleanup
     * assertion checks.
     */
    private static void polluteGenerationAreaForGameTest(ServerLevel level, BlockPos center) {
        level.setBlock(center, Blocks.CHEST.defaultBlockState(), NO_DROP_BLOCK_UPDATE_FLAGS);
        if (level.getBlockEntity(center) instanceof Container container) {
            container.setItem(0, new ItemStack(Items.DIRT));
        }
        level.setBlock(center.east(), Blocks.DIRT.defaultBlockState(), NO_DROP_BLOCK_UPDATE_FLAGS);
        Vec3 pos = Vec3.atCenterOf(center.above());
        ItemEntity item = new ItemEntity(level, pos.x, pos.y, pos.z, new ItemStack(Items.DIRT));
        ExperienceOrb orb = new ExperienceOrb(level, pos.x + 0.25, pos.y, pos.z, 1);
        Mob zombie = EntityType.ZOMBIE.create(level);
        MerchantEntity merchant = ModEntityTypes.MERCHANT.get().create(level);
        requireGameTest(level.addFreshEntity(item), "Failed to add old item drop for cleanup test.");
        requireGameTest(level.addFreshEntity(orb), "Failed to add old experience orb for cleanup test.");
        requireGameTest(zombie != null, "Failed to create old monster for cleanup test.");
        if (zombie != null) {
            zombie.setPos(pos.x + 0.5, pos.y, pos.z);
            requireGameTest(level.addFreshEntity(zombie), "Failed to add old monster for cleanup test.");
        }
        requireGameTest(merchant != null, "Failed to create old merchant for cleanup test.");
        if (merchant != null) {
            merchant.setPos(pos.x - 0.5, pos.y, pos.z);
            requireGameTest(level.addFreshEntity(merchant), "Failed to add old merchant for cleanup test.");
        }
    }

    private static MerchantEntity spawnMerchantForGameTest(ServerLevel level, Vec3 pos) {
        MerchantEntity merchant = ModEntityTypes.MERCHANT.get().create(level);
        requireGameTest(merchant != null, "Failed to create merchant for cleanup test.");
        // requireGameTest has already thrown on a null merchant, so this line is never reached
        // with null.
        merchant.moveTo(pos.x, pos.y, pos.z, 180.0F, 0.0F);
        merchant.lockPosition(pos.x, pos.y, pos.z);
        merchant.setEditorPreview(false);
        merchant.setPersistenceRequired();
        requireGameTest(level.addFreshEntity(merchant), "Failed to add merchant for cleanup test.");
        return merchant;
    }

    /**
     * Throws an Error rather than an Exception, so ordinary exception handlers do not absorb a
     * failed test check.
     */
    private static void requireGameTest(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Tries three things in order: reuse the cached lobby if the room id and definition are
     * unchanged and it still stands; adopt a built lobby only when nothing is cached; otherwise
     * generate a new one. Returns null when there is no server or tower level.
     */
    private static LobbyPlacement ensurePrepLobby(MinecraftServer server) {
        ServerLevel level = server == null ? null : server.getLevel(TOWER_LEVEL);
        if (level == null) {
            return null;
        }
        String roomId = DeveloperDataManager.lobbyRoomId();
        DeveloperRoomDefinition room = resolveConfiguredRoom(roomId, DeveloperRoomType.LOBBY, TowerRoomTemplate.defaultLobbyRoom());
        TowerRoomTemplate.Placement existingPlacement = TowerRoomTemplate.describeDeveloperRoom(PREP_LOBBY_ORIGIN, room);
        LobbyPlacement existingLobby = new LobbyPlacement(PREP_LOBBY_ORIGIN, existingPlacement.playerSpawn(), existingPlacement.playerSpawnYaw(), existingPlacement.triggerBox());
        if (prepLobbyPlacement != null && prepLobbyRoomId.equals(room.id()) && Objects.equals(prepLobbyRoom, room)
                && prepLobbyStillPresent(level, prepLobbyPlacement, room)) {
            return prepLobbyPlacement;
        }
        // Adopt a lobby that is already built in the world instead of regenerating it.
        if (prepLobbyPlacement == null && prepLobbyStillPresent(level, existingLobby, room)) {
            prepLobbyPlacement = existingLobby;
            prepLobbyRoomId = room.id();
            prepLobbyRoom = room;
            rememberLobbyGenerationArea(level, prepLobbyPlacement);
            return prepLobbyPlacement;
        }
        TowerRoomTemplate.Placement placement;
        BlockBatchUpdate.GeneratedAreaStats stats;
        try (BlockBatchUpdate batch = beginBlockBatch(level)) {
            placement = TowerRoomTemplate.generateDeveloperRoom(level, PREP_LOBBY_ORIGIN, room, batch, false);
            stats = batch.stats();
        }
        prepLobbyPlacement = new LobbyPlacement(PREP_LOBBY_ORIGIN, placement.playerSpawn(), placement.playerSpawnYaw(), placement.triggerBox());
        prepLobbyRoomId = room.id();
        prepLobbyRoom = room;
        // Only a freshly generated lobby moves the stable tick, to four ticks after generation. An
        // adopted lobby leaves it unchanged. The log text below repeats the same 4.
        prepLobbyStableAfterTick = currentServerTick() + GENERATED_AREA_STABLE_TICKS;
        if (MoonSpirePerfDiagnostics.enabled()) {
            MoonSpirePerfDiagnostics.log("server.tower.generatedArea.pending", "kind=prep_lobby stableTicks=4 " + stats.summary() + " " + generatedAreaTargetSummary(lobbyPlayers(server)));
        }
        rememberLobbyGenerationArea(level, prepLobbyPlacement);
        return prepLobbyPlacement;
    }

    /**
     * A lobby counts as present only if the room lists at least one tower portal block and every
     * one of them is a tower portal in the world. The block under the spawn must also not be air.
     * A room with no portal blocks never counts as present, so every call to ensurePrepLobby
     * regenerates it.
     */
    private static boolean prepLobbyStillPresent(ServerLevel level, LobbyPlacement lobby, DeveloperRoomDefinition room) {
        if (level == null || lobby == null || room == null || room.blocks().isEmpty()) {
            return false;
        }
        boolean hasPortal = false;
        for (DeveloperRoomDefinition.RoomBlock block : room.blocks()) {
            String state = room.stateString(block);
            // A state matches on the bare id or on the id followed by a property list starting
            // with "[".
            if (!DeveloperRoomDefinition.TOWER_PORTAL_BLOCK_ID.equals(state) && !state.startsWith(DeveloperRoomDefinition.TOWER_PORTAL_BLOCK_ID + "[")) {
                continue;
            }
            hasPortal = true;
            if (!level.getBlockState(lobby.origin().offset(block.toBlockPos())).is(ModBlocks.TOWER_PORTAL.get())) {
                return false;
            }
        }
        if (!hasPortal) {
            return false;
        }
        BlockPos spawnFloor = BlockPos.containing(lobby.spawn()).below();
        return !level.getBlockState(spawnFloor).isAir();
    }

    /**
     * A new backup is captured only when none is active. An active lobby backup just gets the new
     * portal position, and any other active backup is left alone. The portal lock and cooldown are
     * set before the teleport so arrival does not re-trigger a portal.
     */
    private static boolean enterTowerLobby(ServerPlayer player, BlockPos portalPos) {
        LobbyPlacement lobby = ensurePrepLobby(player.server);
        ServerLevel level = player.server.getLevel(TOWER_LEVEL);
        if (lobby == null || level == null) {
            player.displayClientMessage(Component.translatable("command.moonspire.tower.start.missing_dimension"), true);
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        boolean capturedBackup = false;
        if (!backup.active()) {
            backup.capture(player, TowerRunSnapshot.INACTIVE_RUN_ID);
            backup.setPortalPos(portalPos);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
            capturedBackup = true;
        } else if (isLobbyBackup(backup)) {
            backup.setPortalPos(portalPos);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        }
        int previousPortalCooldown = player.getPortalCooldown();
        markTowerPortalLocked(player, player.level().dimension(), portalPos);
        player.setPortalCooldown();
        boolean ready = prepLobbyReady();
        // Rollback happens only when the teleport was attempted. It restores the old cooldown and
        // clears a backup only if this call captured it. When the lobby is not ready, the player
        // stays put and is queued instead.
        if (!restoreLobbyShell(player, lobby, ready, 0, 1) && ready) {
            clearTowerPortalContact(player);
            player.setPortalCooldown(previousPortalCooldown);
            if (capturedBackup) {
                backup.clear();
                player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
            }
            return false;
        }
        LOBBY_PLAYERS.add(player.getUUID());
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
        clearTowerBackpack(player);
        markTowerPortalLocked(player);
        if (ready) {
            sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
        } else {
            // The flag records whether this entry captured the backup, for use when the queued
            // restore is handled.
            PENDING_LOBBY_RESTORES.put(player.getUUID(), new PendingLobbyRestore(capturedBackup));
        }
        return true;
    }

    /**
     * If the tower level or lobby is missing, or the shell cannot be restored, the player gets
     * their backup back and is taken out of the lobby state.
     */
    private static void restoreLobbyLogin(ServerPlayer player, TowerPlayerBackup backup) {
        LobbyPlacement lobby = ensurePrepLobby(player.server);
        ServerLevel level = player.server.getLevel(TOWER_LEVEL);
        if (lobby == null || level == null) {
            backup.restore(player, true);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            BattleManager.syncCardData(player);
            player.displayClientMessage(Component.translatable("message.moonspire.tower.restored_backup"), false);
            clearTowerBackpack(player);
            return;
        }
        LOBBY_PLAYERS.add(player.getUUID());
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
        boolean ready = prepLobbyReady();
        if (!restoreLobbyShell(player, lobby, ready, 0, 1)) {
            backup.restore(player, true);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            BattleManager.syncCardData(player);
            clearTowerBackpack(player);
            return;
        }
        clearTowerBackpack(player);
        if (ready) {
            sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
        } else {
            PENDING_LOBBY_RESTORES.put(player.getUUID(), new PendingLobbyRestore(false));
        }
    }

    /**
     * The return level and portal are read before the restore. If the restore fails, the cooldown
     * is rolled back and the player stays in LOBBY_PLAYERS.
     */
    private static boolean leaveTowerLobby(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        BlockPos returnPortalPos = backup.portalPos();
        ResourceKey<Level> returnLevel = backup.levelKey();
        int previousPortalCooldown = player.getPortalCooldown();
        markTowerPortalLocked(player, returnLevel, returnPortalPos);
        player.setPortalCooldown();
        if (!backup.restore(player, true)) {
            clearTowerPortalContact(player);
            player.setPortalCooldown(previousPortalCooldown);
            return false;
        }
        markTowerPortalLocked(player, returnPortalPos);
        LOBBY_PLAYERS.remove(player.getUUID());
        sendLobbySnapshot(player, false, false);
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
        player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        BattleManager.syncCardData(player);
        clearTowerBackpack(player);
        return true;
    }

    /**
     * The backup stays active but its run id is reset to inactive. Hazards are reset both before
     * and after the vitals and card steps, so the final reset runs last.
     */
    private static boolean restoreLobbyShell(ServerPlayer player, LobbyPlacement lobby, boolean teleport, int index, int total) {
        if (player == null || lobby == null) {
            return false;
        }
        if (teleport && !teleportToLobby(player, lobby, index, total)) {
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (backup.active()) {
            backup.setRunId(TowerRunSnapshot.INACTIVE_RUN_ID);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        }
        player.closeContainer();
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        resetTowerPlayerHazards(player);
        freezeVanillaVitals(player);
        clearPlayerCardsIfNeeded(player);
        resetTowerPlayerHazards(player);
        return true;
    }

    private static boolean teleportToLobby(ServerPlayer player, LobbyPlacement lobby, int index, int total) {
        ServerLevel level = player.server.getLevel(TOWER_LEVEL);
        if (level == null || lobby == null || player == null) {
            return false;
        }
        // Centers the players across the spawn. For total 3, indices 0, 1 and 2 give offsets -1.2,
        // 0 and 1.2. For total 1 the offset is 0, and negative indices count as 0.
        double offset = (Math.max(0, index) - (Math.max(1, total) - 1) / 2.0D) * LOBBY_PLAYER_FORMATION_SPACING;
        Vec3 spawn = lobby.spawn();
        return teleportPlayerToSafePosition(level, player, horizontalOffset(spawn, lobby.spawnYaw(), offset), lobby.spawnYaw());
    }

    private static boolean teleportPlayersToLobby(List<ServerPlayer> players, LobbyPlacement lobby) {
        // A null or empty player list gives false.
        ServerLevel level = lobby == null || players == null || players.isEmpty() ? null : players.getFirst().server.getLevel(TOWER_LEVEL);
        if (level == null || lobby == null) {
            return false;
        }
        return teleportPlayersToFormation(level, lobby.spawn(), lobby.spawnYaw(), players, LOBBY_PLAYER_FORMATION_SPACING);
    }

    private static boolean teleportMembersToRoom(TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null || run.spawnPos == null) {
            return false;
        }
        List<ServerPlayer> members = onlineMembers(run);
        return teleportPlayersToFormation(level, run.spawnPos, run.spawnYaw, members, ROOM_PLAYER_FORMATION_SPACING);
    }

    private static boolean teleportMemberToCurrentRoom(TowerRun run, ServerPlayer player, int index, int total) {
        ServerLevel level = towerLevel(run);
        if (level == null || player == null) {
            return false;
        }
        // A run with no room spawn yet sends the member to the lobby instead.
        if (run.spawnPos == null) {
            return teleportMemberToLobby(run, player, Math.max(0, index), Math.max(1, total));
        }
        // Same centering as the lobby, but with 1.4 spacing. For total 2 the offsets are -0.7 and
        // 0.7.
        double offset = (Math.max(0, index) - (Math.max(1, total) - 1) / 2.0D) * ROOM_PLAYER_FORMATION_SPACING;
        return teleportPlayerToSafePosition(level, player, horizontalOffset(run.spawnPos, run.spawnYaw, offset), run.spawnYaw);
    }

    /**
     * All or nothing: if any active player lacks a placement, nobody is moved. A list that is
     * empty after dropping null and disconnected players returns true without moving anyone.
     */
    private static boolean teleportPlayersToFormation(ServerLevel level, Vec3 anchor, float yaw, List<ServerPlayer> players, double spacing) {
        if (level == null || anchor == null || players == null) {
            return false;
        }
        List<ServerPlayer> activePlayers = players.stream()
                .filter(player -> player != null && !player.hasDisconnected())
                .toList();
        if (activePlayers.isEmpty()) {
            return true;
        }
        Map<ServerPlayer, Vec3> placements = BattleFormationPlacement.arrangeForSpawn(level, anchor, yaw, activePlayers, spacing);
        if (placements.size() != activePlayers.size()) {
            return false;
        }
        // Every player must have a spot before anyone is moved.
        for (ServerPlayer player : activePlayers) {
            Vec3 pos = placements.get(player);
            if (pos == null) {
                return false;
            }
        }
        for (ServerPlayer player : activePlayers) {
            Vec3 pos = placements.get(player);
            player.teleportTo(level, pos.x, pos.y, pos.z, yaw, 0.0F);
            resetTowerPlayerHazards(player);
        }
        return true;
    }

    private record MonsterSelection(List<EntityType<? extends Mob>> types, String encounteredGroupKey) {
        private MonsterSelection {
            types = List.copyOf(types == null ? List.of() : types);
            encounteredGroupKey = encounteredGroupKey == null ? "" : encounteredGroupKey;
        }

        private static MonsterSelection empty() {
            return new MonsterSelection(List.of(), "");
        }
    }

    private record ResolvedMonsterGroup(String poolId,
                                        DeveloperMonsterPoolDefinition.MonsterGroup group,
                                        List<EntityType<? extends Mob>> types) {
        private ResolvedMonsterGroup {
            poolId = poolId == null ? "" : poolId;
            types = List.copyOf(types == null ? List.of() : types);
        }

        /**
         * Without a group the weight is 0.
         */
        private int weight() {
            return group == null ? 0 : group.weight();
        }
    }

    private static boolean teleportPlayerToSafePosition(ServerLevel level, ServerPlayer player, Vec3 preferred, float yaw) {
        if (level == null || player == null || preferred == null || player.hasDisconnected()) {
            return false;
        }
        Optional<Vec3> safe = BattleFormationPlacement.safeSpawnPosition(level, player, preferred, List.of());
        if (safe.isEmpty()) {
            return false;
        }
        Vec3 pos = safe.get();
        player.teleportTo(level, pos.x(), pos.y(), pos.z(), yaw, 0.0F);
        resetTowerPlayerHazards(player);
        return true;
    }

    private static Vec3 spawnPositionForPlayer(ServerLevel level, ServerPlayer player, Vec3 preferred) {
        if (preferred == null) {
            return Vec3.ZERO;
        }
        if (level == null || player == null || player.hasDisconnected()) {
            return preferred;
        }
        return BattleFormationPlacement.safeSpawnPosition(level, player, preferred, List.of()).orElse(preferred);
    }

    private static Vec3 horizontalOffset(Vec3 anchor, float yaw, double offset) {
        double radians = Math.toRadians(yaw);
        return anchor.add(Math.cos(radians) * offset, 0.0D, Math.sin(radians) * offset);
    }

    private static void rescueTowerPlayer(ServerPlayer player, TowerRun run) {
        ServerLevel level = towerLevel(run);
        Vec3 target = towerRescuePosition(run);
        if (level == null || target == null || player == null) {
            return;
        }
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        resetTowerPlayerHazards(player);
        freezeVanillaVitals(player);
        Vec3 spawn = spawnPositionForPlayer(level, player, target);
        player.teleportTo(level, spawn.x(), spawn.y(), spawn.z(), towerRespawnYaw(run), 0.0F);
        resetTowerPlayerHazards(player);
        freezeVanillaVitals(player);
    }

    private static Vec3 towerRescuePosition(TowerRun run) {
        Vec3 respawn = towerRespawnPosition(run);
        if (respawn != null) {
            return respawn;
        }
        if (run.startSpawnPos != null) {
            return run.startSpawnPos;
        }
        BlockPos origin = lobbyOrigin(run);
        return new Vec3(origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D);
    }

    private static boolean shouldRescueFallenTowerPlayer(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || !TowerRunManager.isTowerLevel(player.level())) {
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
        if ((!backup.active() || !run.id.equals(backup.runId())) && !run.memberIds.contains(player.getUUID())) {
            return false;
        }
        ServerLevel level = towerLevel(run);
        if (level == null) {
            return false;
        }
        Vec3 safePos = towerRescuePosition(run);
        if (safePos == null) {
            return false;
        }
        double rescueY = Math.max(level.getMinBuildHeight() + 8.0D, safePos.y() - VOID_RESCUE_MARGIN);
        return player.getY() < rescueY;
    }

    private static void resetTowerPlayerHazards(ServerPlayer player) {
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.clearFire();
        player.deathTime = 0;
        player.hurtTime = 0;
        player.hurtDuration = 0;
    }

    private static boolean gatherMembersForTowerBattle(TowerRun run, ServerLevel level, ServerPlayer triggerPlayer,
                                                       List<ServerPlayer> members) {
        if (run == null || level == null || triggerPlayer == null || members == null || triggerPlayer.hasDisconnected()) {
            return false;
        }
        return teleportPlayersToFormation(level, triggerPlayer.position(), triggerPlayer.getYRot(), members, ROOM_PLAYER_FORMATION_SPACING);
    }

    private static void startRoomBattle(TowerRun run, List<ServerPlayer> members, ServerPlayer triggerPlayer) {
        if (run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null ||
                run.selectedEncounter.roomType() != DeveloperRoomType.BATTLE) {
            return;
        }
        ServerLevel level = towerLevel(run);
        if (level == null || run.monsterSpawnPos == null) {
            endRun(run, false, true);
            return;
        }
        if (!gatherMembersForTowerBattle(run, level, triggerPlayer, members)) {
            endRun(run, false, true);
            return;
        }
        run.currentEnemies.clear();
        run.currentEncounteredGroupKey = "";
        List<Mob> monsters = spawnEncounterMonsters(run, level, members);
        if (monsters.isEmpty()) {
            endRun(run, false, true);
            return;
        }
        run.currentEnemies.addAll(monsters);
        Map<UUID, List<CardInstance>> cards = new LinkedHashMap<>();
        Map<UUID, Float> healths = new LinkedHashMap<>();
        Map<UUID, Float> maxHealths = new LinkedHashMap<>();
        for (ServerPlayer player : members) {
            cards.put(player.getUUID(), copyDeck(player.getData(ModAttachments.PLAYER_CARDS).deckCards()));
            float maxHealth = effectiveMaxTowerHealth(run, player);
            healths.put(player.getUUID(), Math.min(maxHealth, run.towerHealth.getOrDefault(player.getUUID(), maxHealth)));
            maxHealths.put(player.getUUID(), maxHealth);
        }
        run.phase = TowerPhase.BATTLE;
        BattleManager.startTowerBattle(run.id, members, new ArrayList<>(monsters), cards, healths, maxHealths);
        sync(run, false);
    }

    /**
     * Spawn room monsters from a weighted group of the room's monster pool.
     *
     * <p>Each room/group combination is consumed once per run, so a room that still has unused groups can
     * spawn a different weighted group later.</p>
     */
    private static List<Mob> spawnEncounterMonsters(TowerRun run, ServerLevel level, List<ServerPlayer> members) {
        MonsterSelection selection = selectMonsterTypes(run, level);
        List<EntityType<? extends Mob>> types = selection.types();
        if (types.isEmpty()) {
            return List.of();
        }
        List<Mob> candidates = new ArrayList<>();
        for (EntityType<? extends Mob> type : types) {
            if (type == null) {
                continue;
            }
            Mob monster = type.create(level);
            if (monster == null) {
                continue;
            }
            randomizeTowerSlimeFamilySize(run, monster);
            candidates.add(monster);
        }
        Map<Mob, Vec3> placements = BattleFormationPlacement.arrangeForSpawn(level, run.monsterSpawnPos, run.monsterSpawnYaw,
                candidates, MONSTER_FORMATION_SPACING, List.of(), false);
        List<Mob> spawned = new ArrayList<>();
        for (Mob monster : candidates) {
            Vec3 pos = placements.get(monster);
            if (pos == null) {
                monster.discard();
                continue;
            }
            monster.moveTo(pos.x(), pos.y(), pos.z(), run.monsterSpawnYaw, 0.0F);
            monster.setYHeadRot(run.monsterSpawnYaw);
            monster.setYBodyRot(run.monsterSpawnYaw);
            monster.setPersistenceRequired();
            level.addFreshEntity(monster);
            if (!members.isEmpty()) {
                monster.setTarget(members.get(spawned.size() % members.size()));
            }
            spawned.add(monster);
        }
        if (!spawned.isEmpty() && !selection.encounteredGroupKey().isBlank()) {
            run.encounteredRoomGroups.add(selection.encounteredGroupKey());
            run.currentEncounteredGroupKey = selection.encounteredGroupKey();
        }
        return spawned;
    }

    /**
     * Tower slimes and magma cubes get a random size from 1 to 3.
     */
    private static void randomizeTowerSlimeFamilySize(TowerRun run, Mob monster) {
        if (run == null || !(monster instanceof Slime slime)) {
            return;
        }
        EntityType<?> type = monster.getType();
        if (type == EntityType.SLIME || type == EntityType.MAGMA_CUBE) {
            slime.setSize(run.random.nextInt(3) + 1, true);
        }
    }

    private static MonsterSelection selectMonsterTypes(TowerRun run, ServerLevel level) {
        List<ResolvedMonsterGroup> groups = resolvedMonsterGroups(run, run.selectedRoom, level);
        if (groups.isEmpty()) {
            return MonsterSelection.empty();
        }
        String roomKey = roomKeyFor(run, run.selectedRoom);
        List<ResolvedMonsterGroup> unusedGroups = groups.stream()
                .filter(group -> !run.encounteredRoomGroups.contains(
                        encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id())))
                .toList();
        if (unusedGroups.isEmpty()) {
            return MonsterSelection.empty();
        }
        ResolvedMonsterGroup group = weightedGroup(unusedGroups, run.random);
        return new MonsterSelection(group.types(), encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id()));
    }

    private static boolean roomHasUnusedMonsterGroups(TowerRun run, DeveloperRoomDefinition room, ServerLevel level) {
        List<ResolvedMonsterGroup> groups = resolvedMonsterGroups(run, room, level);
        if (groups.isEmpty()) {
            return false;
        }
        String roomKey = roomKeyFor(run, room);
        return groups.stream().anyMatch(group -> !run.encounteredRoomGroups.contains(
                encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id())));
    }

    private static List<ResolvedMonsterGroup> resolvedMonsterGroups(TowerRun run, DeveloperRoomDefinition room,
                                                                    ServerLevel level) {
        if (run == null || run.selectedEncounter == null) {
            return List.of();
        }
        String roomPoolId = room == null ? "" : room.monsterPoolId();
        List<DeveloperMonsterPoolDefinition> pools = new ArrayList<>();
        if (roomPoolId == null || roomPoolId.isBlank()) {
            poolForLayer(run.selectedEncounter.towerLayer(), run.towerDefinition.layerCount()).ifPresent(pools::add);
        } else {
            DeveloperDataManager.monsterPool(roomPoolId)
                    .filter(DeveloperMonsterPoolDefinition::hasUsableGroups)
                    .ifPresent(pools::add);
        }
        List<ResolvedMonsterGroup> groups = new ArrayList<>();
        for (DeveloperMonsterPoolDefinition pool : pools) {
            for (DeveloperMonsterPoolDefinition.MonsterGroup group : pool.groups()) {
                List<EntityType<? extends Mob>> types = resolvableMobTypes(group.entityTypeIds(), level);
                if (group.weight() > 0 && !types.isEmpty()) {
                    groups.add(new ResolvedMonsterGroup(pool.id(), group, types));
                }
            }
        }
        return groups;
    }

    private static Optional<DeveloperMonsterPoolDefinition> poolForLayer(int layer, int layerCount) {
        String id = DeveloperDefaultData.defaultMonsterPoolIdForLayer(layer, layerCount);
        return DeveloperDataManager.monsterPool(id);
    }

    private static ResolvedMonsterGroup weightedGroup(List<ResolvedMonsterGroup> groups, Random random) {
        int total = groups.stream().mapToInt(group -> Math.max(0, group.weight())).sum();
        if (total <= 0) {
            return groups.get(random.nextInt(groups.size()));
        }
        int roll = random.nextInt(total);
        int cursor = 0;
        for (ResolvedMonsterGroup group : groups) {
            cursor += Math.max(0, group.weight());
            if (roll < cursor) {
                return group;
            }
        }
        return groups.getLast();
    }

    private static String selectedRoomKey(TowerRun run) {
        if (run == null) {
            return "";
        }
        if (run.selectedRoom != null && !run.selectedRoom.id().isBlank()) {
            return run.selectedRoom.id();
        }
        Encounter encounter = run.selectedEncounter;
        return encounter == null ? "" : "template:" + encounter.roomTemplateKey();
    }

    private static String roomKeyFor(TowerRun run, DeveloperRoomDefinition room) {
        if (room == null || room.id().isBlank()) {
            return selectedRoomKey(run);
        }
        return room.id();
    }

    private static String encounteredRoomGroupKey(String roomId, String monsterPoolId, String groupId) {
        return (roomId == null ? "" : roomId) + "\u0000" +
                (monsterPoolId == null ? "" : monsterPoolId) + "\u0000" +
                (groupId == null ? "" : groupId);
    }

    private static List<EntityType<? extends Mob>> resolvableMobTypes(List<String> ids, ServerLevel level) {
        List<EntityType<? extends Mob>> types = new ArrayList<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            try {
                ResourceLocation key = ResourceLocation.parse(id);
                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
                    continue;
                }
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
                if (type.create(level) instanceof Mob) {
                    @SuppressWarnings("unchecked")
                    EntityType<? extends Mob> mobType = (EntityType<? extends Mob>) type;
                    types.add(mobType);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return types;
    }

    private static void tickCampfireRoom(TowerRun run, List<ServerPlayer> members) {
        if (run.campfirePositions.isEmpty()) {
            completeNonBattleRoom(run);
        }
    }

    private static boolean hasCraftableForgeRecipe(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        for (CardForgeRecipe recipe : CardForgeRecipes.recipes()) {
            if (MoonSpireCardRegistry.cardInstance(recipe.outputCardId()).isEmpty()) {
                continue;
            }
            boolean craftable = true;
            for (CardForgeRecipe.MaterialCost material : recipe.materials()) {
                if (!backpack.hasMaterial(material.materialId(), material.amount())) {
                    craftable = false;
                    break;
                }
            }
            if (craftable) {
                return true;
            }
        }
        return false;
    }

    private static boolean validTowerEnchantingTable(ServerPlayer player, BlockPos pos) {
        return player != null
                && pos != null
                && player.blockPosition().closerThan(pos, 8.0D)
                && player.level().getBlockState(pos).is(ModBlocks.TOWER_ENCHANTING_TABLE.get());
    }

    private static void sendTowerEnchantingScreen(ServerPlayer player, TowerRun run, BlockPos pos, boolean reroll) {
        if (player == null || run == null || pos == null) {
            return;
        }
        if (reroll) {
            rerollTowerEnchantments(player, run);
        }
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        PacketDistributor.sendToPlayer(player, new OpenTowerEnchantingPayload(pos,
                towerEnchantOptions(player, run),
                backpack.materialCount(CardEnchantment.LAPIS_MATERIAL_ID)));
    }

    private static List<CardEnchantment> towerEnchantOptions(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return List.of();
        }
        return run.towerEnchantOptions.computeIfAbsent(player.getUUID(), id -> rollTowerEnchantments(player, run));
    }

    private static void rerollTowerEnchantments(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return;
        }
        run.towerEnchantOptions.put(player.getUUID(), rollTowerEnchantments(player, run));
    }

    private static List<CardEnchantment> rollTowerEnchantments(ServerPlayer player, TowerRun run) {
        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS);
        List<CardInstance> cards = data == null ? List.of() : data.collection();
        List<CardEnchantment> candidates = new ArrayList<>();
        for (CardEnchantment enchantment : CardEnchantment.values()) {
            if (cards.stream().anyMatch(enchantment::canApply)) {
                candidates.add(enchantment);
            }
        }
        shuffle(candidates, run == null ? new Random() : run.random);
        return List.copyOf(candidates.subList(0, Math.min(3, candidates.size())));
    }

    private static boolean isActiveCampfireRoom(TowerRun run) {
        return run != null
                && run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE;
    }

    private static List<OpenRewardScreenPayload.RewardPage> roomPostBattleRewardPages(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || run.selectedRoom == null ||
                run.selectedRoom.roomType() != DeveloperRoomType.BATTLE) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        TowerBackpackData generatedRelicBackpack = player.getData(ModAttachments.TOWER_BACKPACK).copy();
        BattleManager.addProbabilityRewards(player, pages, generatedRelicBackpack, selectedRoomKey(run),
                run.selectedRoom.battleRelicDrops(), run.selectedRoom.battleMaterialDrops(),
                run.selectedRoom.battleConsumableDrops(), BattleManager.hasLuckyPocket(player));

        if (!run.selectedRoom.battleGoldReward().empty()) {
            int amount = run.selectedRoom.battleGoldReward().random(run.random);
            if (amount > 0) {
                pages.add(OpenRewardScreenPayload.RewardPage.gold(selectedRoomKey(run), amount));
            }
        }
        return pages;
    }

    private static boolean playerInCampfireHealRange(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.TOWER_CAMPFIRE.get())) {
            return false;
        }
        if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) {
            return false;
        }
        AABB healArea = new AABB(pos.getX() - CAMPFIRE_HEAL_HORIZONTAL_RADIUS, player.getBoundingBox().minY - 1.0D, pos.getZ() - CAMPFIRE_HEAL_HORIZONTAL_RADIUS,
                pos.getX() + 1.0D + CAMPFIRE_HEAL_HORIZONTAL_RADIUS, player.getBoundingBox().maxY + 1.0D, pos.getZ() + 1.0D + CAMPFIRE_HEAL_HORIZONTAL_RADIUS);
        return healArea.intersects(player.getBoundingBox());
    }

    private static void extinguishCampfires(TowerRun run) {
        ServerLevel level = towerLevel(run);
        // Without a tower level there is nothing to extinguish.
        if (level == null) {
            return;
        }
        for (BlockPos pos : run.campfirePositions) {
            BlockState state = level.getBlockState(pos);
            if (state.is(ModBlocks.TOWER_CAMPFIRE.get())
                    && state.hasProperty(BlockStateProperties.LIT)
                    && state.getValue(BlockStateProperties.LIT)) {
                // Only lit tower campfires are changed. Flag 2 sends the new state to clients
                // without a neighbour block update.
                level.setBlock(pos, state.setValue(BlockStateProperties.LIT, false), 2);
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
    }

    private static void completeNonBattleRoom(TowerRun run) {
        rememberCompletedRoomCleanupArea(run);
        advanceAfterRoom(run);
        // This check runs after advanceAfterRoom, so finishing the last room ends the run instead
        // of returning to the map. Room state is not cleared here because endRun clears it.
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }
        clearCurrentRoomState(run);
        run.phase = TowerPhase.MAP;
        sync(run, true);
    }

    private static void afterRewards(TowerRun run) {
        rememberCompletedRoomCleanupArea(run);
        // Unlike completeNonBattleRoom, this does not call advanceAfterRoom, so completedRooms is
        // checked as it currently stands.
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }
        run.phase = TowerPhase.MAP;
        clearCurrentRoomState(run);
        sync(run, true);
    }

    private static void advanceAfterRoom(TowerRun run) {
        // A blank node id is never recorded, and a node already marked complete is not added
        // twice.
        if (!run.currentNodeId.isBlank() && !run.completedNodeIds.contains(run.currentNodeId)) {
            run.completedNodeIds.add(run.currentNodeId);
        }
        run.completedRooms++;
        run.completedInLayer++;
        // A layer advances only once all its rooms are done and it is not the last layer. On the
        // last layer currentLayer stays put while the room counters keep growing.
        if (run.completedInLayer >= run.currentLayerRoute().roomCount() && run.currentLayer < run.route.layerCount()) {
            run.currentLayer++;
            run.completedInLayer = 0;
            run.currentNodeId = "";
            // Node ids and votes belong to a single layer, so they are reset together with the
            // layer change.
            run.completedNodeIds.clear();
            run.votes.clear();
        }
    }

    private static void clearCurrentRoomState(TowerRun run) {
        run.selectedEncounter = null;
        run.selectedRoom = null;
        run.currentEncounteredGroupKey = "";
        run.roomOrigin = null;
        run.triggerBox = null;
        run.spawnPos = null;
        run.monsterSpawnPos = null;
        run.merchantSpawnPositions.clear();
        // Yaws go back to their defaults: 180 for players, 0 for monsters.
        run.spawnYaw = 180.0F;
        run.monsterSpawnYaw = 0.0F;
        run.pendingArea = null;
        run.pendingRoomGeneration = null;
        run.campfirePositions.clear();
        run.campfireHealedPlayers.clear();
        run.campfireForgePlayers.clear();
        run.campfireForgeCraftedPlayers.clear();
        run.campfireForgeCompletedPlayers.clear();
        run.towerEnchantOptions.clear();
        run.chestPositions.clear();
        run.claimedChestPositions.clear();
        run.claimedChestPlayers.clear();
        discardMerchants(run);
        run.shopStates.clear();
        run.shopLeftPlayers.clear();
    }

    private static List<OpenRewardScreenPayload.RewardPage> chestRewardPages(ServerPlayer player, TowerRun run) {
        // Only chest rooms produce chest pages. Any other case yields an empty list.
        if (player == null || run == null || run.selectedRoom == null || run.selectedRoom.roomType() != DeveloperRoomType.CHEST) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        // The chosen relic is added to this backpack before addProbabilityRewards receives it, so
        // later drops see that relic as already owned.
        TowerBackpackData generatedRelicBackpack = player.getData(ModAttachments.TOWER_BACKPACK.get()).copy();
        String relic = weightedChestRelic(player, run);
        if (!relic.isBlank()) {
            OpenRewardScreenPayload.RewardPage page = BattleManager.relicRewardPage(player, selectedRoomKey(run), relic);
            generatedRelicBackpack.addRelic(page.relicId(), 1);
            pages.add(page);
        }
        BattleManager.addProbabilityRewards(
            player,
            pages,
            generatedRelicBackpack,
            selectedRoomKey(run),
            List.of(),
            run.selectedRoom.chestMaterialDrops(),
            run.selectedRoom.chestConsumableDrops(),
            false);
        OpenRewardScreenPayload.RewardPage exclusivePage = exclusiveChestRewardPage(player, run);
        if (exclusivePage != null) {
            pages.add(exclusivePage);
        }
        // A gold page is added only for a non-empty range that rolls a positive amount.
        if (!run.selectedRoom.chestGoldReward().empty()) {
            int amount = run.selectedRoom.chestGoldReward().random(run.random);
            if (amount > 0) {
                pages.add(OpenRewardScreenPayload.RewardPage.gold(selectedRoomKey(run), amount));
            }
        }
        return pages;
    }

    private static List<OpenRewardScreenPayload.RewardPage> monsterGoldRewardPages(
        ServerPlayer player,
        TowerRun run,
        List<MonsterRewardPool> rewardPools) {
        if (player == null || run == null || rewardPools == null || rewardPools.isEmpty()) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        for (MonsterRewardPool pool : rewardPools) {
            if (pool == null) {
                continue;
            }
            // Monsters without a definition fall back to DEFAULT_GOLD_REWARD. Pages are keyed by
            // the pool's entity type id.
            DeveloperIntRange range = DeveloperDataManager.monsterDefinition(pool.entityTypeId())
                .map(DeveloperMonsterDefinition::goldReward)
                .orElse(DeveloperMonsterDefinition.DEFAULT_GOLD_REWARD);
            if (range.empty()) {
                continue;
            }
            int amount = range.random(run.random);
            if (amount > 0) {
                pages.add(OpenRewardScreenPayload.RewardPage.gold(pool.entityTypeId(), amount));
            }
        }
        return pages;
    }

    private static void applyExclusiveBattleReward(ServerPlayer player, TowerRun run, List<OpenRewardScreenPayload.RewardPage> pages) {
        if (player == null || run == null || pages == null || pages.isEmpty()) {
            return;
        }
        DeveloperCharacterDefinition character = run.character(player.getUUID());
        // nextFloat is in [0, 1), so a chance of 0 never adds an exclusive card and a chance of 1
        // always tries.
        if (character.exclusiveCardIds().isEmpty() || player.getRandom().nextFloat() >= character.exclusiveRewardChance()) {
            return;
        }
        List<Integer> cardPageIndexes = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            OpenRewardScreenPayload.RewardPage page = pages.get(i);
            if (page.kind() == OpenRewardScreenPayload.RewardKind.CARD && !page.cards().isEmpty()) {
                cardPageIndexes.add(i);
            }
        }
        if (cardPageIndexes.isEmpty()) {
            return;
        }
        List<CardInstance> exclusiveCards = shuffledExclusiveCards(player, character, 1);
        if (exclusiveCards.isEmpty()) {
            return;
        }
        int pageIndex = cardPageIndexes.get(player.getRandom().nextInt(cardPageIndexes.size()));
        OpenRewardScreenPayload.RewardPage page = pages.get(pageIndex);
        List<CardInstance> nextCards = new ArrayList<>(page.cards());
        // If the chosen exclusive card is already on the page, the page is left unchanged rather
        // than holding a duplicate.
        if (nextCards.stream().anyMatch(card -> exclusiveCards.getFirst().cardId().equals(card.cardId()))) {
            return;
        }
        // A random card on a random non-empty card page is replaced. Every other field of the page
        // is kept.
        int replaceIndex = player.getRandom().nextInt(nextCards.size());
        nextCards.set(replaceIndex, exclusiveCards.getFirst());
        pages.set(pageIndex, new OpenRewardScreenPayload.RewardPage(
            page.entityTypeId(),
            OpenRewardScreenPayload.RewardKind.CARD,
            nextCards,
            page.relicId(),
            page.materialId(),
            page.materialAmount(),
            page.consumableId(),
            page.consumableAmount()));
    }

    private static OpenRewardScreenPayload.RewardPage exclusiveChestRewardPage(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return null;
        }
        DeveloperCharacterDefinition character = run.character(player.getUUID());
        // At most three distinct exclusive cards are offered, in shuffled order.
        List<CardInstance> cards = shuffledExclusiveCards(player, character, 3);
        if (cards.isEmpty()) {
            return null;
        }
        return new OpenRewardScreenPayload.RewardPage(
            "character:" + character.id(),
            OpenRewardScreenPayload.RewardKind.CARD,
            cards,
            "",
            "",
            0,
            "",
            0);
    }

    private static List<CardInstance> shuffledExclusiveCards(ServerPlayer player, DeveloperCharacterDefinition character, int limit) {
        if (character == null || character.exclusiveCardIds().isEmpty()) {
            return List.of();
        }
        List<String> ids = new ArrayList<>(character.exclusiveCardIds());
        if (player == null) {
            Collections.shuffle(ids);
        } else {
            // This is a Fisher-Yates shuffle driven by the player's random. Without a player,
            // Collections.shuffle uses its default source.
            for (int i = ids.size() - 1; i > 0; i--) {
                Collections.swap(ids, i, player.getRandom().nextInt(i + 1));
            }
        }
        return DeveloperDataManager.uniqueCardsByIds(ids, limit);
    }

    private static String weightedChestRelic(ServerPlayer player, TowerRun run) {
        List<DeveloperRewardDrop> candidates = new ArrayList<>(run.selectedRoom.chestRelicDrops());
        if (candidates.isEmpty()) {
            // When the room defines no relic drops, every relic in the unique chest pool gets an
            // equal weight of 1.
            candidates = MoonSpireRelics.chestUniquePool().stream()
                .map(relic -> new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relic, 1.0F))
                .toList();
        }
        TowerBackpackData backpack = player == null ? new TowerBackpackData() : player.getData(ModAttachments.TOWER_BACKPACK.get());
        // Without a player, the backpack is empty and the roll is 0, so the first eligible
        // candidate is chosen.
        return weightedChestRelic(candidates, backpack, player == null ? 0.0F : player.getRandom().nextFloat());
    }

    // Skips unique relics already in the backpack; falls back to "accumulated_power" when nothing is left.
    private static String weightedChestRelic(List<DeveloperRewardDrop> candidates, TowerBackpackData backpack, float rollUnit) {
        List<DeveloperRewardDrop> effective = new ArrayList<>();
        for (DeveloperRewardDrop drop : candidates) {
            if (drop == null || !drop.effectiveWeight()) {
                continue;
            }
            String relicId = MoonSpireRelics.cleanId(drop.id());
            // Because && binds tighter than ||, blank ids are always skipped. A unique relic is
            // skipped only when the backpack already holds at least one.
            if (relicId.isBlank() || MoonSpireRelics.unique(relicId) && backpack != null && backpack.count(relicId) > 0) {
                continue;
            }
            effective.add(new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relicId, drop.chanceOrWeight()));
        }
        if (effective.isEmpty()) {
            return "accumulated_power";
        }
        float total = 0.0F;
        for (DeveloperRewardDrop drop : effective) {
            total += drop.chanceOrWeight();
        }
        // The roll is clamped just below 1.0 so it stays under total. With weights 3 and 1 (total
        // 4), rollUnit 0.5 gives roll 2.0; subtracting 3 makes it -1, so the first drop wins. A
        // rollUnit of 0.0 always returns the first effective drop.
        float roll = Mth.clamp(rollUnit, 0.0F, 0.99999994F) * total;
        for (DeveloperRewardDrop drop : effective) {
            roll -= drop.chanceOrWeight();
            if (roll <= 0.0F) {
                return drop.id();
            }
        }
        // This is reached only if float rounding leaves roll slightly above zero after the last
        // subtraction.
        return effective.getLast().id();
    }

    /**
     * Each case passes a fixed rollUnit. At 0.0 the first remaining candidate wins, so life_fruit
     * is picked despite quiver's weight of 1000 only if the owned quiver was skipped.
     */
    static void verifyChestRelicSelectionForGameTest() {
        TowerBackpackData backpack = new TowerBackpackData();
        backpack.addRelic("quiver", 1);
        List<DeveloperRewardDrop> mixedPool = List.of(
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "quiver", 1000.0F),
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "life_fruit", 1.0F));
        requireGameTest("life_fruit".equals(weightedChestRelic(mixedPool, backpack, 0.0F)),
            "Chest relic selection must skip owned unique relics while unowned relics remain.");

        TowerBackpackData exhaustedBackpack = new TowerBackpackData();
        exhaustedBackpack.addRelic("quiver", 1);
        exhaustedBackpack.addRelic("life_fruit", 1);
        List<DeveloperRewardDrop> exhaustedPool = List.of(
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "quiver", 1.0F),
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "life_fruit", 1.0F));
        requireGameTest("accumulated_power".equals(weightedChestRelic(exhaustedPool, exhaustedBackpack, 0.5F)),
            "Chest relic selection must fall back to Accumulated Power when all pool relics are already owned.");

        TowerBackpackData defaultBackpack = new TowerBackpackData();
        for (String relicId : MoonSpireRelics.chestUniquePool()) {
            if (!"running_shoes".equals(relicId)) {
                defaultBackpack.addRelic(relicId, 1);
            }
        }
        List<DeveloperRewardDrop> defaultPool = MoonSpireRelics.chestUniquePool().stream()
            .map(relic -> new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relic, 1.0F))
            .toList();
        requireGameTest("running_shoes".equals(weightedChestRelic(defaultPool, defaultBackpack, 0.0F)),
            "Default chest relic pool must skip owned unique relics before falling back.");
    }

    private static void endRun(TowerRun run, boolean victory, boolean restorePlayers) {
        endRun(run, victory, restorePlayers, null);
    }

    private static void endRun(TowerRun run, boolean victory, boolean restorePlayers, Component overrideMessage) {
        // Tower battles for this run are aborted first, before any run bookkeeping is removed.
        BattleManager.abortTowerBattlesForRuns(Set.of(run.id));
        // Online members and the level are captured before the run is removed from RUNS and
        // PLAYER_RUNS, so the list reflects membership at the moment the run ended.
        List<ServerPlayer> onlineBeforeEnd = onlineMembersIncludingBackups(run);
        ServerLevel level = towerLevel(run);
        RUNS.remove(run.id);
        cancelQueuedRoomGenerations(run.id);
        for (UUID playerId : run.memberIds) {
            PLAYER_RUNS.remove(playerId);
        }
        // Pending rewards that belong to this run are dropped so they cannot be claimed after it
        // ends.
        REWARDS.entrySet().removeIf(entry -> run.id.equals(entry.getValue().runId()));
        for (LivingEntity enemy : run.currentEnemies) {
            if (enemy != null && !enemy.isRemoved()) {
                enemy.discard();
            }
        }
        discardMerchants(run);
        for (ServerPlayer player : onlineBeforeEnd) {
            // Every online member gets the inactive snapshot and an empty backpack, even when
            // restorePlayers is false.
            PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
            clearTowerBackpack(player);
            if (restorePlayers) {
                TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
                boolean returnedToLobby = false;
                // A player returns to the lobby only if the run started there and a backup is
                // still active. If the lobby cannot be built, the backup is restored instead.
                if (run.startedFromLobby && backup.active()) {
                    LobbyPlacement lobby = ensurePrepLobby(player.server);
                    if (lobby != null) {
                        LOBBY_PLAYERS.add(player.getUUID());
                        // The player's index and the member count pick a lobby slot. Math.max
                        // keeps the count at least 1.
                        restoreLobbyShell(player, lobby, true, onlineBeforeEnd.indexOf(player), Math.max(1, onlineBeforeEnd.size()));
                        sendLobbySnapshot(player, true, false);
                        returnedToLobby = true;
                    } else {
                        LOBBY_PLAYERS.remove(player.getUUID());
                        sendLobbySnapshot(player, false, false);
                        backup.restore(player, true);
                        player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                        BattleManager.syncCardData(player);
                    }
                } else {
                    backup.restore(player, true);
                    player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                    BattleManager.syncCardData(player);
                }
                // An override message takes precedence. Otherwise the key depends on both the
                // lobby return and the victory flag.
                Component message = overrideMessage == null
                    ? Component.translatable(returnedToLobby
                    ? victory ? "message.moonspire.tower.complete_lobby" : "message.moonspire.tower.failed_lobby"
                    : victory ? "message.moonspire.tower.complete" : "message.moonspire.tower.failed")
                    : overrideMessage;
                player.displayClientMessage(message, false);
            }
        }
        // Generated areas and room state are cleared only after all players have been moved out.
        clearRunGenerationArea(run, level);
        clearCurrentRoomState(run);
        run.currentEnemies.clear();
        run.completedRoomCleanupAreas.clear();
    }

    private static void enterTowerPlayer(ServerPlayer player, TowerRun run) {
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        // A backup is captured only when none is active. An existing backup is kept and only
        // relinked to this run, so the player's earlier state is not overwritten.
        if (!backup.active()) {
            backup.capture(player, run.id);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        } else {
            backup.setRunId(run.id);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        }
        player.closeContainer();
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        freezeVanillaVitals(player);
        UUID playerId = player.getUUID();
        DeveloperCharacterDefinition character = run.character(playerId);
        float baseHealth = baseMaxTowerHealth(run, playerId);
        run.towerHealth.put(playerId, baseHealth);
        // Negative initial gold from the character definition is raised to 0.
        run.gold.put(playerId, Math.max(0, character.initialGold()));
        // The tower deck replaces the player's card data with a fresh set built from the starter
        // deck.
        PlayerCardData towerCards = new PlayerCardData();
        for (CardInstance card : starterDeck(character)) {
            towerCards.addCard(card);
        }
        player.setData(ModAttachments.PLAYER_CARDS.get(), towerCards);
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
        clearTowerBackpack(player);
        TowerBackpackData backpack = new TowerBackpackData();
        for (String relicId : character.starterRelicIds()) {
            // Starter relic ids without a relic definition are skipped.
            if (MoonSpireRelics.definition(relicId).isPresent()) {
                backpack.addRelicOrReplacement(relicId);
            }
        }
        player.setData(ModAttachments.TOWER_BACKPACK.get(), backpack);
        player.syncData(ModAttachments.TOWER_BACKPACK.get());
        BattleManager.syncBackpackData(player);
    }

    private static void clearTowerBackpack(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.setData(ModAttachments.TOWER_BACKPACK.get(), new TowerBackpackData());
        player.syncData(ModAttachments.TOWER_BACKPACK.get());
        BattleManager.syncBackpackData(player);
    }

    private static void restoreTowerShell(ServerPlayer player, TowerRun run, boolean teleportToRoom) {
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (backup.active()) {
            // The backup is applied partially, and the tower shell is then reimposed: closed
            // container, sanitized inventory, adventure mode and frozen vitals.
            backup.restore(player, false, false);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        }
        player.closeContainer();
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        freezeVanillaVitals(player);
        if (teleportToRoom) {
            // When teleporting into the room, the player's position among online members spreads
            // placements. In room phases without that flag, slot 0 of 1 is used; on the map the
            // player goes to the lobby.
            teleportMemberToCurrentRoom(run, player, onlineMembers(run).indexOf(player), Math.max(1, onlineMembers(run).size()));
        } else if (run.phase == TowerPhase.ROOM_READY
                || run.phase == TowerPhase.BATTLE
                || run.phase == TowerPhase.REWARD) {
            teleportMemberToCurrentRoom(run, player, 0, 1);
        } else {
            teleportMemberToLobby(run, player, 0, 1);
        }
    }

    private static Vec3 towerRespawnPosition(TowerRun run) {
        if (run == null) {
            return null;
        }
        // On the map the run start spawn is used; during room phases, the room spawn. Otherwise
        // null is returned.
        if (run.phase == TowerPhase.MAP && run.startSpawnPos != null) {
            return run.startSpawnPos;
        }
        if ((run.phase == TowerPhase.ROOM_READY
                || run.phase == TowerPhase.BATTLE
                || run.phase == TowerPhase.REWARD)
                && run.spawnPos != null) {
            return run.spawnPos;
        }
        return null;
    }

    /**
     * This mirrors towerRespawnPosition, falling back to a yaw of 180.
     */
    private static float towerRespawnYaw(TowerRun run) {
        if (run == null) {
            return 180.0F;
        }
        if (run.phase == TowerPhase.MAP && run.startSpawnPos != null) {
            return run.startSpawnYaw;
        }
        if ((run.phase == TowerPhase.ROOM_READY
                || run.phase == TowerPhase.BATTLE
                || run.phase == TowerPhase.REWARD)
                && run.spawnPos != null) {
            return run.spawnYaw;
        }
        return 180.0F;
    }

    /**
     * The stack held on the cursor is cleared too, so it does not survive the inventory wipe.
     */
    private static void sanitizeTowerInventory(ServerPlayer player) {
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.getInventory().clearContent();
        player.getInventory().setChanged();
    }

    private static void clearPlayerCards(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.setData(ModAttachments.PLAYER_CARDS.get(), new PlayerCardData());
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
    }

    /**
     * Skips the reset and both syncs when collection and deck are already empty.
     */
    private static void clearPlayerCardsIfNeeded(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS.get());
        if (cards.collection().isEmpty() && cards.deck().isEmpty()) {
            return;
        }
        clearPlayerCards(player);
    }

    /**
     * A lobby backup is an active backup whose run id is the inactive marker, not a real run.
     */
    private static boolean isLobbyBackup(TowerPlayerBackup backup) {
        return backup != null && backup.active() && TowerRunSnapshot.INACTIVE_RUN_ID.equals(backup.runId());
    }

    /**
     * Health is floored at 1 and hunger is pinned at full, so vanilla damage and hunger do not
     * carry over.
     */
    private static void freezeVanillaVitals(ServerPlayer player) {
        player.setHealth(Math.max(1.0F, player.getHealth()));
        var food = player.getFoodData();
        food.setFoodLevel(20);
        food.setSaturation(20.0F);
        food.setExhaustion(0.0F);
    }

    private static TowerRun activeRun(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        UUID runId = PLAYER_RUNS.get(player.getUUID());
        return runId == null ? null : RUNS.get(runId);
    }

    private static void sendLobbySnapshot(ServerPlayer player, boolean active, boolean canStart) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new TowerLobbySnapshotPayload(active, canStart));
        }
    }

    /**
     * A run is returned only when the player map, the run's member list, and an active backup with
     * the same run id all agree.
     */
    private static TowerRun activeRunWithBackup(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        UUID playerRunId = PLAYER_RUNS.get(player.getUUID());
        if (playerRunId == null) {
            return null;
        }
        TowerRun run = RUNS.get(playerRunId);
        if (run == null || !run.memberIds.contains(player.getUUID())) {
            return null;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (!backup.active() || !run.id.equals(backup.runId())) {
            return null;
        }
        return run;
    }

    private static float effectiveMaxTowerHealth(TowerRun run, ServerPlayer player) {
        if (run == null) {
            return 1.0F;
        }
        return effectiveMaxTowerHealth(
                run,
                player == null ? null : player.getUUID(),
                player == null ? null : player.getData(ModAttachments.TOWER_BACKPACK.get()));
    }

    /**
     * The backpack can only be read from an online player. For an offline member, only
     * lifeFruitPlayers membership can add the bonus.
     */
    private static float effectiveMaxTowerHealth(TowerRun run, UUID playerId) {
        if (run == null || playerId == null) {
            // A null player id gets the base max with no life fruit bonus.
            return run == null ? 1.0F : baseMaxTowerHealth(run, null);
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(playerId);
        return effectiveMaxTowerHealth(
                run,
                playerId,
                player == null ? null : player.getData(ModAttachments.TOWER_BACKPACK.get()));
    }

    /**
     * Life fruit gives one flat +25 bonus on top of the character's base max. A player listed in
     * lifeFruitPlayers counts as holding at least one even with an empty backpack. For example,
     * base 80 with three fruits gives 105, not 155.
     */
    private static float effectiveMaxTowerHealth(
            TowerRun run,
            UUID playerId,
            com.talrilia.moonspire.relic.TowerBackpackData backpack) {
        if (run == null) {
            return 1.0F;
        }
        int lifeFruits = backpack == null ? 0 : backpack.count("life_fruit");
        if (playerId != null && run.lifeFruitPlayers.contains(playerId)) {
            lifeFruits = Math.max(1, lifeFruits);
        }
        // Life fruit grants a single flat bonus, however many are held.
        return Math.max(1.0F, baseMaxTowerHealth(run, playerId) + LIFE_FRUIT_MAX_HEALTH_BONUS * Math.min(1, lifeFruits));
    }

    /**
     * Resolution order is the player's own character max, then the first value the map's iterator
     * yields, then the default character. Every result is floored at 1.
     */
    private static float baseMaxTowerHealth(TowerRun run, UUID playerId) {
        if (run == null) {
            return 1.0F;
        }
        if (playerId != null) {
            Float max = run.characterMaxHealths.get(playerId);
            if (max != null) {
                return Math.max(1.0F, max);
            }
        }
        if (!run.characterMaxHealths.isEmpty()) {
            return Math.max(1.0F, run.characterMaxHealths.values().iterator().next());
        }
        return Math.max(1.0F, DeveloperDataManager.defaultCharacterDefinition().maxHealth());
    }

    /**
     * Keeps health within 1 and the effective max. For example, with a max of 105, a value of 0
     * becomes 1 and a value of 130 becomes 105.
     */
    private static float clampTowerHealth(TowerRun run, UUID playerId, float health) {
        return Math.max(1.0F, Math.min(effectiveMaxTowerHealth(run, playerId), health));
    }

    /**
     * A missing entry reads as 0, and a negative stored value is also reported as 0.
     */
    private static int gold(TowerRun run, UUID playerId) {
        return run == null || playerId == null ? 0 : Math.max(0, run.gold.getOrDefault(playerId, 0));
    }

    /**
     * Non-positive amounts are ignored. If the sum overflows int, it wraps negative and is stored
     * as 0.
     */
    private static void addGold(TowerRun run, UUID playerId, int amount) {
        if (run == null || playerId == null || amount <= 0) {
            return;
        }
        run.gold.put(playerId, Math.max(0, gold(run, playerId) + amount));
    }

    /**
     * Spending zero succeeds and changes nothing. A negative amount is refused. When funds are
     * short, the balance is left as it was.
     */
    private static boolean spendGold(TowerRun run, UUID playerId, int amount) {
        if (run == null || playerId == null || amount < 0) {
            return false;
        }
        int current = gold(run, playerId);
        if (current < amount) {
            return false;
        }
        run.gold.put(playerId, current - amount);
        return true;
    }

    private static ServerLevel towerLevel(TowerRun run) {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(TOWER_LEVEL);
    }

    private static List<ServerPlayer> onlineMembers(TowerRun run) {
        return onlineMembers(run, null);
    }

    /**
     * Skips disconnected players and the optional excluded id. A null exclusion skips no one.
     */
    private static List<ServerPlayer> onlineMembers(TowerRun run, UUID excludedPlayerId) {
        if (run == null) {
            return List.of();
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : run.memberIds) {
            if (id.equals(excludedPlayerId)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && !player.hasDisconnected()) {
                players.add(player);
            }
        }
        return players;
    }

    private static List<ServerPlayer> onlineMembersIncludingBackups(TowerRun run) {
        return onlineMembers(run);
    }

    private static void sync(TowerRun run, boolean openScreen) {
        for (ServerPlayer player : onlineMembers(run)) {
            syncPlayer(run, player, openScreen);
        }
    }

    private static void syncPlayer(TowerRun run, ServerPlayer player, boolean openScreen) {
        if (run == null || player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(snapshotFor(run, player), openScreen));
        syncClaimedChestVisual(run, player);
    }

    /**
     * Returns true only when this call moved the run forward. With no one online, the run stays
     * put. A map vote settles only once the room is placed, the start spawn exists, and every
     * online member has voted.
     */
    private static boolean maybeAdvanceWaitingRun(TowerRun run, List<ServerPlayer> members) {
        if (run == null) {
            return false;
        }
        List<ServerPlayer> online = members == null ? onlineMembers(run) : members;
        if (online.isEmpty()) {
            return false;
        }
        if (run.phase == TowerPhase.MAP
                && run.pendingArea == null
                && run.pendingRoomGeneration == null
                && run.startSpawnPos != null
                && allOnlineMembersVoted(run, online)) {
            settleVote(run);
            return true;
        }
        if (run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CHEST
                && maybeCompleteChestRoomAfterClaims(run, online)) {
            return true;
        }
        if (run.phase == TowerPhase.REWARD) {
            Set<UUID> onlineIds = onlineMemberIds(online);
            removeOfflinePendingRewards(run, onlineIds);
            if (run.pendingRewardPlayers.isEmpty()) {
                afterRewards(run);
                return true;
            }
        }
        return false;
    }

    /**
     * Pending rewards of offline members are dropped first, so a disconnected player cannot hold
     * the room open. After that, only online members need to have claimed a chest.
     */
    private static boolean maybeCompleteChestRoomAfterClaims(TowerRun run, List<ServerPlayer> members) {
        if (run == null
                || run.phase != TowerPhase.ROOM_READY
                || run.selectedEncounter == null
                || run.selectedEncounter.roomType() != DeveloperRoomType.CHEST) {
            return false;
        }
        List<ServerPlayer> online = members == null ? onlineMembers(run) : members;
        Set<UUID> onlineIds = onlineMemberIds(online);
        if (onlineIds.isEmpty()) {
            return false;
        }
        removeOfflinePendingRewards(run, onlineIds);
        if (!run.claimedChestPlayers.containsAll(onlineIds)) {
            return false;
        }
        // The room is counted as done before the phase switches to REWARD. If nobody still has a
        // reward open, the flow goes straight on to afterRewards.
        advanceAfterRoom(run);
        run.phase = TowerPhase.REWARD;
        if (run.pendingRewardPlayers.isEmpty()) {
            afterRewards(run);
        } else {
            sync(run, false);
        }
        return true;
    }

    /**
     * Also drops this run's stored reward entries that belong to offline players, so the two
     * collections stay consistent.
     */
    private static void removeOfflinePendingRewards(TowerRun run, Set<UUID> onlineIds) {
        if (run == null || onlineIds == null) {
            return;
        }
        run.pendingRewardPlayers.removeIf(playerId -> !onlineIds.contains(playerId));
        REWARDS.entrySet().removeIf(entry -> run.id.equals(entry.getValue().runId())
                && !onlineIds.contains(entry.getValue().playerId()));
    }

    /**
     * Only players who claimed a chest get the opened look.
     */
    private static void syncClaimedChestVisual(TowerRun run, ServerPlayer player) {
        if (run == null || player == null) {
            return;
        }
        BlockPos claimedPos = run.claimedChestPositions.get(player.getUUID());
        if (claimedPos != null) {
            sendClaimedChestVisual(player, run, claimedPos);
        }
    }

    /**
     * Sends OPEN=true to this player only. The block in the world is not changed, so other players
     * still see it closed.
     */
    private static void sendClaimedChestVisual(ServerPlayer player, TowerRun run, BlockPos pos) {
        ServerLevel level = towerLevel(run);
        if (player == null || level == null || pos == null) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.TOWER_CHEST.get()) && state.hasProperty(TowerChestBlock.OPEN)) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos, state.setValue(TowerChestBlock.OPEN, true)));
        }
    }

    private static boolean allOnlineMembersVoted(TowerRun run, List<ServerPlayer> members) {
        if (run == null || members == null || members.isEmpty()) {
            return false;
        }
        if (run.phase != TowerPhase.MAP) {
            return false;
        }
        // Votes from offline members do not count, and offline members do not block settlement.
        return members.stream().allMatch(member -> run.votes.containsKey(member.getUUID()));
    }

    private static Set<UUID> onlineMemberIds(List<ServerPlayer> members) {
        Set<UUID> ids = new HashSet<>();
        for (ServerPlayer member : members == null ? List.<ServerPlayer>of() : members) {
            if (member != null && !member.hasDisconnected()) {
                ids.add(member.getUUID());
            }
        }
        return ids;
    }

    /**
     * Reissues the remaining pages under a fresh reward id, which invalidates the old id. A player
     * marked pending but holding no stored reward is released from the wait, which may let the run
     * advance.
     */
    private static void resendPendingTowerReward(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || run.phase != TowerPhase.REWARD || !run.pendingRewardPlayers.contains(player.getUUID())) {
            return;
        }
        Map.Entry<UUID, PendingTowerReward> rewardEntry = REWARDS.entrySet().stream()
                .filter(entry -> run.id.equals(entry.getValue().runId()) && player.getUUID().equals(entry.getValue().playerId()))
                .findFirst()
                .orElse(null);
        if (rewardEntry == null) {
            run.pendingRewardPlayers.remove(player.getUUID());
            maybeAdvanceWaitingRun(run, onlineMembers(run));
            return;
        }

        PendingTowerReward reward = rewardEntry.getValue();
        List<OpenRewardScreenPayload.RewardPage> remainingPages = reward.remainingPages();
        UUID replacementRewardId = UUID.randomUUID();
        REWARDS.remove(rewardEntry.getKey());
        REWARDS.put(replacementRewardId, new PendingTowerReward(run.id, player.getUUID(), remainingPages));
        PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(replacementRewardId, remainingPages));
    }

    /**
     * A viewer with no recorded health is shown the effective max. Node choices and vote counts
     * are sent only while choosing is allowed.
     */
    private static TowerRunSnapshot snapshotFor(TowerRun run, ServerPlayer viewer) {
        String ownVote = run.votes.getOrDefault(viewer.getUUID(), "");
        // Matches the vote-settlement conditions in maybeAdvanceWaitingRun, so players can only
        // pick while a vote can actually settle.
        boolean canChoose = run.phase == TowerPhase.MAP
                && run.pendingArea == null
                && run.pendingRoomGeneration == null
                && run.startSpawnPos != null;
        return new TowerRunSnapshot(
                run.id,
                true,
                run.completedRooms,
                run.totalRooms,
                run.currentLayer,
                run.route.layerCount(),
                run.currentLayerRoute().displayName(),
                run.completedInLayer,
                run.currentLayerRoute().roomCount(),
                run.towerHealth.getOrDefault(viewer.getUUID(), effectiveMaxTowerHealth(run, viewer)),
                effectiveMaxTowerHealth(run, viewer),
                run.gold.getOrDefault(viewer.getUUID(), 0),
                canChoose,
                ownVote,
                statusKey(run),
                run.currentLayerRoute().nodes(),
                canChoose ? run.availableNodeIds() : List.of(),
                canChoose ? voteCounts(run) : Map.of(),
                run.currentNodeId,
                run.completedNodeIdsInCurrentLayer());
    }

    /**
     * During ROOM_READY, the campfire, chest and shop keys take precedence over the generic room
     * key.
     */
    private static String statusKey(TowerRun run) {
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE) {
            return "screen.moonspire.tower_status.campfire";
        }
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.CHEST) {
            return "screen.moonspire.tower_status.chest";
        }
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.SHOP) {
            return "screen.moonspire.tower_status.shop";
        }
        return switch (run.phase) {
            case MAP -> "screen.moonspire.tower_status.choose";
            case ROOM_READY -> "screen.moonspire.tower_status.room";
            case BATTLE -> "screen.moonspire.tower_status.battle";
            case REWARD -> "screen.moonspire.tower_status.reward";
        };
    }

    /**
     * Insertion order keeps options in the order their first vote was seen.
     */
    private static Map<String, Integer> voteCounts(TowerRun run) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String vote : run.votes.values()) {
            counts.merge(vote, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Falls back to the default starter deck when the character is null or none of its card ids
     * resolve.
     */
    private static List<CardInstance> starterDeck(DeveloperCharacterDefinition character) {
        List<CardInstance> cards = DeveloperDataManager.cardsByIds(character == null ? List.of() : character.starterCardIds());
        return cards.isEmpty() ? DeveloperDataManager.cardsByIds(DeveloperCharacterDefinition.defaultStarterCardIds()) : cards;
    }

    /**
     * Each card goes through copyForBattle. A null list yields an empty deck.
     */
    private static List<CardInstance> copyDeck(List<CardInstance> cards) {
        List<CardInstance> copy = new ArrayList<>();
        for (CardInstance card : cards == null ? List.<CardInstance>of() : cards) {
            copy.add(card.copyForBattle());
        }
        return copy;
    }

    private interface RoomGenerationComplete {
        void accept(RoomGenerationTaskResult result);
    }

    private record RoomGenerationTaskResult(
            boolean success,
            TowerRoomTemplate.Placement placement,
            BlockBatchUpdate.GeneratedAreaStats stats
    ) {
        /**
         * Null stats become empty, so stats is never null in a result.
         */
        private RoomGenerationTaskResult {
            stats = stats == null ? BlockBatchUpdate.GeneratedAreaStats.empty() : stats;
        }
    }

    /**
     * Places a room's blocks over several calls within a block budget and deadline, then adds any
     * missing special blocks and hands the final placement to onComplete.
     */
    private static final class RoomGenerationTask {
        private final ServerLevel level;
        private final String reason;
        private final UUID runId;
        private final BlockPos origin;
        private final DeveloperRoomDefinition room;
        private final TowerRoomTemplate.Placement placement;
        private final BooleanSupplier stillValid;
        private final RoomGenerationComplete onComplete;
        private final List<DeveloperRoomDefinition.RoomBlock> blocks;
        private final List<BlockPos> campfires = new ArrayList<>();
        private final List<BlockPos> chests = new ArrayList<>();
        private final List<BlockPos> cardForges = new ArrayList<>();
        private final List<BlockPos> enchantingTables = new ArrayList<>();
        private int blockIndex;
        private boolean extrasDone;
        private boolean completed;
        private boolean cancelled;
        private BlockBatchUpdate.GeneratedAreaStats stats = BlockBatchUpdate.GeneratedAreaStats.empty();

        private RoomGenerationTask(ServerLevel level, String reason, BlockPos origin, DeveloperRoomDefinition room, TowerRoomTemplate.Placement placement, BooleanSupplier stillValid, RoomGenerationComplete onComplete) {
            this.level = level;
            this.reason = reason == null || reason.isBlank() ? "room_generation" : reason;
            // runId is taken from the reason text, and belongsToRun never matches a null id.
            this.runId = parseRoomGenerationRunId(this.reason);
            this.origin = origin;
            // Blocks are copied from the resolved room so blockIndex stays valid whatever happens
            // to the definition later.
            this.room = TowerRoomTemplate.resolvedDeveloperRoom(room);
            // Without a placement, one is described from the origin and the resolved room.
            this.placement = placement == null ? TowerRoomTemplate.describeDeveloperRoom(origin, this.room) : placement;
            this.stillValid = stillValid;
            this.onComplete = onComplete;
            this.blocks = List.copyOf(this.room == null ? List.of() : this.room.blocks());
        }

        private static RoomGenerationTask create(ServerLevel level, String reason, BlockPos origin, DeveloperRoomDefinition room, TowerRoomTemplate.Placement placement, RoomGenerationComplete onComplete) {
            return create(level, reason, origin, room, placement, null, onComplete);
        }

        private static RoomGenerationTask create(ServerLevel level, String reason, BlockPos origin, DeveloperRoomDefinition room, TowerRoomTemplate.Placement placement, BooleanSupplier stillValid, RoomGenerationComplete onComplete) {
            return new RoomGenerationTask(level, reason, origin, room, placement, stillValid, onComplete);
        }

        private RoomGenerationProgress work(int blockBudget, long deadlineNanos) {
            if (completed || blockBudget <= 0 || System.nanoTime() >= deadlineNanos) {
                return RoomGenerationProgress.empty();
            }
            // Validity is checked before the first block and again before each block, so a run
            // that became invalid stops and its area is queued for cleanup.
            if (!valid()) {
                cancel();
                return RoomGenerationProgress.empty();
            }
            // A missing level, origin or room ends the task without cancel or cleanup. complete()
            // then reports failure.
            if (level == null || origin == null || room == null) {
                completed = true;
                return RoomGenerationProgress.empty();
            }

            int processed = 0;
            int changedBlocks = 0;
            BlockBatchUpdate.GeneratedAreaStats batchStats;
            try (BlockBatchUpdate batch = beginBlockBatch(level)) {
                while (processed < blockBudget && blockIndex < blocks.size() && System.nanoTime() < deadlineNanos) {
                    if (!valid()) {
                        cancel();
                        break;
                    }

                    // The index advances before placement, so a block is never placed twice across
                    // calls.
                    DeveloperRoomDefinition.RoomBlock block = blocks.get(blockIndex++);
                    BlockState state = TowerRoomTemplate.stateFromRoomBlock(room, block);
                    BlockPos worldPos = origin.offset(block.toBlockPos());
                    setGeneratedBlock(level, worldPos, state, batch);
                    recordGeneratedSpecialBlock(worldPos, state);
                    processed++;
                }

                // Missing special blocks are placed only after every listed block, so the recorded
                // positions are final. This step costs one unit. If the budget or time is spent,
                // it runs on the next call, where the block loop does nothing.
                if (!completed && blockIndex >= blocks.size() && !extrasDone && processed < blockBudget && System.nanoTime() < deadlineNanos) {
                    placeMissingSpecialBlocks(batch);
                    extrasDone = true;
                    processed++;
                }

                batchStats = batch.stats();
                stats = stats.plus(batchStats);
            }
            // Only this call's changed blocks are returned, while stats keeps the running total
            // for the log and the result.
            changedBlocks = batchStats.blocks();
            // The task completes only after the extras have run. A cancelled task is already
            // completed and skips this.
            if (!completed && blockIndex >= blocks.size() && extrasDone) {
                completed = true;
                if (MoonSpirePerfDiagnostics.enabled()) {
                    MoonSpirePerfDiagnostics.log("server.tower.roomGeneration.complete",
                            "reason=" + reason + " blocks=" + blocks.size() + " " + stats.summary());
                }
            }
            return new RoomGenerationProgress(processed, changedBlocks);
        }

        private boolean valid() {
            return stillValid == null || stillValid.getAsBoolean();
        }

        /**
         * Marks the task completed so later work calls do nothing. It also queues the whole
         * generation area for RUN_BACKGROUND cleanup without chunk loading, keyed by reason for
         * deduplication.
         */
        private void cancel() {
            completed = true;
            cancelled = true;
            if (level != null && origin != null) {
                String cleanupKey = "cancelled_room_generation:" + reason;
                enqueueGenerationCleanup(level, cleanupKey, List.of(generationArea(origin)), CleanupPolicy.RUN_BACKGROUND, false, cleanupKey);
            }
            if (MoonSpirePerfDiagnostics.enabled()) {
                MoonSpirePerfDiagnostics.log("server.tower.roomGeneration.cancelled",
                        "reason=" + reason + " placedBlocks=" + blockIndex + " " + stats.summary());
            }
        }

        /**
         * Positions are recorded only for the room's own type: campfire, card forge and enchanting
         * table in campfire rooms, and tower chest in chest rooms.
         */
        private void recordGeneratedSpecialBlock(BlockPos pos, BlockState state) {
            if (pos == null || state == null) {
                return;
            }
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && state.is(ModBlocks.TOWER_CAMPFIRE.get())) {
                campfires.add(pos);
            }
            if (room.roomType() == DeveloperRoomType.CHEST && state.is(ModBlocks.TOWER_CHEST.get())) {
                chests.add(pos);
            }
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && state.is(ModBlocks.CARD_FORGE.get())) {
                cardForges.add(pos);
            }
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && state.is(ModBlocks.TOWER_ENCHANTING_TABLE.get())) {
                enchantingTables.add(pos);
            }
        }

        /**
         * Fallback campfire and chest go one block above origin. The forge and table are added
         * only in a default room, at +2 and -2 on x from the first campfire. A campfire at (10,
         * 65, 20) puts the forge at (12, 65, 20) and the table at (8, 65, 20). These two are not
         * recorded.
         */
        private void placeMissingSpecialBlocks(BlockBatchUpdate batch) {
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && campfires.isEmpty()) {
                BlockPos safePos = origin.offset(0, 1, 0);
                setGeneratedBlock(level, safePos, ModBlocks.TOWER_CAMPFIRE.get().defaultBlockState().setValue(TowerCampfireBlock.LIT, true), batch);
                campfires.add(safePos);
            }
            if (room.roomType() == DeveloperRoomType.CAMPFIRE
                    && DeveloperDefaultData.isDefaultRoom(room)
                    && cardForges.isEmpty()
                    && !campfires.isEmpty()) {
                BlockPos safePos = campfires.getFirst().offset(2, 0, 0);
                setGeneratedBlock(level, safePos, ModBlocks.CARD_FORGE.get().defaultBlockState(), batch);
            }
            if (room.roomType() == DeveloperRoomType.CAMPFIRE
                    && DeveloperDefaultData.isDefaultRoom(room)
                    && enchantingTables.isEmpty()
                    && !campfires.isEmpty()) {
                BlockPos safePos = campfires.getFirst().offset(-2, 0, 0);
                setGeneratedBlock(level, safePos, ModBlocks.TOWER_ENCHANTING_TABLE.get().defaultBlockState(), batch);
            }
            if (room.roomType() == DeveloperRoomType.CHEST && chests.isEmpty()) {
                BlockPos safePos = origin.offset(0, 1, 0);
                setGeneratedBlock(level, safePos, TowerRoomTemplate.defaultTowerChestState(), batch);
                chests.add(safePos);
            }
        }

        private boolean done() {
            return completed;
        }

        private boolean belongsToRun(UUID runId) {
            return runId != null && runId.equals(this.runId);
        }

        /**
         * Recorded positions replace the placement's campfire or chest list only when at least one
         * was found; otherwise the described placement is kept. A cancelled or incomplete task
         * reports failure with the original placement.
         */
        private void complete() {
            if (onComplete == null) {
                return;
            }
            if (cancelled || level == null || origin == null || room == null || placement == null) {
                onComplete.accept(new RoomGenerationTaskResult(false, placement, stats));
                return;
            }
            TowerRoomTemplate.Placement finalPlacement = new TowerRoomTemplate.Placement(
                    placement.playerSpawn(),
                    placement.monsterSpawn(),
                    placement.merchantSpawns(),
                    placement.playerSpawnYaw(),
                    placement.monsterSpawnYaw(),
                    placement.triggerBox(),
                    room.roomType() == DeveloperRoomType.CAMPFIRE && !campfires.isEmpty() ? List.copyOf(campfires) : placement.campfirePositions(),
                    room.roomType() == DeveloperRoomType.CHEST && !chests.isEmpty() ? List.copyOf(chests) : placement.chestPositions()
            );
            onComplete.accept(new RoomGenerationTaskResult(true, finalPlacement, stats));
        }
    }

    /**
     * Resumable cleanup. The fields below form a cursor over area, chunk and x/y/z, so work can
     * stop on a unit budget or deadline and continue on a later call.
     */
    private static final class GenerationCleanupTask {
        private final ServerLevel level;
        private final String reason;
        private final List<GenerationArea> areas;
        private final CleanupPolicy policy;
        private final boolean allowChunkLoad;
        private final Runnable onComplete;
        private final String dedupKey;
        private int areaIndex;
        private boolean areaInitialized;
        private boolean entityCleanupDone;
        private boolean chunkInitialized;
        private int minChunkX;
        private int maxChunkX;
        private int minChunkZ;
        private int maxChunkZ;
        private int chunkX;
        private int chunkZ;
        private int minX;
        private int maxX;
        private int minY;
        private int maxY;
        private int minZ;
        private int maxZ;
        private int x;
        private int y;
        private int z;
        private boolean completed;
        private boolean deferred;

        private GenerationCleanupTask(ServerLevel level, String reason, List<GenerationArea> areas, CleanupPolicy policy, boolean allowChunkLoad, Runnable onComplete, String dedupKey) {
            this.level = level;
            this.reason = reason == null || reason.isBlank() ? "generation_cleanup" : reason;
            this.areas = List.copyOf(areas == null ? List.of() : areas);
            this.policy = policy == null ? CleanupPolicy.HISTORICAL_LEGACY : policy;
            this.allowChunkLoad = allowChunkLoad;
            this.onComplete = onComplete;
            this.dedupKey = dedupKey == null ? "" : dedupKey;
        }

        private static GenerationCleanupTask create(ServerLevel level, String reason, List<GenerationArea> areas, boolean allowChunkLoad, Runnable onComplete, String dedupKey) {
            return create(level, reason, areas, CleanupPolicy.BACKGROUND, allowChunkLoad, onComplete, dedupKey);
        }

        /**
         * skipActiveAreas maps to HISTORICAL_LEGACY, otherwise BACKGROUND. Both skip denied areas
         * rather than defer.
         */
        private static GenerationCleanupTask create(ServerLevel level, String reason, List<GenerationArea> areas, boolean allowChunkLoad, boolean skipActiveAreas, Runnable onComplete, String dedupKey) {
            CleanupPolicy policy = skipActiveAreas ? CleanupPolicy.HISTORICAL_LEGACY : CleanupPolicy.BACKGROUND;
            return create(level, reason, areas, policy, allowChunkLoad, onComplete, dedupKey);
        }

        /**
         * Returns null when there is no level or no non-null area, so callers must handle null.
         * Duplicates are removed by GenerationArea equality.
         */
        private static GenerationCleanupTask create(ServerLevel level, String reason, List<GenerationArea> areas, CleanupPolicy policy, boolean allowChunkLoad, Runnable onComplete, String dedupKey) {
            if (level == null) {
                return null;
            }
            List<GenerationArea> distinctAreas = areas == null ? List.of() : areas.stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
            if (distinctAreas.isEmpty()) {
                return null;
            }
            return new GenerationCleanupTask(level, reason, distinctAreas, policy, allowChunkLoad, onComplete, dedupKey);
        }

        /**
         * No deadline applies here; only the unit budget limits this call.
         */
        private CleanupProgress work(int maxUnits) {
            return work(maxUnits, Long.MAX_VALUE);
        }

        private CleanupProgress work(int maxUnits, long deadlineNanos) {
            // Reset on each call, so deferred() reports only the latest call.
            deferred = false;
            if (completed || maxUnits <= 0 || System.nanoTime() >= deadlineNanos) {
                return CleanupProgress.empty();
            }
            int workUnits = 0;
            int changedBlocks = 0;
            int removedEntities = 0;
            int skippedChunks = 0;
            try (BlockBatchUpdate batch = beginBlockBatch(level)) {
                while (workUnits < maxUnits && areaIndex < areas.size() && System.nanoTime() < deadlineNanos) {
                    GenerationArea area = areas.get(areaIndex);
                    // Policy is checked only before an area starts, so an area already in progress
                    // is finished even if its policy would now deny it. A denied area costs one
                    // work unit. Background policies drop it, while REQUIRED_TARGET,
                    // OLD_ROOM_AFTER_ENTER and RUN_END stop here with deferred set and retry the
                    // same area on the next call.
                    if (!areaInitialized && !cleanupPolicyAllowsArea(level, policy, area)) {
                        workUnits++;
                        areaInitialized = false;
                        entityCleanupDone = false;
                        chunkInitialized = false;
                        if (skipDeniedArea()) {
                            areaIndex++;
                        } else {
                            deferred = true;
                            break;
                        }
                        continue;
                    }
                    if (!areaInitialized) {
                        initializeArea(area);
                    }
                    // Entities in the whole area are removed once, before any block, and take one
                    // work unit. If that uses up the budget, the blocks start on the next call.
                    if (!entityCleanupDone) {
                        removedEntities += discardGenerationAreaEntities(level, area.toAabb());
                        entityCleanupDone = true;
                        workUnits++;
                        if (workUnits >= maxUnits) {
                            break;
                        }
                    }

                    // getChunkNow never loads a chunk. Without allowChunkLoad an unloaded chunk is
                    // counted as skipped and its blocks stay as they are. With it, getChunk loads
                    // the chunk, which costs one work unit.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                    if (chunk == null) {
                        if (!allowChunkLoad) {
                            skippedChunks++;
                            workUnits++;
                            advanceChunkOrArea();
                            continue;
                        }
                        chunk = level.getChunk(chunkX, chunkZ);
                        workUnits++;
                        if (chunk == null) {
                            advanceChunkOrArea();
                            continue;
                        }
                    }
                    if (!chunkInitialized) {
                        initializeChunk(area);
                    }
                    if (!chunkInitialized) {
                        advanceChunkOrArea();
                        continue;
                    }
                    if (trySkipEmptySection(chunk)) {
                        continue;
                    }
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    // Ends when advanceBlockOrChunk finishes the chunk and clears
                    // chunkInitialized, so the outer loop fetches the next chunk before any more
                    // blocks are cleared.
                    while (workUnits < maxUnits && chunkInitialized && System.nanoTime() < deadlineNanos) {
                        pos.set(x, y, z);
                        if (clearLoadedBlockNoDrops(level, pos, batch)) {
                            changedBlocks++;
                        }
                        workUnits++;
                        advanceBlockOrChunk();
                    }
                }
            }
            // Completion depends only on every area having been visited or skipped, so a deferred
            // area keeps the task open.
            if (areaIndex >= areas.size()) {
                completed = true;
                if (MoonSpirePerfDiagnostics.enabled()) {
                    MoonSpirePerfDiagnostics.log("server.tower.cleanupTask.complete",
                            "reason=" + reason + " areas=" + areas.size() + " policy=" + policy + " allowChunkLoad=" + allowChunkLoad);
                }
            }
            return new CleanupProgress(workUnits, changedBlocks, removedEntities, skippedChunks);
        }

        private void initializeArea(GenerationArea area) {
            // The arithmetic shift floors negative coordinates, so minX = -5 and maxX = 20 give
            // chunks -1 to 1.
            minChunkX = area.minX() >> 4;
            maxChunkX = area.maxX() >> 4;
            minChunkZ = area.minZ() >> 4;
            maxChunkZ = area.maxZ() >> 4;
            chunkX = minChunkX;
            chunkZ = minChunkZ;
            areaInitialized = true;
            entityCleanupDone = false;
            chunkInitialized = false;
        }

        private void initializeChunk(GenerationArea area) {
            // Clips the area to this chunk's 16-block column and to the build height, whose max is
            // exclusive, hence the -1. For area x -5..20 in chunk 1 this gives x 16..20, and in
            // chunk -1 it gives -5..-1.
            minX = Math.max(area.minX(), chunkX << 4);
            maxX = Math.min(area.maxX(), (chunkX << 4) + 15);
            minY = Math.max(level.getMinBuildHeight(), area.minY());
            maxY = Math.min(level.getMaxBuildHeight() - 1, area.maxY());
            minZ = Math.max(area.minZ(), chunkZ << 4);
            maxZ = Math.min(area.maxZ(), (chunkZ << 4) + 15);
            // An empty intersection, such as an area wholly above the build limit, leaves
            // chunkInitialized false so the caller moves to the next chunk.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                chunkInitialized = false;
                return;
            }
            x = minX;
            y = minY;
            z = minZ;
            chunkInitialized = true;
        }

        private boolean trySkipEmptySection(LevelChunk chunk) {
            if (chunk == null || !chunkInitialized) {
                return false;
            }
            int sectionY = SectionPos.blockToSectionCoord(y);
            int sectionIndex = level.getSectionIndexFromSectionY(sectionY);
            LevelChunkSection[] sections = chunk.getSections();
            if (sectionIndex < 0 || sectionIndex >= sections.length || !sections[sectionIndex].hasOnlyAir()) {
                return false;
            }
            int sectionMinY = Math.max(minY, SectionPos.sectionToBlockCoord(sectionY));
            int sectionMaxY = Math.min(maxY, SectionPos.sectionToBlockCoord(sectionY) + 15);
            // The skip is taken only at the first in-range block of the section, so a partly
            // cleared section is never jumped. Any block entity inside the clipped box also blocks
            // the skip, so that block is still cleared.
            if (y != sectionMinY || sectionHasBlockEntity(chunk, sectionMinY, sectionMaxY)) {
                return false;
            }
            // Jump to the last block of this section in the current column; x stays so later columns are still visited.
            y = sectionMaxY;
            z = maxZ;
            // With z at maxZ, advancing wraps z and moves y to sectionMaxY + 1, the first block of
            // the next section. If sectionMaxY is maxY it moves to the next x column instead. The
            // skip costs no work unit.
            advanceBlockOrChunk();
            return true;
        }

        private boolean sectionHasBlockEntity(LevelChunk chunk, int sectionMinY, int sectionMaxY) {
            if (chunk == null) {
                return false;
            }
            for (BlockPos blockEntityPos : chunk.getBlockEntitiesPos()) {
                if (blockEntityPos == null) {
                    continue;
                }
                if (blockEntityPos.getX() < minX || blockEntityPos.getX() > maxX) {
                    continue;
                }
                if (blockEntityPos.getY() < sectionMinY || blockEntityPos.getY() > sectionMaxY) {
                    continue;
                }
                if (blockEntityPos.getZ() < minZ || blockEntityPos.getZ() > maxZ) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * Order is z fastest, then y, then x. Wrapping past maxX hands over to the next chunk.
         */
        private void advanceBlockOrChunk() {
            if (z < maxZ) {
                z++;
                return;
            }
            z = minZ;
            if (y < maxY) {
                y++;
                return;
            }
            y = minY;
            if (x < maxX) {
                x++;
                return;
            }
            advanceChunkOrArea();
        }

        /**
         * Chunks step along x first, then z. After the last chunk the area index advances and
         * entity cleanup resets for the next area.
         */
        private void advanceChunkOrArea() {
            chunkInitialized = false;
            if (chunkX < maxChunkX) {
                chunkX++;
                return;
            }
            chunkX = minChunkX;
            if (chunkZ < maxChunkZ) {
                chunkZ++;
                return;
            }
            areaInitialized = false;
            entityCleanupDone = false;
            areaIndex++;
        }

        private boolean skipDeniedArea() {
            return policy == CleanupPolicy.RUN_BACKGROUND || policy == CleanupPolicy.HISTORICAL_LEGACY
                    || policy == CleanupPolicy.BACKGROUND;
        }

        private boolean done() {
            return completed;
        }

        private boolean deferred() {
            return deferred;
        }

        private String dedupKey() {
            return dedupKey;
        }

        private void complete() {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    private record GenerationArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Puts any two corners into min/max order, so corner order doesn't matter. Because of
         * this, the same box given with its corners swapped is equal as a record, and the
         * LinkedHashSet keeps it once.
         */
        private static GenerationArea fromCorners(BlockPos a, BlockPos b) {
            return new GenerationArea(
                    Math.min(a.getX(), b.getX()),
                    Math.min(a.getY(), b.getY()),
                    Math.min(a.getZ(), b.getZ()),
                    Math.max(a.getX(), b.getX()),
                    Math.max(a.getY(), b.getY()),
                    Math.max(a.getZ(), b.getZ()));
        }

        private static GenerationArea load(CompoundTag tag) {
            return new GenerationArea(
                    tag.getInt("minX"),
                    tag.getInt("minY"),
                    tag.getInt("minZ"),
                    tag.getInt("maxX"),
                    tag.getInt("maxY"),
                    tag.getInt("maxZ"));
        }

        private AABB toAabb() {
            // The box covers whole blocks, both ends included. For example, min 0 and max 2 on an
            // axis give a box from 0 to 3.
            return AABB.encapsulatingFullBlocks(
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ));
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("minX", minX);
            tag.putInt("minY", minY);
            tag.putInt("minZ", minZ);
            tag.putInt("maxX", maxX);
            tag.putInt("maxY", maxY);
            tag.putInt("maxZ", maxZ);
            return tag;
        }
    }

    private static final class TowerGenerationAreasData extends SavedData {
        private static final SavedData.Factory<TowerGenerationAreasData> FACTORY =
                new SavedData.Factory<>(TowerGenerationAreasData::new, TowerGenerationAreasData::load, null);

        private final Set<GenerationArea> areas = new LinkedHashSet<>();
        private boolean legacyIdleCleanupDone;
        private int maxRememberedSteps;
        private int maxRememberedSlots;

        private static TowerGenerationAreasData load(CompoundTag tag, HolderLookup.Provider provider) {
            TowerGenerationAreasData data = new TowerGenerationAreasData();
            // Missing keys read as false or 0, so older saves load with cleanup not done and no
            // remembered shape.
            data.legacyIdleCleanupDone = tag.getBoolean("legacyIdleCleanupDone");
            data.maxRememberedSteps = Math.max(0, tag.getInt("maxRememberedSteps"));
            data.maxRememberedSlots = Math.max(0, tag.getInt("maxRememberedSlots"));
            // Type 10 is the NBT compound tag type, so only compound entries are read. A missing
            // list reads as empty.
            ListTag areaTags = tag.getList("areas", 10);
            for (int i = 0; i < areaTags.size(); i++) {
                data.areas.add(GenerationArea.load(areaTags.getCompound(i)));
            }
            return data;
        }

        private boolean legacyIdleCleanupDone() {
            return legacyIdleCleanupDone;
        }

        private void markLegacyIdleCleanupDone() {
            if (!legacyIdleCleanupDone) {
                legacyIdleCleanupDone = true;
                setDirty();
            }
        }

        private List<GenerationArea> areas() {
            return List.copyOf(areas);
        }

        private int maxRememberedSteps() {
            return maxRememberedSteps;
        }

        private int maxRememberedSlots() {
            return maxRememberedSlots;
        }

        /**
         * High-water mark: both values only grow, and the data is marked dirty only when one of
         * them does. For example, stored 5/3 with a call of (4, 6) becomes 5/6 and is marked
         * dirty; (4, 2) changes nothing.
         */
        private void rememberShape(int steps, int slots) {
            int nextSteps = Math.max(0, steps);
            int nextSlots = Math.max(0, slots);
            if (nextSteps <= maxRememberedSteps && nextSlots <= maxRememberedSlots) {
                return;
            }
            maxRememberedSteps = Math.max(maxRememberedSteps, nextSteps);
            maxRememberedSlots = Math.max(maxRememberedSlots, nextSlots);
            setDirty();
        }

        /**
         * Set.add returns false for an equal area already present, so duplicates neither grow the
         * set nor mark it dirty.
         */
        private void add(GenerationArea area) {
            if (area != null && areas.add(area)) {
                setDirty();
            }
        }

        private void clear() {
            if (!areas.isEmpty()) {
                areas.clear();
                setDirty();
            }
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag areaTags = new ListTag();
            for (GenerationArea area : areas) {
                areaTags.add(area.save());
            }
            tag.put("areas", areaTags);
            tag.putBoolean("legacyIdleCleanupDone", legacyIdleCleanupDone);
            tag.putInt("maxRememberedSteps", maxRememberedSteps);
            tag.putInt("maxRememberedSlots", maxRememberedSlots);
            return tag;
        }
    }

    static final class BlockBatchUpdate implements AutoCloseable {
        private final ServerLevel level;
        private final Map<Long, ShortOpenHashSet> changedSections = new LinkedHashMap<>();
        private boolean closed;

        private BlockBatchUpdate(ServerLevel level) {
            this.level = level;
        }

        private void record(BlockPos pos) {
            if (level == null || pos == null || level.isOutsideBuildHeight(pos)) {
                return;
            }
            // sectionRelativePos packs the local x/y/z into one short, so recording the same block
            // twice keeps a single entry. Positions outside build height are dropped because no
            // section exists for them.
            changedSections.computeIfAbsent(SectionPos.asLong(pos), ignored -> new ShortOpenHashSet())
                    .add(SectionPos.sectionRelativePos(pos));
        }

        /**
         * Counts distinct changed positions per section, not the number of record calls. Chunks
         * are counted once each, even when several of their sections changed.
         */
        GeneratedAreaStats stats() {
            if (changedSections.isEmpty()) {
                return GeneratedAreaStats.empty();
            }
            int changedBlocks = 0;
            Set<Long> chunks = new HashSet<>();
            for (var entry : changedSections.entrySet()) {
                changedBlocks += entry.getValue().size();
                SectionPos section = SectionPos.of(entry.getKey());
                chunks.add(ChunkPos.asLong(section.x(), section.z()));
            }
            return new GeneratedAreaStats(changedSections.size(), chunks.size(), changedBlocks);
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // closed is set before this early return, so a second close never resends, even when
            // the first one had nothing to send.
            if (level == null || changedSections.isEmpty()) {
                return;
            }

            // Section updates go out first so clients see the new blocks at once. The full chunk
            // resend comes later, after pending light work, and carries the updated lighting.
            for (var entry : changedSections.entrySet()) {
                sendSectionUpdate(SectionPos.of(entry.getKey()), entry.getValue());
            }
            for (long chunkKey : changedChunkPositions()) {
                scheduleChunkWithLightRefresh(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            }
        }

        private Set<Long> changedChunkPositions() {
            Set<Long> chunks = new HashSet<>();
            for (long sectionKey : changedSections.keySet()) {
                SectionPos section = SectionPos.of(sectionKey);
                chunks.add(ChunkPos.asLong(section.x(), section.z()));
            }
            return chunks;
        }

        private void sendSectionUpdate(SectionPos sectionPos, ShortSet positions) {
            if (sectionPos == null || positions == null || positions.isEmpty()) {
                return;
            }
            LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
            if (chunk == null) {
                return;
            }
            // Sections outside the chunk's section array, such as positions above or below the
            // build range, are skipped.
            int sectionIndex = level.getSectionIndexFromSectionY(sectionPos.y());
            LevelChunkSection[] sections = chunk.getSections();
            if (sectionIndex < 0 || sectionIndex >= sections.length) {
                return;
            }
            ClientboundSectionBlocksUpdatePacket packet =
                    new ClientboundSectionBlocksUpdatePacket(sectionPos, positions, sections[sectionIndex]);
            net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(sectionPos.x(), sectionPos.z());
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
        }

        // Resends the whole chunk once its pending light updates have finished, at most once per chunk at a time.
        private void scheduleChunkWithLightRefresh(int chunkX, int chunkZ) {
            MinecraftServer server = level.getServer();
            if (server == null) {
                return;
            }
            long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
            if (!PENDING_CHUNK_LIGHT_REFRESHES.add(chunkKey)) {
                return;
            }
            level.getChunkSource().getLightEngine().waitForPendingTasks(chunkX, chunkZ)
                    .thenRun(() -> server.execute(() -> {
                        PENDING_CHUNK_LIGHT_REFRESHES.remove(chunkKey);
                        sendChunkWithLightRefresh(chunkX, chunkZ);
                    }));
        }

        private void sendChunkWithLightRefresh(int chunkX, int chunkZ) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (chunk == null) {
                return;
            }
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk,
                    level.getChunkSource().getLightEngine(),
                    null,
                    null);
            net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(chunkX, chunkZ);
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
        }

        record GeneratedAreaStats(int sections, int chunks, int blocks) {
            GeneratedAreaStats {
                sections = Math.max(0, sections);
                chunks = Math.max(0, chunks);
                blocks = Math.max(0, blocks);
            }

            private static GeneratedAreaStats empty() {
                return new GeneratedAreaStats(0, 0, 0);
            }

            /**
             * Sums each field, so a chunk touched by both batches is counted twice in chunks.
             */
            private GeneratedAreaStats plus(GeneratedAreaStats other) {
                if (other == null) {
                    return this;
                }
                return new GeneratedAreaStats(
                        sections + other.sections(),
                        chunks + other.chunks(),
                        blocks + other.blocks());
            }

            private String summary() {
                return "sections=" + sections
                        + " chunks=" + chunks
                        + " blocks=" + blocks;
            }
        }
    }

    private static final class TowerRun {
        /**
         * These counters are static, shared by every run and not saved. Each run takes the next
         * index, and its baseX is the sum of the widths of the runs created before it. For
         * example, widths 64 and 96 give baseX 0, 64 and 160.
         */
        private static int nextRouteIndex;
        private static int nextBaseX;

        private final UUID id;
        private final List<UUID> memberIds;
        private final TowerRoute route;
        private final DeveloperTowerDefinition towerDefinition;
        private final Map<UUID, String> characterIds = new LinkedHashMap<>();
        private final Map<UUID, DeveloperCharacterDefinition> characterDefinitions = new LinkedHashMap<>();
        private final Map<UUID, Float> characterMaxHealths = new LinkedHashMap<>();
        private final Random random;
        private final int routeIndex;
        private final int baseX;
        private final int totalRooms;
        private final boolean startedFromLobby;
        private final Map<UUID, String> votes = new LinkedHashMap<>();
        private final Map<UUID, Float> towerHealth = new LinkedHashMap<>();
        private final Map<UUID, Integer> gold = new LinkedHashMap<>();
        private final Set<UUID> lifeFruitPlayers = new HashSet<>();
        private final Set<UUID> pendingRewardPlayers = new HashSet<>();
        private final Set<String> encounteredRoomGroups = new HashSet<>();
        private final List<LivingEntity> currentEnemies = new ArrayList<>();
        private final List<MerchantEntity> currentMerchants = new ArrayList<>();
        private final Set<UUID> currentMerchantIds = new HashSet<>();
        private String currentEncounteredGroupKey = "";
        private final List<BlockPos> campfirePositions = new ArrayList<>();
        private final Set<UUID> campfireHealedPlayers = new HashSet<>();
        private final Set<UUID> campfireForgePlayers = new HashSet<>();
        private final Set<UUID> campfireForgeCraftedPlayers = new HashSet<>();
        private final Set<UUID> campfireForgeCompletedPlayers = new HashSet<>();
        private final Map<UUID, List<CardEnchantment>> towerEnchantOptions = new HashMap<>();
        private final List<BlockPos> chestPositions = new ArrayList<>();
        private final Map<UUID, BlockPos> claimedChestPositions = new HashMap<>();
        private final Set<UUID> claimedChestPlayers = new HashSet<>();
        private final List<Vec3> merchantSpawnPositions = new ArrayList<>();
        private final Map<UUID, PlayerShopState> shopStates = new HashMap<>();
        private final Set<UUID> shopLeftPlayers = new HashSet<>();
        private final Map<UUID, Integer> cardRemovalCounts = new HashMap<>();
        private final List<GenerationArea> completedRoomCleanupAreas = new ArrayList<>();

        private TowerPhase phase = TowerPhase.MAP;
        private int completedRooms;
        private int currentLayer = 1;
        private int completedInLayer;
        private String currentNodeId = "";
        private final List<String> completedNodeIds = new ArrayList<>();
        private Encounter selectedEncounter;
        private DeveloperRoomDefinition selectedRoom;
        private BlockPos roomOrigin;
        private BlockPos startOrigin;
        private Vec3 startSpawnPos;
        private Vec3 spawnPos;
        private Vec3 monsterSpawnPos;
        /**
         * Yaw 180 faces north and yaw 0 faces south, so by default players and monsters face
         * opposite directions.
         */
        private float startSpawnYaw = 180.0F;
        private float spawnYaw = 180.0F;
        private float monsterSpawnYaw = 0.0F;
        private AABB triggerBox;
        private PendingGeneratedArea pendingArea;
        private PendingRoomGeneration pendingRoomGeneration;

        private TowerRun(UUID id,
                         List<UUID> memberIds,
                         TowerRoute route,
                         DeveloperTowerDefinition towerDefinition,
                         Map<UUID, DeveloperCharacterDefinition> characters,
                         boolean startedFromLobby) {
            this.id = id;
            this.memberIds = List.copyOf(memberIds);
            this.route = route;
            this.towerDefinition = towerDefinition;
            this.startedFromLobby = startedFromLobby;
            this.routeIndex = nextRouteIndex++;
            // A route with no steps still counts as one room, so the completion check in
            // availableNodeIds never compares against 0.
            this.totalRooms = Math.max(1, route.totalSteps());
            this.baseX = nextBaseX;
            nextBaseX += runSectionWidth(route);
            for (UUID memberId : this.memberIds) {
                // Members with no chosen character, or with a null map, get the default
                // definition. All three maps are filled in memberIds order.
                DeveloperCharacterDefinition character = characters == null ? null : characters.get(memberId);
                if (character == null) {
                    character = DeveloperDataManager.defaultCharacterDefinition();
                }
                characterIds.put(memberId, character.id());
                characterDefinitions.put(memberId, character);
                characterMaxHealths.put(memberId, character.maxHealth());
            }
            // The seed comes only from the run id (the two halves XORed), so the same id always
            // gives the same random sequence.
            this.random = new Random(id.getLeastSignificantBits() ^ id.getMostSignificantBits());
        }

        /**
         * Unknown or null players fall back to the default definition, so callers never get null.
         */
        private DeveloperCharacterDefinition character(UUID playerId) {
            if (playerId != null) {
                DeveloperCharacterDefinition character = characterDefinitions.get(playerId);
                if (character != null) {
                    return character;
                }
            }
            return DeveloperDataManager.defaultCharacterDefinition();
        }

        /**
         * Returns no nodes once every room is done. At the start of a layer, meaning no room
         * completed or no current node, it offers that layer's step-1 nodes. Otherwise it returns
         * the current node's next ids, but only while that node's step equals completedInLayer;
         * any mismatch returns an empty list.
         */
        private List<String> availableNodeIds() {
            if (completedRooms >= totalRooms) {
                return List.of();
            }
            TowerRoute.LayerRoute layerRoute = currentLayerRoute();
            if (completedInLayer == 0 || currentNodeId.isBlank()) {
                return layerRoute.nodes().stream()
                        .filter(node -> node.stepInLayer() == 1)
                        .map(TowerRunSnapshot.Node::id)
                        .toList();
            }
            TowerRunSnapshot.Node current = layerRoute.node(currentNodeId);
            if (current == null || current.stepInLayer() != completedInLayer) {
                return List.of();
            }
            List<String> next = current.nextIds().stream().toList();
            return next.isEmpty() ? List.of() : next;
        }

        private TowerRoute.LayerRoute currentLayerRoute() {
            return route.layer(currentLayer);
        }

        /**
         * Keeps only completed ids that resolve in the current layer's route and belong to the
         * current layer, in completion order.
         */
        private List<String> completedNodeIdsInCurrentLayer() {
            TowerRoute.LayerRoute layerRoute = currentLayerRoute();
            return completedNodeIds.stream()
                    .map(layerRoute::node)
                    .filter(node -> node != null && node.towerLayer() == currentLayer)
                    .map(TowerRunSnapshot.Node::id)
                    .toList();
        }
    }

    /**
     * Tracks whether a player has stepped clear of a portal after touching it, so the portal does
     * not fire again while they stand in it.
     */
    private static final class PortalContactState {
        private ResourceKey<Level> lastDimension;
        private BlockPos lockedPortalPos;
        private int outsideTicks;
        private int bootstrapTicks = PORTAL_CONTACT_BOOTSTRAP_TICKS;
        private boolean observedContact;
        private boolean needsExit;

        private PortalContactState(ResourceKey<Level> lastDimension, BlockPos lockedPortalPos, boolean needsExit) {
            this.lastDimension = lastDimension;
            this.lockedPortalPos = lockedPortalPos == null ? null : lockedPortalPos.immutable();
            this.needsExit = needsExit;
        }

        private static PortalContactState locked(ResourceKey<Level> dimension, BlockPos portalPos) {
            return new PortalContactState(dimension, portalPos, true);
        }

        private boolean needsExit() {
            return this.needsExit;
        }

        /**
         * Any contact re-arms the exit requirement and ends the grace period.
         */
        private void touch(ResourceKey<Level> dimension, BlockPos portalPos) {
            this.lastDimension = dimension;
            if (portalPos != null) {
                this.lockedPortalPos = portalPos.immutable();
            }
            this.observedContact = true;
            this.bootstrapTicks = 0;
            this.outsideTicks = 0;
            this.needsExit = true;
        }

        // Returns true once the player has been clear of the portal long enough to count as having left it.
        private boolean tick(ServerPlayer player, ResourceKey<Level> dimension, boolean touching, BlockPos touchingPos) {
            if (!this.needsExit) {
                return true;
            }
            // Changing dimension restarts the clear-tick count.
            if (dimension != null && this.lastDimension != null && !dimension.equals(this.lastDimension)) {
                this.lastDimension = dimension;
                this.outsideTicks = 0;
            }
            if (touching) {
                this.observedContact = true;
                this.bootstrapTicks = 0;
                this.outsideTicks = 0;
                return false;
            }
            // Until contact has been seen, the first 8 clear ticks after creation are not counted
            // as being outside.
            if (!this.observedContact && this.bootstrapTicks > 0) {
                this.bootstrapTicks--;
                this.outsideTicks = 0;
                return false;
            }
            // The tiny inflation makes a box that only touches a face of the locked portal block
            // still count as inside it.
            if (this.intersectsLockedPortalBlock(player)) {
                this.outsideTicks = 0;
                return false;
            }
            this.outsideTicks++;
            // Two clear ticks in a row are needed before the exit counts.
            return this.outsideTicks >= PORTAL_EXIT_CONFIRM_TICKS;
        }

        private boolean intersectsLockedPortalBlock(ServerPlayer player) {
            return player != null
                    && this.lockedPortalPos != null
                    && player.getBoundingBox().inflate(1.0E-5D).intersects(new net.minecraft.world.phys.AABB(this.lockedPortalPos));
        }
    }

    private static final class TowerRoute {
        private final Map<Integer, LayerRoute> layers;
        private final int layerCount;
        private final int totalSteps;

        private TowerRoute(Map<Integer, LayerRoute> layers, int layerCount, int totalSteps) {
            // Map.copyOf does not keep insertion order, so anything that needs layer order
            // iterates by layer number instead of over values().
            this.layers = Map.copyOf(layers);
            this.layerCount = Math.max(1, layerCount);
            this.totalSteps = Math.max(1, totalSteps);
        }

        private static TowerRoute create(DeveloperTowerDefinition tower, long seed) {
            // One Random is shared by every layer in order, so the same seed and definition
            // rebuild the same route only if layers are planned in this same order.
            Random random = new Random(seed);
            int layerCount = Math.max(1, tower.layerCount());
            Map<Integer, LayerRoute> routes = new LinkedHashMap<>();
            int absoluteStep = 0;
            for (int layer = 1; layer <= layerCount; layer++) {
                DeveloperTowerLayerRule rule = tower.layerRule(layer);
                int roomCount = Math.max(1, rule.roomCount());
                Map<String, MutableNode> mutableNodes = new LinkedHashMap<>();
                Map<String, Encounter> encounters = new LinkedHashMap<>();
                var plannedLayer = DeveloperTowerRoutePlanner.planLayer(rule, random);
                if (plannedLayer.isEmpty()) {
                    // A layer the planner cannot build aborts the whole route instead of leaving a
                    // gap.
                    throw new IllegalStateException("Invalid tower route for layer " + layer);
                }
                var plan = plannedLayer.get();
                Map<Integer, List<DeveloperTowerRoutePlanner.PlannedNode>> nodesByStep = new LinkedHashMap<>();
                for (var plannedNode : plan.nodes()) {
                    nodesByStep.computeIfAbsent(plannedNode.step(), ignored -> new ArrayList<>()).add(plannedNode);
                }
                // Horizontal start position of each step's row, centred with a small seeded jitter.
                Map<Integer, Integer> stepAnchorX = new LinkedHashMap<>();
                for (int step = 1; step <= roomCount; step++) {
                    int stepNodeCount = Math.max(1, nodesByStep.getOrDefault(step, List.of()).size());
                    // Gaps between nodes on a row are kept between 62 and 96. Three nodes give
                    // 224/2 = 112, clamped to 96; five nodes give 224/4 = 56, raised to 62.
                    int spacing = stepNodeCount == 1 ? 0 : Math.max(62, Math.min(96, 224 / (stepNodeCount - 1)));
                    int width = Math.max(0, (stepNodeCount - 1) * spacing);
                    int baseStartX = 140 - width / 2;
                    // Jitter is at most 8 for a lone node and 14 otherwise, and shrinks as the row
                    // gets wider. Five nodes at 62 give width 248, so (280 - 248) / 5 = 6.
                    int maxOffset = Math.max(0, Math.min(stepNodeCount == 1 ? 8 : 14, (280 - width) / 5));
                    // The offset depends only on seed, layer, step and node count, so a rebuilt
                    // route gets the same jitter.
                    int offsetSeed = Objects.hash(seed, layer, step, stepNodeCount);
                    // floorMod keeps the jitter in the range -maxOffset to +maxOffset even for a
                    // negative hash. With maxOffset 14 the modulus is 29, so 0..28 minus 14 gives
                    // -14..14.
                    int offset = maxOffset == 0 ? 0 : Math.floorMod(offsetSeed, maxOffset * 2 + 1) - maxOffset;
                    // Keeps the row between 16 and 264. When a row is wider than 248 the upper
                    // bound falls below 16, and the left edge of 16 wins.
                    int startX = Math.max(16, Math.min(264 - width, baseStartX + offset));
                    stepAnchorX.put(step, startX);
                }
                Map<Integer, String> nodeIdsByGlobalIndex = new HashMap<>();
                Map<Integer, Integer> absoluteStepsByStep = new HashMap<>();
                for (var plannedNode : plan.nodes()) {
                    int stepInLayer = plannedNode.step();
                    Integer existingAbsolute = absoluteStepsByStep.get(stepInLayer);
                    int stepAbsolute;
                    if (existingAbsolute == null) {
                        // Absolute steps run on across layers. The first node seen for a step gets
                        // the next number and later nodes of that step reuse it, so numbering
                        // follows the order steps first appear in the plan.
                        stepAbsolute = ++absoluteStep;
                        absoluteStepsByStep.put(stepInLayer, stepAbsolute);
                    } else {
                        stepAbsolute = existingAbsolute;
                    }
                    DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(stepInLayer);
                    // Later steps sit higher on screen. With 4 rooms, step 1 is at y 232 and step
                    // 4 at y 28; a single room is placed at 88.
                    int y = roomCount == 1 ? 88 : 28 + (roomCount - stepInLayer) * 68;
                    // A step beyond roomCount has no anchor and falls back to the centre, 140.
                    int startX = stepAnchorX.getOrDefault(stepInLayer, 140);
                    // This must match the spacing formula used for stepAnchorX, or nodes drift
                    // away from the anchor computed for their row.
                    int spacing = nodesByStep.getOrDefault(stepInLayer, List.of()).size() <= 1
                            ? 0
                            : Math.max(62, Math.min(96, 224 / Math.max(1, nodesByStep.get(stepInLayer).size() - 1)));
                    String nodeId = layer + "_" + stepInLayer + "_" + (char) ('a' + plannedNode.indexInStep());
                    nodeIdsByGlobalIndex.put(plannedNode.globalIndex(), nodeId);
                    mutableNodes.put(nodeId, new MutableNode(nodeId, layer, stepInLayer, stepAbsolute, plannedNode.roomType(), startX + plannedNode.indexInStep() * spacing, y));
                    encounters.put(nodeId, encounterFor(rule, stepRule, nodeId, layer, stepInLayer, stepAbsolute, layerCount, plannedNode.roomType()));
                }
                // Links are resolved in a second pass because a node's next indices can point to
                // nodes created after it. Unknown indices are dropped and duplicates removed,
                // keeping the first order.
                for (var plannedNode : plan.nodes()) {
                    String nodeId = nodeIdsByGlobalIndex.get(plannedNode.globalIndex());
                    MutableNode node = mutableNodes.get(nodeId);
                    if (node == null) {
                        continue;
                    }
                    List<String> stepIds = new ArrayList<>();
                    for (Integer nextGlobalIndex : plannedNode.nextGlobalIndices()) {
                        String nextId = nodeIdsByGlobalIndex.get(nextGlobalIndex);
                        if (nextId != null) {
                            stepIds.add(nextId);
                        }
                    }
                    node.nextIds = stepIds.stream().distinct().toList();
                }
                List<TowerRunSnapshot.Node> nodes = mutableNodes.values().stream()
                        .map(MutableNode::snapshot)
                        .toList();
                routes.put(layer, new LayerRoute(layer, rule.displayName(), roomCount, nodes, encounters));
            }
            // Counts distinct steps over all layers, at least 1.
            return new TowerRoute(routes, layerCount, Math.max(1, absoluteStep));
        }

        private static Encounter encounterFor(DeveloperTowerLayerRule rule, DeveloperTowerLayerRule.StepRule stepRule, String nodeId, int layer, int stepInLayer, int absoluteStep, int layerCount, DeveloperRoomType roomType) {
            // A campfire takes precedence even on the final step; otherwise the last step of the
            // last layer gets the boss room.
            String template = roomType == DeveloperRoomType.CAMPFIRE
                    ? "campfire_circle"
                    : layer >= layerCount && stepInLayer >= rule.roomCount()
                            ? "boss_sanctum"
                            : layer <= 1
                                    ? "stone_arena"
                                    : layer == 2 ? "cross_hall" : "pillar_vault";
            return new Encounter(nodeId, layer, stepInLayer, absoluteStep, roomType, template, stepRule.ruleFor(roomType).allowedRoomIds());
        }

        private LayerRoute layer(int layer) {
            // Out-of-range layers are clamped, then fall back to layer 1, then any layer, then an
            // empty route.
            return this.layers.getOrDefault(Math.max(1, Math.min(layer, this.layerCount)), this.layers.getOrDefault(1, this.layers.values().stream().findFirst().orElse(LayerRoute.empty())));
        }

        private int layerCount() {
            return this.layerCount;
        }

        private int totalSteps() {
            return this.totalSteps;
        }

        private List<TowerRunSnapshot.Node> nodes() {
            List<TowerRunSnapshot.Node> result = new ArrayList<>();
            for (int layer = 1; layer <= this.layerCount; layer++) {
                LayerRoute route = this.layers.get(layer);
                if (route != null) {
                    result.addAll(route.nodes());
                }
            }
            return result;
        }

        private TowerRunSnapshot.Node node(String id) {
            if (id == null || id.isBlank()) {
                return null;
            }
            for (LayerRoute route : this.layers.values()) {
                TowerRunSnapshot.Node node = route.node(id);
                if (node != null) {
                    return node;
                }
            }
            return null;
        }

        private List<TowerRunSnapshot.Node> nodesForAbsoluteStep(int absoluteStep) {
            int step = Math.max(1, absoluteStep);
            return this.nodes().stream()
                    .filter(node -> node.absoluteStep() == step)
                    .toList();
        }

        private int slotInAbsoluteStep(TowerRunSnapshot.Node node) {
            if (node == null) {
                return 0;
            }
            List<TowerRunSnapshot.Node> stepNodes = this.nodesForAbsoluteStep(node.absoluteStep());
            for (int i = 0; i < stepNodes.size(); i++) {
                if (stepNodes.get(i).id().equals(node.id())) {
                    return i;
                }
            }
            // Used only when the node is not among its step's nodes; the slot is estimated from x,
            // e.g. x 200 gives slot 2.
            return Math.max(0, node.x() / Math.max(1, 96));
        }

        private int maxNodesPerStep() {
            int max = 1;
            for (TowerRunSnapshot.Node node : this.nodes()) {
                max = Math.max(max, this.nodesForAbsoluteStep(node.absoluteStep()).size());
            }
            return max;
        }

        private Encounter encounter(String nodeId) {
            for (LayerRoute route : this.layers.values()) {
                Encounter encounter = route.encounter(nodeId);
                if (encounter != null) {
                    return encounter;
                }
            }
            return null;
        }

        private record LayerRoute(int layer, String displayName, int roomCount, List<TowerRunSnapshot.Node> nodes, Map<String, Encounter> encounters) {
            private LayerRoute {
                layer = Math.max(1, layer);
                displayName = displayName != null && !displayName.isBlank() ? displayName : "Layer " + layer;
                roomCount = Math.max(1, roomCount);
                nodes = List.copyOf(nodes == null ? List.of() : nodes);
                encounters = Map.copyOf(encounters == null ? Map.of() : encounters);
            }

            private static LayerRoute empty() {
                return new LayerRoute(1, "Layer 1", 1, List.of(), Map.of());
            }

            private TowerRunSnapshot.Node node(String id) {
                return this.nodes.stream().filter(node -> node.id().equals(id)).findFirst().orElse(null);
            }

            private Encounter encounter(String nodeId) {
                return this.encounters.get(nodeId);
            }
        }

        private static final class MutableNode {
            private final String id;
            private final int towerLayer;
            private final int stepInLayer;
            private final int absoluteStep;
            private final DeveloperRoomType roomType;
            private final int x;
            private final int y;
            private List<String> nextIds = new ArrayList<>();

            private MutableNode(String id, int towerLayer, int stepInLayer, int absoluteStep, DeveloperRoomType roomType, int x, int y) {
                this.id = id;
                this.towerLayer = towerLayer;
                this.stepInLayer = stepInLayer;
                this.absoluteStep = absoluteStep;
                this.roomType = roomType;
                this.x = x;
                this.y = y;
            }

            private TowerRunSnapshot.Node snapshot() {
                return new TowerRunSnapshot.Node(this.id, this.towerLayer, this.stepInLayer, this.absoluteStep, this.roomType.id(), this.x, this.y, this.nextIds);
            }
        }

    }

    /**
     * Claims are stored by page index, so remainingPages keeps the original page order.
     */
    private static final class PendingTowerReward {
        private final UUID runId;
        private final UUID playerId;
        private final List<OpenRewardScreenPayload.RewardPage> pages;
        private final Set<Integer> claimedPages = new HashSet<>();

        private PendingTowerReward(UUID runId, UUID playerId, List<OpenRewardScreenPayload.RewardPage> pages) {
            this.runId = runId;
            this.playerId = playerId;
            this.pages = List.copyOf(pages);
        }

        private UUID runId() {
            return this.runId;
        }

        private UUID playerId() {
            return this.playerId;
        }

        private OpenRewardScreenPayload.RewardPage page(int index) {
            return index >= 0 && index < this.pages.size() ? this.pages.get(index) : null;
        }

        private boolean claimed(int index) {
            return this.claimedPages.contains(index);
        }

        private void claim(int index) {
            this.claimedPages.add(index);
        }

        /**
         * An empty page list never counts as fully claimed.
         */
        private boolean allClaimed() {
            return !this.pages.isEmpty() && this.claimedPages.size() >= this.pages.size();
        }

        private List<OpenRewardScreenPayload.RewardPage> remainingPages() {
            List<OpenRewardScreenPayload.RewardPage> remaining = new ArrayList<>();
            for (int i = 0; i < this.pages.size(); i++) {
                if (!this.claimedPages.contains(i)) {
                    remaining.add(this.pages.get(i));
                }
            }
            return remaining;
        }
    }
}
