/*
 * Keeps the latest room editor payload as one immutable Snapshot of world-space boxes and spawn
 * yaws for client rendering, and the static getters read from it. A null or inactive payload
 * clears the snapshot. revision is bumped on every set or clear, so readers can detect a change by
 * comparing a stored number instead of the boxes. A missing corner or spawn position leaves the
 * matching box null, so callers must null-check each box.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.network.TowerRoomEditorSnapshotPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Client-side cache of tower room editor regions.
 */
public final class ClientTowerRoomEditorState {
    private static Snapshot snapshot = Snapshot.inactive();
    private static int revision;

    private ClientTowerRoomEditorState() {
    }

    public static void setSnapshot(TowerRoomEditorSnapshotPayload payload) {
        if (payload == null || !payload.active()) {
            clear();
            return;
        }
        // Counts changes only and wraps after Integer.MAX_VALUE, so only equality comparisons
        // against a stored value are meaningful.
        revision++;
        // A missing yaw defaults to 180 for the player spawn and 0 for the monster spawn, the same
        // values the inactive snapshot uses.
        snapshot = new Snapshot(
                true,
                payload.modeId(),
                payload.editingRoomId(),
                box(payload.roomA(), payload.roomB()),
                pointBox(payload.playerSpawn()),
                pointBox(payload.monsterSpawn()),
                box(payload.triggerA(), payload.triggerB()),
                payload.playerSpawnYaw() == null ? 180.0F : payload.playerSpawnYaw(),
                payload.monsterSpawnYaw() == null ? 0.0F : payload.monsterSpawnYaw()
        );
    }

    public static void clear() {
        revision++;
        snapshot = Snapshot.inactive();
    }

    public static boolean active() {
        return snapshot.active;
    }

    public static AABB roomBox() {
        return snapshot.roomBox;
    }

    public static AABB playerSpawnBox() {
        return snapshot.playerSpawnBox;
    }

    public static AABB monsterSpawnBox() {
        return snapshot.monsterSpawnBox;
    }

    public static AABB triggerBox() {
        return snapshot.triggerBox;
    }

    public static float playerSpawnYaw() {
        return snapshot.playerSpawnYaw;
    }

    public static float monsterSpawnYaw() {
        return snapshot.monsterSpawnYaw;
    }

    public static String modeId() {
        return snapshot.modeId;
    }

    public static String editingRoomId() {
        return snapshot.editingRoomId;
    }

    public static int revision() {
        return revision;
    }

    private static AABB box(BlockPos a, BlockPos b) {
        // encapsulatingFullBlocks covers both blocks whole, so corners (0,0,0) and (2,1,2) give a
        // box from 0,0,0 to 3,2,3; if either corner is missing the box is null.
        return a == null || b == null ? null : AABB.encapsulatingFullBlocks(a, b);
    }

    private static AABB pointBox(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        // Builds a one-block box grown by 0.08 on every side; for example, x 5 becomes 4.92 to
        // 6.08, so the spawn marker sits just outside the block.
        return new AABB(pos).inflate(0.08D);
    }

    private record Snapshot(
            boolean active,
            String modeId,
            String editingRoomId,
            AABB roomBox,
            AABB playerSpawnBox,
            AABB monsterSpawnBox,
            AABB triggerBox,
            float playerSpawnYaw,
            float monsterSpawnYaw
    ) {
        /**
         * Empty ids and null boxes mean no editor is active.
         */
        private static Snapshot inactive() {
            return new Snapshot(false, "", "", null, null, null, null, 180.0F, 0.0F);
        }
    }
}
