package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.registry.ModEntityTypes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TowerRunManager {
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
    );

    private static final Deque<GenerationCleanupTask> REQUIRED_CLEANUPS = new ArrayDeque<>();
    private static final Deque<GenerationCleanupTask> BACKGROUND_CLEANUPS = new ArrayDeque<>();
    private static final Deque<RoomGenerationTask> ROOM_GENERATIONS = new ArrayDeque<>();
    private static final Set<String> QUEUED_BACKGROUND_CLEANUPS = new HashSet<>();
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
        if (expectedType == DeveloperRoomType.LOBBY && !room.hasBlock("moonspire:tower_portal")) {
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
                8192,
                6_000_000L
        );
        // Background cleanup runs only when no required task was active this tick and the required
        // queue is empty.
        int backgroundBudget = required.activeTasks() <= 0 && REQUIRED_CLEANUPS.isEmpty()
                ? backgroundCleanupBudget(server)
                : 0;
        CleanupTickStats background = tickCleanupQueue(BACKGROUND_CLEANUPS, backgroundBudget, 3_000_000L);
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
        long deadlineNanos = System.nanoTime() + 6_000_000L;
        int activeTasks = ROOM_GENERATIONS.size();
        int completedTasks = 0;
        int workUnits = 0;
        int changedBlocks = 0;
        while (!ROOM_GENERATIONS.isEmpty() && workUnits < 4096 && System.nanoTime() < deadlineNanos) {
            RoomGenerationTask task = ROOM_GENERATIONS.peekFirst();
            RoomGenerationProgress progress = task.work(4096 - workUnits, deadlineNanos);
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
                ? 4096
                : 32768;
    }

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
         * Adds the counters field by field. A null argument leaves this unchanged.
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

    private record RoomGenerationTickStats(int activeTasks, int completedTasks, int workUnits, int changedBlocks) {
        private static RoomGenerationTickStats empty() {
            return new RoomGenerationTickStats(0, 0, 0, 0);
        }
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

}
