/*
 * Runs the server side of tower runs and their prep lobby, keeping all state in static maps:
 * active runs by run id, players placed in the lobby, and pending reward offers by reward id. A
 * run moves through phases: players vote on map nodes, enter a room, fight, then claim reward
 * pages. Battle callbacks write player health back into the run and either end it, open rewards or
 * return to the room. Campfire rooms let a player heal or use the card forge, and chest rooms open
 * reward screens. Developer data changes end every run and rebuild the lobby, restoring each
 * player's saved backup.
 */
package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.battle.MonsterRewardPool;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.OpenCardForgeScreenPayload;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.SelectRewardPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.MoonSpireRelics;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder, so all run, lobby and reward state below is shared by every caller on the
 * server.
 */
public final class TowerRunManager {
    /**
     * Dimension key for the tower world; resetPrepLobby looks up this level to clear the lobby
     * area.
     */
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
    );
    /**
     * Fixed origin whose generation box resetPrepLobby clears before the lobby is built again.
     */
    private static final BlockPos PREP_LOBBY_ORIGIN = new BlockPos(-288, 96, -96);
    /**
     * Active runs keyed by run id; reward entries and battle callbacks find their run through this
     * map.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    /**
     * Players currently placed in the prep lobby; added when restoreLobbyShell succeeds and
     * removed whenever a backup is restored instead.
     */
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    /**
     * Pending reward offers keyed by a random reward id. Entries go away when the player finishes
     * or claims every page, when their run is gone, or when the battle is paused.
     */
    private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();
    /**
     * Cached lobby state; resetPrepLobby sets all three back to empty before clearing the lobby
     * area.
     */
    private static LobbyPlacement prepLobbyPlacement;
    private static String prepLobbyRoomId = "";
    private static DeveloperRoomDefinition prepLobbyRoom;

    /**
     * selectNode accepts votes only in MAP, chest claims need ROOM_READY, a won battle sets
     * REWARD, and a paused battle returns to ROOM_READY.
     */
    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {}

    /**
     * Marks the item with a persistent flag that isAllowedTowerDrop reads back; a null item is
     * ignored.
     */
    public static void allowTowerDrop(ItemEntity item) {
        if (item != null) {
            item.getPersistentData().putBoolean("moonspire.allowedTowerDrop", true);
        }
    }

    /**
     * True only on a server-side tower level and only for entities isBlockedTowerDropEntity flags.
     */
    public static boolean shouldRemoveTowerDrop(Entity entity, Level level) {
        return level instanceof ServerLevel && isTowerLevel(level) && isBlockedTowerDropEntity(entity);
    }

    public static boolean isAllowedTowerDrop(Entity entity) {
        return entity instanceof ItemEntity item
                && item.getPersistentData().getBoolean("moonspire.allowedTowerDrop");
    }

    /**
     * Every player who counts as in the tower has interaction blocked.
     */
    public static boolean blockTowerInteraction(ServerPlayer player) {
        return isInTower(player);
    }

    /**
     * Handles a player moving to or from the room editor: a lobby backup taken in the editor level
     * is restored without force, while any non-lobby backup only removes the player from the
     * lobby. Lobby backups taken elsewhere are left untouched.
     */
    public static void clearEditorTransitionState(ServerPlayer player) {
        if (player == null) return;

        // Portal contact is cleared first in every case, before any backup check.
        clearTowerPortalContact(player);
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (isLobbyBackup(backup) && backup.capturedIn(TowerRoomEditorManager.EDITOR_LEVEL)) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            // The backup is saved and cards resynced only when restore reports success.
            if (backup.restore(player, false)) {
                player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                BattleManager.syncCardData(player);
            }
            return;
        }
        if (!isLobbyBackup(backup)) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
        }
    }

    /**
     * Order matters: tower battles are aborted first, then every run is ended, then each online
     * player with an active backup is sent back to the lobby or to their backup.
     */
    public static void abortAllForDeveloperDataChange(MinecraftServer server) {
        if (server == null) return;

        // Ids and runs are copied before looping, so endRun can change RUNS while the loop runs
        // without a concurrent modification error.
        Set<UUID> runIds = new HashSet<>(RUNS.keySet());
        if (!runIds.isEmpty()) {
            BattleManager.abortTowerBattlesForRuns(runIds);
        }

        for (TowerRun run : List.copyOf(RUNS.values())) {
            endRun(run, false, true, Component.translatable("message.moonspire.tower.developer_data_changed"));
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
            // Players without an active backup are neither in a run nor in the lobby, so nothing
            // is restored for them.
            if (!backup.active()) continue;

            // An inactive snapshot clears the client's run view before the player is moved.
            PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
            // Lobby players are kept in a rebuilt lobby when possible; if the lobby cannot be
            // built or the shell fails, they fall back to a forced backup restore like run
            // players.
            if (isLobbyBackup(backup)) {
                LobbyPlacement lobby = ensurePrepLobby(server);
                if (lobby != null && restoreLobbyShell(player, lobby, true, 0, 1)) {
                    LOBBY_PLAYERS.add(player.getUUID());
                    sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
                } else {
                    LOBBY_PLAYERS.remove(player.getUUID());
                    clearTowerPortalContact(player);
                    sendLobbySnapshot(player, false, false);
                    backup.restore(player, true);
                    player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                    BattleManager.syncCardData(player);
                }
            } else {
                LOBBY_PLAYERS.remove(player.getUUID());
                clearTowerPortalContact(player);
                sendLobbySnapshot(player, false, false);
                backup.restore(player, true);
                player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                BattleManager.syncCardData(player);
            }
            player.displayClientMessage(Component.translatable("message.moonspire.tower.developer_data_changed"), false);
        }
    }

    public static void refreshPrepLobbyForDeveloperDataChange(MinecraftServer server) {
        resetPrepLobby(server, true);
    }

    /**
     * Cached lobby fields are cleared even when server is null. With restoreLobbyPlayers set,
     * players still in the lobby are collected, the lobby is built again, each gets a shell, all
     * are teleported together, and each then gets a snapshot with their trigger state.
     */
    public static void resetPrepLobby(MinecraftServer server, boolean restoreLobbyPlayers) {
        prepLobbyPlacement = null;
        prepLobbyRoomId = "";
        prepLobbyRoom = null;
        if (server == null) return;

        ServerLevel level = server.getLevel(TOWER_LEVEL);
        if (level != null) {
            clearGenerationArea(level, generationBox(PREP_LOBBY_ORIGIN));
        }

        if (!restoreLobbyPlayers) return;

        // A fixed list is taken so the same players are shelled, teleported and sent snapshots.
        List<ServerPlayer> lobbyPlayers = server.getPlayerList().getPlayers().stream()
                .filter(TowerRunManager::isInTowerLobby)
                .toList();
        if (lobbyPlayers.isEmpty()) return;

        LobbyPlacement lobby = ensurePrepLobby(server);
        if (lobby == null) return;

        for (ServerPlayer player : lobbyPlayers) {
            restoreLobbyShell(player, lobby, false, 0, 1);
        }
        teleportPlayersToLobby(lobbyPlayers, lobby);
        for (ServerPlayer player : lobbyPlayers) {
            sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
        }
    }

    /**
     * Without a run the client still gets an inactive snapshot, so its map view closes rather than
     * waits.
     */
    public static void requestMap(ServerPlayer player) {
        TowerRun run = activeRun(player);
        if (run == null) {
            PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
            return;
        }
        syncPlayer(run, player, true);
    }

    /**
     * Blank ids and players without a run are ignored. A vote outside MAP, or for a node that is
     * not offered, only resyncs this player.
     */
    public static void selectNode(ServerPlayer player, String nodeId) {
        TowerRun run = activeRun(player);
        if (run == null || nodeId == null || nodeId.isBlank()) return;
        if (run.phase != TowerPhase.MAP || !run.availableNodeIds().contains(nodeId)) {
            syncPlayer(run, player, true);
            return;
        }

        // One vote per player; voting again replaces the earlier choice.
        run.votes.put(player.getUUID(), nodeId);
        List<ServerPlayer> members = onlineMembers(run);
        // Once every online member has voted the vote is settled; until then all members see the
        // updated votes.
        if (allOnlineMembersVoted(run, members)) {
            settleVote(run);
        } else {
            sync(run, true);
        }
    }

    /**
     * Returns false only when there is no player or reward id, or when the reward is missing or
     * belongs to another player; every other path returns true after handling or ignoring the
     * request. Each TAKE action checks the page kind and ignores already claimed pages, and the
     * offer closes once all pages are claimed.
     */
    public static boolean selectCardReward(ServerPlayer player, UUID rewardId, int pageIndex, UUID cardInstanceId, SelectRewardPayload.Action action) {
        if (player == null || rewardId == null) return false;

        PendingTowerReward reward = REWARDS.get(rewardId);
        if (reward == null || !reward.playerId().equals(player.getUUID())) return false;

        TowerRun run = RUNS.get(reward.runId());
        // The run ended while the offer was open, so the offer is discarded.
        if (run == null) {
            REWARDS.remove(rewardId);
            return true;
        }

        // Finishing drops any unclaimed pages and stops this player from holding the run in
        // REWARD.
        if (action == SelectRewardPayload.Action.FINISH_REWARD) {
            REWARDS.remove(rewardId);
            run.pendingRewardPlayers.remove(player.getUUID());
            // maybeAdvanceWaitingRun returning false means the run stays put, so members are
            // synced here instead.
            if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
                sync(run, false);
            }
            return true;
        }

        OpenRewardScreenPayload.RewardPage page = reward.page(pageIndex);
        // Invalid page indexes and repeat claims are accepted silently, so a duplicate click
        // grants nothing twice.
        if (page == null || reward.claimed(pageIndex)) {
            return true;
        }

        if (action == SelectRewardPayload.Action.TAKE_RELIC) {
            if (page.kind() != OpenRewardScreenPayload.RewardKind.RELIC) {
                return true;
            }
            BattleManager.grantRelicReward(player, page.relicId());
            reward.claim(pageIndex);
            // Example: with three pages, claiming pages 0 and 2 keeps the offer open; claiming
            // page 1 completes it and releases the player.
            if (reward.allClaimed()) {
                REWARDS.remove(rewardId);
                run.pendingRewardPlayers.remove(player.getUUID());
                if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
                    sync(run, false);
                }
            }
            return true;
        }

        if (action == SelectRewardPayload.Action.TAKE_MATERIAL) {
            if (page.kind() != OpenRewardScreenPayload.RewardKind.MATERIAL) {
                return true;
            }
            BattleManager.grantMaterialReward(player, page.materialId(), page.materialAmount());
            reward.claim(pageIndex);
            if (reward.allClaimed()) {
                REWARDS.remove(rewardId);
                run.pendingRewardPlayers.remove(player.getUUID());
                if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
                    sync(run, false);
                }
            }
            return true;
        }

        // Card pages need a chosen card instance; relic or material pages reaching here with no
        // matching action are ignored.
        if (page.kind() != OpenRewardScreenPayload.RewardKind.CARD || cardInstanceId == null) {
            return true;
        }

        // The chosen card must be one of the instances offered on this page; an unknown id grants
        // nothing.
        CardInstance selected = page.cards().stream()
                .filter(card -> card.id().equals(cardInstanceId))
                .findFirst()
                .orElse(null);
        if (selected == null) {
            return true;
        }

        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS.get());
        // A battle copy of the offered card is added, not the offered instance itself.
        data.addCard(selected.copyForBattle());
        player.setData(ModAttachments.PLAYER_CARDS.get(), data);
        // The attachment is set, synced to the client, and card data is resynced through
        // BattleManager.
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);

        reward.claim(pageIndex);
        if (reward.allClaimed()) {
            REWARDS.remove(rewardId);
            run.pendingRewardPlayers.remove(player.getUUID());
            if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
                sync(run, false);
            }
        }
        return true;
    }

    /**
     * Only the life_fruit relic changes tower health, and only for a player in an active run.
     */
    public static void onRelicGranted(ServerPlayer player, String relicId) {
        if (player == null || !"life_fruit".equals(MoonSpireRelics.cleanId(relicId))) return;
        TowerRun run = activeRun(player);
        if (run == null) return;
        // The cap is read before the player joins lifeFruitPlayers. Example: cap 100 and current
        // 90 gives min(100, 115) = 100; a player with no stored health starts from the run's base
        // maximum.
        float maxHealth = effectiveMaxTowerHealth(run, player);
        float current = run.towerHealth.getOrDefault(player.getUUID(), run.maxTowerHealth);
        run.lifeFruitPlayers.add(player.getUUID());
        run.towerHealth.put(player.getUUID(), Math.min(maxHealth, current + 25.0F));
        syncPlayer(run, player, false);
    }

    /**
     * Returns false when the block is not a recorded campfire of the active campfire room or the
     * player is out of heal range; returns true once handled, including when the heal is refused.
     */
    public static boolean claimTowerCampfire(ServerPlayer player, BlockPos pos) {
        TowerRun run = activeRun(player);
        if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)
                || !run.campfirePositions.contains(pos.immutable())) {
            return false;
        }
        if (!playerInCampfireHealRange(player, pos)) {
            return false;
        }

        UUID playerId = player.getUUID();
        // A player who chose or finished the forge in this room cannot also heal here.
        if (run.campfireForgePlayers.contains(playerId) || run.campfireForgeCompletedPlayers.contains(playerId)) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_forge_locked"), true);
            return true;
        }
        if (run.campfireHealedPlayers.contains(playerId)) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_already_used"), true);
            return true;
        }

        // Heals a quarter of the effective maximum, capped at it. Example: max 80 and current 50
        // heals 20 to 70; current 70 gives min(80, 90) = 80. A missing entry starts at the
        // maximum.
        float maxHealth = effectiveMaxTowerHealth(run, player);
        float current = run.towerHealth.getOrDefault(playerId, maxHealth);
        float healAmount = maxHealth * 0.25F;
        run.towerHealth.put(playerId, Math.min(maxHealth, current + healAmount));
        run.campfireHealedPlayers.add(playerId);
        player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_healed"), true);
        // Each heal may finish the room once every online member has made a choice.
        maybeCompleteCampfireRoom(run, onlineMembers(run));
        sync(run, false);
        return true;
    }

    /**
     * Returns false when not in an active campfire room, not within 8 blocks, or the block is not
     * a card forge. Otherwise returns true and opens the forge screen only if the forge choice is
     * accepted.
     */
    public static boolean handleCardForgeUse(ServerPlayer player, BlockPos pos) {
        TowerRun run = activeRun(player);
        if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
            return false;
        }
        if (!player.blockPosition().closerThan(pos, 8.0)
                || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
            return false;
        }
        if (!ensureCardForgeChoice(player, pos)) {
            return true;
        }

        PacketDistributor.sendToPlayer(player, new OpenCardForgeScreenPayload(pos, true));
        return true;
    }

    /**
     * Records that the player chose the forge in this room and blocks the choice after healing or
     * after finishing the forge. Outside a campfire room it returns true without recording
     * anything.
     */
    public static boolean ensureCardForgeChoice(ServerPlayer player, BlockPos pos) {
        TowerRun run = activeRun(player);
        // Outside an active campfire room there is no choice to lock in.
        if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
            return true;
        }
        // The strict 8-block distance and the block type are checked again here, since callers
        // other than handleCardForgeUse can reach this method.
        if (!player.blockPosition().closerThan(pos, 8.0)
                || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
            player.displayClientMessage(Component.translatable("message.moonspire.forge_too_far"), true);
            return false;
        }
        UUID playerId = player.getUUID();
        if (run.campfireHealedPlayers.contains(playerId)) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.forge_campfire_locked"), true);
            return false;
        }
        if (run.campfireForgeCompletedPlayers.contains(playerId)) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.forge_already_completed"), true);
            return false;
        }

        run.campfireForgePlayers.add(playerId);
        sync(run, false);
        return true;
    }

    /**
     * Returns false only outside an active campfire room; otherwise every refusal shows a message
     * and returns true.
     */
    public static boolean completeCardForgeChoice(ServerPlayer player, BlockPos pos) {
        TowerRun run = activeRun(player);
        if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
            return false;
        }

        UUID playerId = player.getUUID();
        if (run.campfireHealedPlayers.contains(playerId)) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.forge_campfire_locked"), true);
            return true;
        }
        if (!ensureCardForgeChoice(player, pos)) {
            return true;
        }
        // A player who has not crafted yet must craft while any forge recipe is still craftable.
        // Example: with no craftable recipe, the forge can be finished without crafting.
        if (!run.campfireForgeCraftedPlayers.contains(playerId) && hasCraftableForgeRecipe(player)) {
            player.displayClientMessage(Component.translatable("message.moonspire.tower.forge_must_craft"), true);
            return true;
        }

        // Finishing the forge is what counts for room completion, not just choosing it.
        run.campfireForgeCompletedPlayers.add(playerId);
        player.displayClientMessage(Component.translatable("message.moonspire.tower.forge_completed"), true);
        maybeCompleteCampfireRoom(run, onlineMembers(run));
        sync(run, false);
        return true;
    }

    /**
     * A craft at a forge within 8 blocks marks the player as both choosing and having crafted;
     * failed checks are ignored silently.
     */
    public static void onCardForgeCrafted(ServerPlayer player, BlockPos pos) {
        TowerRun run = activeRun(player);
        if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
            return;
        }
        if (!player.blockPosition().closerThan(pos, 8.0)
                || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
            return;
        }
        run.campfireForgePlayers.add(player.getUUID());
        run.campfireForgeCraftedPlayers.add(player.getUUID());
        sync(run, false);
    }

    /**
     * Each player may claim one chest, only in ROOM_READY of a chest room and only at a recorded
     * chest position.
     */
    public static boolean claimTowerChest(ServerPlayer player, BlockPos pos) {
        TowerRun run = activeRun(player);
        if (player == null
                || pos == null
                || run == null
                || run.phase != TowerPhase.ROOM_READY
                || run.selectedEncounter == null
                || run.selectedEncounter.roomType() != DeveloperRoomType.CHEST
                || !run.chestPositions.contains(pos)
                || run.claimedChestPlayers.contains(player.getUUID())) {
            return false;
        }
        // The claim and its position are recorded before reward pages are built.
        run.claimedChestPlayers.add(player.getUUID());
        run.claimedChestPositions.put(player.getUUID(), pos.immutable());
        List<OpenRewardScreenPayload.RewardPage> pages = chestRewardPages(player, run);
        if (pages.isEmpty()) {
            return false;
        }
        UUID rewardId = UUID.randomUUID();
        REWARDS.put(rewardId, new PendingTowerReward(run.id, player.getUUID(), pages));
        run.pendingRewardPlayers.add(player.getUUID());
        sendClaimedChestVisual(player, run, pos);
        PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(rewardId, pages));
        // When the chest room is not completed by this claim, members are synced instead.
        if (!maybeCompleteChestRoomAfterClaims(run, onlineMembers(run))) {
            sync(run, false);
        }
        return true;
    }

    /**
     * Enemies are always discarded first. A defeat ends the run; a win stores clamped health,
     * advances the room count, and then either ends the run or opens rewards.
     */
    public static void onBattleFinished(UUID runId, boolean victory, Map<UUID, Float> playerHealths, List<MonsterRewardPool> rewardPools) {
        TowerRun run = RUNS.get(runId);
        if (run == null) return;

        run.currentEnemies.forEach(entity -> {
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
            }
        });
        run.currentEnemies.clear();
        // Clearing the key after a finished battle leaves the group marked as encountered, unlike
        // a pause.
        run.currentEncounteredGroupKey = "";

        if (!victory) {
            endRun(run, false, true);
            return;
        }

        for (Map.Entry<UUID, Float> entry : playerHealths.entrySet()) {
            run.towerHealth.put(entry.getKey(), clampTowerHealth(run, entry.getKey(), entry.getValue()));
        }
        advanceAfterRoom(run);
        // Example: with 10 total rooms, the win that brings completedRooms to 10 ends the run as a
        // victory instead of opening rewards.
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }

        run.phase = TowerPhase.REWARD;
        // The set is rebuilt from scratch so only players with reward pages from this battle hold
        // the run in REWARD.
        run.pendingRewardPlayers.clear();
        List<ServerPlayer> members = onlineMembers(run);
        for (ServerPlayer player : members) {
            // Each player gets the monster pool pages plus any pages the room itself adds after
            // battle; players with none are not waited on.
            List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>(BattleManager.rewardPages(player, rewardPools));
            pages.addAll(roomPostBattleRewardPages(player, run));
            if (pages.isEmpty()) continue;
            UUID rewardId = UUID.randomUUID();
            REWARDS.put(rewardId, new PendingTowerReward(run.id, player.getUUID(), pages));
            run.pendingRewardPlayers.add(player.getUUID());
            PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(rewardId, pages));
        }
        // With no online members the run stays in REWARD without any advance or sync.
        if (members.isEmpty()) return;

        if (!maybeAdvanceWaitingRun(run, members)) {
            sync(run, false);
        }
    }

    /**
     * Puts the room back to ROOM_READY so the battle can be started again, keeping players'
     * current health.
     */
    public static void onTowerBattlePaused(UUID runId, Map<UUID, Float> playerHealths) {
        TowerRun run = RUNS.get(runId);
        if (run == null) return;

        run.currentEnemies.forEach(entity -> {
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
            }
        });
        run.currentEnemies.clear();
        // Un-marking the encounter group lets the same room group come up again.
        if (!run.currentEncounteredGroupKey.isBlank()) {
            run.encounteredRoomGroups.remove(run.currentEncounteredGroupKey);
            run.currentEncounteredGroupKey = "";
        }
        for (Map.Entry<UUID, Float> entry : playerHealths.entrySet()) {
            run.towerHealth.put(entry.getKey(), clampTowerHealth(run, entry.getKey(), entry.getValue()));
        }
        run.pendingRewardPlayers.clear();
        // Drops every pending reward of this run, for all of its players.
        REWARDS.entrySet().removeIf(entry -> run.id.equals(entry.getValue().runId()));
        run.phase = TowerPhase.ROOM_READY;
    }
}
