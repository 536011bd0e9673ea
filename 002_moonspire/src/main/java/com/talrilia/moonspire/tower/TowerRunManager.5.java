package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.battle.MonsterRewardPool;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-side run state lives only in these static maps. A backup attachment whose run id is no
 * longer in RUNS is treated as an orphan and restored on login or clone.
 */
public final class TowerRunManager {
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
    );
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();

    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    private static final Map<UUID, PortalContactState> PORTAL_CONTACTS = new HashMap<>();
    private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();
    /**
     * Pending lobby restores are held back until the server tick reaches this value. With no
     * server running, the current tick reads as 0.
     */
    private static long prepLobbyStableAfterTick;
    /**
     * Holds one entry per player. An entry is removed when the player is processed in
     * tickLobbyPlayers or is found offline.
     */
    private static final Map<UUID, PendingLobbyRestore> PENDING_LOBBY_RESTORES = new LinkedHashMap<>();

    private record LobbyTickStats(
            int initialLobbyPlayers,
            int finalLobbyPlayers,
            int snapshotSends
    ) {
    }

    /**
     * If the lobby restore fails, the player's backup is cleared only when this flag says it was
     * captured for this restore.
     */
    private record PendingLobbyRestore(boolean capturedBackup) {
    }

    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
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

    private record TowerDropCleanupStats(boolean towerLevelPresent, int scannedEntities, int removedEntities) {
        private static TowerDropCleanupStats missingLevel() {
            return new TowerDropCleanupStats(false, 0, 0);
        }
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
        // isBlockedTowerDropEntity. The returned stats count both.
        for (Entity entity : level.getAllEntities()) {
            scannedEntities++;
            if (isBlockedTowerDropEntity(entity)) {
                entity.discard();
                removedEntities++;
            }
        }
        return new TowerDropCleanupStats(true, scannedEntities, removedEntities);
    }

    private record PortalContactTickStats(int contactsBefore, int contactsAfter) {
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

}
