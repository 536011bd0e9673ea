/*
 * Delivers a tower run snapshot from the server to the client, with a flag asking the client to
 * open the tower map. The handler stores the snapshot in ClientTowerState first. It opens the map
 * only when the flag is set and the run is active. It closes the map whenever the snapshot is
 * missing or inactive. An active snapshot without the flag leaves the screen as it is.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientScreens;
import com.talrilia.moonspire.client.ClientTowerState;
import com.talrilia.moonspire.tower.TowerRunSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TowerRunSnapshotPayload(TowerRunSnapshot snapshot, boolean openScreen) implements CustomPacketPayload {
    public static final Type<TowerRunSnapshotPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "tower_run_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TowerRunSnapshotPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TowerRunSnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientTowerState.setSnapshot(payload.snapshot);
            if (payload.openScreen && payload.snapshot != null && payload.snapshot.active()) {
                ClientScreens.openTowerMap();
            } else if (payload.snapshot == null || !payload.snapshot.active()) {
                ClientScreens.closeTowerMapIfOpen();
            }
        });
    }

    private static void write(RegistryFriendlyByteBuf buf, TowerRunSnapshotPayload payload) {
        // A null snapshot is encoded as TowerRunSnapshot.inactive(), so the wire format always
        // carries a full snapshot body and never a bare null.
        TowerRunSnapshot.STREAM_CODEC.encode(buf, payload.snapshot == null ? TowerRunSnapshot.inactive() : payload.snapshot);
        buf.writeBoolean(payload.openScreen);
    }

    private static TowerRunSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        TowerRunSnapshot snapshot = TowerRunSnapshot.STREAM_CODEC.decode(buf);
        boolean openScreen = buf.readBoolean();
        return new TowerRunSnapshotPayload(snapshot, openScreen);
    }
}
