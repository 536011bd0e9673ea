package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpirePerfDiagnostics;
import com.talrilia.moonspire.battle.BattleFormationPlacement;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-wide static state for the tower prep lobby. It is shared by every player, so each entry
 * and exit path must keep LOBBY_PLAYERS, the cached placement and PENDING_LOBBY_RESTORES in step.
 */
public final class TowerRunManager {
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("moonspire", "tower"));
    private static final BlockPos PREP_LOBBY_ORIGIN = new BlockPos(-288, 96, -96);

    /**
     * Players are added on lobby entry or login restore and removed on leaving or on a failed
     * restore.
     */
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    private static LobbyPlacement prepLobbyPlacement;
    private static String prepLobbyRoomId = "";
    private static DeveloperRoomDefinition prepLobbyRoom;
    private static long prepLobbyStableAfterTick;
    /**
     * Insertion order is kept. A player who enters again replaces their earlier entry.
     */
    private static final Map<UUID, PendingLobbyRestore> PENDING_LOBBY_RESTORES = new LinkedHashMap<>();

    private record PendingLobbyRestore(boolean capturedBackup) {
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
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
        level.setBlock(center, Blocks.CHEST.defaultBlockState(), 34);
        if (level.getBlockEntity(center) instanceof Container container) {
            container.setItem(0, new ItemStack(Items.DIRT));
        }
        level.setBlock(center.east(), Blocks.DIRT.defaultBlockState(), 34);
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
        prepLobbyStableAfterTick = currentServerTick() + 4L;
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
        double offset = (Math.max(0, index) - (Math.max(1, total) - 1) / 2.0D) * 1.2D;
        Vec3 spawn = lobby.spawn();
        return teleportPlayerToSafePosition(level, player, horizontalOffset(spawn, lobby.spawnYaw(), offset), lobby.spawnYaw());
    }

    private static boolean teleportPlayersToLobby(List<ServerPlayer> players, LobbyPlacement lobby) {
        // A null or empty player list gives false.
        ServerLevel level = lobby == null || players == null || players.isEmpty() ? null : players.getFirst().server.getLevel(TOWER_LEVEL);
        if (level == null || lobby == null) {
            return false;
        }
        return teleportPlayersToFormation(level, lobby.spawn(), lobby.spawnYaw(), players, 1.2D);
    }

    private static boolean teleportMembersToRoom(TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null || run.spawnPos == null) {
            return false;
        }
        List<ServerPlayer> members = onlineMembers(run);
        return teleportPlayersToFormation(level, run.spawnPos, run.spawnYaw, members, 1.4D);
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
        double offset = (Math.max(0, index) - (Math.max(1, total) - 1) / 2.0D) * 1.4D;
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
}
