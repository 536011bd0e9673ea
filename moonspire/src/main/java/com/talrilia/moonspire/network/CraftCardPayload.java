/*
 * Client-to-server request to craft the card recipe with the given id at a forge position, handed
 * to BattleManager.craftCard with the sending player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CraftCardPayload(String recipeId, BlockPos forgePos) implements CustomPacketPayload {
    public static final Type<CraftCardPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "craft_card"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftCardPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The encoder also maps a null id to an empty string, so writeUtf never sees null;
                // an id over 128 characters makes writeUtf throw.
                buf.writeUtf(payload.recipeId == null ? "" : payload.recipeId, 128);
                buf.writeBlockPos(payload.forgePos);
            },
            buf -> new CraftCardPayload(buf.readUtf(128), buf.readBlockPos()));

    public CraftCardPayload {
        // Every payload, built or decoded, holds a non-null trimmed id, so "  x " arrives as "x"
        // and null arrives as "".
        recipeId = recipeId == null ? "" : recipeId.trim();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CraftCardPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            BattleManager.craftCard(player, payload.recipeId, payload.forgePos);
        }
    }
}
