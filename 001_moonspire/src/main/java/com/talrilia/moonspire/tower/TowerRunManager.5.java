/*
 * Moves players between the tower's prep lobby, room spawn points and rescue points, and starts
 * room battles by spawning monsters drawn from weighted monster pools. Entering and leaving the
 * lobby restores or re-stores the TowerPlayerBackup attachment, keeps the LOBBY_PLAYERS set in
 * step, and pushes snapshot payloads to the client. Every teleport helper asks
 * BattleFormationPlacement for a spawn-safe position and calls resetTowerPlayerHazards after
 * moving the player. Battle start runs in a fixed order: gather members at the trigger player,
 * spawn monsters, snapshot decks and health, set the phase to BATTLE, hand off to BattleManager,
 * then sync. Monster selection skips any group whose room, pool and group key is already in
 * encounteredRoomGroups for the run.
 */
package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.battle.BattleFormationPlacement;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperMonsterPoolDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRunManager {
    /**
     * Dimension key "moonspire:tower". The lobby, room and rescue helpers use it to look up the
     * ServerLevel, and they fail or fall back when the server has no such level.
     */
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower"));

    /**
     * UUIDs of players currently held in the prep lobby. It lives only in memory for the process.
     * Lobby login adds a player, and every exit path below removes the player before sending the
     * lobby snapshot.
     */
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();

    /**
     * The spawn and spawnYaw fields anchor lobby teleports. The triggerBox field is passed to
     * playerInLobbyTrigger to decide the flag sent with the lobby snapshot.
     */
    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    /**
     * Runs on login for a player who should be in the lobby. If there is no lobby or tower level,
     * or if building the lobby shell fails, the backup is restored instead. Both fallbacks drop
     * the player from LOBBY_PLAYERS and send a not-in-lobby snapshot, but only the first shows the
     * restored-backup message.
     */
    private static void restoreLobbyLogin(ServerPlayer player, TowerPlayerBackup backup) {
        LobbyPlacement lobby = ensurePrepLobby(player.server);
        ServerLevel level = player.server.getLevel(TOWER_LEVEL);
        if (lobby == null || level == null) {
            // No prep lobby available: hand the player back their saved state.
            backup.restore(player, true);
            // Writes the backup back into the attachment after restoring from it.
            player.setData(ModAttachments.TOWER_BACKUP, backup);
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            BattleManager.syncCardData(player);
            player.displayClientMessage(Component.translatable("message.moonspire.tower.restored_backup"), false);
            clearTowerBackpack(player);
            return;
        }

        LOBBY_PLAYERS.add(player.getUUID());
        // The client is told there is no active run before the player is teleported into the
        // lobby.
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
        // With index 0 and total 1, the offset in teleportToLobby is (0 - 0/2.0) * 1.2 = 0, so a
        // single returning player lands exactly on the lobby spawn.
        if (!restoreLobbyShell(player, lobby, true, 0, 1)) {
            backup.restore(player, true);
            player.setData(ModAttachments.TOWER_BACKUP, backup);
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            BattleManager.syncCardData(player);
            clearTowerBackpack(player);
            return;
        }
        clearTowerBackpack(player);
        // The second flag reports whether the player is already standing inside the lobby trigger
        // box.
        sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
    }

    /**
     * The return portal is locked and a portal cooldown is applied before the backup is restored.
     * If the restore fails, portal contact is cleared and the earlier cooldown is put back, so the
     * player keeps the lobby state and the method returns false.
     */
    private static boolean leaveTowerLobby(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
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
        // Only after a successful restore is the portal locked again by position alone. The lobby
        // membership, snapshots, attachment and card data are then updated.
        markTowerPortalLocked(player, returnPortalPos);
        LOBBY_PLAYERS.remove(player.getUUID());
        sendLobbySnapshot(player, false, false);
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
        player.setData(ModAttachments.TOWER_BACKUP, backup);
        BattleManager.syncCardData(player);
        clearTowerBackpack(player);
        return true;
    }

    /**
     * Returns false without touching the player if the teleport was requested and failed. An
     * active backup has its run id reset to the inactive id, which detaches the player from any
     * run while the saved state is kept.
     */
    private static boolean restoreLobbyShell(ServerPlayer player, LobbyPlacement lobby, boolean teleport, int index, int total) {
        if (player == null || lobby == null) {
            return false;
        }
        if (teleport && !teleportToLobby(player, lobby, index, total)) {
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
        if (backup.active()) {
            backup.setRunId(TowerRunSnapshot.INACTIVE_RUN_ID);
            player.setData(ModAttachments.TOWER_BACKUP, backup);
        }
        // Closes any open menu before the inventory is sanitized. The player is then put into
        // adventure mode with hazards reset and vitals frozen.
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
        // Centres a row of players on the spawn point. For total 3, indices 0, 1 and 2 give
        // offsets -1.2, 0 and 1.2. A negative index is clamped to 0 and a total below 1 is clamped
        // to 1.
        double offset = (Math.max(0, index) - (Math.max(1, total) - 1) / 2.0) * 1.2;
        Vec3 spawn = lobby.spawn();
        return teleportPlayerToSafePosition(level, player, horizontalOffset(spawn, lobby.spawnYaw(), offset), lobby.spawnYaw());
    }

    /**
     * The level comes from the first player's server. A null lobby or a null or empty list returns
     * false, whereas teleportPlayersToFormation treats an all-disconnected list as success.
     */
    private static boolean teleportPlayersToLobby(List<ServerPlayer> players, LobbyPlacement lobby) {
        ServerLevel level = lobby == null || players == null || players.isEmpty()
                ? null
                : players.getFirst().server.getLevel(TOWER_LEVEL);
        if (level == null || lobby == null) {
            return false;
        }
        return teleportPlayersToFormation(level, lobby.spawn(), lobby.spawnYaw(), players, 1.2);
    }

    /**
     * Moves every online member to the current room spawn in formation, with spacing 1.4 compared
     * with the lobby's 1.2. It returns false while no room spawn is set.
     */
    private static boolean teleportMembersToRoom(TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null || run.spawnPos == null) {
            return false;
        }
        List<ServerPlayer> members = onlineMembers(run);
        return teleportPlayersToFormation(level, run.spawnPos, run.spawnYaw, members, 1.4);
    }

    /**
     * Places a single late or rejoining member in the room row using the same centring formula as
     * the lobby. It falls back to the run's lobby when no room spawn exists yet.
     */
    private static boolean teleportMemberToCurrentRoom(TowerRun run, ServerPlayer player, int index, int total) {
        ServerLevel level = towerLevel(run);
        if (level == null || player == null) {
            return false;
        }
        if (run.spawnPos == null) {
            return teleportMemberToLobby(run, player, Math.max(0, index), Math.max(1, total));
        }
        double offset = (Math.max(0, index) - (Math.max(1, total) - 1) / 2.0) * 1.4;
        return teleportPlayerToSafePosition(level, player, horizontalOffset(run.spawnPos, run.spawnYaw, offset), run.spawnYaw);
    }

    /**
     * All or nothing: disconnected and null players are dropped first. If the placement map lacks
     * any remaining player, the method returns false before anyone is moved, so a group is never
     * left half teleported.
     */
    private static boolean teleportPlayersToFormation(
            ServerLevel level,
            Vec3 anchor,
            float yaw,
            List<ServerPlayer> players,
            double spacing
    ) {
        if (level == null || anchor == null || players == null) {
            return false;
        }
        List<ServerPlayer> activePlayers = players.stream()
                .filter(candidate -> candidate != null && !candidate.hasDisconnected())
                .toList();
        if (activePlayers.isEmpty()) {
            return true;
        }
        Map<ServerPlayer, Vec3> placements = BattleFormationPlacement.arrangeForSpawn(
                level,
                anchor,
                yaw,
                activePlayers,
                spacing
        );
        if (placements.size() != activePlayers.size()) {
            return false;
        }
        for (ServerPlayer player : activePlayers) {
            Vec3 pos = placements.get(player);
            if (pos == null) {
                return false;
            }
        }
        for (ServerPlayer player : activePlayers) {
            Vec3 pos = placements.get(player);
            // Everyone in the formation faces the shared yaw with pitch 0.
            player.teleportTo(level, pos.x, pos.y, pos.z, yaw, 0.0F);
            resetTowerPlayerHazards(player);
        }
        return true;
    }

    /**
     * Single-player variant that passes an empty exclusion list. It returns false instead of
     * teleporting when no safe position exists near the preferred point.
     */
    private static boolean teleportPlayerToSafePosition(ServerLevel level, ServerPlayer player, Vec3 preferred, float yaw) {
        if (level == null || player == null || preferred == null || player.hasDisconnected()) {
            return false;
        }
        Optional<Vec3> safe = BattleFormationPlacement.safeSpawnPosition(level, player, preferred, List.of());
        if (safe.isEmpty()) {
            return false;
        }
        Vec3 pos = safe.get();
        player.teleportTo(level, pos.x, pos.y, pos.z, yaw, 0.0F);
        resetTowerPlayerHazards(player);
        return true;
    }

    /**
     * Never fails, unlike teleportPlayerToSafePosition. It returns Vec3.ZERO for a null
     * preference, and the preferred point itself when the level or player is unusable or no safe
     * spot is found.
     */
    private static Vec3 spawnPositionForPlayer(ServerLevel level, ServerPlayer player, Vec3 preferred) {
        if (preferred == null) {
            return Vec3.ZERO;
        }
        if (level == null || player == null || player.hasDisconnected()) {
            return preferred;
        }
        return BattleFormationPlacement.safeSpawnPosition(level, player, preferred, List.of())
                .orElse(preferred);
    }

    /**
     * Shifts along (cos yaw, sin yaw) in the XZ plane, which is sideways to the facing vector
     * (-sin yaw, cos yaw) that Minecraft uses. At yaw 0 an offset of 1.2 moves +1.2 on X and 0 on
     * Z.
     */
    private static Vec3 horizontalOffset(Vec3 anchor, float yaw, double offset) {
        double radians = Math.toRadians(yaw);
        return anchor.add(Math.cos(radians) * offset, 0.0D, Math.sin(radians) * offset);
    }

    /**
     * Hazards are reset and vitals frozen both before and after the teleport, so state picked up
     * during the fall and anything the move itself causes are both cleared.
     */
    private static void rescueTowerPlayer(ServerPlayer player, TowerRun run) {
        ServerLevel level = towerLevel(run);
        Vec3 target = towerRescuePosition(run);
        if (level == null || target == null || player == null) {
            return;
        }
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        resetTowerPlayerHazards(player);
        freezeVanillaVitals(player);
        Vec3 spawn = spawnPositionForPlayer(level, player, target);
        player.teleportTo(level, spawn.x, spawn.y, spawn.z, towerRespawnYaw(run), 0.0F);
        resetTowerPlayerHazards(player);
        freezeVanillaVitals(player);
    }

    /**
     * Fallback chain: room respawn position, then the run's start spawn, then the centre of the
     * lobby origin block one block up. For example, origin (10, 64, -3) gives (10.5, 65, -2.5).
     */
    private static Vec3 towerRescuePosition(TowerRun run) {
        Vec3 roomSpawn = towerRespawnPosition(run);
        if (roomSpawn != null) {
            return roomSpawn;
        }
        if (run.startSpawnPos != null) {
            return run.startSpawnPos;
        }
        BlockPos center = lobbyOrigin(run);
        return new Vec3(center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D);
    }

    /**
     * The player must be in the tower level and tied to this run, either through an active backup
     * with a matching run id or through membership. The threshold is max(minBuildHeight + 8, safeY
     * - 24). With min build -64 and safe y 70 it is max(-56, 46) = 46, so anyone below y 46 is
     * rescued.
     */
    private static boolean shouldRescueFallenTowerPlayer(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || !isTowerLevel(player.level())) {
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
        if (!(backup.active() && run.id.equals(backup.runId())) && !run.memberIds.contains(player.getUUID())) {
            return false;
        }
        ServerLevel level = towerLevel(run);
        if (level == null) {
            return false;
        }
        Vec3 safePos = towerRescuePosition(run);
        if (safePos == null) {
            return false;
        }
        double rescueY = Math.max(level.getMinBuildHeight() + 8.0D, safePos.y - 24.0D);
        return player.getY() < rescueY;
    }

    /**
     * Clears motion, fall distance, fire and the death and hurt timers, so a teleported player
     * does not carry falling speed or damage animation into the new spot.
     */
    private static void resetTowerPlayerHazards(ServerPlayer player) {
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.clearFire();
        player.deathTime = 0;
        player.hurtTime = 0;
        player.hurtDuration = 0;
    }

    /**
     * Pulls all members into formation around the trigger player's own position and facing, with
     * spacing 1.4.
     */
    private static boolean gatherMembersForTowerBattle(TowerRun run, ServerLevel level, ServerPlayer triggerPlayer, List<ServerPlayer> members) {
        if (run == null || level == null || triggerPlayer == null || members == null || triggerPlayer.hasDisconnected()) {
            return false;
        }
        return teleportPlayersToFormation(level, triggerPlayer.position(), triggerPlayer.getYRot(), members, 1.4);
    }

    /**
     * Acts only when a battle room is ready. After the guards pass, any setup failure ends the run
     * with endRun(run, false, true) instead of leaving it half started.
     */
    private static void startRoomBattle(TowerRun run, List<ServerPlayer> members, ServerPlayer triggerPlayer) {
        if (run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null || run.selectedEncounter.roomType() != DeveloperRoomType.BATTLE) {
            return;
        }
        ServerLevel level = towerLevel(run);
        if (level == null || run.monsterSpawnPos == null) {
            endRun(run, false, true);
            return;
        }
        if (!gatherMembersForTowerBattle(run, level, triggerPlayer, members)) {
            endRun(run, false, true);
            return;
        }
        // Enemies and the current group key are cleared before spawning, because
        // spawnEncounterMonsters sets the key again only when something actually spawns.
        run.currentEnemies.clear();
        run.currentEncounteredGroupKey = "";
        List<Mob> monsters = spawnEncounterMonsters(run, level, members);
        if (monsters.isEmpty()) {
            endRun(run, false, true);
            return;
        }
        run.currentEnemies.addAll(monsters);
        Map<UUID, List<CardInstance>> cards = new LinkedHashMap<>();
        Map<UUID, Float> healths = new LinkedHashMap<>();
        Map<UUID, Float> maxHealths = new LinkedHashMap<>();
        for (ServerPlayer player : members) {
            cards.put(player.getUUID(), copyDeck(player.getData(ModAttachments.PLAYER_CARDS).deckCards()));
            float maxHealth = effectiveMaxTowerHealth(run, player);
            // Stored tower health is capped at the effective maximum, and a missing entry means
            // full health. With max 20, a stored 25 becomes 20, and no entry also gives 20.
            healths.put(player.getUUID(), Math.min(maxHealth, run.towerHealth.getOrDefault(player.getUUID(), maxHealth)));
            maxHealths.put(player.getUUID(), maxHealth);
        }
        // The phase changes before BattleManager takes over, and sync runs afterwards so the
        // client sees the battle phase.
        run.phase = TowerPhase.BATTLE;
        BattleManager.startTowerBattle(run.id, members, new ArrayList<>(monsters), cards, healths, maxHealths);
        sync(run, false);
    }

    /**
     * Builds one mob per resolvable type, then asks for placements with spacing 2.6 and no
     * exclusions. Mobs left without a position are discarded rather than spawned. The group key is
     * recorded as encountered only if at least one mob entered the world and the key is not blank.
     */
    private static List<Mob> spawnEncounterMonsters(TowerRun run, ServerLevel level, List<ServerPlayer> members) {
        MonsterSelection selection = selectMonsterTypes(run, level);
        List<EntityType<? extends Mob>> types = selection.types();
        if (types.isEmpty()) {
            return List.of();
        }
        List<Mob> candidates = new ArrayList<>();
        for (EntityType<? extends Mob> type : types) {
            if (type == null) {
                continue;
            }
            Mob monster = type.create(level);
            if (monster == null) {
                continue;
            }
            randomizeTowerSlimeFamilySize(run, monster);
            candidates.add(monster);
        }
        Map<Mob, Vec3> placements = BattleFormationPlacement.arrangeForSpawn(
                level,
                run.monsterSpawnPos,
                run.monsterSpawnYaw,
                candidates,
                2.6,
                List.of(),
                false
        );
        List<Mob> spawned = new ArrayList<>();
        for (Mob monster : candidates) {
            Vec3 pos = placements.get(monster);
            if (pos == null) {
                monster.discard();
                continue;
            }
            monster.moveTo(pos.x, pos.y, pos.z, run.monsterSpawnYaw, 0.0F);
            monster.setYHeadRot(run.monsterSpawnYaw);
            monster.setYBodyRot(run.monsterSpawnYaw);
            monster.setPersistenceRequired();
            level.addFreshEntity(monster);
            if (!members.isEmpty()) {
                // Targets are handed out round robin by spawn order. With 3 members and 5
                // monsters, the targets are members 0, 1, 2, 0 and 1.
                monster.setTarget(members.get(spawned.size() % members.size()));
            }
            spawned.add(monster);
        }
        if (!spawned.isEmpty() && !selection.encounteredGroupKey().isBlank()) {
            run.encounteredRoomGroups.add(selection.encounteredGroupKey());
            run.currentEncounteredGroupKey = selection.encounteredGroupKey();
        }
        return spawned;
    }

    /**
     * Only plain slimes and magma cubes are resized, to a random size from 1 to 3 drawn from the
     * run's own Random.
     */
    private static void randomizeTowerSlimeFamilySize(TowerRun run, Mob monster) {
        if (run == null || !(monster instanceof Slime slime)) {
            return;
        }
        EntityType<?> type = monster.getType();
        if (type == EntityType.SLIME || type == EntityType.MAGMA_CUBE) {
            slime.setSize(run.random.nextInt(3) + 1, true);
        }
    }

    /**
     * Removes groups already encountered under this room's key before the weighted draw. It
     * returns an empty selection once every group is used up, which makes spawnEncounterMonsters
     * return an empty list.
     */
    private static MonsterSelection selectMonsterTypes(TowerRun run, ServerLevel level) {
        List<ResolvedMonsterGroup> groups = resolvedMonsterGroups(run, run.selectedRoom, level);
        if (groups.isEmpty()) {
            return MonsterSelection.empty();
        }
        String roomKey = roomKeyFor(run, run.selectedRoom);
        List<ResolvedMonsterGroup> unusedGroups = groups.stream()
                .filter(candidate -> !run.encounteredRoomGroups.contains(encounteredRoomGroupKey(roomKey, candidate.poolId(), candidate.group().id())))
                .toList();
        if (unusedGroups.isEmpty()) {
            return MonsterSelection.empty();
        }
        ResolvedMonsterGroup group = weightedGroup(unusedGroups, run.random);
        return new MonsterSelection(group.types(), encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id()));
    }

    /**
     * Uses the same filter as selectMonsterTypes without drawing from it, and answers whether the
     * room could still produce a fresh group.
     */
    private static boolean roomHasUnusedMonsterGroups(TowerRun run, DeveloperRoomDefinition room, ServerLevel level) {
        List<ResolvedMonsterGroup> groups = resolvedMonsterGroups(run, room, level);
        if (groups.isEmpty()) {
            return false;
        }
        String roomKey = roomKeyFor(run, room);
        return groups.stream()
                .anyMatch(group -> !run.encounteredRoomGroups.contains(encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id())));
    }

    /**
     * A room that names a pool uses only that pool, and only if it has usable groups. A named pool
     * that is absent or unusable does not fall back to the layer default. Groups are kept only
     * when their weight is above 0 and at least one entity id resolves to a mob type.
     */
    private static List<ResolvedMonsterGroup> resolvedMonsterGroups(TowerRun run, DeveloperRoomDefinition room, ServerLevel level) {
        if (run == null || run.selectedEncounter == null) {
            return List.of();
        }
        String roomPoolId = room == null ? "" : room.monsterPoolId();
        List<DeveloperMonsterPoolDefinition> pools = new ArrayList<>();
        if (roomPoolId != null && !roomPoolId.isBlank()) {
            DeveloperDataManager.monsterPool(roomPoolId)
                    .filter(DeveloperMonsterPoolDefinition::hasUsableGroups)
                    .ifPresent(pools::add);
        } else {
            poolForLayer(run.selectedEncounter.towerLayer(), run.towerDefinition.layerCount()).ifPresent(pools::add);
        }
        List<ResolvedMonsterGroup> groups = new ArrayList<>();
        for (DeveloperMonsterPoolDefinition pool : pools) {
            for (DeveloperMonsterPoolDefinition.MonsterGroup group : pool.groups()) {
                List<EntityType<? extends Mob>> types = resolvableMobTypes(group.entityTypeIds(), level);
                if (group.weight() > 0 && !types.isEmpty()) {
                    groups.add(new ResolvedMonsterGroup(pool.id(), group, types));
                }
            }
        }
        return groups;
    }

    private static Optional<DeveloperMonsterPoolDefinition> poolForLayer(int layer, int layerCount) {
        String id = DeveloperDefaultData.defaultMonsterPoolIdForLayer(layer, layerCount);
        return DeveloperDataManager.monsterPool(id);
    }

    /**
     * Cumulative weight walk. For weights 3, 1 and 2 the total is 6: a roll of 0 to 2 picks the
     * first group, 3 picks the second, and 4 or 5 picks the third. When no weight is positive, the
     * pick is uniform.
     */
    private static ResolvedMonsterGroup weightedGroup(List<ResolvedMonsterGroup> groups, Random random) {
        int total = groups.stream().mapToInt(candidate -> Math.max(0, candidate.weight())).sum();
        if (total <= 0) {
            return groups.get(random.nextInt(groups.size()));
        }
        int roll = random.nextInt(total);
        int cursor = 0;
        for (ResolvedMonsterGroup group : groups) {
            cursor += Math.max(0, group.weight());
            if (roll < cursor) {
                return group;
            }
        }
        return groups.getLast();
    }

    /**
     * Within this code, only the step from ROOM_READY to BATTLE is set, in startRoomBattle.
     */
    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    /**
     * Null types become an empty immutable list and a null key becomes blank, so callers can check
     * isEmpty and isBlank without null checks.
     */
    private record MonsterSelection(List<EntityType<? extends Mob>> types, String encounteredGroupKey) {
        private MonsterSelection {
            types = List.copyOf(types == null ? List.of() : types);
            encounteredGroupKey = encounteredGroupKey == null ? "" : encounteredGroupKey;
        }

        private static MonsterSelection empty() {
            return new MonsterSelection(List.of(), "");
        }
    }

    /**
     * Holds a pool id and group together with the mob types that actually resolved. The weight
     * falls back to 0 when the group is null.
     */
    private record ResolvedMonsterGroup(
            String poolId,
            DeveloperMonsterPoolDefinition.MonsterGroup group,
            List<EntityType<? extends Mob>> types
    ) {
        private ResolvedMonsterGroup {
            poolId = poolId == null ? "" : poolId;
            types = List.copyOf(types == null ? List.of() : types);
        }

        private int weight() {
            return group == null ? 0 : group.weight();
        }
    }
}
