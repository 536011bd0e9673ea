/*
 * Describes a change to a combatant's stack of one battle effect and carries it over the network.
 * The codec writes the combatant id, the effect and the delta as varints, and reads them back in
 * the same order.
 */
package com.talrilia.moonspire.battle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record BattleEffectStackChange(int combatantId, BattleEffectType effectType, int delta) {
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleEffectStackChange> STREAM_CODEC = StreamCodec.of(
            BattleEffectStackChange::write,
            BattleEffectStackChange::read
    );

    private static void write(RegistryFriendlyByteBuf buf, BattleEffectStackChange change) {
        buf.writeVarInt(change.combatantId);
        // writeEnum sends the constant's ordinal, so reordering BattleEffectType changes what
        // existing ordinals decode to.
        buf.writeEnum(change.effectType);
        buf.writeVarInt(change.delta);
    }

    private static BattleEffectStackChange read(RegistryFriendlyByteBuf buf) {
        // Arguments are read in the exact order write produced them; swapping the two varint reads
        // would silently exchange combatant id and delta.
        return new BattleEffectStackChange(buf.readVarInt(), buf.readEnum(BattleEffectType.class), buf.readVarInt());
    }
}
