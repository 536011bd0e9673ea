/*
 * Carries a request, handled on the server, to apply a card enchantment to the card with the given
 * id at a block position. The codec writes the position, the enchantment enum and the card id, and
 * the handler passes all three to TowerRunManager.applyTowerEnchantment on the main thread.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.tower.TowerRunManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ApplyTowerEnchantmentPayload(BlockPos pos, CardEnchantment enchantment, UUID cardId) implements CustomPacketPayload
{
    public static final Type<ApplyTowerEnchantmentPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "apply_tower_enchantment"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyTowerEnchantmentPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) ->
                    {
                        buf.writeBlockPos(payload.pos);
                        // Null fields are replaced during encoding, with SHARPNESS for a missing
                        // enchantment and a UUID built from two zero longs for a missing card id,
                        // so the decoder never sees null.
                        buf.writeEnum(payload.enchantment == null ? CardEnchantment.SHARPNESS : payload.enchantment);
                        buf.writeUUID(payload.cardId == null ? new UUID(0L, 0L) : payload.cardId);
                    },
                    buf -> new ApplyTowerEnchantmentPayload(buf.readBlockPos(), buf.readEnum(CardEnchantment.class), buf.readUUID())
            );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(ApplyTowerEnchantmentPayload payload, IPayloadContext context)
    {
        if (context.player() instanceof ServerPlayer player)
        {
            // enqueueWork runs the apply on the main game thread rather than on the network thread
            // that delivered the packet; contexts without a ServerPlayer are ignored.
            context.enqueueWork(() -> TowerRunManager.applyTowerEnchantment(player, payload.pos, payload.enchantment, payload.cardId));
        }
    }
}
