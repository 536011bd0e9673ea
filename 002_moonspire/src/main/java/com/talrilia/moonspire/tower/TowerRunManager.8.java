package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TowerRunManager {
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    /**
     * Required cleanups are kept apart from background ones in their own queue.
     */
    private static final Deque<GenerationCleanupTask> REQUIRED_CLEANUPS = new ArrayDeque<>();
    private static final Deque<GenerationCleanupTask> BACKGROUND_CLEANUPS = new ArrayDeque<>();
    /**
     * Holds the dedup keys of queued cleanup tasks.
     */
    private static final Set<String> QUEUED_BACKGROUND_CLEANUPS = new HashSet<>();

    private enum CleanupPolicy {
        REQUIRED_TARGET,
        OLD_ROOM_AFTER_ENTER,
        RUN_BACKGROUND,
        HISTORICAL_LEGACY,
        RUN_END,
        BACKGROUND
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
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
            level.setBlock(pos, state, 34);
        } else if (state.isAir() && level.getBlockState(pos).isAir() && blockEntity == null) {
            return;
        } else {
            // Suppress drops only; the batch sends the client updates.
            level.setBlock(pos, state, 32);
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
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 32);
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
        int roomsPerRun = Math.max(16, towerDefinition == null ? 0 : towerDefinition.totalRouteRooms());
        int maxNodesPerStep = Math.max(8, maxConfiguredNodesPerStep(towerDefinition));
        roomsPerRun = Math.max(roomsPerRun, data.maxRememberedSteps());
        maxNodesPerStep = Math.max(maxNodesPerStep, data.maxRememberedSlots());
        int runWidth = runSectionWidth(roomsPerRun, maxNodesPerStep);
        int legacyRunWidth = 288 * roomsPerRun;
        // Both layouts are sized from TowerRun.nextBaseX. With 16 rooms, runWidth is 16*96+96 =
        // 1632 and legacyRunWidth is 288*16 = 4608, so a nextBaseX of 10000 gives max(7, 3) = 7
        // runs, which line 286 raises to 8.
        int knownRunCount = Math.max(runWidth <= 0 ? 0 : (int) Math.ceil((double) TowerRun.nextBaseX / runWidth),
                legacyRunWidth <= 0 ? 0 : (int) Math.ceil((double) TowerRun.nextBaseX / legacyRunWidth));
        int runCount = Math.max(8, knownRunCount);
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
                "moonspire_tower_generation_areas"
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
                areas.add(generationArea(new BlockPos(baseX + roomIndex * 96 * 3, 96, branch * 96)));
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
        return new BlockPos(baseX + (Math.max(1, absoluteStep) - 1) * 96, 96, Math.max(0, slot) * 96);
    }

    private static int runSectionWidth(TowerRoute route) {
        if (route == null) {
            return 96;
        }
        return runSectionWidth(route.totalSteps(), route.maxNodesPerStep());
    }

    private static int runSectionWidth(int totalSteps, int maxNodesPerStep) {
        int rooms = Math.max(1, totalSteps);
        // The width depends only on the step count, because slots spread along z. Nine steps give
        // 9*96+96 = 960.
        return Math.max(1, rooms) * 96 + 96;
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
                origin.offset(-48, 0, -48),
                origin.offset(48, 48, 48)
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
}
