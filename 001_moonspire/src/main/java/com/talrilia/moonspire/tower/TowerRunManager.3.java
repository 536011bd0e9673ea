/*
 * Coordinates tower runs on the server through static state: `RUNS` holds live runs by id,
 * `PLAYER_RUNS` maps players to runs, `LOBBY_PLAYERS` tracks who is in the prep lobby, and
 * `PORTAL_CONTACTS` tracks portal touches. The login, respawn, logout and clone hooks read the
 * player's `TOWER_BACKUP` attachment and take one of three paths. A lobby backup puts the player
 * back in the lobby, a backup whose run is gone restores the player, and a backup for a live run
 * reattaches them to it. Tick helpers keep lobby players, portal contacts and each run's members
 * in a consistent state and start room battles when a trigger box is entered.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRunManager {
    /**
     * Dimension key used by `isTowerLevel`; the lobby respawn, lobby tick and trigger checks all
     * require the player to be in this dimension.
     */
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
    );
    /**
     * Live runs keyed by run id. A backup's `runId` is looked up here, and a miss is treated as an
     * orphaned backup that gets restored.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    /**
     * Player UUID to run UUID. Login and clone put an entry back whenever the backup's run still
     * exists in `RUNS`.
     */
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();
    /**
     * Players currently in the prep lobby. The lobby tick first rebuilds it from backups, then
     * prunes players who disconnected or left the tower dimension.
     */
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    /**
     * Per-player portal touch state. An entry is dropped when its `tick` returns true, when the
     * player is gone, and on logout, clone and the orphaned-backup restore.
     */
    private static final Map<UUID, PortalContactState> PORTAL_CONTACTS = new HashMap<>();

    /**
     * Counts returned by `cleanupTowerDrops`; `towerLevelPresent` false means no level was found
     * and both counts are zero.
     */
    private record TowerDropCleanupStats(boolean towerLevelPresent, int scannedEntities, int removedEntities) {
        private static TowerDropCleanupStats missingLevel() {
            return new TowerDropCleanupStats(false, 0, 0);
        }
    }

    /**
     * Map size before and after one portal tick, so the difference is the number of entries
     * dropped that tick.
     */
    private record PortalContactTickStats(int contactsBefore, int contactsAfter) {
    }

    /**
     * Lobby set size before and after one lobby tick, plus how many lobby snapshots were sent to
     * players.
     */
    private record LobbyTickStats(int initialLobbyPlayers, int finalLobbyPlayers, int snapshotSends) {
    }

    /**
     * Built before the tick does any work, so `phase` is the phase at tick start even if
     * `startRoomBattle` changes it later.
     */
    private record RunTickStats(int members, TowerPhase phase) {
    }

    /**
     * Phases of a run. In `tickRun`, only `ROOM_READY` leads to campfire ticking or a battle
     * start.
     */
    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    /**
     * Lobby geometry: `spawn` and `spawnYaw` feed respawn and rescue, and `triggerBox` (grown by
     * 0.25) is where standing lets a player start a run.
     */
    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    /**
     * Does nothing without an active backup. Lobby backups are handed to `restoreLobbyLogin`, and
     * the rest split on whether the backup's run still exists.
     */
    public static void onLogin(ServerPlayer player) {
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
        if (!backup.active()) {
            return;
        }
        if (isLobbyBackup(backup)) {
            restoreLobbyLogin(player, backup);
            return;
        }
        TowerRun run = RUNS.get(backup.runId());
        if (run == null) {
            // Orphaned backup: the run is gone, so the backup is restored and written back to the
            // attachment, lobby and portal tracking are cleared, and the tower backpack is
            // emptied.
            backup.restore(player, true);
            player.setData(ModAttachments.TOWER_BACKUP, backup);
            LOBBY_PLAYERS.remove(player.getUUID());
            clearTowerPortalContact(player);
            sendLobbySnapshot(player, false, false);
            BattleManager.syncCardData(player);
            player.displayClientMessage(Component.translatable("message.moonspire.tower.restored_backup"), false);
            clearTowerBackpack(player);
            return;
        }
        // The player logged out while a tower run was in progress.
        PLAYER_RUNS.put(player.getUUID(), run.id);
        LOBBY_PLAYERS.remove(player.getUUID());
        // Outside the tower dimension, the run shell is rebuilt with `restoreTowerShell`. Already
        // inside, only inventory sanitising, adventure mode and frozen vitals are reapplied.
        if (!player.level().dimension().equals(TOWER_LEVEL)) {
            restoreTowerShell(player, run, false);
        } else {
            sanitizeTowerInventory(player);
            player.setGameMode(GameType.ADVENTURE);
            freezeVanillaVitals(player);
        }
        BattleManager.syncCardData(player);
        BattleManager.syncBackpackData(player);
        sendLobbySnapshot(player, false, false);
        // The rejoining player may be what a waiting run needs to advance. The player is synced
        // directly only when `maybeAdvanceWaitingRun` reports no advance.
        if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
            syncPlayer(run, player, true);
        }
        // Runs on every reattach path, whether or not the run advanced, so a reward offered while
        // offline is shown again.
        resendPendingTowerReward(player, run);
    }

    /**
     * Only changes the respawn for a player in the tower dimension with an active backup. Whenever
     * the lobby, level, run or run respawn point is missing, the vanilla respawn is left
     * unchanged.
     */
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isTowerLevel(player.level())) {
            return;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
        if (!backup.active()) {
            return;
        }
        if (isLobbyBackup(backup)) {
            LobbyPlacement lobby = ensurePrepLobby(player.server);
            ServerLevel level = player.server.getLevel(TOWER_LEVEL);
            if (lobby == null || level == null) {
                return;
            }
            // `spawnPositionForPlayer` receives the lobby spawn as its base, with the same level
            // lookup the run branch uses.
            Vec3 spawn = spawnPositionForPlayer(level, player, lobby.spawn());
            // The transition carries zero velocity, pitch 0 and the lobby yaw, with no
            // post-arrival action.
            event.setDimensionTransition(new DimensionTransition(level, spawn, Vec3.ZERO, lobby.spawnYaw(), 0.0F, DimensionTransition.DO_NOTHING));
            return;
        }
        TowerRun run = RUNS.get(backup.runId());
        if (run == null) {
            return;
        }
        ServerLevel level = towerLevel(run);
        Vec3 respawnPos = towerRespawnPosition(run);
        if (level == null || respawnPos == null) {
            return;
        }
        event.setDimensionTransition(new DimensionTransition(level, spawnPositionForPlayer(level, player, respawnPos), Vec3.ZERO, towerRespawnYaw(run), 0.0F, DimensionTransition.DO_NOTHING));
    }

    /**
     * Clears portal contact and lets a waiting run re-check its members. It does not remove the
     * `PLAYER_RUNS` entry, which login writes again anyway.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearTowerPortalContact(player);
        TowerRun run = activeRun(player);
        if (run != null) {
            // The leaving player's UUID goes to `onlineMembers` alongside the run, unlike the
            // single-argument call made on login.
            maybeAdvanceWaitingRun(run, onlineMembers(run, player.getUUID()));
        }
    }

    /**
     * Moves the tower backup onto the new player entity, then follows the same three-way split as
     * login. Portal contact is cleared for both the old and new entity.
     */
    public static void onClone(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        if (oldPlayer == null || newPlayer == null) {
            return;
        }
        TowerPlayerBackup oldBackup = oldPlayer.getData(ModAttachments.TOWER_BACKUP);
        if (!oldBackup.active()) {
            return;
        }
        TowerPlayerBackup copiedBackup = oldBackup.copy();
        newPlayer.setData(ModAttachments.TOWER_BACKUP, copiedBackup);
        clearTowerPortalContact(oldPlayer);
        clearTowerPortalContact(newPlayer);
        if (isLobbyBackup(oldBackup)) {
            LobbyPlacement lobby = ensurePrepLobby(newPlayer.server);
            // `restoreLobbyShell` runs with (`true`, 0, 1). If it reports failure, or no lobby
            // exists, the player is not added to `LOBBY_PLAYERS`.
            if (lobby == null || !restoreLobbyShell(newPlayer, lobby, true, 0, 1)) {
                return;
            }
            LOBBY_PLAYERS.add(newPlayer.getUUID());
            // An inactive run snapshot is sent before the lobby snapshot, so the client has no run
            // state while in the lobby.
            PacketDistributor.sendToPlayer(newPlayer, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
            clearTowerBackpack(newPlayer);
            sendLobbySnapshot(newPlayer, true, playerInLobbyTrigger(newPlayer, lobby));
            return;
        }
        TowerRun run = RUNS.get(oldBackup.runId());
        if (run == null) {
            copiedBackup.restore(newPlayer, true);
            newPlayer.setData(ModAttachments.TOWER_BACKUP, copiedBackup);
            LOBBY_PLAYERS.remove(newPlayer.getUUID());
            clearTowerPortalContact(newPlayer);
            sendLobbySnapshot(newPlayer, false, false);
            BattleManager.syncCardData(newPlayer);
            clearTowerBackpack(newPlayer);
            return;
        }
        PLAYER_RUNS.put(newPlayer.getUUID(), run.id);
        LOBBY_PLAYERS.remove(newPlayer.getUUID());
        // Unlike login, the clone path always rebuilds the run shell, whatever dimension the new
        // entity is in.
        restoreTowerShell(newPlayer, run, false);
        BattleManager.syncCardData(newPlayer);
        BattleManager.syncBackpackData(newPlayer);
        sendLobbySnapshot(newPlayer, false, false);
        syncPlayer(run, newPlayer, true);
    }

    /**
     * Returns false for a null level rather than throwing.
     */
    public static boolean isTowerLevel(Level level) {
        return level != null && level.dimension().equals(TOWER_LEVEL);
    }

    /**
     * Resolves the tower level from the server; a missing server or level yields the
     * `missingLevel` stats.
     */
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
        // Experience orbs are always discarded. Item entities are discarded unless
        // isAllowedTowerDrop accepts them.
        // Iterates over a copy because entities are discarded inside the loop.
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            scannedEntities++;
            // Every scanned entity is counted, while only blocked drops are discarded and counted
            // as removed.
            if (isBlockedTowerDropEntity(entity)) {
                entity.discard();
                removedEntities++;
            }
        }
        return new TowerDropCleanupStats(true, scannedEntities, removedEntities);
    }

    /**
     * For each tracked player, drops the entry if the player is offline. Otherwise it feeds the
     * current dimension and touched portal position to `PortalContactState.tick`, and removes the
     * entry when that call returns true.
     */
    private static PortalContactTickStats tickTowerPortalContacts(MinecraftServer server) {
        int contactsBefore = PORTAL_CONTACTS.size();
        if (server == null || PORTAL_CONTACTS.isEmpty()) {
            return new PortalContactTickStats(contactsBefore, PORTAL_CONTACTS.size());
        }
        // Loops over a copy of the keys because entries are removed during the loop.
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
            // A null position means no portal was found by either the shape test or the block
            // scan, so `touching` is false.
            BlockPos touchingPos = touchingTowerPortalContactPos(player);
            boolean touching = touchingPos != null;
            if (state.tick(player, player.level().dimension(), touching, touchingPos)) {
                PORTAL_CONTACTS.remove(playerId);
            }
        }
        return new PortalContactTickStats(contactsBefore, PORTAL_CONTACTS.size());
    }

    private static boolean isTouchingTowerPortal(ServerPlayer player) {
        return touchingTowerPortalPos(player) != null;
    }

    /**
     * Lookup in two stages: first the portal's real shape must intersect the player box, then any
     * portal block in the cells the box covers counts. A box overlapping a portal cell but missing
     * its shape still gets a position.
     */
    private static BlockPos touchingTowerPortalContactPos(ServerPlayer player) {
        BlockPos portalPos = touchingTowerPortalPos(player);
        return portalPos == null ? touchingTowerPortalBlockPos(player) : portalPos;
    }

    /**
     * Keeps the given position if a portal block is still there; otherwise searches around the
     * player.
     */
    private static BlockPos towerPortalContactPos(ServerPlayer player, BlockPos portalPos) {
        if (isTowerPortalBlock(player, portalPos)) {
            return portalPos.immutable();
        }
        return touchingTowerPortalContactPos(player);
    }

    private static BlockPos touchingTowerPortalPos(ServerPlayer player) {
        return touchingTowerPortalPos(player, null);
    }

    /**
     * Returns the first portal block whose collision shape intersects the slightly grown player
     * box, checking the preferred position before scanning.
     */
    private static BlockPos touchingTowerPortalPos(ServerPlayer player, BlockPos preferredPortalPos) {
        if (player == null || player.level() == null) {
            return null;
        }
        // The tiny growth makes a box lying flush against a shape face count as touching. A box
        // ending at x=5.0 against a shape starting at 5.0 would otherwise not intersect.
        AABB bounds = player.getBoundingBox().inflate(1.0E-5D);
        // The preferred position wins over any other portal block the box happens to touch.
        BlockPos preferred = touchingTowerPortalShapePos(player, bounds, preferredPortalPos);
        if (preferred != null) {
            return preferred;
        }
        // Flooring both ends gives every block cell the box covers: x 2.3–2.9 scans cell 2 only,
        // and x 2.7–3.3 scans cells 2 and 3.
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
                    // Shapes are block-local, so each box is moved by `pos` into world coordinates
                    // before the test.
                    for (AABB shapeBounds : state.getShape(player.level(), pos).toAabbs()) {
                        if (bounds.intersects(shapeBounds.move(pos))) {
                            return pos.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tests only the given position's shape against `bounds`; returns null if that block is not a
     * tower portal.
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
        return player != null
                && player.level() != null
                && portalPos != null
                && player.level().getBlockState(portalPos).is(ModBlocks.TOWER_PORTAL.get());
    }

    /**
     * Coarse fallback that ignores shapes: the first portal block in any covered cell, in x, y, z
     * scan order.
     */
    private static BlockPos touchingTowerPortalBlockPos(ServerPlayer player) {
        if (player == null || player.level() == null) {
            return null;
        }
        AABB bounds = player.getBoundingBox().inflate(1.0E-5D);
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

    /**
     * The overloads resolve the portal position and then the current dimension, and finally store
     * a locked contact state that replaces any existing entry.
     */
    private static void markTowerPortalLocked(ServerPlayer player) {
        markTowerPortalLocked(player, touchingTowerPortalContactPos(player));
    }

    private static void markTowerPortalLocked(ServerPlayer player, BlockPos portalPos) {
        markTowerPortalLocked(player, player != null && player.level() != null ? player.level().dimension() : null, portalPos);
    }

    /**
     * Does nothing without a player or dimension; `portalPos` may still be null when stored.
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

    /**
     * Runs once per tick over lobby players. Editors inside the editor level are skipped, players
     * outside the tower dimension are released, and everyone else gets sanitised inventory, frozen
     * vitals, adventure mode and a fresh lobby snapshot.
     */
    private static LobbyTickStats tickLobbyPlayers(MinecraftServer server) {
        int initialLobbyPlayers = LOBBY_PLAYERS.size();
        int snapshotSends = 0;
        if (server == null) {
            return new LobbyTickStats(initialLobbyPlayers, LOBBY_PLAYERS.size(), snapshotSends);
        }
        // Membership is repaired first, so players who newly qualify are handled in this same
        // tick.
        repairLobbyPlayerMembership(server);
        if (LOBBY_PLAYERS.isEmpty()) {
            return new LobbyTickStats(initialLobbyPlayers, LOBBY_PLAYERS.size(), snapshotSends);
        }
        // The lobby is resolved once per tick. If it is null, rescue is skipped and `canStart` is
        // false for everyone.
        LobbyPlacement lobby = ensurePrepLobby(server);
        for (UUID playerId : List.copyOf(LOBBY_PLAYERS)) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null || player.hasDisconnected()) {
                LOBBY_PLAYERS.remove(playerId);
                continue;
            }
            // Editors in the editor level stay in the set untouched, so they are not released for
            // being outside the tower dimension.
            if (TowerRoomEditorManager.hasEditorSession(player) && TowerRoomEditorManager.isEditorLevel(player.level())) {
                continue;
            }
            // The player has left the tower dimension: they are removed from the lobby, the lobby
            // UI is hidden, and the backup is restored only if it is still a lobby backup.
            if (!isTowerLevel(player.level())) {
                LOBBY_PLAYERS.remove(playerId);
                clearTowerPortalContact(player);
                sendLobbySnapshot(player, false, false);
                snapshotSends++;
                TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
                if (isLobbyBackup(backup)) {
                    backup.restore(player, false);
                    player.setData(ModAttachments.TOWER_BACKUP, backup);
                    BattleManager.syncCardData(player);
                }
                continue;
            }
            if (lobby != null && shouldRescueFallenLobbyPlayer(player, lobby)) {
                teleportToLobby(player, lobby, 0, 1);
            }
            sanitizeTowerInventory(player);
            freezeVanillaVitals(player);
            if (player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
                player.setGameMode(GameType.ADVENTURE);
            }
            clearPlayerCardsIfNeeded(player);
            // A player may start a run only when a lobby exists, they are inside its trigger, they
            // have no active run and they are not in battle.
            boolean canStart = lobby != null && playerInLobbyTrigger(player, lobby) && activeRun(player) == null && !BattleManager.isInBattle(player);
            sendLobbySnapshot(player, true, canStart);
            snapshotSends++;
        }
        return new LobbyTickStats(initialLobbyPlayers, LOBBY_PLAYERS.size(), snapshotSends);
    }

    /**
     * Editor sessions are skipped. A lobby backup with no run and no battle joins the set, and a
     * non-lobby backup leaves it. A lobby backup with a run or battle keeps its current
     * membership.
     */
    private static void repairLobbyPlayerMembership(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == null || player.hasDisconnected()) {
                continue;
            }
            TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
            if (TowerRoomEditorManager.hasEditorSession(player)) {
                continue;
            }
            if (isLobbyBackup(backup) && !isInTower(player) && !BattleManager.isInBattle(player)) {
                LOBBY_PLAYERS.add(player.getUUID());
            } else if (!isLobbyBackup(backup)) {
                LOBBY_PLAYERS.remove(player.getUUID());
            }
        }
    }

    /**
     * The trigger box is grown by 0.25 on every side and tested against the full player bounding
     * box.
     */
    private static boolean playerInLobbyTrigger(ServerPlayer player, LobbyPlacement lobby) {
        return player != null && lobby != null && isTowerLevel(player.level())
                && lobby.triggerBox().inflate(0.25D).intersects(player.getBoundingBox());
    }

    /**
     * Every experience orb is blocked; an item is blocked only when `isAllowedTowerDrop` rejects
     * it. Other entities are never blocked.
     */
    private static boolean isBlockedTowerDropEntity(Entity entity) {
        return entity instanceof ExperienceOrb
                || (entity instanceof ItemEntity && !isAllowedTowerDrop(entity));
    }

    /**
     * Rescues a player more than 24 blocks below the lobby spawn: with spawn y=100, a player at
     * y=75.9 is rescued and one at y=76 is not.
     */
    private static boolean shouldRescueFallenLobbyPlayer(ServerPlayer player, LobbyPlacement lobby) {
        return player != null && lobby != null && isTowerLevel(player.level())
                && player.getY() < lobby.spawn().y - 24.0D;
    }

    /**
     * Returns false outside the tower dimension, with no lobby, or with no run and backup. Lobby
     * players are put back in the lobby shell, and run players go through the run-specific rescue.
     */
    public static boolean rescueTowerPlayer(ServerPlayer player) {
        if (player == null || !isTowerLevel(player.level())) {
            return false;
        }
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

    /**
     * Rescues fallen members, enforces vitals and adventure mode, then lets a waiting run advance.
     * Only a `ROOM_READY` run goes on to campfire handling or a battle start.
     */
    private static RunTickStats tickRun(TowerRun run) {
        List<ServerPlayer> members = onlineMembers(run);
        RunTickStats stats = new RunTickStats(members.size(), run.phase);
        for (ServerPlayer player : members) {
            // A rescued player skips the vitals and game-mode step for this tick.
            if (shouldRescueFallenTowerPlayer(player, run)) {
                rescueTowerPlayer(player, run);
                continue;
            }
            freezeVanillaVitals(player);
            if (player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
                player.setGameMode(GameType.ADVENTURE);
            }
        }
        // If the run advances out of waiting, or no members are online, the tick ends before any
        // room logic.
        if (maybeAdvanceWaitingRun(run, members)) {
            return stats;
        }
        if (members.isEmpty()) {
            return stats;
        }
        // Campfire rooms are handled by `tickCampfireRoom` and never reach the trigger-box battle
        // start.
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE) {
            tickCampfireRoom(run, members);
            return stats;
        }
        if (run.phase == TowerPhase.ROOM_READY && run.triggerBox != null) {
            // Tests each member's position point, not their bounding box. The first member in
            // `onlineMembers` order standing inside the trigger starts the battle for the whole
            // group.
            ServerPlayer triggerPlayer = members.stream().filter(player -> run.triggerBox.contains(player.position())).findFirst().orElse(null);
            if (triggerPlayer != null) {
                startRoomBattle(run, members, triggerPlayer);
            }
        }
        return stats;
    }
}
