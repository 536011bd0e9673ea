/*
 * Carries one player's battle state from server to client as an immutable record and moves it
 * across the network through STREAM_CODEC. The compact constructor turns null lists into empty
 * unmodifiable copies, so write and the other users can call size() and iterate without null
 * checks. write and read walk the fields in one fixed order. They hand card lists to
 * CardInstance.STREAM_CODEC, combatants to the nested Combatant codec and the enemy intent and
 * hand lists to their own codecs, all through the shared writeList and readList helpers. Each
 * count this file reads from the buffer is capped at MAX_LIST.
 */
package com.talrilia.moonspire.battle;

import com.talrilia.moonspire.card.CardInstance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One player's view of a running battle. The viewer's own energy, health, hand, prepared row and
 * pile sizes are top level; every combatant's public state is in combatants; the other combatants'
 * hands are in entityHands and the enemies' queued cards in enemyIntents. The monster* fields
 * repeat the hand and intents of the enemy the viewer has selected (or the first living one).
 * actorIds holds who attacked since the previous snapshot, for animations.
 */
public record BattleSnapshot(
        boolean active,
        UUID battleId,
        long sequence,
        int round,
        int energy,
        int maxEnergy,
        float playerHealth,
        float playerMaxHealth,
        int selectedTargetId,
        List<CardInstance> hand,
        List<CardInstance> preparedCards,
        int drawPileSize,
        int discardPileSize,
        int exhaustPileSize,
        List<Combatant> combatants,
        List<CardInstance> monsterHand,
        CardInstance monsterIntent,
        List<CardInstance> monsterIntentCards,
        List<BattleEnemyIntentSnapshot> enemyIntents,
        List<BattleEntityCardsSnapshot> entityHands,
        List<Integer> actorIds
) {
    /**
     * Encoding and decoding are the private write and read below, so a field added to the record
     * has to go into both at the same position, or every later field is decoded from the wrong
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleSnapshot> STREAM_CODEC = StreamCodec.of(
            BattleSnapshot::write,
            BattleSnapshot::read
    );
    /**
     * Shared by the constructor, for a null battleId, and by inactive(), so both yield the same
     * id.
     */
    private static final UUID NO_BATTLE = new UUID(0L, 0L);
    // Bounds every decoded list so a bad size cannot force a large allocation.
    private static final int MAX_LIST = 64;

    /**
     * Null lists become empty and a null id becomes the all-zero id; monsterIntent may stay null.
     */
    public BattleSnapshot {
        battleId = battleId == null ? NO_BATTLE : battleId;
        // List.copyOf makes each list unmodifiable and independent of the list the caller passed,
        // so later changes by the caller do not reach the snapshot; it throws on null elements, so
        // the lists must not contain any.
        hand = List.copyOf(hand == null ? List.of() : hand);
        preparedCards = List.copyOf(preparedCards == null ? List.of() : preparedCards);
        combatants = List.copyOf(combatants == null ? List.of() : combatants);
        monsterHand = List.copyOf(monsterHand == null ? List.of() : monsterHand);
        monsterIntentCards = List.copyOf(monsterIntentCards == null ? List.of() : monsterIntentCards);
        enemyIntents = List.copyOf(enemyIntents == null ? List.of() : enemyIntents);
        entityHands = List.copyOf(entityHands == null ? List.of() : entityHands);
        actorIds = List.copyOf(actorIds == null ? List.of() : actorIds);
    }

    /**
     * The snapshot of a player who is in no battle; the client closes its battle screen on it.
     */
    public static BattleSnapshot inactive() {
        // active is false and every list is empty, so a client can read sizes and iterate over
        // this snapshot like any other.
        return new BattleSnapshot(false, NO_BATTLE, 0L, 0, 0, 0, 0.0F, 0.0F, -1, List.of(), List.of(), 0, 0, 0,
                List.of(), List.of(), null, List.of(), List.of(), List.of(), List.of());
    }

    /**
     * The public state of one combatant: health, block, effect stacks, and (for players) whether it
     * has ended its turn or is still thinking.
     */
    public record Combatant(int entityId, boolean player, float health, float maxHealth, int block,
                            Map<BattleEffectType, Integer> effects, boolean endedTurn, boolean thinking) {
        /**
         * Used by writeList and readList for the combatants list of the snapshot.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Combatant> STREAM_CODEC = StreamCodec.of(
                Combatant::write,
                Combatant::read
        );

        public Combatant {
            // Map.copyOf gives no fixed iteration order, so write may emit effect entries in any
            // order; read accepts that because it files each entry by key into an EnumMap.
            effects = Map.copyOf(effects == null ? Map.of() : effects);
        }

        private static void write(RegistryFriendlyByteBuf buf, Combatant combatant) {
            buf.writeVarInt(combatant.entityId);
            buf.writeBoolean(combatant.player);
            buf.writeFloat(combatant.health);
            buf.writeFloat(combatant.maxHealth);
            buf.writeVarInt(combatant.block);
            // The count goes first so read knows how many effect and stack pairs follow.
            buf.writeVarInt(combatant.effects.size());
            for (Map.Entry<BattleEffectType, Integer> entry : combatant.effects.entrySet()) {
                // writeEnum sends the constant's ordinal, so both sides need BattleEffectType
                // constants in the same order.
                buf.writeEnum(entry.getKey());
                buf.writeVarInt(entry.getValue());
            }
            buf.writeBoolean(combatant.endedTurn);
            buf.writeBoolean(combatant.thinking);
        }

        private static Combatant read(RegistryFriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            boolean player = buf.readBoolean();
            float health = buf.readFloat();
            float maxHealth = buf.readFloat();
            int block = buf.readVarInt();
            // Bounds the loop at MAX_LIST; for example a count of 70 reads only 64 pairs.
            int effectCount = Math.min(MAX_LIST, buf.readVarInt());
            // EnumMap keeps the effects in constant order, and a key repeated in the stream
            // overwrites the earlier stack count.
            Map<BattleEffectType, Integer> effects = new EnumMap<>(BattleEffectType.class);
            for (int i = 0; i < effectCount; i++) {
                effects.put(buf.readEnum(BattleEffectType.class), buf.readVarInt());
            }
            // Java evaluates arguments left to right, so endedTurn is read before thinking,
            // matching the order write uses.
            return new Combatant(entityId, player, health, maxHealth, block, effects, buf.readBoolean(), buf.readBoolean());
        }
    }

    /**
     * Field order here must match read.
     */
    private static void write(RegistryFriendlyByteBuf buf, BattleSnapshot snapshot) {
        buf.writeBoolean(snapshot.active);
        buf.writeUUID(snapshot.battleId);
        // A var-long keeps small sequence numbers short on the wire.
        buf.writeVarLong(snapshot.sequence);
        buf.writeVarInt(snapshot.round);
        buf.writeVarInt(snapshot.energy);
        buf.writeVarInt(snapshot.maxEnergy);
        buf.writeFloat(snapshot.playerHealth);
        buf.writeFloat(snapshot.playerMaxHealth);
        buf.writeVarInt(snapshot.selectedTargetId);
        writeList(buf, snapshot.hand, CardInstance.STREAM_CODEC);
        writeList(buf, snapshot.preparedCards, CardInstance.STREAM_CODEC);
        buf.writeVarInt(snapshot.drawPileSize);
        buf.writeVarInt(snapshot.discardPileSize);
        buf.writeVarInt(snapshot.exhaustPileSize);
        writeList(buf, snapshot.combatants, Combatant.STREAM_CODEC);
        writeList(buf, snapshot.monsterHand, CardInstance.STREAM_CODEC);
        // monsterIntent is the only field that may be null, so a presence flag comes first and
        // read checks the same flag before decoding a card.
        buf.writeBoolean(snapshot.monsterIntent != null);
        if (snapshot.monsterIntent != null) {
            CardInstance.STREAM_CODEC.encode(buf, snapshot.monsterIntent);
        }
        writeList(buf, snapshot.monsterIntentCards, CardInstance.STREAM_CODEC);
        writeList(buf, snapshot.enemyIntents, BattleEnemyIntentSnapshot.STREAM_CODEC);
        writeList(buf, snapshot.entityHands, BattleEntityCardsSnapshot.STREAM_CODEC);
        // actorIds go inline as a count followed by var-ints, the same layout writeList produces,
        // and read takes them back with the same MAX_LIST cap.
        buf.writeVarInt(snapshot.actorIds.size());
        snapshot.actorIds.forEach(buf::writeVarInt);
    }

    private static BattleSnapshot read(RegistryFriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        UUID battleId = buf.readUUID();
        long sequence = buf.readVarLong();
        int round = buf.readVarInt();
        int energy = buf.readVarInt();
        int maxEnergy = buf.readVarInt();
        float playerHealth = buf.readFloat();
        float playerMaxHealth = buf.readFloat();
        int selectedTargetId = buf.readVarInt();
        List<CardInstance> hand = readList(buf, CardInstance.STREAM_CODEC);
        List<CardInstance> preparedCards = readList(buf, CardInstance.STREAM_CODEC);
        int drawPileSize = buf.readVarInt();
        int discardPileSize = buf.readVarInt();
        int exhaustPileSize = buf.readVarInt();
        List<Combatant> combatants = readList(buf, Combatant.STREAM_CODEC);
        List<CardInstance> monsterHand = readList(buf, CardInstance.STREAM_CODEC);
        // Reads the flag written by write; when it is false no card bytes follow and monsterIntent
        // stays null.
        CardInstance monsterIntent = buf.readBoolean() ? CardInstance.STREAM_CODEC.decode(buf) : null;
        List<CardInstance> monsterIntentCards = readList(buf, CardInstance.STREAM_CODEC);
        List<BattleEnemyIntentSnapshot> enemyIntents = readList(buf, BattleEnemyIntentSnapshot.STREAM_CODEC);
        List<BattleEntityCardsSnapshot> entityHands = readList(buf, BattleEntityCardsSnapshot.STREAM_CODEC);
        // Same cap as readList; a count of 100 yields 64 ids.
        int actorCount = Math.min(MAX_LIST, buf.readVarInt());
        List<Integer> actorIds = new ArrayList<>(actorCount);
        for (int i = 0; i < actorCount; i++) {
            actorIds.add(buf.readVarInt());
        }
        // The constructor copies these ArrayLists, so the finished snapshot holds unmodifiable
        // lists.
        return new BattleSnapshot(active, battleId, sequence, round, energy, maxEnergy, playerHealth, playerMaxHealth,
                selectedTargetId, hand, preparedCards, drawPileSize, discardPileSize, exhaustPileSize, combatants,
                monsterHand, monsterIntent, monsterIntentCards, enemyIntents, entityHands, actorIds);
    }

    /**
     * Writes the size and then each element through the codec; readList expects exactly this
     * layout.
     */
    private static <T> void writeList(RegistryFriendlyByteBuf buf, List<T> values, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        buf.writeVarInt(values.size());
        for (T value : values) {
            codec.encode(buf, value);
        }
    }

    private static <T> List<T> readList(RegistryFriendlyByteBuf buf, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // Caps the element count at MAX_LIST, so a size of 100 decodes 64 elements.
        int size = Math.min(MAX_LIST, buf.readVarInt());
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(codec.decode(buf));
        }
        return values;
    }
}
