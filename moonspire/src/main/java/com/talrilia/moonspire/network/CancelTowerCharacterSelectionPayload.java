/*
 * Asks the server to cancel the character-selection session with the given UUID, for the player
 * who sent it. The wire form is that single UUID, and the handler passes it to
 * TowerRunManager.cancelTowerCharacterSelection on the main thread.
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

public record CancelTowerCharacterSelectionPayload(UUID sessionId) implements CustomPacketPayload
{
    public static final Type<CancelTowerCharacterSelectionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "cancel_tower_character_selection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CancelTowerCharacterSelectionPayload> STREAM_CODEC =
            StreamCodec.of(CancelTowerCharacterSelectionPayload::write, CancelTowerCharacterSelectionPayload::read);

    public CancelTowerCharacterSelectionPayload
    {
        // The compact constructor turns a null id into a freshly generated random UUID, so write
        // never has to encode null.
        sessionId = sessionId == null ? UUID.randomUUID() : sessionId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(CancelTowerCharacterSelectionPayload payload, IPayloadContext context)
    {
        if (context.player() instanceof ServerPlayer player)
        {
            // Work is queued onto the main thread; a context whose player is not a ServerPlayer
            // does nothing.
            context.enqueueWork(() -> TowerRunManager.cancelTowerCharacterSelection(player, payload.sessionId));
        }
    }

    private static void write(RegistryFriendlyByteBuf buf, CancelTowerCharacterSelectionPayload payload)
    {
        buf.writeUUID(payload.sessionId);
    }

    private static CancelTowerCharacterSelectionPayload read(RegistryFriendlyByteBuf buf)
    {
        return new CancelTowerCharacterSelectionPayload(buf.readUUID());
    }
}
