package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.entity.MerchantEntity;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TowerRunManager {
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower"));

    /**
     * Active runs keyed by run id. Tests add and remove runs directly to control which rooms count
     * as protected.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    /**
     * Required and background cleanups use separate queues, so each can be ticked with its own
     * budget.
     */
    private static final Deque<GenerationCleanupTask> REQUIRED_CLEANUPS = new ArrayDeque<>();
    private static final Deque<GenerationCleanupTask> BACKGROUND_CLEANUPS = new ArrayDeque<>();
    private static final Deque<RoomGenerationTask> ROOM_GENERATIONS = new ArrayDeque<>();
    /**
     * Keys of background cleanups currently queued. Tests remove their own keys after draining so
     * the keys can be reused.
     */
    private static final Set<String> QUEUED_BACKGROUND_CLEANUPS = new HashSet<>();

    private record CleanupTickStats(
            int activeTasks,
            int completedTasks,
            int workUnits,
            int changedBlocks,
            int removedEntities,
            int skippedChunks
    ) {
        private static CleanupTickStats empty() {
            return new CleanupTickStats(0, 0, 0, 0, 0, 0);
        }

        /**
         * A null argument is treated as all zeros and returns this unchanged.
         */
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

    private record RoomGenerationTickStats(
            int activeTasks,
            int completedTasks,
            int workUnits,
            int changedBlocks
    ) {
        private static RoomGenerationTickStats empty() {
            return new RoomGenerationTickStats(0, 0, 0, 0);
        }
    }

    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private enum CleanupPolicy {
        REQUIRED_TARGET,
        OLD_ROOM_AFTER_ENTER,
        RUN_BACKGROUND,
        HISTORICAL_LEGACY,
        RUN_END,
        BACKGROUND
    }

    private record PendingRoomGeneration(String nodeId) {
        private PendingRoomGeneration {
            // A null node id is normalized to "".
            nodeId = nodeId == null ? "" : nodeId;
        }
    }

    private record RoomGenerationProgress(int workUnits, int changedBlocks) {
        private static RoomGenerationProgress empty() {
            return new RoomGenerationProgress(0, 0);
        }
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
            tickCleanupQueue(REQUIRED_CLEANUPS, 8192);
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
            tickCleanupQueue(BACKGROUND_CLEANUPS, 32768);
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
            tickCleanupQueue(BACKGROUND_CLEANUPS, 32768);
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
            tickCleanupQueue(BACKGROUND_CLEANUPS, 32768);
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
            tickRoomGenerationQueueForGameTest(4096);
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
        tickRoomGenerationQueueForGameTest(4096);
        requireGameTest(ROOM_GENERATIONS.isEmpty(), "Invalid room generation must cancel on the next work tick.");
        requireGameTest(countNonAirBlocksForGameTest(level, generationArea(cancelledOrigin)) == placedBeforeCancel,
                "Invalid room generation must not continue placing blocks after the run is gone.");
        // The cancelled task must leave a background cleanup for the blocks it already placed.
        // Draining BACKGROUND_CLEANUPS below removes them.
        requireGameTest(!BACKGROUND_CLEANUPS.isEmpty(), "Cancelled room generation must queue cleanup for partial room blocks.");
        ticks = 0;
        while (!BACKGROUND_CLEANUPS.isEmpty() && ticks++ < 200) {
            tickCleanupQueue(BACKGROUND_CLEANUPS, 32768);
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

}
