/*
 * Sends a card instance id, which may be null, to the server, where
 * TowerRunManager.confirmCardRemoval acts on it for the sending player. A presence flag in the
 * codec lets null pass over the wire.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRunManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ConfirmCardRemovalPayload(UUID cardInstanceId) implements CustomPacketPayload
{
    public static final Type<ConfirmCardRemovalPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "confirm_card_removal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmCardRemovalPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) ->
                    {
                        // A presence boolean comes before the UUID, so a null id arrives as null
                        // instead of being replaced.
                        buf.writeBoolean(payload.cardInstanceId != null);
                        if (payload.cardInstanceId != null)
                        {
                            buf.writeUUID(payload.cardInstanceId);
                        }
                    },
                    buf -> new ConfirmCardRemovalPayload(buf.readBoolean() ? buf.readUUID() : null)
            );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(ConfirmCardRemovalPayload payload, IPayloadContext context)
    {
        if (context.player() instanceof ServerPlayer player)
        {
            // Called directly on the thread that delivered the packet, without enqueueWork, unlike
            // ApplyTowerEnchantmentPayload and CancelTowerCharacterSelectionPayload.
            TowerRunManager.confirmCardRemoval(player, payload.cardInstanceId);
        }
    }
}
