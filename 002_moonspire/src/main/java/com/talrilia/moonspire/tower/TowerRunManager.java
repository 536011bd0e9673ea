package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.network.CloseCharacterSelectionPayload;
import com.talrilia.moonspire.network.OpenCharacterSelectionPayload;
import com.talrilia.moonspire.network.UpdateCharacterSelectionPayload;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Coordinates tower runs, the preparation lobby and the shared character selection
 * that precedes a lobby run.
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

}
