package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.block.TowerChestBlock;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.TowerLobbySnapshotPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.TowerBackpackData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TowerRunManager {
    public static final ResourceKey<Level> TOWER_LEVEL =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("moonspire", "tower"));

    /**
     * Keyed by run id. PLAYER_RUNS maps player to run id, and REWARDS maps reward id to a pending
     * reward.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();
    private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();

    /**
     * The stack held on the cursor is cleared too, so it does not survive the inventory wipe.
     */
    private static void sanitizeTowerInventory(ServerPlayer player) {
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.getInventory().clearContent();
        player.getInventory().setChanged();
    }

    private static void clearPlayerCards(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.setData(ModAttachments.PLAYER_CARDS.get(), new PlayerCardData());
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
    }

    /**
     * Skips the reset and both syncs when collection and deck are already empty.
     */
    private static void clearPlayerCardsIfNeeded(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS.get());
        if (cards.collection().isEmpty() && cards.deck().isEmpty()) {
            return;
        }
        clearPlayerCards(player);
    }

    /**
     * A lobby backup is an active backup whose run id is the inactive marker, not a real run.
     */
    private static boolean isLobbyBackup(TowerPlayerBackup backup) {
        return backup != null && backup.active() && TowerRunSnapshot.INACTIVE_RUN_ID.equals(backup.runId());
    }

    /**
     * Health is floored at 1 and hunger is pinned at full, so vanilla damage and hunger do not
     * carry over.
     */
    private static void freezeVanillaVitals(ServerPlayer player) {
        player.setHealth(Math.max(1.0F, player.getHealth()));
        var food = player.getFoodData();
        food.setFoodLevel(20);
        food.setSaturation(20.0F);
        food.setExhaustion(0.0F);
    }

    private static TowerRun activeRun(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        UUID runId = PLAYER_RUNS.get(player.getUUID());
        return runId == null ? null : RUNS.get(runId);
    }

    private static void sendLobbySnapshot(ServerPlayer player, boolean active, boolean canStart) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new TowerLobbySnapshotPayload(active, canStart));
        }
    }

    /**
     * A run is returned only when the player map, the run's member list, and an active backup with
     * the same run id all agree.
     */
    private static TowerRun activeRunWithBackup(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        UUID playerRunId = PLAYER_RUNS.get(player.getUUID());
        if (playerRunId == null) {
            return null;
        }
        TowerRun run = RUNS.get(playerRunId);
        if (run == null || !run.memberIds.contains(player.getUUID())) {
            return null;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (!backup.active() || !run.id.equals(backup.runId())) {
            return null;
        }
        return run;
    }

    private static float effectiveMaxTowerHealth(TowerRun run, ServerPlayer player) {
        if (run == null) {
            return 1.0F;
        }
        return effectiveMaxTowerHealth(
                run,
                player == null ? null : player.getUUID(),
                player == null ? null : player.getData(ModAttachments.TOWER_BACKPACK.get()));
    }

    /**
     * The backpack can only be read from an online player. For an offline member, only
     * lifeFruitPlayers membership can add the bonus.
     */
    private static float effectiveMaxTowerHealth(TowerRun run, UUID playerId) {
        if (run == null || playerId == null) {
            // A null player id gets the base max with no life fruit bonus.
            return run == null ? 1.0F : baseMaxTowerHealth(run, null);
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(playerId);
        return effectiveMaxTowerHealth(
                run,
                playerId,
                player == null ? null : player.getData(ModAttachments.TOWER_BACKPACK.get()));
    }

    /**
     * Life fruit gives one flat +25 bonus on top of the character's base max. A player listed in
     * lifeFruitPlayers counts as holding at least one even with an empty backpack. For example,
     * base 80 with three fruits gives 105, not 155.
     */
    private static float effectiveMaxTowerHealth(
            TowerRun run,
            UUID playerId,
            com.talrilia.moonspire.relic.TowerBackpackData backpack) {
        if (run == null) {
            return 1.0F;
        }
        int lifeFruits = backpack == null ? 0 : backpack.count("life_fruit");
        if (playerId != null && run.lifeFruitPlayers.contains(playerId)) {
            lifeFruits = Math.max(1, lifeFruits);
        }
        // Life fruit grants a single flat bonus, however many are held.
        return Math.max(1.0F, baseMaxTowerHealth(run, playerId) + 25.0F * Math.min(1, lifeFruits));
    }

    /**
     * Resolution order is the player's own character max, then the first value the map's iterator
     * yields, then the default character. Every result is floored at 1.
     */
    private static float baseMaxTowerHealth(TowerRun run, UUID playerId) {
        if (run == null) {
            return 1.0F;
        }
        if (playerId != null) {
            Float max = run.characterMaxHealths.get(playerId);
            if (max != null) {
                return Math.max(1.0F, max);
            }
        }
        if (!run.characterMaxHealths.isEmpty()) {
            return Math.max(1.0F, run.characterMaxHealths.values().iterator().next());
        }
        return Math.max(1.0F, DeveloperDataManager.defaultCharacterDefinition().maxHealth());
    }

    /**
     * Keeps health within 1 and the effective max. For example, with a max of 105, a value of 0
     * becomes 1 and a value of 130 becomes 105.
     */
    private static float clampTowerHealth(TowerRun run, UUID playerId, float health) {
        return Math.max(1.0F, Math.min(effectiveMaxTowerHealth(run, playerId), health));
    }

    /**
     * A missing entry reads as 0, and a negative stored value is also reported as 0.
     */
    private static int gold(TowerRun run, UUID playerId) {
        return run == null || playerId == null ? 0 : Math.max(0, run.gold.getOrDefault(playerId, 0));
    }

    /**
     * Non-positive amounts are ignored. If the sum overflows int, it wraps negative and is stored
     * as 0.
     */
    private static void addGold(TowerRun run, UUID playerId, int amount) {
        if (run == null || playerId == null || amount <= 0) {
            return;
        }
        run.gold.put(playerId, Math.max(0, gold(run, playerId) + amount));
    }

    /**
     * Spending zero succeeds and changes nothing. A negative amount is refused. When funds are
     * short, the balance is left as it was.
     */
    private static boolean spendGold(TowerRun run, UUID playerId, int amount) {
        if (run == null || playerId == null || amount < 0) {
            return false;
        }
        int current = gold(run, playerId);
        if (current < amount) {
            return false;
        }
        run.gold.put(playerId, current - amount);
        return true;
    }

    private static ServerLevel towerLevel(TowerRun run) {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(TOWER_LEVEL);
    }

    private static List<ServerPlayer> onlineMembers(TowerRun run) {
        return onlineMembers(run, null);
    }

    /**
     * Skips disconnected players and the optional excluded id. A null exclusion skips no one.
     */
    private static List<ServerPlayer> onlineMembers(TowerRun run, UUID excludedPlayerId) {
        if (run == null) {
            return List.of();
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : run.memberIds) {
            if (id.equals(excludedPlayerId)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && !player.hasDisconnected()) {
                players.add(player);
            }
        }
        return players;
    }

    private static List<ServerPlayer> onlineMembersIncludingBackups(TowerRun run) {
        return onlineMembers(run);
    }

    private static void sync(TowerRun run, boolean openScreen) {
        for (ServerPlayer player : onlineMembers(run)) {
            syncPlayer(run, player, openScreen);
        }
    }

    private static void syncPlayer(TowerRun run, ServerPlayer player, boolean openScreen) {
        if (run == null || player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(snapshotFor(run, player), openScreen));
        syncClaimedChestVisual(run, player);
    }

    /**
     * Returns true only when this call moved the run forward. With no one online, the run stays
     * put. A map vote settles only once the room is placed, the start spawn exists, and every
     * online member has voted.
     */
    private static boolean maybeAdvanceWaitingRun(TowerRun run, List<ServerPlayer> members) {
        if (run == null) {
            return false;
        }
        List<ServerPlayer> online = members == null ? onlineMembers(run) : members;
        if (online.isEmpty()) {
            return false;
        }
        if (run.phase == TowerPhase.MAP
                && run.pendingArea == null
                && run.pendingRoomGeneration == null
                && run.startSpawnPos != null
                && allOnlineMembersVoted(run, online)) {
            settleVote(run);
            return true;
        }
        if (run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CHEST
                && maybeCompleteChestRoomAfterClaims(run, online)) {
            return true;
        }
        if (run.phase == TowerPhase.REWARD) {
            Set<UUID> onlineIds = onlineMemberIds(online);
            removeOfflinePendingRewards(run, onlineIds);
            if (run.pendingRewardPlayers.isEmpty()) {
                afterRewards(run);
                return true;
            }
        }
        return false;
    }

    /**
     * Pending rewards of offline members are dropped first, so a disconnected player cannot hold
     * the room open. After that, only online members need to have claimed a chest.
     */
    private static boolean maybeCompleteChestRoomAfterClaims(TowerRun run, List<ServerPlayer> members) {
        if (run == null
                || run.phase != TowerPhase.ROOM_READY
                || run.selectedEncounter == null
                || run.selectedEncounter.roomType() != DeveloperRoomType.CHEST) {
            return false;
        }
        List<ServerPlayer> online = members == null ? onlineMembers(run) : members;
        Set<UUID> onlineIds = onlineMemberIds(online);
        if (onlineIds.isEmpty()) {
            return false;
        }
        removeOfflinePendingRewards(run, onlineIds);
        if (!run.claimedChestPlayers.containsAll(onlineIds)) {
            return false;
        }
        // The room is counted as done before the phase switches to REWARD. If nobody still has a
        // reward open, the flow goes straight on to afterRewards.
        advanceAfterRoom(run);
        run.phase = TowerPhase.REWARD;
        if (run.pendingRewardPlayers.isEmpty()) {
            afterRewards(run);
        } else {
            sync(run, false);
        }
        return true;
    }

    /**
     * Also drops this run's stored reward entries that belong to offline players, so the two
     * collections stay consistent.
     */
    private static void removeOfflinePendingRewards(TowerRun run, Set<UUID> onlineIds) {
        if (run == null || onlineIds == null) {
            return;
        }
        run.pendingRewardPlayers.removeIf(playerId -> !onlineIds.contains(playerId));
        REWARDS.entrySet().removeIf(entry -> run.id.equals(entry.getValue().runId())
                && !onlineIds.contains(entry.getValue().playerId()));
    }

    /**
     * Only players who claimed a chest get the opened look.
     */
    private static void syncClaimedChestVisual(TowerRun run, ServerPlayer player) {
        if (run == null || player == null) {
            return;
        }
        BlockPos claimedPos = run.claimedChestPositions.get(player.getUUID());
        if (claimedPos != null) {
            sendClaimedChestVisual(player, run, claimedPos);
        }
    }

    /**
     * Sends OPEN=true to this player only. The block in the world is not changed, so other players
     * still see it closed.
     */
    private static void sendClaimedChestVisual(ServerPlayer player, TowerRun run, BlockPos pos) {
        ServerLevel level = towerLevel(run);
        if (player == null || level == null || pos == null) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.TOWER_CHEST.get()) && state.hasProperty(TowerChestBlock.OPEN)) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos, state.setValue(TowerChestBlock.OPEN, true)));
        }
    }

    private static boolean allOnlineMembersVoted(TowerRun run, List<ServerPlayer> members) {
        if (run == null || members == null || members.isEmpty()) {
            return false;
        }
        if (run.phase != TowerPhase.MAP) {
            return false;
        }
        // Votes from offline members do not count, and offline members do not block settlement.
        return members.stream().allMatch(member -> run.votes.containsKey(member.getUUID()));
    }

    private static Set<UUID> onlineMemberIds(List<ServerPlayer> members) {
        Set<UUID> ids = new HashSet<>();
        for (ServerPlayer member : members == null ? List.<ServerPlayer>of() : members) {
            if (member != null && !member.hasDisconnected()) {
                ids.add(member.getUUID());
            }
        }
        return ids;
    }

    /**
     * Reissues the remaining pages under a fresh reward id, which invalidates the old id. A player
     * marked pending but holding no stored reward is released from the wait, which may let the run
     * advance.
     */
    private static void resendPendingTowerReward(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || run.phase != TowerPhase.REWARD || !run.pendingRewardPlayers.contains(player.getUUID())) {
            return;
        }
        Map.Entry<UUID, PendingTowerReward> rewardEntry = REWARDS.entrySet().stream()
                .filter(entry -> run.id.equals(entry.getValue().runId()) && player.getUUID().equals(entry.getValue().playerId()))
                .findFirst()
                .orElse(null);
        if (rewardEntry == null) {
            run.pendingRewardPlayers.remove(player.getUUID());
            maybeAdvanceWaitingRun(run, onlineMembers(run));
            return;
        }

        PendingTowerReward reward = rewardEntry.getValue();
        List<OpenRewardScreenPayload.RewardPage> remainingPages = reward.remainingPages();
        UUID replacementRewardId = UUID.randomUUID();
        REWARDS.remove(rewardEntry.getKey());
        REWARDS.put(replacementRewardId, new PendingTowerReward(run.id, player.getUUID(), remainingPages));
        PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(replacementRewardId, remainingPages));
    }

    /**
     * A viewer with no recorded health is shown the effective max. Node choices and vote counts
     * are sent only while choosing is allowed.
     */
    private static TowerRunSnapshot snapshotFor(TowerRun run, ServerPlayer viewer) {
        String ownVote = run.votes.getOrDefault(viewer.getUUID(), "");
        // Matches the vote-settlement conditions in maybeAdvanceWaitingRun, so players can only
        // pick while a vote can actually settle.
        boolean canChoose = run.phase == TowerPhase.MAP
                && run.pendingArea == null
                && run.pendingRoomGeneration == null
                && run.startSpawnPos != null;
        return new TowerRunSnapshot(
                run.id,
                true,
                run.completedRooms,
                run.totalRooms,
                run.currentLayer,
                run.route.layerCount(),
                run.currentLayerRoute().displayName(),
                run.completedInLayer,
                run.currentLayerRoute().roomCount(),
                run.towerHealth.getOrDefault(viewer.getUUID(), effectiveMaxTowerHealth(run, viewer)),
                effectiveMaxTowerHealth(run, viewer),
                run.gold.getOrDefault(viewer.getUUID(), 0),
                canChoose,
                ownVote,
                statusKey(run),
                run.currentLayerRoute().nodes(),
                canChoose ? run.availableNodeIds() : List.of(),
                canChoose ? voteCounts(run) : Map.of(),
                run.currentNodeId,
                run.completedNodeIdsInCurrentLayer());
    }

    /**
     * During ROOM_READY, the campfire, chest and shop keys take precedence over the generic room
     * key.
     */
    private static String statusKey(TowerRun run) {
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE) {
            return "screen.moonspire.tower_status.campfire";
        }
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.CHEST) {
            return "screen.moonspire.tower_status.chest";
        }
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.SHOP) {
            return "screen.moonspire.tower_status.shop";
        }
        return switch (run.phase) {
            case MAP -> "screen.moonspire.tower_status.choose";
            case ROOM_READY -> "screen.moonspire.tower_status.room";
            case BATTLE -> "screen.moonspire.tower_status.battle";
            case REWARD -> "screen.moonspire.tower_status.reward";
        };
    }

    /**
     * Insertion order keeps options in the order their first vote was seen.
     */
    private static Map<String, Integer> voteCounts(TowerRun run) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String vote : run.votes.values()) {
            counts.merge(vote, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Falls back to the default starter deck when the character is null or none of its card ids
     * resolve.
     */
    private static List<CardInstance> starterDeck(DeveloperCharacterDefinition character) {
        List<CardInstance> cards = DeveloperDataManager.cardsByIds(character == null ? List.of() : character.starterCardIds());
        return cards.isEmpty() ? DeveloperDataManager.cardsByIds(DeveloperCharacterDefinition.defaultStarterCardIds()) : cards;
    }

    /**
     * Each card goes through copyForBattle. A null list yields an empty deck.
     */
    private static List<CardInstance> copyDeck(List<CardInstance> cards) {
        List<CardInstance> copy = new ArrayList<>();
        for (CardInstance card : cards == null ? List.<CardInstance>of() : cards) {
            copy.add(card.copyForBattle());
        }
        return copy;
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

    private record PendingGeneratedArea(
            String kind,
            long generatedTick,
            int stableTicks,
            boolean openScreen,
            BlockBatchUpdate.GeneratedAreaStats stats,
            int targetPlayerCount) {
        private static final String START_ROOM = "start_room";
        private static final String ROUTE_ROOM = "route_room";

        /**
         * Null stats become empty and negative player counts become 0, so statsSummary never sees
         * null.
         */
        private PendingGeneratedArea {
            stats = stats == null ? BlockBatchUpdate.GeneratedAreaStats.empty() : stats;
            targetPlayerCount = Math.max(0, targetPlayerCount);
        }

        /**
         * A negative stableTicks counts as 0. For example, generated at tick 100 with stableTicks
         * 20, the area is ready from tick 120.
         */
        private boolean ready(long currentTick) {
            return currentTick - generatedTick >= Math.max(0, stableTicks);
        }

        private String statsSummary() {
            return stats.summary() + " players=" + targetPlayerCount;
        }
    }

    /**
     * A null node id is stored as an empty string.
     */
    private record PendingRoomGeneration(String nodeId) {
        private PendingRoomGeneration {
            nodeId = nodeId == null ? "" : nodeId;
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

    private record RoomGenerationPlan(
            boolean success,
            BlockPos origin,
            DeveloperRoomDefinition room,
            TowerRoomTemplate.Placement placement) {
        private static RoomGenerationPlan failure() {
            return new RoomGenerationPlan(false, null, null, null);
        }
    }

    private interface RoomGenerationComplete {
        void accept(RoomGenerationTaskResult result);
    }

    private record RoomGenerationTaskResult(
            boolean success,
            TowerRoomTemplate.Placement placement,
            BlockBatchUpdate.GeneratedAreaStats stats) {
        /**
         * Null stats become empty, so callers can always read the stats.
         */
        private RoomGenerationTaskResult {
            stats = stats == null ? BlockBatchUpdate.GeneratedAreaStats.empty() : stats;
        }
    }

}
