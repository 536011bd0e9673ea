/*
 * Runs the tower game mode on the server. A command or a lobby request checks the players and the
 * active tower definition, plans a route, registers a TowerRun, generates its start room,
 * teleports the members and sets the run's phase to MAP. All state is static: RUNS by run id,
 * PLAYER_RUNS from player to run id, LOBBY_PLAYERS, PORTAL_CONTACTS, REWARDS and the cached prep
 * lobby fields. Portal touches move players into or out of the prep lobby, and
 * startJourneyFromLobby gathers players in the lobby trigger area into a run. tick runs drop
 * cleanup, portal contacts, lobby players and then every run, in that order, and times each stage
 * when perf diagnostics are on.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.MoonSpirePerfDiagnostics;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerRoutePlanner;
import com.talrilia.moonspire.registry.ModAttachments;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members and has a private constructor. Callers use the static entry points and
 * never create an instance.
 */
public final class TowerRunManager {
    /**
     * Phase of a run. In the code shown, only the two start paths assign a phase, and they set MAP
     * once the members have been teleported.
     */
    private enum TowerPhase { MAP, ROOM_READY, BATTLE, REWARD }

    /**
     * Key of the moonspire:tower dimension. start and startLobbyRun do nothing when the server has
     * no level for this key.
     */
    public static final ResourceKey<Level> TOWER_LEVEL =
            ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("moonspire", "tower"));
    private static final int ROOM_SPACING = 96;
    private static final int LOBBY_Y = 96;
    /**
     * The prep lobby origin sits at height LOBBY_Y (96).
     */
    private static final BlockPos PREP_LOBBY_ORIGIN = new BlockPos(-288, LOBBY_Y, -96);
    private static final double VOID_RESCUE_MARGIN = 24.0D;
    private static final int RUN_SECTION_WIDTH = 288;
    private static final int LEGACY_IDLE_CLEANUP_RUNS = 8;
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
    private static final String ALLOWED_TOWER_DROP_KEY = "moonspire.allowedTowerDrop";
    private static final String TOWER_GENERATION_AREAS_DATA = "moonspire_tower_generation_areas";
    /**
     * Level.setBlock flag bits. 34 is 32 plus 2, and 2 is the bit that sends the change to
     * clients. The batched variant below keeps only the 32 bit. This constant is package-visible,
     * so other tower classes can use it.
     */
    static final int NO_DROP_BLOCK_UPDATE_FLAGS = 34;
    private static final int BATCHED_NO_DROP_BLOCK_UPDATE_FLAGS = 32;
    /**
     * Active runs keyed by run id. Both tick paths loop over a copy of the values, so a run can be
     * removed from this map while it is being ticked.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    /**
     * Maps each member's UUID to the id of their run. isInTower checks only this map, so a player
     * counts as in the tower exactly while an entry exists here.
     */
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();
    /**
     * Players known to be in the prep lobby. isLobbyPlayer also counts a player with a lobby
     * backup who is in the tower dimension, so this set is not the only source of lobby
     * membership.
     */
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    /**
     * Per-player portal contact state. touchTowerPortal only refreshes a contact whose needsExit
     * is true, so the player must step out of the portal before it can fire again.
     */
    private static final Map<UUID, PortalContactState> PORTAL_CONTACTS = new HashMap<>();
    private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();
    private static LobbyPlacement prepLobbyPlacement;
    private static String prepLobbyRoomId = "";
    private static DeveloperRoomDefinition prepLobbyRoom;

    /**
     * Not instantiable; everything here is static.
     */
    private TowerRunManager() {
    }

    /**
     * Counts returned by cleanupTowerDrops(server) and written into the cleanupDrops perf mark.
     */
    private record TowerDropCleanupStats(boolean towerLevelPresent, int scannedEntities, int removedEntities) {
        /**
         * Result with towerLevelPresent false and zero scanned and removed entities.
         */
        private static TowerDropCleanupStats missingLevel() {
            return new TowerDropCleanupStats(false, 0, 0);
        }
    }

    /**
     * Size of PORTAL_CONTACTS before and after a portal tick, reported in the portalContacts perf
     * mark.
     */
    private record PortalContactTickStats(int contactsBefore, int contactsAfter) {
    }

    /**
     * Lobby set size before and after a lobby tick plus the number of snapshots sent, reported in
     * the lobbyPlayers perf mark.
     */
    private record LobbyTickStats(int initialLobbyPlayers, int finalLobbyPlayers, int snapshotSends) {
    }

    /**
     * Member count and phase of one run after its tick. tick adds up members across runs for the
     * aggregate runs mark.
     */
    private record RunTickStats(int members, TowerPhase phase) {
    }

    /**
     * Placement of the prep lobby. playerInLobbyTrigger tests players against triggerBox to decide
     * who may start a journey.
     */
    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    /**
     * Command entry point. It returns the number of players put into the run, or 0 after sending a
     * failure message. All checks run before any shared map changes, so a rejected request leaves
     * no state behind.
     */
    public static int start(CommandSourceStack source, Collection<ServerPlayer> requestedPlayers) {
        // A null collection becomes an empty list. Disconnected players are dropped, and
        // distinct() removes duplicates so no player is registered twice.
        List<ServerPlayer> players = (requestedPlayers == null)
                ? List.of()
                : requestedPlayers.stream().filter(player -> player != null && !player.hasDisconnected()).distinct().toList();
        if (players.isEmpty()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.start.no_players"));
            return 0;
        }

        ServerLevel towerLevel = players.getFirst().server.getLevel(TOWER_LEVEL);
        if (towerLevel == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.start.missing_dimension"));
            return 0;
        }

        // All-or-nothing: one player who already has a run or is in a battle rejects the whole
        // request.
        for (ServerPlayer player : players) {
            if (activeRun(player) != null || BattleManager.isInBattle(player)) {
                source.sendFailure(Component.translatable("command.moonspire.tower.start.busy", player.getDisplayName()));
                return 0;
            }
        }

        // Must be read before RUNS.put. When no run is active, the shared TowerRun counters
        // nextRouteIndex and nextBaseX restart at 0, and old generation-area records and drops are
        // cleared first.
        boolean towerWasIdle = RUNS.isEmpty();
        DeveloperTowerDefinition towerDefinition = DeveloperDataManager.activeTowerDefinition();
        if (towerWasIdle) {
            discardHistoricalGenerationAreaRecords(towerLevel);
            TowerRun.nextRouteIndex = 0;
            TowerRun.nextBaseX = 0;
            cleanupTowerDrops(towerLevel);
        }
        // Runs after the idle reset. Any capacity error aborts the start before a run id or route
        // exists.
        Optional<DeveloperDataManager.MonsterGroupCapacityError> capacityError =
                DeveloperDataManager.activeTowerMonsterGroupCapacityError(towerLevel);
        if (capacityError.isPresent()) {
            sendInvalidMonsterGroupsFailure(source, capacityError.get());
            return 0;
        }

        UUID runId = UUID.randomUUID();
        // The route seed comes from the first player's random source. safeCreateRoute turns any
        // RuntimeException into an empty result, which is reported as an invalid route.
        TowerRoute route = safeCreateRoute(towerDefinition, players.getFirst().getRandom().nextLong()).orElse(null);
        if (route == null) {
            sendInvalidRouteFailure(source, towerDefinition);
            return 0;
        }
        // The final constructor argument is false here and true in startLobbyRun, which is the
        // only difference between the two runs' construction.
        TowerRun run = new TowerRun(runId, players.stream().map(ServerPlayer::getUUID).toList(), route, towerDefinition, false);
        // Generation areas are recorded before the run joins RUNS.
        rememberRunGenerationAreas(run, towerLevel);
        RUNS.put(runId, run);
        // Each member leaves lobby state before being mapped to the run, so a player is never
        // listed as both in the lobby and in a run.
        for (ServerPlayer player : players) {
            leaveLobbyStateForRunStart(player);
            PLAYER_RUNS.put(player.getUUID(), runId);
            enterTowerPlayer(player, run);
        }

        generateStartRoom(run);
        // At this point the run is already in RUNS and PLAYER_RUNS, so a failed teleport hands it
        // to endRun, and the command returns 0 instead of leaving it half-started.
        if (!teleportMembersToLobby(run)) {
            endRun(run, false, true);
            return 0;
        }
        // Phase becomes MAP only after every member has been teleported, and then the run is
        // synced with true.
        run.phase = TowerPhase.MAP;
        sync(run, true);
        source.sendSuccess(
                () -> Component.translatable("command.moonspire.tower.start.success", players.size()),
                true);
        return players.size();
    }

    /**
     * Command variant: returns 1 and reports success, or returns 0 when the requester has no run.
     * It passes the requester's whole run to endRun, not just their own membership.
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

    /**
     * Same as the command variant but without a command source. It returns whether a run was found
     * and ended.
     */
    public static boolean abandon(ServerPlayer requester) {
        TowerRun run = activeRun(requester);
        if (run == null) {
            return false;
        }
        endRun(run, false, true);
        return true;
    }

    /**
     * Convenience overload that passes no portal position.
     */
    public static void touchTowerPortal(ServerPlayer player) {
        touchTowerPortal(player, null);
    }

    /**
     * Checks run in order. First, the editor level or an editor session clears the contact. Next,
     * an active cooldown is restarted. Then a contact still waiting for an exit only updates its
     * last touch. Only after all three does a real touch reach useTowerPortal.
     */
    public static void touchTowerPortal(ServerPlayer player, BlockPos portalPos) {
        if (player == null || player.hasDisconnected()) {
            return;
        }
        if (TowerRoomEditorManager.isEditorLevel(player.level()) || TowerRoomEditorManager.hasEditorSession(player)) {
            clearTowerPortalContact(player);
            return;
        }
        // setPortalCooldown restarts the cooldown, so a player who stays in the portal keeps
        // extending it and cannot trigger it again.
        if (player.isOnPortalCooldown()) {
            player.setPortalCooldown();
            return;
        }

        UUID playerId = player.getUUID();
        PortalContactState contact = PORTAL_CONTACTS.get(playerId);
        // While a contact needs an exit, the touch updates the recorded dimension and position and
        // returns without using the portal.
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
     * Decides the direction of travel. A player in a battle or a run gets the busy message. A
     * lobby player leaves the lobby. A player outside the tower dimension enters the lobby. Anyone
     * else in the tower dimension also gets the busy message. The result is false when nothing
     * happened, or the result of the leave or enter call.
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
        if (!isTowerLevel(player.level())) {
            return enterTowerLobby(player, portalPos);
        }
        player.displayClientMessage(Component.translatable("message.moonspire.tower.portal_busy"), true);
        return false;
    }

    /**
     * Each rejection sends a message and calls sendLobbySnapshot for the requester. The boolean
     * arguments differ by case: false,false when not in the lobby, and true with the trigger state
     * when nobody qualifies.
     */
    public static void startJourneyFromLobby(ServerPlayer requester) {
        if (requester == null) {
            return;
        }
        // Repairs lobby membership first so that isInTowerLobby and the filter below see current
        // data.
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

        // The requester pulls in every online lobby player in the tower dimension who is free and
        // standing in the trigger box, not only themselves. The requester passed the same checks
        // above, so the list normally includes them.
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

        startLobbyRun(requester.server, players, lobby);
    }

    /**
     * Checks the players again and returns silently, with no message, if any of them now has a
     * run, is in a battle or has left the lobby.
     */
    private static void startLobbyRun(MinecraftServer server, List<ServerPlayer> players, LobbyPlacement lobby) {
        ServerLevel towerLevel = (server == null) ? null : server.getLevel(TOWER_LEVEL);
        if (towerLevel == null || players == null || players.isEmpty()) {
            return;
        }

        for (ServerPlayer player : players) {
            if (activeRun(player) != null
                    || BattleManager.isInBattle(player)
                    || !isInTowerLobby(player)) {
                return;
            }
        }

        // Same idle reset as start, but it also records the lobby's own generation area. That area
        // is therefore written only when this lobby run is the first active run.
        boolean towerWasIdle = RUNS.isEmpty();
        DeveloperTowerDefinition towerDefinition = DeveloperDataManager.activeTowerDefinition();
            if (towerWasIdle) {
                discardHistoricalGenerationAreaRecords(towerLevel);
                TowerRun.nextRouteIndex = 0;
                TowerRun.nextBaseX = 0;
                cleanupTowerDrops(towerLevel);
                rememberLobbyGenerationArea(towerLevel, lobby);
            }
        Optional<DeveloperDataManager.MonsterGroupCapacityError> capacityError =
                DeveloperDataManager.activeTowerMonsterGroupCapacityError(towerLevel);
        // Capacity and route errors are shown only to the first player, but every player gets a
        // fresh lobby snapshot with their trigger state.
        if (capacityError.isPresent()) {
            players.getFirst().displayClientMessage(
                    invalidMonsterGroupsMessage("command.moonspire.tower.start.invalid_monster_groups", capacityError.get()),
                    false);
            for (ServerPlayer player : players) {
                sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
            }
            return;
        }

        UUID runId = UUID.randomUUID();
        TowerRoute route = safeCreateRoute(towerDefinition, players.getFirst().getRandom().nextLong()).orElse(null);
        if (route == null) {
            players.getFirst().displayClientMessage(Component.translatable("message.moonspire.tower_journey.invalid_route"), false);
            for (ServerPlayer player : players) {
                sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
            }
            return;
        }
        TowerRun run = new TowerRun(runId, players.stream().map(ServerPlayer::getUUID).toList(), route, towerDefinition, true);
        rememberRunGenerationAreas(run, towerLevel);
        RUNS.put(runId, run);
        // Lobby state is cleared directly and a closing snapshot (false,false) is sent before the
        // player is mapped into the run.
        for (ServerPlayer player : players) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            PLAYER_RUNS.put(player.getUUID(), runId);
            enterTowerPlayer(player, run);
        }

        generateStartRoom(run);
        if (!teleportMembersToLobby(run)) {
            endRun(run, false, true);
            return;
        }
        run.phase = TowerPhase.MAP;
        sync(run, true);
    }

    /**
     * Wraps the route planner's validation. On a RuntimeException with a non-null definition, it
     * reports layer 1, room type BATTLE, and that layer rule's min and max counts, so a message
     * can still be built. With a null definition it returns empty.
     */
    private static Optional<DeveloperTowerRoutePlanner.ValidationError> safeFirstInvalidLayer(
            DeveloperTowerDefinition towerDefinition) {
        try {
            return DeveloperTowerRoutePlanner.firstInvalidLayer(towerDefinition);
        } catch (RuntimeException e) {
            MoonSpire.LOGGER.warn("Failed to validate tower route for tower {}.",
                    towerDefinition == null ? "<null>" : towerDefinition.id(), e);
            if (towerDefinition == null) {
                return Optional.empty();
            }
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

    /**
     * The room type is translated through the key "debug.moonspire.room_type." plus the type id,
     * for example "debug.moonspire.room_type.battle". Without a validation error, the same message
     * is sent with layer 1, battle, and counts 0 and 0.
     */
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
        source.sendFailure(Component.translatable(
                "command.moonspire.tower.start.invalid_route",
                1,
                Component.translatable("debug.moonspire.room_type.battle"),
                0,
                0));
    }

    private static void sendInvalidMonsterGroupsFailure(
            CommandSourceStack source,
            DeveloperDataManager.MonsterGroupCapacityError error) {
        source.sendFailure(invalidMonsterGroupsMessage("command.moonspire.tower.start.invalid_monster_groups", error));
    }

    /**
     * The argument order (layer, step, requiredGroups, roomId, availableGroups) must match the
     * placeholders of the translation key. Reordering it changes the text shown.
     */
    private static Component invalidMonsterGroupsMessage(
            String key,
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
     * Any RuntimeException from TowerRoute.create is logged with the tower id, or "<null>", and
     * becomes an empty Optional. Both callers treat that as an invalid route instead of letting
     * the exception escape.
     */
    private static Optional<TowerRoute> safeCreateRoute(DeveloperTowerDefinition towerDefinition, long seed) {
        try {
            return Optional.of(TowerRoute.create(towerDefinition, seed));
        } catch (RuntimeException e) {
            MoonSpire.LOGGER.warn("Failed to create tower route for tower {}.",
                    towerDefinition == null ? "<null>" : towerDefinition.id(), e);
            return Optional.empty();
        }
    }

    private static void leaveLobbyStateForRunStart(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        // remove() is the left operand, so it always runs. The snapshot goes out if the player was
        // in the set or still carries a lobby backup, and the backup itself is left untouched
        // here.
        if (LOBBY_PLAYERS.remove(player.getUUID()) || isLobbyBackup(backup)) {
            sendLobbySnapshot(player, false, false);
        }
    }

    /**
     * Both paths run the same four stages in the same order. The diagnostics path also measures
     * each stage with MoonSpirePerfDiagnostics.now() and passes an 8_000_000L threshold to every
     * mark.
     */
    public static void tick(MinecraftServer server) {
        if (!MoonSpirePerfDiagnostics.enabled()) {
            cleanupTowerDrops(server);
            tickTowerPortalContacts(server);
            tickLobbyPlayers(server);
            // Copied so that tickRun can end a run and change RUNS without disturbing this loop.
            for (TowerRun run : List.copyOf(RUNS.values())) {
                tickRun(run);
            }
            return;
        }

        long sectionStart = MoonSpirePerfDiagnostics.now();
        TowerDropCleanupStats cleanupStats = cleanupTowerDrops(server);
        long afterCleanup = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark(
                "server.tower.cleanupDrops",
                afterCleanup - sectionStart,
                8_000_000L,
                "towerLevelPresent=" + cleanupStats.towerLevelPresent()
                        + " scannedEntities=" + cleanupStats.scannedEntities()
                        + " removedEntities=" + cleanupStats.removedEntities());

        sectionStart = afterCleanup;
        PortalContactTickStats portalStats = tickTowerPortalContacts(server);
        long afterPortalContacts = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark(
                "server.tower.portalContacts",
                afterPortalContacts - sectionStart,
                8_000_000L,
                "contactsBefore=" + portalStats.contactsBefore()
                        + " contactsAfter=" + portalStats.contactsAfter());

        sectionStart = afterPortalContacts;
        LobbyTickStats lobbyStats = tickLobbyPlayers(server);
        long afterLobbyPlayers = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark(
                "server.tower.lobbyPlayers",
                afterLobbyPlayers - sectionStart,
                8_000_000L,
                "initialLobbyPlayers=" + lobbyStats.initialLobbyPlayers()
                        + " finalLobbyPlayers=" + lobbyStats.finalLobbyPlayers()
                        + " snapshotSends=" + lobbyStats.snapshotSends());

        // The copy also fixes the activeRuns count in the aggregate mark. totalMembers adds up
        // each run's member count from its tick.
        List<TowerRun> runs = List.copyOf(RUNS.values());
        int totalMembers = 0;
        // sectionStart is reset to the lobby end time so that the server.tower.runs mark covers
        // all run ticks together.
        sectionStart = afterLobbyPlayers;
        for (TowerRun run : runs) {
            long runStart = MoonSpirePerfDiagnostics.now();
            RunTickStats runStats = tickRun(run);
            long afterRun = MoonSpirePerfDiagnostics.now();
            totalMembers += runStats.members();
            MoonSpirePerfDiagnostics.mark(
                    "server.tower.runTick",
                    afterRun - runStart,
                    8_000_000L,
                    "runId=" + run.id
                            + " members=" + runStats.members()
                            + " phase=" + runStats.phase());
        }

        long afterRuns = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark(
                "server.tower.runs",
                afterRuns - sectionStart,
                8_000_000L,
                "activeRuns=" + runs.size() + " totalMembers=" + totalMembers);
    }

    /**
     * True only for players mapped in PLAYER_RUNS. Lobby players are not counted as in the tower.
     */
    public static boolean isInTower(ServerPlayer player) {
        return player != null && PLAYER_RUNS.containsKey(player.getUUID());
    }

    public static boolean isInTowerLobby(ServerPlayer player) {
        return isLobbyPlayer(player);
    }

    /**
     * Either an entry in LOBBY_PLAYERS, or a lobby backup while the player is in the tower
     * dimension. The fallback counts a player as in the lobby without a set entry, and stops
     * counting them once they leave the dimension.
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

    /**
     * Any entity that is not a ServerPlayer is never counted as in the tower.
     */
    public static boolean isInTower(LivingEntity entity) {
        return entity instanceof ServerPlayer player && isInTower(player);
    }

    /**
     * True for run members and lobby players alike.
     */
    public static boolean protectTowerPlayer(ServerPlayer player) {
        return isInTower(player) || isInTowerLobby(player);
    }

    /**
     * Covers the whole tower dimension, whoever is in it.
     */
    public static boolean protectTowerLevel(Level level) {
        return isTowerLevel(level);
    }
}
