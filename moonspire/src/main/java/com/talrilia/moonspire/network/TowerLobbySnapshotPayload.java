/*
 * Server-to-client snapshot of the tower lobby holding two flags, active and canStart. The handler
 * stores them in ClientTowerLobbyState on the game thread. The private write and read helpers must
 * keep the same field order.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientTowerLobbyState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TowerLobbySnapshotPayload(boolean active, boolean canStart) implements CustomPacketPayload {
    public static final Type<TowerLobbySnapshotPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "tower_lobby_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerLobbySnapshotPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TowerLobbySnapshotPayload payload, IPayloadContext context) {
        // No player check is made, since the payload only updates client-side state.
        context.enqueueWork(() -> ClientTowerLobbyState.set(payload.active, payload.canStart));
    }

    private static void write(RegistryFriendlyByteBuf buf, TowerLobbySnapshotPayload payload) {
        buf.writeBoolean(payload.active);
        buf.writeBoolean(payload.canStart);
    }

    private static TowerLobbySnapshotPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first boolean read becomes active and the
        // second becomes canStart, matching write.
        return new TowerLobbySnapshotPayload(buf.readBoolean(), buf.readBoolean());
    }
}
