/*
 * Builds, records and wipes the physical spaces of tower runs inside the tower dimension: each
 * run's start room, the rooms chosen by party vote, and one shared preparation lobby. Room slots
 * sit on a grid derived from a run's baseX, and each slot covers an area reaching 48 blocks each
 * way horizontally and 48 blocks up from its origin. Each slot is cleared before building, and
 * slot areas are stored in level saved data so later sweeps can wipe them. A settled vote selects
 * a node and its encounter, then picks a room definition, and the resulting placement is copied
 * into the run's spawn, trigger, campfire and chest state before members are teleported. Block
 * writes go through setBlockNoDrops, which empties containers and suppresses drops, optionally
 * deferring client updates to a batch.
 */
package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRunManager {
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
    );

    /**
     * Fixed origin for the prep lobby shared by every player; per-run lobbies instead sit at
     * (baseX, 96, -96).
     */
    private static final BlockPos PREP_LOBBY_ORIGIN = new BlockPos(-288, 96, -96);
    /**
     * Holds a player's UUID only after enterTowerLobby has placed them in the lobby.
     */
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    /**
     * Cached lobby placement, reused by ensurePrepLobby only while prepLobbyRoomId and
     * prepLobbyRoom still match the configured lobby room and its portal blocks still stand.
     */
    private static LobbyPlacement prepLobbyPlacement;
    private static String prepLobbyRoomId = "";
    private static DeveloperRoomDefinition prepLobbyRoom;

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
         * Normalizes inputs: a null key becomes "", the layer and step counters are clamped to at
         * least 1, a null type means BATTLE, a blank template becomes "stone_arena", and the
         * allowed ids are copied into an immutable list so the caller's list cannot change the
         * encounter later.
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

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    /**
     * Builds the run's start room at its lobby origin and records where players appear. It returns
     * silently when the tower dimension is missing. The configured start room is used only if it
     * validates as a non-empty START room, otherwise the default start room is built.
     */
    private static void generateStartRoom(TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null) {
            return;
        }

        BlockPos center = lobbyOrigin(run);
        run.startOrigin = center;
        DeveloperRoomDefinition room = resolveConfiguredRoom(
                run.towerDefinition.startRoomId(),
                DeveloperRoomType.START,
                TowerRoomTemplate.defaultStartRoom()
        );
        TowerRoomTemplate.Placement placement = TowerRoomTemplate.generateDeveloperRoom(level, center, room);
        run.startSpawnPos = placement.playerSpawn();
        run.startSpawnYaw = placement.playerSpawnYaw();
    }

    private static boolean teleportMembersToLobby(TowerRun run) {
        return teleportPlayersToLobby(onlineMembers(run), run);
    }

    /**
     * Places the whole group in a row 1.2 blocks apart around the start spawn. When the start room
     * was never built, it falls back to the centre of the lobby origin block, one block up.
     */
    private static boolean teleportPlayersToLobby(List<ServerPlayer> players, TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null || run == null) {
            return false;
        }

        Vec3 anchor = run.startSpawnPos;
        if (anchor == null) {
            BlockPos center = lobbyOrigin(run);
            anchor = new Vec3(center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D);
        }
        return teleportPlayersToFormation(level, anchor, run.startSpawnYaw, players, 1.2D);
    }

    private static boolean teleportMemberToLobby(TowerRun run, ServerPlayer player, int index, int total) {
        ServerLevel level = towerLevel(run);
        if (level == null || run == null || player == null) {
            return false;
        }

        Vec3 anchor = run.startSpawnPos;
        if (anchor == null) {
            BlockPos center = lobbyOrigin(run);
            anchor = new Vec3(center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D);
        }
        // Centres the row on the anchor. Example with total 3 and 1.2 spacing: index 0 gives (0 -
        // 1) * 1.2 = -1.2, index 1 gives 0 and index 2 gives +1.2. A total of 1 always gives 0.
        double offset = (Math.max(0, index) - (Math.max(1, total) - 1) / 2.0D) * 1.2D;
        return teleportPlayerToSafePosition(level, player, horizontalOffset(anchor, run.startSpawnYaw, offset), run.startSpawnYaw);
    }

    private static BlockPos lobbyOrigin(TowerRun run) {
        return lobbyOrigin(run.baseX);
    }

    private static BlockPos lobbyOrigin(int baseX) {
        return new BlockPos(baseX, 96, -96);
    }

    /**
     * Picks the available node with the most votes. Because highest starts at -1, the first node
     * always becomes a winner even with zero votes, and nodes with equal counts are collected.
     * Example: A=2, B=2, C=1 gives winners [A, B], and one is chosen at random. With no available
     * nodes nothing changes.
     */
    private static void settleVote(TowerRun run) {
        List<String> available = run.availableNodeIds();
        Map<String, Integer> counts = voteCounts(run);
        int highest = -1;
        List<String> winners = new ArrayList<>();
        for (String nodeId : available) {
            int count = counts.getOrDefault(nodeId, 0);
            if (count > highest) {
                highest = count;
                winners.clear();
                winners.add(nodeId);
            } else if (count == highest) {
                winners.add(nodeId);
            }
        }
        if (winners.isEmpty()) {
            return;
        }

        String selected = winners.get(run.random.nextInt(winners.size()));
        run.votes.clear();
        run.currentNodeId = selected;
        // The encounter must be set before generating, because generateRoomPlacement reads
        // selectedEncounter to choose room candidates.
        run.selectedEncounter = run.route.encounter(selected);
        // A room that cannot be generated or entered ends the run immediately rather than leaving
        // the party in MAP or ROOM_READY with no room.
        if (!generateSelectedRoom(run, selected)) {
            endRun(run, false, true);
            return;
        }
        run.phase = TowerPhase.ROOM_READY;
        if (!teleportMembersToRoom(run)) {
            endRun(run, false, true);
            return;
        }
        sync(run, false);
    }

    private static boolean generateSelectedRoom(TowerRun run, String nodeId) {
        ServerLevel level = towerLevel(run);
        if (level == null) {
            return false;
        }

        // Rooms advance 288 blocks in X per completed room, and the node hash picks one of three
        // branch lanes at Z 0, 96 or 192. Example: baseX 0, completedRooms 2 and hash % 3 = -2
        // give abs 2, so the origin is (576, 96, 192). This matches the grid in
        // runGenerationAreas, so later cleanup covers every room built here.
        int roomIndex = run.completedRooms;
        int branchOffset = Math.abs(nodeId.hashCode() % 3) * 96;
        int originX = run.baseX + roomIndex * 96 * 3;
        int originZ = branchOffset;
        int y = 96;
        run.roomOrigin = new BlockPos(originX, y, originZ);
        // Wipes blocks and loose entities from any earlier room in the same slot before placing
        // the new one.
        clearGenerationArea(level, generationBox(run.roomOrigin));

        TowerRoomTemplate.Placement placement = generateRoomPlacement(run, nodeId, level);
        if (placement == null) {
            return false;
        }
        run.spawnPos = placement.playerSpawn();
        run.monsterSpawnPos = placement.monsterSpawn();
        run.spawnYaw = placement.playerSpawnYaw();
        run.monsterSpawnYaw = placement.monsterSpawnYaw();
        run.triggerBox = placement.triggerBox();
        // Per-room state is reset here so campfire heals, forge use and chest claims from the
        // previous room do not carry over.
        run.campfirePositions.clear();
        run.campfirePositions.addAll(placement.campfirePositions());
        run.campfireHealedPlayers.clear();
        run.campfireForgePlayers.clear();
        run.campfireForgeCraftedPlayers.clear();
        run.campfireForgeCompletedPlayers.clear();
        run.chestPositions.clear();
        run.chestPositions.addAll(placement.chestPositions());
        run.claimedChestPositions.clear();
        run.claimedChestPlayers.clear();
        return true;
    }

    /**
     * Chooses and builds the room for the selected encounter and returns null when no valid battle
     * room remains. Without an encounter, the default battle room is built.
     */
    private static TowerRoomTemplate.Placement generateRoomPlacement(TowerRun run, String nodeId, ServerLevel level) {
        Encounter encounter = run.selectedEncounter;
        if (encounter == null) {
            return TowerRoomTemplate.generateDeveloperRoom(level, run.roomOrigin, DeveloperDefaultData.defaultBattleRoom());
        }
        List<DeveloperRoomDefinition> candidates = DeveloperDataManager.candidateRooms(
                run.towerDefinition,
                encounter.roomType(),
                encounter.towerLayer(),
                encounter.allowedRoomIds()
        );
        // Battle rooms whose monster groups are all used up are dropped. If that filter empties a
        // list that was non-empty, the method returns null and the run aborts instead of falling
        // back to a default room.
        if (encounter.roomType() == DeveloperRoomType.BATTLE) {
            candidates = candidates.stream()
                    .filter(room -> roomHasUnusedMonsterGroups(run, room, level))
                    .toList();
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
        DeveloperRoomDefinition room = candidates.isEmpty()
                ? null
                : candidates.get(Math.floorMod(nodeId.hashCode() ^ run.random.nextInt(), candidates.size()));
        if (room != null) {
            run.selectedRoom = room;
            return TowerRoomTemplate.generateDeveloperRoom(level, run.roomOrigin, room);
        }

        run.selectedRoom = null;
        // Even the default battle room needs an unused monster group; null asks that check about
        // the fallback rather than a configured room.
        if (encounter.roomType() == DeveloperRoomType.BATTLE && !roomHasUnusedMonsterGroups(run, null, level)) {
            return null;
        }
        DeveloperRoomDefinition fallback = switch (encounter.roomType()) {
            case CHEST -> TowerRoomTemplate.defaultChestRoom();
            case CAMPFIRE -> DeveloperDefaultData.defaultCampfireRoom();
            default -> DeveloperDefaultData.defaultBattleRoom();
        };
        return TowerRoomTemplate.generateDeveloperRoom(level, run.roomOrigin, fallback);
    }

    /**
     * Returns the configured room only when it exists, has the expected type and has blocks; a
     * LOBBY must also contain a tower portal block. Every other case yields the given fallback,
     * which is returned unchecked.
     */
    private static DeveloperRoomDefinition resolveConfiguredRoom(
            String roomId,
            DeveloperRoomType expectedType,
            DeveloperRoomDefinition fallback
    ) {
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
        // The batch is closed by try-with-resources, which is when the deferred client updates are
        // sent.
        try (BlockBatchUpdate batch = beginBlockBatch(level)) {
            clearGenerationArea(level, area, batch);
        }
    }

    static void clearGenerationArea(ServerLevel level, AABB area, BlockBatchUpdate batch) {
        if (level == null || area == null) {
            return;
        }

        // Bounds are widened outward with floor and ceil and used inclusively, and Y is clamped to
        // the level's build range so out-of-range positions are never written.
        int minX = (int) Math.floor(area.minX);
        int minY = Math.max(level.getMinBuildHeight(), (int) Math.floor(area.minY));
        int minZ = (int) Math.floor(area.minZ);
        int maxX = (int) Math.ceil(area.maxX);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, (int) Math.ceil(area.maxY));
        int maxZ = (int) Math.ceil(area.maxZ);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    setBlockNoDrops(level, new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), batch);
                }
            }
        }

        // Only experience orbs, mobs and item entities that are not allowed tower drops are
        // discarded; players and other entities in the area are left alone.
        for (Entity entity : level.getEntities((Entity) null, area, TowerRunManager::shouldClearFromGenerationArea)) {
            entity.discard();
        }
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

    /**
     * Writes a block without spilling items, doing nothing when level, position or state is null.
     * With no batch, clients are updated at once; with a batch, the position is recorded for
     * later.
     */
    private static void setBlockNoDrops(ServerLevel level, BlockPos pos, BlockState state, BlockBatchUpdate batch) {
        if (level == null || pos == null || state == null) {
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Emptying the container first keeps its contents from dropping when the block entity is
        // replaced.
        if (blockEntity instanceof Container container) {
            container.clearContent();
        }
        if (batch == null) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
        } else {
            // Client updates are sent by the batch when it closes
            level.setBlock(pos, state, Block.UPDATE_SUPPRESS_DROPS);
            batch.record(pos);
        }
    }

    private static boolean shouldClearFromGenerationArea(Entity entity) {
        return entity instanceof ExperienceOrb
                || entity instanceof ItemEntity item && !isAllowedTowerDrop(item)
                || entity instanceof Mob;
    }

    /**
     * Clears every area recorded in saved data and then forgets the records, so each recorded area
     * is wiped only once.
     */
    private static void clearHistoricalGenerationAreas(ServerLevel level) {
        if (level == null) {
            return;
        }

        TowerGenerationAreasData data = towerGenerationAreas(level);
        for (GenerationArea area : data.areas()) {
            clearGenerationArea(level, area.toAabb());
        }
        data.clear();
    }

    /**
     * Forgets recorded areas without touching blocks, and marks the legacy sweep done so
     * clearLegacyIdleGenerationAreas will skip it.
     */
    private static void discardHistoricalGenerationAreaRecords(ServerLevel level) {
        if (level == null) {
            return;
        }

        TowerGenerationAreasData data = towerGenerationAreas(level);
        data.clear();
        data.markLegacyIdleCleanupDone();
    }

    /**
     * One-time sweep over the run grid, guarded by the legacyIdleCleanupDone flag. Rooms per run
     * are at least 8, and the run count covers TowerRun.nextBaseX and is also at least 8. Example:
     * 10 route rooms give a width of 2880; nextBaseX 6000 gives ceil(2.08) = 3 runs, raised to 8,
     * so baseX 0 through 20160 are cleared.
     */
    private static void clearLegacyIdleGenerationAreas(ServerLevel level, DeveloperTowerDefinition towerDefinition) {
        if (level == null) {
            return;
        }

        TowerGenerationAreasData data = towerGenerationAreas(level);
        if (data.legacyIdleCleanupDone()) {
            return;
        }

        int roomsPerRun = Math.max(8, towerDefinition == null ? 0 : towerDefinition.totalRouteRooms());
        int runWidth = 288 * roomsPerRun;
        int knownRunCount = runWidth <= 0 ? 0 : (int) Math.ceil((double) TowerRun.nextBaseX / runWidth);
        int runCount = Math.max(8, knownRunCount);
        for (int runIndex = 0; runIndex < runCount; runIndex++) {
            int baseX = runIndex * runWidth;
            for (GenerationArea area : runGenerationAreas(baseX, roomsPerRun)) {
                clearGenerationArea(level, area.toAabb());
            }
        }
        data.markLegacyIdleCleanupDone();
    }

    /**
     * Records all of a run's slots, including the lobby and every branch of every room, so they
     * can be cleared even if the run is never cleaned up directly.
     */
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

    /**
     * Saved data is fetched by this fixed name and created on first access, so records persist
     * with the tower level across restarts.
     */
    private static TowerGenerationAreasData towerGenerationAreas(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TowerGenerationAreasData.FACTORY, "moonspire_tower_generation_areas");
    }

    private static void clearRunGenerationArea(TowerRun run, ServerLevel level) {
        if (run == null || level == null) {
            return;
        }

        for (GenerationArea area : runGenerationAreas(run)) {
            clearGenerationArea(level, area.toAabb());
        }
    }

    private static List<GenerationArea> runGenerationAreas(TowerRun run) {
        if (run == null) {
            return List.of();
        }
        return runGenerationAreas(run.baseX, run.totalRooms);
    }

    /**
     * One lobby area plus three branch areas per room, with at least one room. Example: totalRooms
     * 2 gives 1 + 2 * 3 = 7 areas.
     */
    private static List<GenerationArea> runGenerationAreas(int baseX, int totalRooms) {
        int rooms = Math.max(1, totalRooms);
        List<GenerationArea> areas = new ArrayList<>();
        areas.add(generationArea(lobbyOrigin(baseX)));
        for (int roomIndex = 0; roomIndex < rooms; roomIndex++) {
            for (int branch = 0; branch < 3; branch++) {
                BlockPos origin = new BlockPos(baseX + roomIndex * 288, 96, branch * 96);
                areas.add(generationArea(origin));
            }
        }
        return areas;
    }

    private static AABB generationBox(BlockPos origin) {
        return generationArea(origin).toAabb();
    }

    /**
     * The area spans 48 blocks on each horizontal side of the origin and 48 blocks up from the
     * origin's Y, and nothing below it.
     */
    private static GenerationArea generationArea(BlockPos origin) {
        return GenerationArea.fromCorners(origin.offset(-48, 0, -48), origin.offset(48, 48, 48));
    }

    /**
     * Returns the shared lobby placement, building the lobby only when needed. It reuses the cache
     * while the configured room is unchanged and still standing. With no cache, it adopts a lobby
     * already standing at the fixed origin. Otherwise it rebuilds and records the area.
     */
    private static LobbyPlacement ensurePrepLobby(MinecraftServer server) {
        ServerLevel level = server == null ? null : server.getLevel(TOWER_LEVEL);
        if (level == null) {
            return null;
        }

        String roomId = DeveloperDataManager.lobbyRoomId();
        DeveloperRoomDefinition room = resolveConfiguredRoom(
                roomId,
                DeveloperRoomType.LOBBY,
                TowerRoomTemplate.defaultLobbyRoom()
        );
        // Placement the configured room has at the fixed origin, used to adopt a lobby already in
        // the world when nothing is cached.
        TowerRoomTemplate.Placement existingPlacement = TowerRoomTemplate.describeDeveloperRoom(PREP_LOBBY_ORIGIN, room);
        LobbyPlacement existingLobby = new LobbyPlacement(
                PREP_LOBBY_ORIGIN,
                existingPlacement.playerSpawn(),
                existingPlacement.playerSpawnYaw(),
                existingPlacement.triggerBox()
        );
        if (prepLobbyPlacement != null
                && prepLobbyRoomId.equals(room.id())
                && Objects.equals(prepLobbyRoom, room)
                && prepLobbyStillPresent(level, prepLobbyPlacement, room)) {
            return prepLobbyPlacement;
        }

        if (prepLobbyPlacement == null && prepLobbyStillPresent(level, existingLobby, room)) {
            prepLobbyPlacement = existingLobby;
            prepLobbyRoomId = room.id();
            prepLobbyRoom = room;
            rememberLobbyGenerationArea(level, prepLobbyPlacement);
            return prepLobbyPlacement;
        }

        TowerRoomTemplate.Placement placement = TowerRoomTemplate.generateDeveloperRoom(level, PREP_LOBBY_ORIGIN, room);
        prepLobbyPlacement = new LobbyPlacement(
                PREP_LOBBY_ORIGIN,
                placement.playerSpawn(),
                placement.playerSpawnYaw(),
                placement.triggerBox()
        );
        prepLobbyRoomId = room.id();
        prepLobbyRoom = room;
        rememberLobbyGenerationArea(level, prepLobbyPlacement);
        return prepLobbyPlacement;
    }

    /**
     * Checks that every tower portal block in the definition is a tower portal in the world and
     * that the floor under the spawn point is not air. A definition with no portal blocks counts
     * as absent.
     */
    private static boolean prepLobbyStillPresent(ServerLevel level, LobbyPlacement lobby, DeveloperRoomDefinition room) {
        if (level == null || lobby == null || room == null || room.blocks().isEmpty()) {
            return false;
        }

        boolean hasPortal = false;
        for (DeveloperRoomDefinition.RoomBlock block : room.blocks()) {
            String state = room.stateString(block);
            if (!"moonspire:tower_portal".equals(state) && !state.startsWith("moonspire:tower_portal[")) {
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

    private static boolean enterTowerLobby(ServerPlayer player, BlockPos portalPos) {
        LobbyPlacement lobby = ensurePrepLobby(player.server);
        ServerLevel level = player.server.getLevel(TOWER_LEVEL);
        if (lobby == null || level == null) {
            player.displayClientMessage(Component.translatable("command.moonspire.tower.start.missing_dimension"), true);
            return false;
        }

        // A backup is captured only when none is active, so a player already in a run keeps their
        // original backup. A lobby-only backup just has its return portal updated.
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
        boolean capturedBackup = false;
        if (!backup.active()) {
            backup.capture(player, TowerRunSnapshot.INACTIVE_RUN_ID);
            backup.setPortalPos(portalPos);
            player.setData(ModAttachments.TOWER_BACKUP, backup);
            capturedBackup = true;
        } else if (isLobbyBackup(backup)) {
            backup.setPortalPos(portalPos);
            player.setData(ModAttachments.TOWER_BACKUP, backup);
        }

        // The cooldown is saved so it can be restored if entering the lobby fails.
        int previousPortalCooldown = player.getPortalCooldown();
        markTowerPortalLocked(player, player.level().dimension(), portalPos);
        player.setPortalCooldown();

        if (!restoreLobbyShell(player, lobby, true, 0, 1)) {
            clearTowerPortalContact(player);
            player.setPortalCooldown(previousPortalCooldown);
            // Only a backup captured by this call is rolled back; an existing one is left intact.
            if (capturedBackup) {
                backup.clear();
                player.setData(ModAttachments.TOWER_BACKUP, backup);
            }
            return false;
        }

        // After a successful entry, the player is tracked as in the lobby and shown an inactive
        // run state. Their tower backpack is cleared, the portal lock is reapplied and the lobby
        // snapshot is sent, flagging whether they already stand in the lobby trigger.
        LOBBY_PLAYERS.add(player.getUUID());
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
        clearTowerBackpack(player);
        markTowerPortalLocked(player);
        sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
        return true;
    }
}
