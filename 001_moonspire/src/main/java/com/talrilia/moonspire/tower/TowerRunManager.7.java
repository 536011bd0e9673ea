/*
 * Tracks tower runs on the server in three static maps that every method here shares: runs keyed
 * by run id, an index from player to run id, and pending reward screens keyed by reward id.
 * Progress is driven by maybeAdvanceWaitingRun, which looks only at online members to decide
 * whether a map vote can be settled, a chest room is fully claimed, or the reward phase has nobody
 * left to wait for. Each change reaches clients as a per-player snapshot through syncPlayer, which
 * also re-sends that player's opened-chest look. Generated build areas are persisted through a
 * SavedData holder.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.block.TowerChestBlock;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.developer.DeveloperMonsterPoolDefinition;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TowerRunManager {
    /**
     * Dimension key moonspire:tower; towerLevel looks the run level up by this key.
     */
    public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
    );
    /**
     * Runs held in server memory, keyed by run id.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    /**
     * Maps a player UUID to the id of the run they joined; activeRunWithBackup cross-checks it
     * against the run's member set.
     */
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();
    /**
     * Reward screens awaiting a player, keyed by a reward id sent to the client; each value
     * carries its run id and player id, so lookups filter the whole map by those.
     */
    private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();

    /**
     * A null player is ignored rather than failing the send.
     */
    private static void sendLobbySnapshot(ServerPlayer player, boolean inTower, boolean leader) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new TowerLobbySnapshotPayload(inTower, leader));
        }
    }

    /**
     * Returns the run only when three sources agree: the player index points to a run, that run
     * still lists the player as a member, and the player's backup attachment is active for the
     * same run id. Any mismatch yields null.
     */
    private static TowerRun activeRunWithBackup(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        UUID runId = PLAYER_RUNS.get(player.getUUID());
        if (runId == null) {
            return null;
        }
        TowerRun run = RUNS.get(runId);
        if (run == null || !run.memberIds.contains(player.getUUID())) {
            return null;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        return backup.active() && run.id.equals(backup.runId()) ? run : null;
    }

    /**
     * With a null run this returns 1.0; with a null player the result is the run's base maximum
     * with no life-fruit bonus, floored at 1.
     */
    private static float effectiveMaxTowerHealth(TowerRun run, ServerPlayer player) {
        return run == null
                ? 1.0F
                : effectiveMaxTowerHealth(
                        run,
                        player == null ? null : player.getUUID(),
                        player == null ? null : player.getData(ModAttachments.TOWER_BACKPACK.get())
                );
    }

    /**
     * Looks up the online player to read their backpack; if they are offline the backpack is null,
     * so only run.lifeFruitPlayers can still grant the bonus.
     */
    private static float effectiveMaxTowerHealth(TowerRun run, UUID playerId) {
        if (run == null || playerId == null) {
            return run == null ? 1.0F : run.maxTowerHealth;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(playerId);
        return effectiveMaxTowerHealth(
                run,
                playerId,
                player == null ? null : player.getData(ModAttachments.TOWER_BACKPACK.get())
        );
    }

    /**
     * Example: base 80 and a backpack holding 3 life fruits gives 80 + 25 * min(1, 3) = 105. Being
     * in run.lifeFruitPlayers counts as holding at least one even with an empty backpack.
     */
    private static float effectiveMaxTowerHealth(TowerRun run, UUID playerId, TowerBackpackData backpack) {
        if (run == null) {
            return 1.0F;
        }
        int lifeFruitCount = backpack == null ? 0 : backpack.count("life_fruit");
        if (playerId != null && run.lifeFruitPlayers.contains(playerId)) {
            lifeFruitCount = Math.max(1, lifeFruitCount);
        }
        // Life fruits grant a single bonus, no matter how many are held.
        return Math.max(1.0F, run.maxTowerHealth + 25.0F * Math.min(1, lifeFruitCount));
    }

    /**
     * Keeps health within 1 and the player's effective maximum: with a maximum of 105, an input of
     * 120 becomes 105 and -5 becomes 1.0, so clamped health never reaches zero.
     */
    private static float clampTowerHealth(TowerRun run, UUID playerId, float health) {
        return Math.max(1.0F, Math.min(effectiveMaxTowerHealth(run, playerId), health));
    }

    private static ServerLevel towerLevel(TowerRun run) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(TOWER_LEVEL);
    }

    private static List<ServerPlayer> onlineMembers(TowerRun run) {
        return onlineMembers(run, null);
    }

    /**
     * Skips the excluded member and anyone not in the player list or already disconnected; order
     * follows the run's memberIds iteration. With no server, the list is empty.
     */
    private static List<ServerPlayer> onlineMembers(TowerRun run, UUID excludedMember) {
        if (run == null) {
            return List.of();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID memberId : run.memberIds) {
            if (memberId.equals(excludedMember)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(memberId);
            if (player != null && !player.hasDisconnected()) {
                players.add(player);
            }
        }
        return players;
    }

    private static List<ServerPlayer> onlineMembersIncludingBackups(TowerRun run) {
        return onlineMembers(run);
    }

    /**
     * Sends every online member their own snapshot, since votes, health and chest claims differ
     * per player.
     */
    private static void sync(TowerRun run, boolean openMap) {
        for (ServerPlayer player : onlineMembers(run)) {
            syncPlayer(run, player, openMap);
        }
    }

    private static void syncPlayer(TowerRun run, ServerPlayer player, boolean openMap) {
        if (run == null || player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(snapshotFor(run, player), openMap));
        // The chest visual goes after the snapshot so the client's opened-chest look is reapplied
        // on every sync.
        syncClaimedChestVisual(run, player);
    }

    /**
     * Returns true only when it changed the run's state. The checks are tried in phase order, and
     * an empty online list returns false at once, so a run with no one online never advances here.
     */
    private static boolean maybeAdvanceWaitingRun(TowerRun run, List<ServerPlayer> onlineMembers) {
        if (run == null) {
            return false;
        }
        // A null list means the caller has not gathered online members yet, so they are fetched
        // here.
        List<ServerPlayer> players = onlineMembers == null ? onlineMembers(run) : onlineMembers;
        if (players.isEmpty()) {
            return false;
        }
        if (run.phase == TowerPhase.MAP && allOnlineMembersVoted(run, players)) {
            settleVote(run);
            return true;
        }
        if (run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CHEST
                && maybeCompleteChestRoomAfterClaims(run, players)) {
            return true;
        }
        // Offline players are dropped from the reward wait first; if that empties it, the run
        // moves on without them.
        if (run.phase == TowerPhase.REWARD) {
            Set<UUID> onlineMemberIds = onlineMemberIds(players);
            removeOfflinePendingRewards(run, onlineMemberIds);
            if (run.pendingRewardPlayers.isEmpty()) {
                afterRewards(run);
                return true;
            }
        }
        return false;
    }

    /**
     * Completes a chest room once every online member has claimed a chest; offline members are not
     * waited for. Returns false without side effects unless the run is in ROOM_READY on a CHEST
     * encounter with someone online.
     */
    private static boolean maybeCompleteChestRoomAfterClaims(TowerRun run, List<ServerPlayer> onlineMembers) {
        if (run == null || run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null || run.selectedEncounter.roomType() != DeveloperRoomType.CHEST) {
            return false;
        }
        List<ServerPlayer> players = onlineMembers == null ? onlineMembers(run) : onlineMembers;
        Set<UUID> onlineMemberIds = onlineMemberIds(players);
        if (onlineMemberIds.isEmpty()) {
            return false;
        }
        removeOfflinePendingRewards(run, onlineMemberIds);
        // containsAll means claims by players who have since gone offline do not block completion,
        // while any online member without a claim does.
        if (!run.claimedChestPlayers.containsAll(onlineMemberIds)) {
            return false;
        }
        advanceAfterRoom(run);
        // The phase is set only after advanceAfterRoom returns, so the run leaves here in REWARD
        // whatever that call set.
        run.phase = TowerPhase.REWARD;
        // No pending rewards means no one must close a reward screen, so the run skips straight
        // past the reward phase; otherwise clients are synced without opening the map.
        if (run.pendingRewardPlayers.isEmpty()) {
            afterRewards(run);
        } else {
            sync(run, false);
        }
        return true;
    }

    /**
     * Clears offline players both from the run's wait set and from the global REWARDS map, limited
     * to entries of this run so other runs' rewards stay untouched.
     */
    private static void removeOfflinePendingRewards(TowerRun run, Set<UUID> onlineMemberIds) {
        if (run == null || onlineMemberIds == null) {
            return;
        }
        run.pendingRewardPlayers.removeIf(playerId -> !onlineMemberIds.contains(playerId));
        REWARDS.entrySet().removeIf(entry ->
                run.id.equals(entry.getValue().runId())
                        && !onlineMemberIds.contains(entry.getValue().playerId()));
    }

    private static void syncClaimedChestVisual(TowerRun run, ServerPlayer player) {
        if (run == null || player == null) {
            return;
        }
        BlockPos claimedChestPos = run.claimedChestPositions.get(player.getUUID());
        if (claimedChestPos != null) {
            sendClaimedChestVisual(player, run, claimedChestPos);
        }
    }

    /**
     * The block update goes only to this player's connection and the level's block state is not
     * changed, so just this player sees the chest as open. Positions that no longer hold a tower
     * chest with an OPEN property are skipped.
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

    /**
     * Only online members count: an offline member's missing vote does not block settling, and an
     * empty list returns false.
     */
    private static boolean allOnlineMembersVoted(TowerRun run, List<ServerPlayer> onlineMembers) {
        if (run == null || onlineMembers == null || onlineMembers.isEmpty() || run.phase != TowerPhase.MAP) {
            return false;
        }
        return onlineMembers.stream().allMatch(player -> run.votes.containsKey(player.getUUID()));
    }

    /**
     * A null list gives an empty set; players who disconnected since the list was built are left
     * out.
     */
    private static Set<UUID> onlineMemberIds(List<ServerPlayer> onlineMembers) {
        Set<UUID> playerIds = new HashSet<>();
        for (ServerPlayer player : onlineMembers == null ? List.<ServerPlayer>of() : onlineMembers) {
            if (player != null && !player.hasDisconnected()) {
                playerIds.add(player.getUUID());
            }
        }
        return playerIds;
    }

    /**
     * Re-opens a reward screen for a player still listed as pending, such as after they reconnect.
     */
    private static void resendPendingTowerReward(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || run.phase != TowerPhase.REWARD || !run.pendingRewardPlayers.contains(player.getUUID())) {
            return;
        }
        Map.Entry<UUID, PendingTowerReward> existing = REWARDS.entrySet().stream()
                .filter(entry -> run.id.equals(entry.getValue().runId()) && player.getUUID().equals(entry.getValue().playerId()))
                .findFirst()
                .orElse(null);
        // A pending flag with no stored reward cannot be shown, so the player is dropped from the
        // wait, which may let the run advance.
        if (existing == null) {
            run.pendingRewardPlayers.remove(player.getUUID());
            maybeAdvanceWaitingRun(run, onlineMembers(run));
            return;
        }

        PendingTowerReward pending = existing.getValue();
        List<OpenRewardScreenPayload.RewardPage> pages = pending.remainingPages();
        // The reward is stored again under a fresh random id, so any earlier id the client holds
        // no longer matches an entry; only the remaining pages are sent.
        UUID rewardId = UUID.randomUUID();
        REWARDS.remove(existing.getKey());
        REWARDS.put(rewardId, new PendingTowerReward(run.id, player.getUUID(), pages));
        PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(rewardId, pages));
    }

    /**
     * A player with no stored health is shown at their effective maximum. Available node ids and
     * vote counts are sent only during MAP, so other phases show no choices.
     */
    private static TowerRunSnapshot snapshotFor(TowerRun run, ServerPlayer player) {
        // An empty string stands for no vote yet.
        String myVote = run.votes.getOrDefault(player.getUUID(), "");
        boolean canChoose = run.phase == TowerPhase.MAP;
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
                run.towerHealth.getOrDefault(player.getUUID(), effectiveMaxTowerHealth(run, player)),
                effectiveMaxTowerHealth(run, player),
                canChoose,
                myVote,
                statusKey(run),
                run.currentLayerRoute().nodes(),
                canChoose ? run.availableNodeIds() : List.of(),
                canChoose ? voteCounts(run) : Map.of(),
                run.currentNodeId,
                run.completedNodeIdsInCurrentLayer()
        );
    }

    /**
     * Chest and campfire rooms get their own keys, checked before the switch so they override the
     * generic ROOM_READY key.
     */
    private static String statusKey(TowerRun run) {
        if (run.phase == TowerPhase.ROOM_READY && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE) {
            return "screen.moonspire.tower_status.campfire";
        }
        if (run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CHEST) {
            return "screen.moonspire.tower_status.chest";
        }
        return switch (run.phase) {
            case MAP -> "screen.moonspire.tower_status.choose";
            case ROOM_READY -> "screen.moonspire.tower_status.room";
            case BATTLE -> "screen.moonspire.tower_status.battle";
            case REWARD -> "screen.moonspire.tower_status.reward";
        };
    }

    /**
     * Tallies votes per node id. Example: votes {a: n1, b: n2, c: n1} give {n1=2, n2=1}, ordered
     * by first appearance while iterating the votes map.
     */
    private static Map<String, Integer> voteCounts(TowerRun run) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String votedId : run.votes.values()) {
            counts.merge(votedId, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Ten cards when all three ids resolve: 5 strike, 4 defend, 1 bash.
     */
    private static List<CardInstance> starterDeck() {
        List<CardInstance> deck = new ArrayList<>();
        addCards(deck, "builtin_moonspire_strike", 5);
        addCards(deck, "builtin_moonspire_defend", 4);
        addCards(deck, "builtin_moonspire_bash", 1);
        return deck;
    }

    /**
     * Ids the registry cannot resolve are skipped silently, so the deck can come out smaller than
     * the requested count.
     */
    private static void addCards(List<CardInstance> deck, String id, int count) {
        for (int i = 0; i < count; i++) {
            MoonSpireCardRegistry.cardInstance(id).ifPresent(deck::add);
        }
    }

    /**
     * A null source yields an empty deck; each card is copied through copyForBattle into a new
     * list.
     */
    private static List<CardInstance> copyDeck(List<CardInstance> source) {
        List<CardInstance> copy = new ArrayList<>();
        for (CardInstance card : source == null ? List.<CardInstance>of() : source) {
            copy.add(card.copyForBattle());
        }
        return copy;
    }

    /**
     * MAP is the voting phase in which snapshots offer node choices; REWARD is the phase that
     * waits on pendingRewardPlayers.
     */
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
         * Normalizes inputs: layers and steps below 1 become 1 (for example towerLayer 0 becomes
         * 1), a null room type becomes BATTLE, a null or blank template becomes stone_arena, and
         * allowed room ids become an immutable copy.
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

    /**
     * Null inputs become an empty immutable type list and an empty group key, so callers never see
     * null fields.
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

    private record ResolvedMonsterGroup(
            String poolId,
            DeveloperMonsterPoolDefinition.MonsterGroup group,
            List<EntityType<? extends Mob>> types
    ) {
        private ResolvedMonsterGroup {
            poolId = poolId == null ? "" : poolId;
            types = List.copyOf(types == null ? List.of() : types);
        }

        /**
         * A missing group weighs 0.
         */
        private int weight() {
            return group == null ? 0 : group.weight();
        }
    }

    /**
     * Persists the generated build areas and a single flag for idle cleanup. Every mutator calls
     * setDirty only when something actually changed, so unchanged data is not rewritten.
     */
    private static final class TowerGenerationAreasData extends SavedData {
        /**
         * The third Factory argument, the data-fixer type, is null.
         */
        private static final Factory<TowerGenerationAreasData> FACTORY = new Factory<>(
                TowerGenerationAreasData::new,
                TowerGenerationAreasData::load,
                null
        );

        /**
         * A LinkedHashSet keeps insertion order and drops duplicates, since record equality
         * compares all six coordinates.
         */
        private final Set<GenerationArea> areas = new LinkedHashSet<>();
        private boolean legacyIdleCleanupDone;

        /**
         * Tag type 10 is the NBT compound type, so getList returns only compound entries under
         * areas.
         */
        private static TowerGenerationAreasData load(CompoundTag tag, HolderLookup.Provider registries) {
            TowerGenerationAreasData data = new TowerGenerationAreasData();
            data.legacyIdleCleanupDone = tag.getBoolean("legacyIdleCleanupDone");
            ListTag list = tag.getList("areas", 10);
            for (int i = 0; i < list.size(); i++) {
                data.areas.add(GenerationArea.load(list.getCompound(i)));
            }
            return data;
        }

        private boolean legacyIdleCleanupDone() {
            return this.legacyIdleCleanupDone;
        }

        private void markLegacyIdleCleanupDone() {
            if (!this.legacyIdleCleanupDone) {
                this.legacyIdleCleanupDone = true;
                this.setDirty();
            }
        }

        /**
         * Returns an immutable snapshot, so callers can iterate while the set is changed.
         */
        private List<GenerationArea> areas() {
            return List.copyOf(this.areas);
        }

        private void add(GenerationArea area) {
            if (area != null && this.areas.add(area)) {
                this.setDirty();
            }
        }

        private void clear() {
            if (!this.areas.isEmpty()) {
                this.areas.clear();
                this.setDirty();
            }
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (GenerationArea area : this.areas) {
                list.add(area.save());
            }
            tag.put("areas", list);
            tag.putBoolean("legacyIdleCleanupDone", this.legacyIdleCleanupDone);
            return tag;
        }
    }

    /**
     * Coordinates are inclusive block corners with each min no greater than its max when built
     * through fromCorners.
     */
    private record GenerationArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Example: corners (5, 64, -3) and (2, 70, 1) give min (2, 64, -3) and max (5, 70, 1),
         * whichever order they are passed in.
         */
        private static GenerationArea fromCorners(BlockPos first, BlockPos second) {
            return new GenerationArea(
                    Math.min(first.getX(), second.getX()),
                    Math.min(first.getY(), second.getY()),
                    Math.min(first.getZ(), second.getZ()),
                    Math.max(first.getX(), second.getX()),
                    Math.max(first.getY(), second.getY()),
                    Math.max(first.getZ(), second.getZ())
            );
        }

        private static GenerationArea load(CompoundTag tag) {
            return new GenerationArea(
                    tag.getInt("minX"),
                    tag.getInt("minY"),
                    tag.getInt("minZ"),
                    tag.getInt("maxX"),
                    tag.getInt("maxY"),
                    tag.getInt("maxZ")
            );
        }

        /**
         * encapsulatingFullBlocks covers whole blocks, so the box reaches max + 1 on each axis; x
         * from 2 to 5 spans 2.0 to 6.0.
         */
        private AABB toAabb() {
            return AABB.encapsulatingFullBlocks(new BlockPos(this.minX, this.minY, this.minZ), new BlockPos(this.maxX, this.maxY, this.maxZ));
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("minX", this.minX);
            tag.putInt("minY", this.minY);
            tag.putInt("minZ", this.minZ);
            tag.putInt("maxX", this.maxX);
            tag.putInt("maxY", this.maxY);
            tag.putInt("maxZ", this.maxZ);
            return tag;
        }
    }
}
