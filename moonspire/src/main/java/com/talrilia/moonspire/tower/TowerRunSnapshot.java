/*
 * Holds the tower run state as one immutable record that goes across the network through
 * STREAM_CODEC. The compact constructor fixes up every instance, whether it was built directly, by
 * inactive(), or by decoding. The write and read methods must handle the fields in exactly the
 * same order. The read side limits every list count before it reads the elements. The nested Node
 * record describes the route map's nodes and has its own codec, which the snapshot codec calls
 * once for each node.
 */
package com.talrilia.moonspire.tower;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record TowerRunSnapshot(
        UUID runId,
        boolean active,
        int completedFights,
        int totalFights,
        int currentLayer,
        int totalLayers,
        String currentLayerName,
        int completedInLayer,
        int roomsInLayer,
        float health,
        float maxHealth,
        int gold,
        boolean canChoose,
        String ownVoteNodeId,
        String statusKey,
        List<Node> nodes,
        List<String> availableNodeIds,
        Map<String, Integer> voteCounts,
        String currentNodeId,
        List<String> completedNodeIds
) {
    /**
     * Stands in for a null runId and is the id used by inactive().
     */
    public static final UUID INACTIVE_RUN_ID = new UUID(0L, 0L);

    /**
     * Decode-time limits: 4096 for the node list and for each list of node ids, and 256 links per
     * node.
     */
    private static final int MAX_ROUTE_NODES = 4096;
    private static final int MAX_ROUTE_LINKS_PER_NODE = 256;
    private static final int MAX_ROUTE_NODE_REFERENCES = MAX_ROUTE_NODES;

    public static final StreamCodec<RegistryFriendlyByteBuf, TowerRunSnapshot> STREAM_CODEC = StreamCodec.of(TowerRunSnapshot::write, TowerRunSnapshot::read);

    /**
     * Clamping runs before the name default, so the default uses the clamped layer: currentLayer 0
     * with a blank name becomes layer 1, "Layer 1". The copies make all collections immutable, and
     * List.copyOf and Map.copyOf reject null elements, keys and values.
     */
    public TowerRunSnapshot {
        runId = runId == null ? INACTIVE_RUN_ID : runId;
        currentLayer = Math.max(1, currentLayer);
        totalLayers = Math.max(1, totalLayers);
        currentLayerName = currentLayerName == null || currentLayerName.isBlank()
                ? "Layer " + currentLayer
                : currentLayerName;
        completedInLayer = Math.max(0, completedInLayer);
        roomsInLayer = Math.max(1, roomsInLayer);
        ownVoteNodeId = ownVoteNodeId == null ? "" : ownVoteNodeId;
        statusKey = statusKey == null || statusKey.isBlank() ? "screen.moonspire.tower_status.inactive" : statusKey;
        nodes = List.copyOf(nodes == null ? List.of() : nodes);
        availableNodeIds = List.copyOf(availableNodeIds == null ? List.of() : availableNodeIds);
        voteCounts = Map.copyOf(voteCounts == null ? Map.of() : voteCounts);
        currentNodeId = currentNodeId == null ? "" : currentNodeId;
        completedNodeIds = List.copyOf(completedNodeIds == null ? List.of() : completedNodeIds);
    }

    /**
     * Default snapshot with no nodes. totalFights is 4 and the layer and room counts are 1, so no
     * value falls below the constructor's minimums.
     */
    public static TowerRunSnapshot inactive() {
        return new TowerRunSnapshot(
                INACTIVE_RUN_ID,
                false,
                0,
                4,
                1,
                1,
                "",
                0,
                1,
                0.0F,
                0.0F,
                0,
                false,
                "",
                "screen.moonspire.tower_status.inactive",
                List.of(),
                List.of(),
                Map.of(),
                "",
                List.of()
        );
    }

    /**
     * The null check comes first because contains(null) on the immutable list made by List.copyOf
     * throws instead of returning false.
     */
    public boolean available(String nodeId) {
        return nodeId != null && availableNodeIds.contains(nodeId);
    }

    /**
     * A node that has no entry counts as 0 votes.
     */
    public int voteCount(String nodeId) {
        return voteCounts.getOrDefault(nodeId, 0);
    }

    /**
     * Must stay in the same field order as read, because the stream carries no field tags. Each
     * list is sent as a varint count followed by its elements.
     */
    private static void write(RegistryFriendlyByteBuf buf, TowerRunSnapshot snapshot) {
        buf.writeUUID(snapshot.runId);
        buf.writeBoolean(snapshot.active);
        buf.writeVarInt(snapshot.completedFights);
        buf.writeVarInt(snapshot.totalFights);
        buf.writeVarInt(snapshot.currentLayer);
        buf.writeVarInt(snapshot.totalLayers);
        buf.writeUtf(snapshot.currentLayerName);
        buf.writeVarInt(snapshot.completedInLayer);
        buf.writeVarInt(snapshot.roomsInLayer);
        buf.writeFloat(snapshot.health);
        buf.writeFloat(snapshot.maxHealth);
        // Negative gold goes out as 0, and read clamps it again.
        buf.writeVarInt(Math.max(0, snapshot.gold));
        buf.writeBoolean(snapshot.canChoose);
        buf.writeUtf(snapshot.ownVoteNodeId);
        buf.writeUtf(snapshot.statusKey);
        buf.writeVarInt(snapshot.nodes.size());
        for (Node node : snapshot.nodes) {
            Node.STREAM_CODEC.encode(buf, node);
        }
        buf.writeVarInt(snapshot.availableNodeIds.size());
        for (String nodeId : snapshot.availableNodeIds) {
            buf.writeUtf(nodeId);
        }
        buf.writeVarInt(snapshot.voteCounts.size());
        // Map.copyOf gives no fixed iteration order, so the vote entries may go out in any order.
        for (Map.Entry<String, Integer> entry : snapshot.voteCounts.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeVarInt(Math.max(0, entry.getValue()));
        }
        buf.writeUtf(snapshot.currentNodeId);
        buf.writeVarInt(snapshot.completedNodeIds.size());
        for (String nodeId : snapshot.completedNodeIds) {
            buf.writeUtf(nodeId);
        }
    }

    /**
     * Reads fields in the order write produced them, then passes everything through the
     * constructor so the same normalization applies on the receiving side.
     */
    private static TowerRunSnapshot read(RegistryFriendlyByteBuf buf) {
        UUID runId = buf.readUUID();
        boolean active = buf.readBoolean();
        int completedFights = buf.readVarInt();
        int totalFights = buf.readVarInt();
        int currentLayer = buf.readVarInt();
        int totalLayers = buf.readVarInt();
        String currentLayerName = buf.readUtf();
        int completedInLayer = buf.readVarInt();
        int roomsInLayer = buf.readVarInt();
        float health = buf.readFloat();
        float maxHealth = buf.readFloat();
        int gold = Math.max(0, buf.readVarInt());
        boolean canChoose = buf.readBoolean();
        String ownVoteNodeId = buf.readUtf();
        String statusKey = buf.readUtf();
        // The count is checked before it is used as the ArrayList capacity, so a huge count fails
        // here instead of causing a large allocation.
        int nodeCount = readBoundedCount(buf, MAX_ROUTE_NODES, "tower route nodes");
        ArrayList<Node> nodes = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            nodes.add(Node.STREAM_CODEC.decode(buf));
        }
        int availableCount = readBoundedCount(buf, MAX_ROUTE_NODE_REFERENCES, "available route nodes");
        ArrayList<String> availableNodeIds = new ArrayList<>(availableCount);
        for (int i = 0; i < availableCount; i++) {
            availableNodeIds.add(buf.readUtf());
        }
        int voteCount = readBoundedCount(buf, MAX_ROUTE_NODE_REFERENCES, "route votes");
        LinkedHashMap<String, Integer> votes = new LinkedHashMap<>();
        for (int i = 0; i < voteCount; i++) {
            // If the same node id appears twice, the later value replaces the earlier one.
            // Negative counts become 0.
            votes.put(buf.readUtf(), Math.max(0, buf.readVarInt()));
        }
        String currentNodeId = buf.readUtf();
        int completedNodeCount = readBoundedCount(buf, MAX_ROUTE_NODE_REFERENCES, "completed route nodes");
        ArrayList<String> completedNodeIds = new ArrayList<>(completedNodeCount);
        for (int i = 0; i < completedNodeCount; i++) {
            completedNodeIds.add(buf.readUtf());
        }
        return new TowerRunSnapshot(runId, active, completedFights, totalFights, currentLayer, totalLayers, currentLayerName, completedInLayer, roomsInLayer, health, maxHealth, gold, canChoose, ownVoteNodeId, statusKey, nodes, availableNodeIds, votes, currentNodeId, completedNodeIds);
    }

    /**
     * Throws IllegalArgumentException when the count is outside 0..max. A varint can decode to a
     * negative number, for example -1, and that is rejected just like 4097 against the 4096 limit.
     */
    private static int readBoundedCount(RegistryFriendlyByteBuf buf, int max, String label) {
        int count = buf.readVarInt();
        if (count < 0 || count > max) {
            throw new IllegalArgumentException("Invalid " + label + " count: " + count);
        }
        return count;
    }

    /**
     * One route-map node. nextIds lists the ids of the nodes it leads to, and x and y are sent
     * unchanged.
     */
    public record Node(
            String id,
            int towerLayer,
            int stepInLayer,
            int absoluteStep,
            String roomType,
            int x,
            int y,
            List<String> nextIds
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Node> STREAM_CODEC = StreamCodec.of(Node::write, Node::read);

        /**
         * Layer and step values are clamped to at least 1, a blank room type becomes "battle", and
         * a null link list becomes empty. The x and y values are not clamped.
         */
        public Node {
            id = id == null ? "" : id;
            towerLayer = Math.max(1, towerLayer);
            stepInLayer = Math.max(1, stepInLayer);
            absoluteStep = Math.max(1, absoluteStep);
            roomType = roomType == null || roomType.isBlank() ? "battle" : roomType;
            nextIds = List.copyOf(nextIds == null ? List.of() : nextIds);
        }

        private static void write(RegistryFriendlyByteBuf buf, Node node) {
            buf.writeUtf(node.id);
            buf.writeVarInt(node.towerLayer);
            buf.writeVarInt(node.stepInLayer);
            buf.writeVarInt(node.absoluteStep);
            buf.writeUtf(node.roomType);
            buf.writeVarInt(node.x);
            buf.writeVarInt(node.y);
            // Link count first, then each id. read accepts at most 256 links.
            buf.writeVarInt(node.nextIds.size());
            for (String nextId : node.nextIds) {
                buf.writeUtf(nextId);
            }
        }

        private static Node read(RegistryFriendlyByteBuf buf) {
            String id = buf.readUtf();
            int towerLayer = buf.readVarInt();
            int stepInLayer = buf.readVarInt();
            int absoluteStep = buf.readVarInt();
            String roomType = buf.readUtf();
            int x = buf.readVarInt();
            int y = buf.readVarInt();
            // Uses the per-node link limit instead of the 4096 list limit, so one node can declare
            // at most 256 links.
            int nextCount = TowerRunSnapshot.readBoundedCount(buf, MAX_ROUTE_LINKS_PER_NODE, "route node links");
            ArrayList<String> nextIds = new ArrayList<>(nextCount);
            for (int i = 0; i < nextCount; i++) {
                nextIds.add(buf.readUtf());
            }
            return new Node(id, towerLayer, stepInLayer, absoluteStep, roomType, x, y, nextIds);
        }
    }
}
