/*
 * Carries only a block position, asking the server to refresh the tower enchantments at that
 * position for the sending player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RefreshTowerEnchantmentsPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<RefreshTowerEnchantmentsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "refresh_tower_enchantments"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RefreshTowerEnchantmentsPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> buf.writeBlockPos(payload.pos),
                    buf -> new RefreshTowerEnchantmentsPayload(buf.readBlockPos()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handled only when the context's player is a ServerPlayer, that is, on the server. The
     * refresh is queued with enqueueWork, so TowerRunManager.refreshTowerEnchantments runs on the
     * main server thread with the received pos.
     */
    public static void handle(RefreshTowerEnchantmentsPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> TowerRunManager.refreshTowerEnchantments(player, payload.pos));
        }
    }
}
