package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerRoutePlanner;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class TowerRunManager {

    private record Encounter(String key, int towerLayer, int stepInLayer, int absoluteStep, DeveloperRoomType roomType, String roomTemplateKey, List<String> allowedRoomIds) {
        private Encounter {
            key = key == null ? "" : key;
            towerLayer = Math.max(1, towerLayer);
            stepInLayer = Math.max(1, stepInLayer);
            absoluteStep = Math.max(1, absoluteStep);
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            roomTemplateKey = roomTemplateKey != null && !roomTemplateKey.isBlank() ? roomTemplateKey : "stone_arena";
            // The list is copied, so later changes to the caller's list do not reach the
            // encounter.
            allowedRoomIds = List.copyOf(allowedRoomIds == null ? List.of() : allowedRoomIds);
        }
    }

    /**
     * Tracks whether a player has stepped clear of a portal after touching it, so the portal does
     * not fire again while they stand in it.
     */
    private static final class PortalContactState {
        private ResourceKey<Level> lastDimension;
        private BlockPos lockedPortalPos;
        private int outsideTicks;
        private int bootstrapTicks = 8;
        private boolean observedContact;
        private boolean needsExit;

        private PortalContactState(ResourceKey<Level> lastDimension, BlockPos lockedPortalPos, boolean needsExit) {
            this.lastDimension = lastDimension;
            this.lockedPortalPos = lockedPortalPos == null ? null : lockedPortalPos.immutable();
            this.needsExit = needsExit;
        }

        private static PortalContactState locked(ResourceKey<Level> dimension, BlockPos portalPos) {
            return new PortalContactState(dimension, portalPos, true);
        }

        private boolean needsExit() {
            return this.needsExit;
        }

        /**
         * Any contact re-arms the exit requirement and ends the grace period.
         */
        private void touch(ResourceKey<Level> dimension, BlockPos portalPos) {
            this.lastDimension = dimension;
            if (portalPos != null) {
                this.lockedPortalPos = portalPos.immutable();
            }
            this.observedContact = true;
            this.bootstrapTicks = 0;
            this.outsideTicks = 0;
            this.needsExit = true;
        }

        // Returns true once the player has been clear of the portal long enough to count as having left it.
        private boolean tick(ServerPlayer player, ResourceKey<Level> dimension, boolean touching, BlockPos touchingPos) {
            if (!this.needsExit) {
                return true;
            }
            // Changing dimension restarts the clear-tick count.
            if (dimension != null && this.lastDimension != null && !dimension.equals(this.lastDimension)) {
                this.lastDimension = dimension;
                this.outsideTicks = 0;
            }
            if (touching) {
                this.observedContact = true;
                this.bootstrapTicks = 0;
                this.outsideTicks = 0;
                return false;
            }
            // Until contact has been seen, the first 8 clear ticks after creation are not counted
            // as being outside.
            if (!this.observedContact && this.bootstrapTicks > 0) {
                this.bootstrapTicks--;
                this.outsideTicks = 0;
                return false;
            }
            // The tiny inflation makes a box that only touches a face of the locked portal block
            // still count as inside it.
            if (this.intersectsLockedPortalBlock(player)) {
                this.outsideTicks = 0;
                return false;
            }
            this.outsideTicks++;
            // Two clear ticks in a row are needed before the exit counts.
            return this.outsideTicks >= 2;
        }

        private boolean intersectsLockedPortalBlock(ServerPlayer player) {
            return player != null
                    && this.lockedPortalPos != null
                    && player.getBoundingBox().inflate(1.0E-5D).intersects(new net.minecraft.world.phys.AABB(this.lockedPortalPos));
        }
    }

    private static final class TowerRoute {
        private final Map<Integer, LayerRoute> layers;
        private final int layerCount;
        private final int totalSteps;

        private TowerRoute(Map<Integer, LayerRoute> layers, int layerCount, int totalSteps) {
            // Map.copyOf does not keep insertion order, so anything that needs layer order
            // iterates by layer number instead of over values().
            this.layers = Map.copyOf(layers);
            this.layerCount = Math.max(1, layerCount);
            this.totalSteps = Math.max(1, totalSteps);
        }

        private static TowerRoute create(DeveloperTowerDefinition tower, long seed) {
            // One Random is shared by every layer in order, so the same seed and definition
            // rebuild the same route only if layers are planned in this same order.
            Random random = new Random(seed);
            int layerCount = Math.max(1, tower.layerCount());
            Map<Integer, LayerRoute> routes = new LinkedHashMap<>();
            int absoluteStep = 0;
            for (int layer = 1; layer <= layerCount; layer++) {
                DeveloperTowerLayerRule rule = tower.layerRule(layer);
                int roomCount = Math.max(1, rule.roomCount());
                Map<String, MutableNode> mutableNodes = new LinkedHashMap<>();
                Map<String, Encounter> encounters = new LinkedHashMap<>();
                var plannedLayer = DeveloperTowerRoutePlanner.planLayer(rule, random);
                if (plannedLayer.isEmpty()) {
                    // A layer the planner cannot build aborts the whole route instead of leaving a
                    // gap.
                    throw new IllegalStateException("Invalid tower route for layer " + layer);
                }
                var plan = plannedLayer.get();
                Map<Integer, List<DeveloperTowerRoutePlanner.PlannedNode>> nodesByStep = new LinkedHashMap<>();
                for (var plannedNode : plan.nodes()) {
                    nodesByStep.computeIfAbsent(plannedNode.step(), ignored -> new ArrayList<>()).add(plannedNode);
                }
                // Horizontal start position of each step's row, centred with a small seeded jitter.
                Map<Integer, Integer> stepAnchorX = new LinkedHashMap<>();
                for (int step = 1; step <= roomCount; step++) {
                    int stepNodeCount = Math.max(1, nodesByStep.getOrDefault(step, List.of()).size());
                    // Gaps between nodes on a row are kept between 62 and 96. Three nodes give
                    // 224/2 = 112, clamped to 96; five nodes give 224/4 = 56, raised to 62.
                    int spacing = stepNodeCount == 1 ? 0 : Math.max(62, Math.min(96, 224 / (stepNodeCount - 1)));
                    int width = Math.max(0, (stepNodeCount - 1) * spacing);
                    int baseStartX = 140 - width / 2;
                    // Jitter is at most 8 for a lone node and 14 otherwise, and shrinks as the row
                    // gets wider. Five nodes at 62 give width 248, so (280 - 248) / 5 = 6.
                    int maxOffset = Math.max(0, Math.min(stepNodeCount == 1 ? 8 : 14, (280 - width) / 5));
                    // The offset depends only on seed, layer, step and node count, so a rebuilt
                    // route gets the same jitter.
                    int offsetSeed = Objects.hash(seed, layer, step, stepNodeCount);
                    // floorMod keeps the jitter in the range -maxOffset to +maxOffset even for a
                    // negative hash. With maxOffset 14 the modulus is 29, so 0..28 minus 14 gives
                    // -14..14.
                    int offset = maxOffset == 0 ? 0 : Math.floorMod(offsetSeed, maxOffset * 2 + 1) - maxOffset;
                    // Keeps the row between 16 and 264. When a row is wider than 248 the upper
                    // bound falls below 16, and the left edge of 16 wins.
                    int startX = Math.max(16, Math.min(264 - width, baseStartX + offset));
                    stepAnchorX.put(step, startX);
                }
                Map<Integer, String> nodeIdsByGlobalIndex = new HashMap<>();
                Map<Integer, Integer> absoluteStepsByStep = new HashMap<>();
                for (var plannedNode : plan.nodes()) {
                    int stepInLayer = plannedNode.step();
                    Integer existingAbsolute = absoluteStepsByStep.get(stepInLayer);
                    int stepAbsolute;
                    if (existingAbsolute == null) {
                        // Absolute steps run on across layers. The first node seen for a step gets
                        // the next number and later nodes of that step reuse it, so numbering
                        // follows the order steps first appear in the plan.
                        stepAbsolute = ++absoluteStep;
                        absoluteStepsByStep.put(stepInLayer, stepAbsolute);
                    } else {
                        stepAbsolute = existingAbsolute;
                    }
                    DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(stepInLayer);
                    // Later steps sit higher on screen. With 4 rooms, step 1 is at y 232 and step
                    // 4 at y 28; a single room is placed at 88.
                    int y = roomCount == 1 ? 88 : 28 + (roomCount - stepInLayer) * 68;
                    // A step beyond roomCount has no anchor and falls back to the centre, 140.
                    int startX = stepAnchorX.getOrDefault(stepInLayer, 140);
                    // This must match the spacing formula used for stepAnchorX, or nodes drift
                    // away from the anchor computed for their row.
                    int spacing = nodesByStep.getOrDefault(stepInLayer, List.of()).size() <= 1
                            ? 0
                            : Math.max(62, Math.min(96, 224 / Math.max(1, nodesByStep.get(stepInLayer).size() - 1)));
                    String nodeId = layer + "_" + stepInLayer + "_" + (char) ('a' + plannedNode.indexInStep());
                    nodeIdsByGlobalIndex.put(plannedNode.globalIndex(), nodeId);
                    mutableNodes.put(nodeId, new MutableNode(nodeId, layer, stepInLayer, stepAbsolute, plannedNode.roomType(), startX + plannedNode.indexInStep() * spacing, y));
                    encounters.put(nodeId, encounterFor(rule, stepRule, nodeId, layer, stepInLayer, stepAbsolute, layerCount, plannedNode.roomType()));
                }
                // Links are resolved in a second pass because a node's next indices can point to
                // nodes created after it. Unknown indices are dropped and duplicates removed,
                // keeping the first order.
                for (var plannedNode : plan.nodes()) {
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
                routes.put(layer, new LayerRoute(layer, rule.displayName(), roomCount, nodes, encounters));
            }
            // Counts distinct steps over all layers, at least 1.
            return new TowerRoute(routes, layerCount, Math.max(1, absoluteStep));
        }

        private static Encounter encounterFor(DeveloperTowerLayerRule rule, DeveloperTowerLayerRule.StepRule stepRule, String nodeId, int layer, int stepInLayer, int absoluteStep, int layerCount, DeveloperRoomType roomType) {
            // A campfire takes precedence even on the final step; otherwise the last step of the
            // last layer gets the boss room.
            String template = roomType == DeveloperRoomType.CAMPFIRE
                    ? "campfire_circle"
                    : layer >= layerCount && stepInLayer >= rule.roomCount()
                            ? "boss_sanctum"
                            : layer <= 1
                                    ? "stone_arena"
                                    : layer == 2 ? "cross_hall" : "pillar_vault";
            return new Encounter(nodeId, layer, stepInLayer, absoluteStep, roomType, template, stepRule.ruleFor(roomType).allowedRoomIds());
        }

        private LayerRoute layer(int layer) {
            // Out-of-range layers are clamped, then fall back to layer 1, then any layer, then an
            // empty route.
            return this.layers.getOrDefault(Math.max(1, Math.min(layer, this.layerCount)), this.layers.getOrDefault(1, this.layers.values().stream().findFirst().orElse(LayerRoute.empty())));
        }

        private int layerCount() {
            return this.layerCount;
        }

        private int totalSteps() {
            return this.totalSteps;
        }

        private List<TowerRunSnapshot.Node> nodes() {
            List<TowerRunSnapshot.Node> result = new ArrayList<>();
            for (int layer = 1; layer <= this.layerCount; layer++) {
                LayerRoute route = this.layers.get(layer);
                if (route != null) {
                    result.addAll(route.nodes());
                }
            }
            return result;
        }

        private TowerRunSnapshot.Node node(String id) {
            if (id == null || id.isBlank()) {
                return null;
            }
            for (LayerRoute route : this.layers.values()) {
                TowerRunSnapshot.Node node = route.node(id);
                if (node != null) {
                    return node;
                }
            }
            return null;
        }

        private List<TowerRunSnapshot.Node> nodesForAbsoluteStep(int absoluteStep) {
            int step = Math.max(1, absoluteStep);
            return this.nodes().stream()
                    .filter(node -> node.absoluteStep() == step)
                    .toList();
        }

        private int slotInAbsoluteStep(TowerRunSnapshot.Node node) {
            if (node == null) {
                return 0;
            }
            List<TowerRunSnapshot.Node> stepNodes = this.nodesForAbsoluteStep(node.absoluteStep());
            for (int i = 0; i < stepNodes.size(); i++) {
                if (stepNodes.get(i).id().equals(node.id())) {
                    return i;
                }
            }
            // Used only when the node is not among its step's nodes; the slot is estimated from x,
            // e.g. x 200 gives slot 2.
            return Math.max(0, node.x() / Math.max(1, 96));
        }

        private int maxNodesPerStep() {
            int max = 1;
            for (TowerRunSnapshot.Node node : this.nodes()) {
                max = Math.max(max, this.nodesForAbsoluteStep(node.absoluteStep()).size());
            }
            return max;
        }

        private Encounter encounter(String nodeId) {
            for (LayerRoute route : this.layers.values()) {
                Encounter encounter = route.encounter(nodeId);
                if (encounter != null) {
                    return encounter;
                }
            }
            return null;
        }

        private record LayerRoute(int layer, String displayName, int roomCount, List<TowerRunSnapshot.Node> nodes, Map<String, Encounter> encounters) {
            private LayerRoute {
                layer = Math.max(1, layer);
                displayName = displayName != null && !displayName.isBlank() ? displayName : "Layer " + layer;
                roomCount = Math.max(1, roomCount);
                nodes = List.copyOf(nodes == null ? List.of() : nodes);
                encounters = Map.copyOf(encounters == null ? Map.of() : encounters);
            }

            private static LayerRoute empty() {
                return new LayerRoute(1, "Layer 1", 1, List.of(), Map.of());
            }

            private TowerRunSnapshot.Node node(String id) {
                return this.nodes.stream().filter(node -> node.id().equals(id)).findFirst().orElse(null);
            }

            private Encounter encounter(String nodeId) {
                return this.encounters.get(nodeId);
            }
        }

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

            private TowerRunSnapshot.Node snapshot() {
                return new TowerRunSnapshot.Node(this.id, this.towerLayer, this.stepInLayer, this.absoluteStep, this.roomType.id(), this.x, this.y, this.nextIds);
            }
        }

    }

    /**
     * Claims are stored by page index, so remainingPages keeps the original page order.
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
            return this.runId;
        }

        private UUID playerId() {
            return this.playerId;
        }

        private OpenRewardScreenPayload.RewardPage page(int index) {
            return index >= 0 && index < this.pages.size() ? this.pages.get(index) : null;
        }

        private boolean claimed(int index) {
            return this.claimedPages.contains(index);
        }

        private void claim(int index) {
            this.claimedPages.add(index);
        }

        /**
         * An empty page list never counts as fully claimed.
         */
        private boolean allClaimed() {
            return !this.pages.isEmpty() && this.claimedPages.size() >= this.pages.size();
        }

        private List<OpenRewardScreenPayload.RewardPage> remainingPages() {
            List<OpenRewardScreenPayload.RewardPage> remaining = new ArrayList<>();
            for (int i = 0; i < this.pages.size(); i++) {
                if (!this.claimedPages.contains(i)) {
                    remaining.add(this.pages.get(i));
                }
            }
            return remaining;
        }
    }

}
