package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpirePerfDiagnostics;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.registry.ModAttachments;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TowerRunManager {
    /**
     * Keyed by run id. Deferred callbacks treat a missing entry as an ended run.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();

    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    /**
     * Room generation tasks are queued here and carried out outside the callers that enqueue them.
     */
    private static final Deque<RoomGenerationTask> ROOM_GENERATIONS = new ArrayDeque<>();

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
        return player.getY() < lobby.spawn().y - 24.0;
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

    private record RunTickStats(int members, TowerPhase phase) {}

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
        return teleportPlayersToFormation(level, spawn, run.startSpawnYaw, players, 1.2);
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
        double lateral = (Math.max(0, index) - (Math.max(1, players) - 1) / 2.0) * 1.2;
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
                4,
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
        return new BlockPos(baseX, 96, -96);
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

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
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
         * Fields are normalized so that layers and steps are at least 1, the type defaults to
         * BATTLE, and allowedRoomIds is an unmodifiable copy.
         */
        private Encounter {
            key = key == null ? "" : key;
            towerLayer = Math.max(1, towerLayer);
            stepInLayer = Math.max(1, stepInLayer);
            absoluteStep = Math.max(1, absoluteStep);
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            roomTemplateKey = roomTemplateKey == null || roomTemplateKey.isBlank() ? "stone_arena" : roomTemplateKey;
            allowedRoomIds = List.copyOf(allowedRoomIds == null ? List.of() : allowedRoomIds);
        }
    }

    private record PendingGeneratedArea(
            String kind,
            long generatedTick,
            int stableTicks,
            boolean openScreen,
            BlockBatchUpdate.GeneratedAreaStats stats,
            int targetPlayerCount
    ) {
        private static final String START_ROOM = "start_room";
        private static final String ROUTE_ROOM = "route_room";

        private PendingGeneratedArea {
            // Stats are never null, so statsSummary can always call summary.
            stats = stats == null ? BlockBatchUpdate.GeneratedAreaStats.empty() : stats;
            targetPlayerCount = Math.max(0, targetPlayerCount);
        }

        private boolean ready(long currentTick) {
            // A negative stableTicks counts as 0, making the area ready at once.
            return currentTick - generatedTick >= Math.max(0, stableTicks);
        }

        private String statsSummary() {
            return stats.summary() + " players=" + targetPlayerCount;
        }
    }

    private record PendingRoomGeneration(String nodeId) {
        private PendingRoomGeneration {
            // The id is never null. A blank id never equals a selected node, because blank
            // selections are rejected before this is built.
            nodeId = nodeId == null ? "" : nodeId;
        }
    }

    private record RoomGenerationPlan(boolean success, BlockPos origin, DeveloperRoomDefinition room, TowerRoomTemplate.Placement placement) {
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
}
