/*
 * Opens the client's tower enchanting screen for a block position, with up to eight enchantment
 * options and a lapis count. The codec writes the position, at most eight options with writeEnum,
 * and then the lapis count. The reader mirrors this and rebuilds the record through the
 * constructor, and handle uses enqueueWork to queue ClientScreens.openTowerEnchanting.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.client.ClientScreens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenTowerEnchantingPayload(
        BlockPos pos,
        List<CardEnchantment> options,
        int lapisCount
) implements CustomPacketPayload {
    public static final Type<OpenTowerEnchantingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "open_tower_enchanting"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTowerEnchantingPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                buf.writeBlockPos(payload.pos);
                List<CardEnchantment> safeOptions = payload.options == null ? List.of() : payload.options;
                // Both the written count and the streamed options stop at 8, so ten options send
                // eight, and the reader's count matches the elements that follow. writeEnum sends
                // the ordinal, so the order of the CardEnchantment constants must be the same on
                // both sides.
                buf.writeVarInt(Math.min(8, safeOptions.size()));
                for (CardEnchantment enchantment : safeOptions.stream().limit(8).toList()) {
                    buf.writeEnum(enchantment);
                }
                buf.writeVarInt(Math.max(0, payload.lapisCount));
            }, buf -> {
                BlockPos pos = buf.readBlockPos();
                int count = Math.min(8, buf.readVarInt());
                List<CardEnchantment> options = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    options.add(buf.readEnum(CardEnchantment.class));
                }
                return new OpenTowerEnchantingPayload(pos, options, buf.readVarInt());
            });

    /**
     * Null options are filtered out before copying, which keeps null away from writeEnum.
     * lapisCount is clamped to 0 or more.
     */
    public OpenTowerEnchantingPayload {
        options = List.copyOf(options == null ? List.of() : options.stream().filter(java.util.Objects::nonNull).toList());
        lapisCount = Math.max(0, lapisCount);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenTowerEnchantingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientScreens.openTowerEnchanting(payload));
    }
}
