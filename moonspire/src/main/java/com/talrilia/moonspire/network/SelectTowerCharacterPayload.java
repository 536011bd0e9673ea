/*
 * Sends a player's character choice for a tower session to the server, which hands it to
 * TowerRunManager.selectTowerCharacter on the game thread.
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

public record SelectTowerCharacterPayload(UUID sessionId, String characterId) implements CustomPacketPayload {
    public static final Type<SelectTowerCharacterPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "select_tower_character")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectTowerCharacterPayload> STREAM_CODEC =
            StreamCodec.of(SelectTowerCharacterPayload::write, SelectTowerCharacterPayload::read);

    /**
     * A null session ID becomes a random UUID, which will not match any existing session. A null
     * character ID becomes an empty string, and any other ID is trimmed of surrounding whitespace.
     */
    public SelectTowerCharacterPayload {
        sessionId = sessionId == null ? UUID.randomUUID() : sessionId;
        characterId = characterId == null ? "" : characterId.trim();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only server-side players are handled. The selection runs through enqueueWork so it executes
     * on the game thread.
     */
    public static void handle(SelectTowerCharacterPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> TowerRunManager.selectTowerCharacter(player, payload.sessionId, payload.characterId));
        }
    }

    /**
     * Writes the UUID and then the string. read relies on this order, and its result is trimmed
     * again by the constructor.
     */
    private static void write(RegistryFriendlyByteBuf buf, SelectTowerCharacterPayload payload) {
        buf.writeUUID(payload.sessionId);
        buf.writeUtf(payload.characterId);
    }

    private static SelectTowerCharacterPayload read(RegistryFriendlyByteBuf buf) {
        return new SelectTowerCharacterPayload(buf.readUUID(), buf.readUtf());
    }
}
