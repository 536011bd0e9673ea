/*
 * A payload holding one session UUID; its handler passes the id to
 * ClientScreens.closeCharacterSelection. write and read move only that UUID, and the compact
 * constructor makes sure it is never null.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientScreens;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client to close the character selection screen of the given session.
 */
public record CloseCharacterSelectionPayload(UUID sessionId) implements CustomPacketPayload
{
    public static final Type<CloseCharacterSelectionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "close_character_selection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloseCharacterSelectionPayload> STREAM_CODEC =
            StreamCodec.of(CloseCharacterSelectionPayload::write, CloseCharacterSelectionPayload::read);

    public CloseCharacterSelectionPayload
    {
        // A null id becomes a freshly generated random UUID, so buf.writeUUID always gets a value.
        sessionId = sessionId == null ? UUID.randomUUID() : sessionId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(CloseCharacterSelectionPayload payload, IPayloadContext context)
    {
        // Unlike the server-bound payloads in this package, this handler calls ClientScreens
        // directly, with no player check and no enqueueWork.
        ClientScreens.closeCharacterSelection(payload.sessionId);
    }

    private static void write(RegistryFriendlyByteBuf buf, CloseCharacterSelectionPayload payload)
    {
        buf.writeUUID(payload.sessionId);
    }

    private static CloseCharacterSelectionPayload read(RegistryFriendlyByteBuf buf)
    {
        return new CloseCharacterSelectionPayload(buf.readUUID());
    }
}
