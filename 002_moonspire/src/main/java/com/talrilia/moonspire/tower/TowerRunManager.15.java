package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperMonsterPoolDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.entity.MerchantEntity;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TowerRunManager {
    /**
     * Chunk keys (ChunkPos.asLong) that have a full resend queued but not yet sent. Every batch
     * shares this set, so overlapping batches queue only one resend per chunk. An entry is removed
     * only inside the queued task on the server thread, just before the chunk is sent.
     */
    private static final Set<Long> PENDING_CHUNK_LIGHT_REFRESHES = new HashSet<>();

    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private record Encounter(String key,
                             int towerLayer,
                             int stepInLayer,
                             int absoluteStep,
                             DeveloperRoomType roomType,
                             String roomTemplateKey,
                             List<String> allowedRoomIds) {
        /**
         * Normalizes loaded or partial data. A layer or step of 0 or less becomes 1, a missing
         * type becomes BATTLE, and a blank template becomes "stone_arena". allowedRoomIds becomes
         * an immutable copy, empty when null.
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

    private record PendingCharacterSelection(UUID id,
                                             LobbyPlacement lobby,
                                             List<UUID> memberIds,
                                             Map<UUID, String> playerNames,
                                             Map<UUID, String> selectedByPlayer,
                                             Set<UUID> confirmedPlayers) {
        /**
         * A missing id gets a fresh random one. The maps and set are copied into mutable
         * collections, so later edits don't reach the caller's collections, and the maps keep
         * insertion order. memberIds stays immutable.
         */
        private PendingCharacterSelection {
            id = id == null ? UUID.randomUUID() : id;
            memberIds = List.copyOf(memberIds == null ? List.of() : memberIds);
            playerNames = new LinkedHashMap<>(playerNames == null ? Map.of() : playerNames);
            selectedByPlayer = new LinkedHashMap<>(selectedByPlayer == null ? Map.of() : selectedByPlayer);
            confirmedPlayers = new HashSet<>(confirmedPlayers == null ? Set.of() : confirmedPlayers);
        }
    }

    private record PendingRoomGeneration(String nodeId) {
        private PendingRoomGeneration {
            nodeId = nodeId == null ? "" : nodeId;
        }
    }

    private record PendingGeneratedArea(String kind,
                                        long generatedTick,
                                        int stableTicks,
                                        boolean openScreen,
                                        BlockBatchUpdate.GeneratedAreaStats stats,
                                        int targetPlayerCount) {
        private static final String START_ROOM = "start_room";
        private static final String ROUTE_ROOM = "route_room";

        private PendingGeneratedArea {
            stats = stats == null ? BlockBatchUpdate.GeneratedAreaStats.empty() : stats;
            targetPlayerCount = Math.max(0, targetPlayerCount);
        }

        /**
         * A negative stableTicks counts as 0, which makes the area ready on the tick it was
         * generated. For example, generatedTick 100 with stableTicks 5 becomes ready at tick 105.
         */
        private boolean ready(long currentTick) {
            return currentTick - generatedTick >= Math.max(0, stableTicks);
        }

        private String statsSummary() {
            return stats.summary() + " players=" + targetPlayerCount;
        }
    }

    private record ResolvedMonsterGroup(String poolId,
                                        DeveloperMonsterPoolDefinition.MonsterGroup group,
                                        List<EntityType<? extends Mob>> types) {
        private ResolvedMonsterGroup {
            poolId = poolId == null ? "" : poolId;
            types = List.copyOf(types == null ? List.of() : types);
        }

        /**
         * Without a group the weight is 0.
         */
        private int weight() {
            return group == null ? 0 : group.weight();
        }
    }

    private static final class PlayerShopState {
        private final List<ShopCardOffer> cards = new ArrayList<>();
        private final List<ShopItemOffer> relics = new ArrayList<>();
        private final List<ShopItemOffer> consumables = new ArrayList<>();
        private final List<ShopItemOffer> materials = new ArrayList<>();
        private final int removalPrice;
        private boolean removalUsed;

        private PlayerShopState(int removalPrice) {
            this.removalPrice = Math.max(0, removalPrice);
        }

        /**
         * Returns the first offer added for the slot, or null if there is none. Slots are not
         * checked for uniqueness.
         */
        private ShopCardOffer card(int slot) {
            return cards.stream().filter(offer -> offer.slot == slot).findFirst().orElse(null);
        }
    }

    private static final class ShopCardOffer {
        private final int slot;
        private final CardInstance card;
        private final int price;
        private boolean sold;

        private ShopCardOffer(int slot, CardInstance card, int price, boolean sold) {
            this.slot = Math.max(0, slot);
            // A null card is replaced by a placeholder monster card, so card is never null.
            this.card = card == null ? CardInstance.simpleMonsterCard("", 0, 0, 0) : card;
            this.price = Math.max(0, price);
            this.sold = sold;
        }
    }

    private static final class ShopItemOffer {
        private final int slot;
        private final String id;
        private final int amount;
        private final int price;
        private boolean sold;

        private ShopItemOffer(int slot, String id, int amount, int price, boolean sold) {
            this.slot = Math.max(0, slot);
            // The id is trimmed and never null. amount is at least 1 and price is never negative.
            this.id = id == null ? "" : id.trim();
            this.amount = Math.max(1, amount);
            this.price = Math.max(0, price);
            this.sold = sold;
        }
    }

    private record GenerationArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Puts any two corners into min/max order, so corner order doesn't matter. Because of
         * this, the same box given with its corners swapped is equal as a record, and the
         * LinkedHashSet keeps it once.
         */
        private static GenerationArea fromCorners(BlockPos a, BlockPos b) {
            return new GenerationArea(
                    Math.min(a.getX(), b.getX()),
                    Math.min(a.getY(), b.getY()),
                    Math.min(a.getZ(), b.getZ()),
                    Math.max(a.getX(), b.getX()),
                    Math.max(a.getY(), b.getY()),
                    Math.max(a.getZ(), b.getZ()));
        }

        private static GenerationArea load(CompoundTag tag) {
            return new GenerationArea(
                    tag.getInt("minX"),
                    tag.getInt("minY"),
                    tag.getInt("minZ"),
                    tag.getInt("maxX"),
                    tag.getInt("maxY"),
                    tag.getInt("maxZ"));
        }

        private AABB toAabb() {
            // The box covers whole blocks, both ends included. For example, min 0 and max 2 on an
            // axis give a box from 0 to 3.
            return AABB.encapsulatingFullBlocks(
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ));
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("minX", minX);
            tag.putInt("minY", minY);
            tag.putInt("minZ", minZ);
            tag.putInt("maxX", maxX);
            tag.putInt("maxY", maxY);
            tag.putInt("maxZ", maxZ);
            return tag;
        }
    }

    private static final class TowerGenerationAreasData extends SavedData {
        private static final SavedData.Factory<TowerGenerationAreasData> FACTORY =
                new SavedData.Factory<>(TowerGenerationAreasData::new, TowerGenerationAreasData::load, null);

        private final Set<GenerationArea> areas = new LinkedHashSet<>();
        private boolean legacyIdleCleanupDone;
        private int maxRememberedSteps;
        private int maxRememberedSlots;

        private static TowerGenerationAreasData load(CompoundTag tag, HolderLookup.Provider provider) {
            TowerGenerationAreasData data = new TowerGenerationAreasData();
            // Missing keys read as false or 0, so older saves load with cleanup not done and no
            // remembered shape.
            data.legacyIdleCleanupDone = tag.getBoolean("legacyIdleCleanupDone");
            data.maxRememberedSteps = Math.max(0, tag.getInt("maxRememberedSteps"));
            data.maxRememberedSlots = Math.max(0, tag.getInt("maxRememberedSlots"));
            // Type 10 is the NBT compound tag type, so only compound entries are read. A missing
            // list reads as empty.
            ListTag areaTags = tag.getList("areas", 10);
            for (int i = 0; i < areaTags.size(); i++) {
                data.areas.add(GenerationArea.load(areaTags.getCompound(i)));
            }
            return data;
        }

        private boolean legacyIdleCleanupDone() {
            return legacyIdleCleanupDone;
        }

        private void markLegacyIdleCleanupDone() {
            if (!legacyIdleCleanupDone) {
                legacyIdleCleanupDone = true;
                setDirty();
            }
        }

        private List<GenerationArea> areas() {
            return List.copyOf(areas);
        }

        private int maxRememberedSteps() {
            return maxRememberedSteps;
        }

        private int maxRememberedSlots() {
            return maxRememberedSlots;
        }

        /**
         * High-water mark: both values only grow, and the data is marked dirty only when one of
         * them does. For example, stored 5/3 with a call of (4, 6) becomes 5/6 and is marked
         * dirty; (4, 2) changes nothing.
         */
        private void rememberShape(int steps, int slots) {
            int nextSteps = Math.max(0, steps);
            int nextSlots = Math.max(0, slots);
            if (nextSteps <= maxRememberedSteps && nextSlots <= maxRememberedSlots) {
                return;
            }
            maxRememberedSteps = Math.max(maxRememberedSteps, nextSteps);
            maxRememberedSlots = Math.max(maxRememberedSlots, nextSlots);
            setDirty();
        }

        /**
         * Set.add returns false for an equal area already present, so duplicates neither grow the
         * set nor mark it dirty.
         */
        private void add(GenerationArea area) {
            if (area != null && areas.add(area)) {
                setDirty();
            }
        }

        private void clear() {
            if (!areas.isEmpty()) {
                areas.clear();
                setDirty();
            }
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag areaTags = new ListTag();
            for (GenerationArea area : areas) {
                areaTags.add(area.save());
            }
            tag.put("areas", areaTags);
            tag.putBoolean("legacyIdleCleanupDone", legacyIdleCleanupDone);
            tag.putInt("maxRememberedSteps", maxRememberedSteps);
            tag.putInt("maxRememberedSlots", maxRememberedSlots);
            return tag;
        }
    }

    static final class BlockBatchUpdate implements AutoCloseable {
        private final ServerLevel level;
        private final Map<Long, ShortOpenHashSet> changedSections = new LinkedHashMap<>();
        private boolean closed;

        private BlockBatchUpdate(ServerLevel level) {
            this.level = level;
        }

        private void record(BlockPos pos) {
            if (level == null || pos == null || level.isOutsideBuildHeight(pos)) {
                return;
            }
            // sectionRelativePos packs the local x/y/z into one short, so recording the same block
            // twice keeps a single entry. Positions outside build height are dropped because no
            // section exists for them.
            changedSections.computeIfAbsent(SectionPos.asLong(pos), ignored -> new ShortOpenHashSet())
                    .add(SectionPos.sectionRelativePos(pos));
        }

        /**
         * Counts distinct changed positions per section, not the number of record calls. Chunks
         * are counted once each, even when several of their sections changed.
         */
        GeneratedAreaStats stats() {
            if (changedSections.isEmpty()) {
                return GeneratedAreaStats.empty();
            }
            int changedBlocks = 0;
            Set<Long> chunks = new HashSet<>();
            for (var entry : changedSections.entrySet()) {
                changedBlocks += entry.getValue().size();
                SectionPos section = SectionPos.of(entry.getKey());
                chunks.add(ChunkPos.asLong(section.x(), section.z()));
            }
            return new GeneratedAreaStats(changedSections.size(), chunks.size(), changedBlocks);
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // closed is set before this early return, so a second close never resends, even when
            // the first one had nothing to send.
            if (level == null || changedSections.isEmpty()) {
                return;
            }

            // Section updates go out first so clients see the new blocks at once. The full chunk
            // resend comes later, after pending light work, and carries the updated lighting.
            for (var entry : changedSections.entrySet()) {
                sendSectionUpdate(SectionPos.of(entry.getKey()), entry.getValue());
            }
            for (long chunkKey : changedChunkPositions()) {
                scheduleChunkWithLightRefresh(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            }
        }

        private Set<Long> changedChunkPositions() {
            Set<Long> chunks = new HashSet<>();
            for (long sectionKey : changedSections.keySet()) {
                SectionPos section = SectionPos.of(sectionKey);
                chunks.add(ChunkPos.asLong(section.x(), section.z()));
            }
            return chunks;
        }

        private void sendSectionUpdate(SectionPos sectionPos, ShortSet positions) {
            if (sectionPos == null || positions == null || positions.isEmpty()) {
                return;
            }
            LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
            if (chunk == null) {
                return;
            }
            // Sections outside the chunk's section array, such as positions above or below the
            // build range, are skipped.
            int sectionIndex = level.getSectionIndexFromSectionY(sectionPos.y());
            LevelChunkSection[] sections = chunk.getSections();
            if (sectionIndex < 0 || sectionIndex >= sections.length) {
                return;
            }
            ClientboundSectionBlocksUpdatePacket packet =
                    new ClientboundSectionBlocksUpdatePacket(sectionPos, positions, sections[sectionIndex]);
            net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(sectionPos.x(), sectionPos.z());
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
        }

        // Resends the whole chunk once its pending light updates have finished, at most once per chunk at a time.
        private void scheduleChunkWithLightRefresh(int chunkX, int chunkZ) {
            MinecraftServer server = level.getServer();
            if (server == null) {
                return;
            }
            long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
            if (!PENDING_CHUNK_LIGHT_REFRESHES.add(chunkKey)) {
                return;
            }
            level.getChunkSource().getLightEngine().waitForPendingTasks(chunkX, chunkZ)
                    .thenRun(() -> server.execute(() -> {
                        PENDING_CHUNK_LIGHT_REFRESHES.remove(chunkKey);
                        sendChunkWithLightRefresh(chunkX, chunkZ);
                    }));
        }

        private void sendChunkWithLightRefresh(int chunkX, int chunkZ) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (chunk == null) {
                return;
            }
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk,
                    level.getChunkSource().getLightEngine(),
                    null,
                    null);
            net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(chunkX, chunkZ);
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
        }

        record GeneratedAreaStats(int sections, int chunks, int blocks) {
            GeneratedAreaStats {
                sections = Math.max(0, sections);
                chunks = Math.max(0, chunks);
                blocks = Math.max(0, blocks);
            }

            private static GeneratedAreaStats empty() {
                return new GeneratedAreaStats(0, 0, 0);
            }

            /**
             * Sums each field, so a chunk touched by both batches is counted twice in chunks.
             */
            private GeneratedAreaStats plus(GeneratedAreaStats other) {
                if (other == null) {
                    return this;
                }
                return new GeneratedAreaStats(
                        sections + other.sections(),
                        chunks + other.chunks(),
                        blocks + other.blocks());
            }

            private String summary() {
                return "sections=" + sections
                        + " chunks=" + chunks
                        + " blocks=" + blocks;
            }
        }
    }

    private static final class TowerRun {
        /**
         * These counters are static, shared by every run and not saved. Each run takes the next
         * index, and its baseX is the sum of the widths of the runs created before it. For
         * example, widths 64 and 96 give baseX 0, 64 and 160.
         */
        private static int nextRouteIndex;
        private static int nextBaseX;

        private final UUID id;
        private final List<UUID> memberIds;
        private final TowerRoute route;
        private final DeveloperTowerDefinition towerDefinition;
        private final Map<UUID, String> characterIds = new LinkedHashMap<>();
        private final Map<UUID, DeveloperCharacterDefinition> characterDefinitions = new LinkedHashMap<>();
        private final Map<UUID, Float> characterMaxHealths = new LinkedHashMap<>();
        private final Random random;
        private final int routeIndex;
        private final int baseX;
        private final int totalRooms;
        private final boolean startedFromLobby;
        private final Map<UUID, String> votes = new LinkedHashMap<>();
        private final Map<UUID, Float> towerHealth = new LinkedHashMap<>();
        private final Map<UUID, Integer> gold = new LinkedHashMap<>();
        private final Set<UUID> lifeFruitPlayers = new HashSet<>();
        private final Set<UUID> pendingRewardPlayers = new HashSet<>();
        private final Set<String> encounteredRoomGroups = new HashSet<>();
        private final List<LivingEntity> currentEnemies = new ArrayList<>();
        private final List<MerchantEntity> currentMerchants = new ArrayList<>();
        private final Set<UUID> currentMerchantIds = new HashSet<>();
        private String currentEncounteredGroupKey = "";
        private final List<BlockPos> campfirePositions = new ArrayList<>();
        private final Set<UUID> campfireHealedPlayers = new HashSet<>();
        private final Set<UUID> campfireForgePlayers = new HashSet<>();
        private final Set<UUID> campfireForgeCraftedPlayers = new HashSet<>();
        private final Set<UUID> campfireForgeCompletedPlayers = new HashSet<>();
        private final Map<UUID, List<CardEnchantment>> towerEnchantOptions = new HashMap<>();
        private final List<BlockPos> chestPositions = new ArrayList<>();
        private final Map<UUID, BlockPos> claimedChestPositions = new HashMap<>();
        private final Set<UUID> claimedChestPlayers = new HashSet<>();
        private final List<Vec3> merchantSpawnPositions = new ArrayList<>();
        private final Map<UUID, PlayerShopState> shopStates = new HashMap<>();
        private final Set<UUID> shopLeftPlayers = new HashSet<>();
        private final Map<UUID, Integer> cardRemovalCounts = new HashMap<>();
        private final List<GenerationArea> completedRoomCleanupAreas = new ArrayList<>();

        private TowerPhase phase = TowerPhase.MAP;
        private int completedRooms;
        private int currentLayer = 1;
        private int completedInLayer;
        private String currentNodeId = "";
        private final List<String> completedNodeIds = new ArrayList<>();
        private Encounter selectedEncounter;
        private DeveloperRoomDefinition selectedRoom;
        private BlockPos roomOrigin;
        private BlockPos startOrigin;
        private Vec3 startSpawnPos;
        private Vec3 spawnPos;
        private Vec3 monsterSpawnPos;
        /**
         * Yaw 180 faces north and yaw 0 faces south, so by default players and monsters face
         * opposite directions.
         */
        private float startSpawnYaw = 180.0F;
        private float spawnYaw = 180.0F;
        private float monsterSpawnYaw = 0.0F;
        private AABB triggerBox;
        private PendingGeneratedArea pendingArea;
        private PendingRoomGeneration pendingRoomGeneration;

        private TowerRun(UUID id,
                         List<UUID> memberIds,
                         TowerRoute route,
                         DeveloperTowerDefinition towerDefinition,
                         Map<UUID, DeveloperCharacterDefinition> characters,
                         boolean startedFromLobby) {
            this.id = id;
            this.memberIds = List.copyOf(memberIds);
            this.route = route;
            this.towerDefinition = towerDefinition;
            this.startedFromLobby = startedFromLobby;
            this.routeIndex = nextRouteIndex++;
            // A route with no steps still counts as one room, so the completion check in
            // availableNodeIds never compares against 0.
            this.totalRooms = Math.max(1, route.totalSteps());
            this.baseX = nextBaseX;
            nextBaseX += runSectionWidth(route);
            for (UUID memberId : this.memberIds) {
                // Members with no chosen character, or with a null map, get the default
                // definition. All three maps are filled in memberIds order.
                DeveloperCharacterDefinition character = characters == null ? null : characters.get(memberId);
                if (character == null) {
                    character = DeveloperDataManager.defaultCharacterDefinition();
                }
                characterIds.put(memberId, character.id());
                characterDefinitions.put(memberId, character);
                characterMaxHealths.put(memberId, character.maxHealth());
            }
            // The seed comes only from the run id (the two halves XORed), so the same id always
            // gives the same random sequence.
            this.random = new Random(id.getLeastSignificantBits() ^ id.getMostSignificantBits());
        }

        /**
         * Unknown or null players fall back to the default definition, so callers never get null.
         */
        private DeveloperCharacterDefinition character(UUID playerId) {
            if (playerId != null) {
                DeveloperCharacterDefinition character = characterDefinitions.get(playerId);
                if (character != null) {
                    return character;
                }
            }
            return DeveloperDataManager.defaultCharacterDefinition();
        }

        /**
         * Returns no nodes once every room is done. At the start of a layer, meaning no room
         * completed or no current node, it offers that layer's step-1 nodes. Otherwise it returns
         * the current node's next ids, but only while that node's step equals completedInLayer;
         * any mismatch returns an empty list.
         */
        private List<String> availableNodeIds() {
            if (completedRooms >= totalRooms) {
                return List.of();
            }
            TowerRoute.LayerRoute layerRoute = currentLayerRoute();
            if (completedInLayer == 0 || currentNodeId.isBlank()) {
                return layerRoute.nodes().stream()
                        .filter(node -> node.stepInLayer() == 1)
                        .map(TowerRunSnapshot.Node::id)
                        .toList();
            }
            TowerRunSnapshot.Node current = layerRoute.node(currentNodeId);
            if (current == null || current.stepInLayer() != completedInLayer) {
                return List.of();
            }
            List<String> next = current.nextIds().stream().toList();
            return next.isEmpty() ? List.of() : next;
        }

        private TowerRoute.LayerRoute currentLayerRoute() {
            return route.layer(currentLayer);
        }

        /**
         * Keeps only completed ids that resolve in the current layer's route and belong to the
         * current layer, in completion order.
         */
        private List<String> completedNodeIdsInCurrentLayer() {
            TowerRoute.LayerRoute layerRoute = currentLayerRoute();
            return completedNodeIds.stream()
                    .map(layerRoute::node)
                    .filter(node -> node != null && node.towerLayer() == currentLayer)
                    .map(TowerRunSnapshot.Node::id)
                    .toList();
        }
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }
}
