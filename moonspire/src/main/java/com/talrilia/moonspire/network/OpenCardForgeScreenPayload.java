package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientScreens;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Opens the card forge screen for the forge at forgePos. campfireChoice is true for the forge of a
 * tower campfire room, whose screen finishes with CompleteCardForgePayload; a forge elsewhere just
 * closes.
 */
public record OpenCardForgeScreenPayload(BlockPos forgePos, boolean campfireChoice) implements CustomPacketPayload {
    public static final Type<OpenCardForgeScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "open_card_forge"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCardForgeScreenPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBlockPos(payload.forgePos);
                buf.writeBoolean(payload.campfireChoice);
            },
            buf -> new OpenCardForgeScreenPayload(buf.readBlockPos(), buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenCardForgeScreenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientScreens.openCardForge(payload.forgePos, payload.campfireChoice));
    }
}
