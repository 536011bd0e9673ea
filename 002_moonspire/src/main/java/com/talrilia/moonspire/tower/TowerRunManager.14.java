package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpirePerfDiagnostics;
import com.talrilia.moonspire.block.TowerCampfireBlock;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class TowerRunManager {
    private enum CleanupPolicy {
        REQUIRED_TARGET,
        OLD_ROOM_AFTER_ENTER,
        RUN_BACKGROUND,
        HISTORICAL_LEGACY,
        RUN_END,
        BACKGROUND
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

    private record RoomGenerationProgress(int workUnits, int changedBlocks) {
        private static RoomGenerationProgress empty() {
            return new RoomGenerationProgress(0, 0);
        }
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

    private interface RoomGenerationComplete {
        void accept(RoomGenerationTaskResult result);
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

    private record CleanupProgress(int workUnits, int changedBlocks, int removedEntities, int skippedChunks) {
        private static CleanupProgress empty() {
            return new CleanupProgress(0, 0, 0, 0);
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
         * Layer and steps are at least 1. A missing type or template falls back to BATTLE and
         * stone_arena.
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

    private record MonsterSelection(List<EntityType<? extends Mob>> types, String encounteredGroupKey) {
        private MonsterSelection {
            types = List.copyOf(types == null ? List.of() : types);
            encounteredGroupKey = encounteredGroupKey == null ? "" : encounteredGroupKey;
        }

        private static MonsterSelection empty() {
            return new MonsterSelection(List.of(), "");
        }
    }
}
