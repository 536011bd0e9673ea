/*
 * Carries the result of a card-use request to the client: the request id, the hand slot, an
 * optional card UUID and an accepted flag. handle queues ClientScreens.handleUseCardResult on the
 * main thread, and write and read define the wire layout.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientScreens;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UseCardResultPayload(long requestId, int handIndex, UUID cardId, boolean accepted) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UseCardResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "use_card_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UseCardResultPayload> STREAM_CODEC =
            StreamCodec.of(UseCardResultPayload::write, UseCardResultPayload::read);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the call to the main game thread instead of running it on the network
     * thread that delivered the packet.
     */
    public static void handle(UseCardResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientScreens.handleUseCardResult(payload));
    }

    private static void write(RegistryFriendlyByteBuf buf, UseCardResultPayload payload) {
        buf.writeVarLong(payload.requestId);
        buf.writeVarInt(payload.handIndex);
        // A presence flag comes before the UUID so a null cardId survives the round trip. read
        // must consume the fields in exactly this order.
        buf.writeBoolean(payload.cardId != null);
        if (payload.cardId != null) {
            buf.writeUUID(payload.cardId);
        }
        buf.writeBoolean(payload.accepted);
    }

    private static UseCardResultPayload read(RegistryFriendlyByteBuf buf) {
        // requestId and handIndex use variable-length encoding, so small values take fewer bytes.
        long requestId = buf.readVarLong();
        int handIndex = buf.readVarInt();
        UUID cardId = buf.readBoolean() ? buf.readUUID() : null;
        boolean accepted = buf.readBoolean();
        return new UseCardResultPayload(requestId, handIndex, cardId, accepted);
    }
}
