/*
 * Holds an immutable snapshot of a tower run's progress, node graph and vote tallies, plus the
 * stream codecs that send it as a packet. Both records normalize their components in compact
 * constructors. They replace nulls and blanks with defaults, raise layer and step counters to a
 * minimum, and copy collections into unmodifiable ones, so decoded and freshly built instances
 * look alike. Each record's write and read must handle fields in the same order. The outer codec
 * hands every node to Node.STREAM_CODEC, and reading clamps each collection length prefix before
 * allocating.
 */
package com.talrilia.moonspire.tower;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Node-id strings such as ownVoteNodeId and currentNodeId use the empty string where null was
 * given, because the constructor replaces null, so write can pass every string straight to
 * writeUtf.
 */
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
     * One entry in the snapshot's node list; nextIds links it to other nodes by id, and x and y
     * are carried through unclamped.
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
        /**
         * Pairs the private write and read below, so the field order in those two methods is the
         * wire format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Node> STREAM_CODEC =
                StreamCodec.of(Node::write, Node::read);

        /**
         * Normalizes every Node, including decoded ones: for example, a towerLayer of 0 becomes 1,
         * and a blank roomType becomes "battle".
         */
        public Node {
            id = id == null ? "" : id;
            towerLayer = Math.max(1, towerLayer);
            stepInLayer = Math.max(1, stepInLayer);
            absoluteStep = Math.max(1, absoluteStep);
            roomType = roomType == null || roomType.isBlank() ? "battle" : roomType;
            // Copying gives an unmodifiable list that later changes to the caller's list cannot
            // reach; List.copyOf also rejects null elements.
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
            // The size goes first so read knows how many ids follow.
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
            // The count prefix is clamped to 16, so at most 16 next ids are read back into one
            // node.
            int nextCount = Math.min(16, buf.readVarInt());
            ArrayList<String> nextIds = new ArrayList<>(nextCount);
            for (int i = 0; i < nextCount; i++) {
                nextIds.add(buf.readUtf());
            }
            // Building through the constructor applies the same defaults and minimums to decoded
            // values.
            return new Node(id, towerLayer, stepInLayer, absoluteStep, roomType, x, y, nextIds);
        }
    }

    /**
     * Substituted for a null runId and used by inactive().
     */
    public static final UUID INACTIVE_RUN_ID = new UUID(0L, 0L);

    public static final StreamCodec<RegistryFriendlyByteBuf, TowerRunSnapshot> STREAM_CODEC =
            StreamCodec.of(TowerRunSnapshot::write, TowerRunSnapshot::read);

    /**
     * Runs on every construction path, including read, so the codec and callers can rely on
     * non-null strings and collections.
     */
    public TowerRunSnapshot {
        runId = runId == null ? INACTIVE_RUN_ID : runId;
        currentLayer = Math.max(1, currentLayer);
        totalLayers = Math.max(1, totalLayers);
        // This relies on currentLayer already being clamped above: a layer of 0 with a null name
        // yields "Layer 1", not "Layer 0".
        currentLayerName = currentLayerName == null || currentLayerName.isBlank()
                ? "Layer " + currentLayer
                : currentLayerName;
        completedInLayer = Math.max(0, completedInLayer);
        roomsInLayer = Math.max(1, roomsInLayer);
        ownVoteNodeId = ownVoteNodeId == null ? "" : ownVoteNodeId;
        statusKey = statusKey == null || statusKey.isBlank()
                ? "screen.moonspire.tower_status.inactive"
                : statusKey;
        nodes = List.copyOf(nodes == null ? List.of() : nodes);
        availableNodeIds = List.copyOf(availableNodeIds == null ? List.of() : availableNodeIds);
        // Map.copyOf yields an unmodifiable map with unspecified iteration order, so write emits
        // vote entries in no fixed order; the vote data is only read by key here.
        voteCounts = Map.copyOf(voteCounts == null ? Map.of() : voteCounts);
        currentNodeId = currentNodeId == null ? "" : currentNodeId;
        completedNodeIds = List.copyOf(completedNodeIds == null ? List.of() : completedNodeIds);
    }

    /**
     * Returns a placeholder snapshot; the empty layer name passes through the constructor and
     * comes out as "Layer 1".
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
     * Returns false for a null id without calling contains.
     */
    public boolean available(String nodeId) {
        return nodeId != null && availableNodeIds.contains(nodeId);
    }

    /**
     * Returns 0 for nodes that have no tally entry.
     */
    public int voteCount(String nodeId) {
        return voteCounts.getOrDefault(nodeId, 0);
    }

    /**
     * Each list and map gets a VarInt size prefix, then its elements, in exactly the order read
     * consumes them.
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
        for (Map.Entry<String, Integer> entry : snapshot.voteCounts.entrySet()) {
            buf.writeUtf(entry.getKey());
            // Clamping here means a negative tally goes out as 0.
            buf.writeVarInt(Math.max(0, entry.getValue()));
        }
        buf.writeUtf(snapshot.currentNodeId);
        buf.writeVarInt(snapshot.completedNodeIds.size());
        for (String nodeId : snapshot.completedNodeIds) {
            buf.writeUtf(nodeId);
        }
    }

    /**
     * Mirrors write field by field; any reordering in one method without the other desynchronizes
     * every later field.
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
        boolean canChoose = buf.readBoolean();
        String ownVoteNodeId = buf.readUtf();
        String statusKey = buf.readUtf();
        // Clamped to 64 so a large length prefix cannot size the ArrayList; the same cap applies
        // to the three collections below.
        int nodeCount = Math.min(64, buf.readVarInt());
        ArrayList<Node> nodes = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            nodes.add(Node.STREAM_CODEC.decode(buf));
        }
        int availableCount = Math.min(64, buf.readVarInt());
        ArrayList<String> availableNodeIds = new ArrayList<>(availableCount);
        for (int i = 0; i < availableCount; i++) {
            availableNodeIds.add(buf.readUtf());
        }
        int voteCount = Math.min(64, buf.readVarInt());
        // A repeated key overwrites the earlier entry, so "a"→1 then "a"→3 leaves "a"→3; negative
        // counts are raised to 0 as on write.
        Map<String, Integer> votes = new LinkedHashMap<>();
        for (int i = 0; i < voteCount; i++) {
            votes.put(buf.readUtf(), Math.max(0, buf.readVarInt()));
        }
        String currentNodeId = buf.readUtf();
        int completedNodeCount = Math.min(64, buf.readVarInt());
        ArrayList<String> completedNodeIds = new ArrayList<>(completedNodeCount);
        for (int i = 0; i < completedNodeCount; i++) {
            completedNodeIds.add(buf.readUtf());
        }
        // Passing through the constructor re-applies normalization and turns the working lists and
        // map into unmodifiable copies.
        return new TowerRunSnapshot(
                runId,
                active,
                completedFights,
                totalFights,
                currentLayer,
                totalLayers,
                currentLayerName,
                completedInLayer,
                roomsInLayer,
                health,
                maxHealth,
                canChoose,
                ownVoteNodeId,
                statusKey,
                nodes,
                availableNodeIds,
                votes,
                currentNodeId,
                completedNodeIds
        );
    }
}
