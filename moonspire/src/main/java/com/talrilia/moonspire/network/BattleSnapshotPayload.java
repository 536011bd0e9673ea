/*
 * Sends the player's whole battle view to the client in one payload. Decoding goes through the
 * snapshot codec and wraps the result in the record; handle queues the snapshot for
 * ClientScreens.handleBattleSnapshot.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleSnapshot;
import com.talrilia.moonspire.client.ClientScreens;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries the receiving player's view of its battle. Its wire format is exactly
 * BattleSnapshot.STREAM_CODEC; an inactive snapshot means the player's battle is over.
 */
public record BattleSnapshotPayload(BattleSnapshot snapshot) implements CustomPacketPayload {
    public static final Type<BattleSnapshotPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "battle_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleSnapshotPayload> STREAM_CODEC =
            BattleSnapshot.STREAM_CODEC.map(BattleSnapshotPayload::new, BattleSnapshotPayload::snapshot);

    public BattleSnapshotPayload {
        // Null becomes the inactive snapshot, so both encoding and the client handler always get a
        // value.
        snapshot = snapshot == null ? BattleSnapshot.inactive() : snapshot;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleSnapshotPayload payload, IPayloadContext context) {
        // Only the snapshot is passed on; the client screens never see the payload itself.
        context.enqueueWork(() -> ClientScreens.handleBattleSnapshot(payload.snapshot));
    }
}
