/*
 * Client-to-server message that finishes a card forge choice for the sending player. The block
 * position is its only field and is forwarded to TowerRunManager.completeCardForgeChoice.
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

public record CompleteCardForgePayload(BlockPos forgePos) implements CustomPacketPayload {
    public static final Type<CompleteCardForgePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "complete_card_forge"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompleteCardForgePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBlockPos(payload.forgePos),
            buf -> new CompleteCardForgePayload(buf.readBlockPos()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CompleteCardForgePayload payload, IPayloadContext context) {
        // Payloads from anything other than a server player are dropped; the position is passed on
        // without checks here.
        if (context.player() instanceof ServerPlayer player) {
            TowerRunManager.completeCardForgeChoice(player, payload.forgePos);
        }
    }
}
