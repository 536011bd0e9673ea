/*
 * Sent from server to client with the current state of a character-selection session: each
 * player's chosen character and the set of players who have confirmed. The client hands it to
 * ClientScreens.updateCharacterSelection. It reuses the map and set encoding from
 * OpenCharacterSelectionPayload, so both payloads share one format.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientScreens;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UpdateCharacterSelectionPayload(
        UUID sessionId,
        Map<UUID, String> selectedByPlayer,
        Set<UUID> confirmedPlayers
) implements CustomPacketPayload {
    public static final Type<UpdateCharacterSelectionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "update_character_selection")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCharacterSelectionPayload> STREAM_CODEC =
            StreamCodec.of(UpdateCharacterSelectionPayload::write, UpdateCharacterSelectionPayload::read);

    /**
     * Null collections become empty, and both are replaced by unmodifiable copies so the payload
     * cannot change after it is built. Map.copyOf and Set.copyOf throw on null keys, values or
     * elements.
     */
    public UpdateCharacterSelectionPayload {
        sessionId = sessionId == null ? UUID.randomUUID() : sessionId;
        selectedByPlayer = Map.copyOf(selectedByPlayer == null ? Map.of() : selectedByPlayer);
        confirmedPlayers = Set.copyOf(confirmedPlayers == null ? Set.of() : confirmedPlayers);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Forwards the payload to ClientScreens directly, without enqueueWork.
     */
    public static void handle(UpdateCharacterSelectionPayload payload, IPayloadContext context) {
        ClientScreens.updateCharacterSelection(payload);
    }

    /**
     * Uses the same helpers as OpenCharacterSelectionPayload, so a change to their format affects
     * both payloads. read must call the matching readers in the same order.
     */
    private static void write(RegistryFriendlyByteBuf buf, UpdateCharacterSelectionPayload payload) {
        buf.writeUUID(payload.sessionId);
        OpenCharacterSelectionPayload.writeSelections(buf, payload.selectedByPlayer);
        OpenCharacterSelectionPayload.writeConfirmed(buf, payload.confirmedPlayers);
    }

    private static UpdateCharacterSelectionPayload read(RegistryFriendlyByteBuf buf) {
        return new UpdateCharacterSelectionPayload(
                buf.readUUID(),
                OpenCharacterSelectionPayload.readSelections(buf),
                OpenCharacterSelectionPayload.readConfirmed(buf)
        );
    }
}
