package com.talrilia.moonspire.client;

import com.talrilia.moonspire.battle.BattleSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side copy of the player's latest battle snapshot, and the stomp pose of each combatant that
 * acted in it: every actor of a new snapshot plays one stomp, counted in client ticks.
 */
public final class ClientBattleState {
    /** One stomp lasts 16 ticks (0.8 s): the lift, the landing and the impact fading out. */
    private static final int STOMP_TICKS = 16;

    private static BattleSnapshot snapshot = BattleSnapshot.inactive();
    /** Ticks since each acting entity's stomp began. */
    private static final Map<Integer, Integer> STOMP_AGES = new HashMap<>();

    private ClientBattleState() {
    }

    public static BattleSnapshot snapshot() {
        return snapshot;
    }

    public static boolean active() {
        return snapshot.active();
    }

    public static void setSnapshot(BattleSnapshot next) {
        BattleSnapshot previous = snapshot;
        // Null becomes the inactive snapshot, so snapshot() never returns null.
        snapshot = next == null ? BattleSnapshot.inactive() : next;
        if (!snapshot.active()) {
            STOMP_AGES.clear();
            return;
        }
        // A resent snapshot (same battle and sequence) must not restart the stomps it already
        // started.
        boolean isNew = !snapshot.battleId().equals(previous.battleId()) || snapshot.sequence() != previous.sequence();
        if (isNew) {
            for (int actorId : snapshot.actorIds()) {
                STOMP_AGES.put(actorId, 0);
            }
        }
    }

    public static void clear() {
        snapshot = BattleSnapshot.inactive();
        STOMP_AGES.clear();
    }

    /** Advances every stomp by one client tick and drops the finished ones. */
    public static void tick() {
        STOMP_AGES.replaceAll((entityId, age) -> age + 1);
        STOMP_AGES.values().removeIf(age -> age > STOMP_TICKS);
    }

    /**
     * How far the entity's stomp has gone, 0 to 1, including the frame's partial tick; 0 when it is
     * not stomping. Example: 8 ticks in with partial tick 0.5 gives 8.5 / 16 = 0.53.
     */
    public static float visualStompPoseProgress(int entityId, float partialTick) {
        Integer age = STOMP_AGES.get(entityId);
        if (age == null) {
            return 0.0F;
        }
        return Math.min(1.0F, (age + Math.max(0.0F, Math.min(1.0F, partialTick))) / STOMP_TICKS);
    }
}
