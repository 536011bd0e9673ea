/*
 * Holds the state types behind a multi-room tower run. TowerRoute.create builds the route once
 * from a tower definition and a seed: it plans each layer, places each node on a map, links each
 * node to its planned successors and attaches an Encounter to it. TowerRun then walks that route
 * using currentLayer, completedInLayer and currentNodeId, and static counters give each run its
 * own route index and X strip. BlockBatchUpdate gathers changed blocks and sends one packet per
 * touched section on close. PortalContactState decides when a player has stepped clear of a
 * portal, and PendingTowerReward tracks which reward pages a player has claimed.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerRoutePlanner;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TowerRunManager {
    /**
     * Phases of a run; a new TowerRun starts in MAP.
     */
    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    /**
     * What playing a route node means: its position in the tower, the kind of room, the arena
     * template to build and the room ids it may draw from.
     */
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
         * Normalizes input so later code never sees null or zero. A null key becomes "", layer and
         * step numbers below 1 become 1, a null room type becomes BATTLE, a blank template becomes
         * "stone_arena", and allowedRoomIds is copied into an unmodifiable list so later edits to
         * the caller's list do not reach it.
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
     * Mutable state of one party's climb: the fixed route, per-player votes, health and campfire
     * or chest use, the current room's placement, and progress counters.
     */
    private static final class TowerRun {
        /**
         * Shared by every run and advanced by each constructor call, so runs get distinct route
         * indices and non-overlapping X strips.
         */
        private static int nextRouteIndex;
        private static int nextBaseX;

        private final UUID id;
        private final List<UUID> memberIds;
        private final TowerRoute route;
        private final DeveloperTowerDefinition towerDefinition;
        private final Random random;
        /**
         * Field initializers run before the constructor body, so the first run built gets index 0,
         * the next 1, and so on.
         */
        private final int routeIndex = nextRouteIndex++;
        private final int baseX;
        /**
         * Insertion order is kept, so iterating votes follows the order in which players voted.
         */
        private final Map<UUID, String> votes = new LinkedHashMap<>();
        private final Map<UUID, Float> towerHealth = new LinkedHashMap<>();
        private final Set<UUID> lifeFruitPlayers = new HashSet<>();
        private final Set<UUID> pendingRewardPlayers = new HashSet<>();
        private final Set<String> encounteredRoomGroups = new HashSet<>();
        private final List<LivingEntity> currentEnemies = new ArrayList<>();
        private String currentEncounteredGroupKey = "";
        private final List<BlockPos> campfirePositions = new ArrayList<>();
        private final Set<UUID> campfireHealedPlayers = new HashSet<>();
        private final Set<UUID> campfireForgePlayers = new HashSet<>();
        private final Set<UUID> campfireForgeCraftedPlayers = new HashSet<>();
        private final Set<UUID> campfireForgeCompletedPlayers = new HashSet<>();
        private final List<BlockPos> chestPositions = new ArrayList<>();
        private final Map<UUID, BlockPos> claimedChestPositions = new HashMap<>();
        private final Set<UUID> claimedChestPlayers = new HashSet<>();
        private final int totalRooms;
        private final float startingTowerHealth;
        private final float maxTowerHealth;
        private final boolean startedFromLobby;

        private TowerPhase phase = TowerPhase.MAP;
        private int completedRooms;
        private int currentLayer = 1;
        /**
         * Number of steps finished in the current layer; availableNodeIds compares it with the
         * stepInLayer of the current node.
         */
        private int completedInLayer;
        /**
         * Blank means no node has been chosen yet in this layer, which makes the step-1 nodes
         * selectable.
         */
        private String currentNodeId = "";
        private final List<String> completedNodeIds = new ArrayList<>();
        private Encounter selectedEncounter;
        private DeveloperRoomDefinition selectedRoom;
        private BlockPos roomOrigin;
        private BlockPos startOrigin;
        private Vec3 startSpawnPos;
        private Vec3 spawnPos;
        private Vec3 monsterSpawnPos;
        private float startSpawnYaw = 180F;
        private float spawnYaw = 180F;
        private float monsterSpawnYaw;
        private AABB triggerBox;

        /**
         * Reserves an X strip 288 blocks wide per room, starting at the current nextBaseX: a first
         * run with 5 rooms gets baseX 0 and the next run starts at 1440. Health starts full, and
         * the Random is seeded from the XOR of the two UUID halves, so the same run id always
         * yields the same random sequence.
         */
        private TowerRun(UUID id, List<UUID> memberIds, TowerRoute route, DeveloperTowerDefinition towerDefinition, boolean startedFromLobby) {
            this.id = id;
            this.memberIds = List.copyOf(memberIds);
            this.route = route;
            this.towerDefinition = towerDefinition;
            this.startedFromLobby = startedFromLobby;
            this.totalRooms = Math.max(1, route.totalSteps());
            this.baseX = nextBaseX;
            nextBaseX += 288 * totalRooms;
            this.maxTowerHealth = towerDefinition.maxHealth();
            this.startingTowerHealth = this.maxTowerHealth;
            this.random = new Random(id.getLeastSignificantBits() ^ id.getMostSignificantBits());
        }

        /**
         * Node ids the party may pick next. With every room done the list is empty. At the start
         * of a layer, or with no current node, it is every step-1 node of the layer. Otherwise it
         * is the current node's successors, but only when that node's step equals
         * completedInLayer, meaning the room it stands on is finished. With completedInLayer 2 and
         * current node "1_2_a", the result is that node's nextIds, such as "1_3_a" and "1_3_b".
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
            List<String> next = current.nextIds().stream()
                    .toList();
            return next.isEmpty() ? List.of() : next;
        }

        /**
         * Delegates to TowerRoute.layer, which clamps currentLayer into the route's layer range.
         */
        private TowerRoute.LayerRoute currentLayerRoute() {
            return route.layer(currentLayer);
        }

        /**
         * Filters the run-wide completion list down to ids that resolve to nodes of the current
         * layer, keeping the order in which they were completed.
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

    /**
     * Where a lobby room sits, where players appear and which way they face, and the box that
     * triggers entry.
     */
    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    /**
     * Collects changed block positions and, on close, sends one
     * ClientboundSectionBlocksUpdatePacket per touched section instead of one packet per block.
     * Because it is AutoCloseable it fits a try-with-resources block placed around the edits.
     */
    static final class BlockBatchUpdate implements AutoCloseable {
        private final ServerLevel level;
        /**
         * Key is the packed SectionPos long, and the value holds packed section-relative
         * positions, so repeated edits of one block collapse into one entry. The LinkedHashMap
         * sends sections in the order they were first touched.
         */
        private final Map<Long, ShortOpenHashSet> changedSections = new LinkedHashMap<>();
        private boolean closed;

        private BlockBatchUpdate(ServerLevel level) {
            this.level = level;
        }

        /**
         * Skips a null level, a null position or a position outside build height. asLong packs the
         * section coordinates, and sectionRelativePos packs the local x, y and z into a short.
         */
        private void record(BlockPos pos) {
            if (level == null || pos == null || level.isOutsideBuildHeight(pos)) {
                return;
            }
            changedSections
                    .computeIfAbsent(SectionPos.asLong(pos), ignored -> new ShortOpenHashSet())
                    .add(SectionPos.sectionRelativePos(pos));
        }

        /**
         * The closed flag is set before the emptiness check, so a second close never resends
         * anything.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (level == null || changedSections.isEmpty()) {
                return;
            }

            for (Map.Entry<Long, ShortOpenHashSet> entry : changedSections.entrySet()) {
                sendSectionUpdate(SectionPos.of(entry.getKey()), entry.getValue());
            }
        }

        /**
         * getChunkNow returns only an already loaded chunk, so sections of unloaded chunks are
         * dropped rather than loaded. The packet reads block states from the live section, so
         * clients receive the states as they are at close time, not at record time. The false
         * argument to getPlayers selects all players tracking the chunk, not only those at the
         * edge of their view.
         */
        private void sendSectionUpdate(SectionPos sectionPos, ShortSet positions) {
            if (sectionPos == null || positions == null || positions.isEmpty()) {
                return;
            }

            LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
            if (chunk == null) {
                return;
            }

            int sectionIndex = level.getSectionIndexFromSectionY(sectionPos.y());
            LevelChunkSection[] sections = chunk.getSections();
            // Guards against a section Y that lies outside this chunk's section array.
            if (sectionIndex < 0 || sectionIndex >= sections.length) {
                return;
            }

            ClientboundSectionBlocksUpdatePacket packet =
                    new ClientboundSectionBlocksUpdatePacket(sectionPos, positions, sections[sectionIndex]);
            ChunkPos chunkPos = new ChunkPos(sectionPos.x(), sectionPos.z());
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
        }
    }

    /**
     * Tracks whether a player who arrived at a portal, or is locked to one, has moved away from
     * it, so the portal does not fire again while they are still standing in it.
     */
    private static final class PortalContactState {
        private int outsideTicks;
        /**
         * Grace ticks before any contact is seen, so a player who has just arrived is not counted
         * as outside before the first contact registers.
         */
        private int bootstrapTicks = 8;
        private ResourceKey<Level> lastDimension;
        private BlockPos lockedPortalPos;
        private boolean observedContact;
        private boolean needsExit;

        private PortalContactState(ResourceKey<Level> lastDimension, BlockPos lockedPortalPos, boolean needsExit) {
            this.lastDimension = lastDimension;
            this.lockedPortalPos = lockedPortalPos == null ? null : lockedPortalPos.immutable();
            this.needsExit = needsExit;
        }

        /**
         * Starts in the needs-exit state, bound to a given dimension and portal block.
         */
        private static PortalContactState locked(ResourceKey<Level> dimension, BlockPos portalPos) {
            return new PortalContactState(dimension, portalPos, true);
        }

        private boolean needsExit() {
            return needsExit;
        }

        /**
         * Records fresh contact: moves the lock to the new block when one is given, ends the grace
         * period, clears the outside count and requires an exit again.
         */
        private void touch(ResourceKey<Level> dimension, BlockPos portalPos) {
            lastDimension = dimension;
            if (portalPos != null) {
                lockedPortalPos = portalPos.immutable();
            }
            observedContact = true;
            bootstrapTicks = 0;
            outsideTicks = 0;
            needsExit = true;
        }

        /**
         * Returns true once the player counts as clear of the portal. Without needsExit it returns
         * true at once. A dimension change resets the outside count, and touching the portal or
         * overlapping the locked block returns false. Before any contact, up to 8 grace ticks also
         * return false. Otherwise the outside count rises, and two ticks in a row away from the
         * portal are needed: the first returns false, the second true. tick itself never clears
         * needsExit.
         */
        private boolean tick(ServerPlayer player, ResourceKey<Level> dimension, boolean touching, BlockPos touchingPos) {
            if (!needsExit) {
                return true;
            }

            if (dimension != null && lastDimension != null && !dimension.equals(lastDimension)) {
                lastDimension = dimension;
                outsideTicks = 0;
            }

            if (touching) {
                observedContact = true;
                bootstrapTicks = 0;
                outsideTicks = 0;
                return false;
            }

            if (!observedContact && bootstrapTicks > 0) {
                bootstrapTicks--;
                outsideTicks = 0;
                return false;
            }

            if (intersectsLockedPortalBlock(player)) {
                outsideTicks = 0;
                return false;
            }

            outsideTicks++;
            return outsideTicks >= 2;
        }

        /**
         * The player's box is inflated by a tiny margin so that standing flush against a face of
         * the locked block still counts as touching it. new AABB(BlockPos) is that block's unit
         * cube.
         */
        private boolean intersectsLockedPortalBlock(ServerPlayer player) {
            return player != null
                    && lockedPortalPos != null
                    && player.getBoundingBox().inflate(0.00001D).intersects(new AABB(lockedPortalPos));
        }
    }

    /**
     * Read-only route for a whole tower: one LayerRoute per layer, plus the layer count and the
     * number of distinct steps across all layers.
     */
    private static final class TowerRoute {
        private final Map<Integer, LayerRoute> layers;
        private final int layerCount;
        private final int totalSteps;

        private TowerRoute(Map<Integer, LayerRoute> layers, int layerCount, int totalSteps) {
            this.layers = Map.copyOf(layers);
            this.layerCount = Math.max(1, layerCount);
            this.totalSteps = Math.max(1, totalSteps);
        }

        /**
         * One Random built from the seed is consumed layer after layer by the planner, so each
         * layer's plan also depends on the layers planned before it. A layer with no plan aborts
         * the build with IllegalStateException.
         */
        private static TowerRoute create(DeveloperTowerDefinition tower, long seed) {
            Random random = new Random(seed);
            int layerCount = Math.max(1, tower.layerCount());
            Map<Integer, LayerRoute> routes = new LinkedHashMap<>();
            // Runs across all layers, so the steps of layer 2 continue after the last absolute
            // step of layer 1.
            int absoluteStep = 0;
            for (int towerLayer = 1; towerLayer <= layerCount; towerLayer++) {
                DeveloperTowerLayerRule rule = tower.layerRule(towerLayer);
                int roomCount = Math.max(1, rule.roomCount());
                Map<String, MutableNode> mutableNodes = new LinkedHashMap<>();
                Map<String, Encounter> encounters = new LinkedHashMap<>();
                Optional<DeveloperTowerRoutePlanner.RoutePlan> plannedLayer = DeveloperTowerRoutePlanner.planLayer(rule, random);
                if (plannedLayer.isEmpty()) {
                    throw new IllegalStateException("Invalid tower route for layer " + towerLayer);
                }
                DeveloperTowerRoutePlanner.RoutePlan plan = plannedLayer.get();
                Map<Integer, List<DeveloperTowerRoutePlanner.PlannedNode>> nodesByStep = new LinkedHashMap<>();
                for (DeveloperTowerRoutePlanner.PlannedNode plannedNode : plan.nodes()) {
                    nodesByStep.computeIfAbsent(plannedNode.step(), ignored -> new ArrayList<>()).add(plannedNode);
                }
                // Computes the left X of each step's row on a 280-wide map. Spacing is 224/(n-1)
                // clamped to 62..96, and a hash-based jitter is applied. For 3 nodes: 224/2=112
                // becomes 96, width 192, base 140-96=44, jitter within ±min(14,(280-192)/5)=±14,
                // and the result is clamped to 16..72. A single node is centred at 140 with a
                // jitter of ±8.
                Map<Integer, Integer> stepAnchorX = new LinkedHashMap<>();
                for (int step = 1; step <= roomCount; step++) {
                    int stepNodeCount = Math.max(1, nodesByStep.getOrDefault(step, List.of()).size());
                    int spacing = stepNodeCount == 1 ? 0 : Math.max(62, Math.min(96, 224 / (stepNodeCount - 1)));
                    int width = Math.max(0, (stepNodeCount - 1) * spacing);
                    int baseStartX = 140 - width / 2;
                    int maxOffset = Math.max(0, Math.min(stepNodeCount == 1 ? 8 : 14, (280 - width) / 5));
                    int offsetSeed = Objects.hash(seed, towerLayer, step, stepNodeCount);
                    int offset = maxOffset == 0 ? 0 : Math.floorMod(offsetSeed, maxOffset * 2 + 1) - maxOffset;
                    int startX = Math.max(16, Math.min(264 - width, baseStartX + offset));
                    stepAnchorX.put(step, startX);
                }
                // Second pass. Each step gets an absolute number the first time it appears in plan
                // order, so all nodes of the same step share it.
                Map<Integer, String> nodeIdsByGlobalIndex = new HashMap<>();
                Map<Integer, Integer> absoluteStepsByStep = new HashMap<>();
                for (DeveloperTowerRoutePlanner.PlannedNode plannedNode : plan.nodes()) {
                    int stepInLayer = plannedNode.step();
                    Integer existingAbsolute = absoluteStepsByStep.get(stepInLayer);
                    Integer stepAbsolute = existingAbsolute;
                    if (stepAbsolute == null) {
                        absoluteStep++;
                        stepAbsolute = absoluteStep;
                        absoluteStepsByStep.put(stepInLayer, stepAbsolute);
                    }
                    DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(stepInLayer);
                    // Step 1 sits lowest on the map. With 4 rooms, step 1 gets y 28+3*68=232 and
                    // step 4 gets 28. A single-room layer uses 88.
                    int y = roomCount == 1 ? 88 : 28 + (roomCount - stepInLayer) * 68;
                    int startX = stepAnchorX.getOrDefault(stepInLayer, 140);
                    int spacing = nodesByStep.getOrDefault(stepInLayer, List.of()).size() <= 1
                            ? 0
                            : Math.max(62, Math.min(96, 224 / Math.max(1, nodesByStep.get(stepInLayer).size() - 1)));
                    // The id joins layer, step and a letter for the node's index in its step; the
                    // second node of layer 2, step 3 is "2_3_b".
                    String nodeId = towerLayer + "_" + stepInLayer + "_" + (char) ('a' + plannedNode.indexInStep());
                    nodeIdsByGlobalIndex.put(plannedNode.globalIndex(), nodeId);
                    mutableNodes.put(nodeId, new MutableNode(
                            nodeId,
                            towerLayer,
                            stepInLayer,
                            stepAbsolute,
                            plannedNode.roomType(),
                            startX + plannedNode.indexInStep() * spacing,
                            y
                    ));
                    encounters.put(nodeId, encounterFor(
                            rule,
                            stepRule,
                            nodeId,
                            towerLayer,
                            stepInLayer,
                            stepAbsolute,
                            layerCount,
                            plannedNode.roomType()
                    ));
                }
                // Links are made only after every id exists, so a node can point to nodes that
                // come later in the plan. Unknown successor indices are dropped, and duplicates
                // are removed while keeping first-seen order.
                for (DeveloperTowerRoutePlanner.PlannedNode plannedNode : plan.nodes()) {
                    String nodeId = nodeIdsByGlobalIndex.get(plannedNode.globalIndex());
                    MutableNode node = mutableNodes.get(nodeId);
                    if (node == null) {
                        continue;
                    }
                    List<String> stepIds = new ArrayList<>();
                    for (Integer nextGlobalIndex : plannedNode.nextGlobalIndices()) {
                        String nextId = nodeIdsByGlobalIndex.get(nextGlobalIndex);
                        if (nextId != null) {
                            stepIds.add(nextId);
                        }
                    }
                    node.nextIds = stepIds.stream().distinct().toList();
                }

                List<TowerRunSnapshot.Node> nodes = mutableNodes.values().stream()
                        .map(MutableNode::snapshot)
                        .toList();
                routes.put(towerLayer, new LayerRoute(towerLayer, rule.displayName(), roomCount, nodes, encounters));
            }

            // totalSteps counts distinct steps across all layers, and TowerRun uses it as
            // totalRooms.
            return new TowerRoute(routes, layerCount, Math.max(1, absoluteStep));
        }

        /**
         * Picks the arena template in a fixed order. CAMPFIRE always uses "campfire_circle". The
         * final step of the last layer uses "boss_sanctum". Otherwise layer 1 uses "stone_arena",
         * layer 2 "cross_hall" and deeper layers "pillar_vault". Allowed room ids come from the
         * step rule for this room type.
         */
        private static Encounter encounterFor(
                DeveloperTowerLayerRule rule,
                DeveloperTowerLayerRule.StepRule stepRule,
                String nodeId,
                int towerLayer,
                int stepInLayer,
                int absoluteStep,
                int layerCount,
                DeveloperRoomType roomType
        ) {
            String template = roomType == DeveloperRoomType.CAMPFIRE
                    ? "campfire_circle"
                    : towerLayer >= layerCount && stepInLayer >= rule.roomCount() ? "boss_sanctum"
                    : towerLayer <= 1 ? "stone_arena"
                    : towerLayer == 2 ? "cross_hall"
                    : "pillar_vault";
            return new Encounter(nodeId, towerLayer, stepInLayer, absoluteStep, roomType, template, stepRule.ruleFor(roomType).allowedRoomIds());
        }

        /**
         * Clamps the request into 1..layerCount, so with 3 layers both layer(0) and layer(99)
         * resolve to real layers 1 and 3. If that key is missing it falls back to layer 1, then to
         * any layer, then to an empty layer.
         */
        private LayerRoute layer(int layer) {
            return layers.getOrDefault(Math.max(1, Math.min(layer, layerCount)), layers.getOrDefault(1, layers.values().stream().findFirst().orElse(LayerRoute.empty())));
        }

        private int layerCount() {
            return layerCount;
        }

        private int totalSteps() {
            return totalSteps;
        }

        /**
         * Searches each layer in turn and returns null when no layer knows the id.
         */
        private Encounter encounter(String nodeId) {
            for (LayerRoute layer : layers.values()) {
                Encounter encounter = layer.encounter(nodeId);
                if (encounter != null) {
                    return encounter;
                }
            }
            return null;
        }

        private record LayerRoute(
                int layer,
                String displayName,
                int roomCount,
                List<TowerRunSnapshot.Node> nodes,
                Map<String, Encounter> encounters
        ) {
            /**
             * Clamps the numbers to at least 1, names a blank layer "Layer n", and copies the node
             * list and encounter map into unmodifiable collections.
             */
            private LayerRoute {
                layer = Math.max(1, layer);
                displayName = displayName == null || displayName.isBlank() ? "Layer " + layer : displayName;
                roomCount = Math.max(1, roomCount);
                nodes = List.copyOf(nodes == null ? List.of() : nodes);
                encounters = Map.copyOf(encounters == null ? Map.of() : encounters);
            }

            private static LayerRoute empty() {
                return new LayerRoute(1, "Layer 1", 1, List.of(), Map.of());
            }

            /**
             * Linear scan by id; returns null when the id is not in this layer.
             */
            private TowerRunSnapshot.Node node(String id) {
                return nodes.stream().filter(node -> node.id().equals(id)).findFirst().orElse(null);
            }

            private Encounter encounter(String nodeId) {
                return encounters.get(nodeId);
            }
        }

        /**
         * Build-time node whose nextIds can only be filled in after every node of the layer
         * exists, then frozen into a snapshot.
         */
        private static final class MutableNode {
            private final String id;
            private final int towerLayer;
            private final int stepInLayer;
            private final int absoluteStep;
            private final DeveloperRoomType roomType;
            private final int x;
            private final int y;
            private List<String> nextIds = new ArrayList<>();

            private MutableNode(String id, int towerLayer, int stepInLayer, int absoluteStep, DeveloperRoomType roomType, int x, int y) {
                this.id = id;
                this.towerLayer = towerLayer;
                this.stepInLayer = stepInLayer;
                this.absoluteStep = absoluteStep;
                this.roomType = roomType;
                this.x = x;
                this.y = y;
            }

            /**
             * The room type is passed on as its id, so a null roomType fails here.
             */
            private TowerRunSnapshot.Node snapshot() {
                return new TowerRunSnapshot.Node(id, towerLayer, stepInLayer, absoluteStep, roomType.id(), x, y, nextIds);
            }
        }
    }

    /**
     * Reward pages offered to one player after a run, with the indices of the pages already taken.
     */
    private static final class PendingTowerReward {
        private final UUID runId;
        private final UUID playerId;
        private final List<OpenRewardScreenPayload.RewardPage> pages;
        private final Set<Integer> claimedPages = new HashSet<>();

        private PendingTowerReward(UUID runId, UUID playerId, List<OpenRewardScreenPayload.RewardPage> pages) {
            this.runId = runId;
            this.playerId = playerId;
            this.pages = List.copyOf(pages);
        }

        private UUID runId() {
            return runId;
        }

        private UUID playerId() {
            return playerId;
        }

        /**
         * Returns null for an index outside the page list instead of throwing.
         */
        private OpenRewardScreenPayload.RewardPage page(int index) {
            return index >= 0 && index < pages.size() ? pages.get(index) : null;
        }

        private boolean claimed(int index) {
            return claimedPages.contains(index);
        }

        /**
         * The set ignores repeats, so claiming the same index twice does not raise the count.
         */
        private void claim(int index) {
            claimedPages.add(index);
        }

        /**
         * A reward with no pages is never all claimed. With 3 pages and claims {0, 2}, 2 < 3 gives
         * false.
         */
        private boolean allClaimed() {
            return !pages.isEmpty() && claimedPages.size() >= pages.size();
        }

        /**
         * Unclaimed pages in their original order, as a new list.
         */
        private List<OpenRewardScreenPayload.RewardPage> remainingPages() {
            List<OpenRewardScreenPayload.RewardPage> remaining = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                if (!claimedPages.contains(i)) {
                    remaining.add(pages.get(i));
                }
            }
            return remaining;
        }
    }

}
