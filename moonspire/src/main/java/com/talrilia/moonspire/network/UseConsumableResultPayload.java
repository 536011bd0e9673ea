/*
 * The server's reply to a consumable use, telling the client whether the request was accepted
 * along with a message key. It is delivered to ClientScreens.handleUseConsumableResult on the
 * client's main thread.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientScreens;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UseConsumableResultPayload(String consumableId, boolean accepted, String messageKey) implements CustomPacketPayload {
    public static final Type<UseConsumableResultPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "use_consumable_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UseConsumableResultPayload> STREAM_CODEC = StreamCodec.of(UseConsumableResultPayload::write, UseConsumableResultPayload::read);

    /**
     * Null strings become empty strings so that writeUtf always has a value to encode.
     */
    public UseConsumableResultPayload {
        consumableId = consumableId == null ? "" : consumableId;
        messageKey = messageKey == null ? "" : messageKey;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Passed to the client screen code through enqueueWork, so it runs on the client's main
     * thread.
     */
    public static void handle(UseConsumableResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientScreens.handleUseConsumableResult(payload));
    }

    /**
     * The order is ID, then the accepted flag, then the message key, and read decodes in the same
     * order.
     */
    private static void write(RegistryFriendlyByteBuf buf, UseConsumableResultPayload payload) {
        buf.writeUtf(payload.consumableId);
        buf.writeBoolean(payload.accepted);
        buf.writeUtf(payload.messageKey);
    }

    private static UseConsumableResultPayload read(RegistryFriendlyByteBuf buf) {
        return new UseConsumableResultPayload(buf.readUtf(), buf.readBoolean(), buf.readUtf());
    }
}
