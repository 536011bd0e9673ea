// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor: each payload is encoded through its
// STREAM_CODEC, decoded again, and handed to the other side's handler on that side's next tick. The one client is the
// local player's; payloads for other players are kept per player so a run can see what they were sent.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static final Map<UUID, List<CustomPacketPayload>> SENT_TO_OTHERS = new HashMap<>();
    private static MinecraftServer server;

    private PacketDistributor() {
    }

    /** The server that payloads sent from the client reach. */
    public static void connect(MinecraftServer target) {
        // NeoForge has no such method; in this stub sendToServer throws until a server has been
        // set here.
        server = target;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... others) {
        Minecraft client = Minecraft.getInstance();
        if (server == null || client == null || client.player == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
        deliver(payload, false, sender, server::execute);
        for (CustomPacketPayload other : others) {
            deliver(other, false, sender, server::execute);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... others) {
        List<CustomPacketPayload> all = new ArrayList<>(List.of(payload));
        all.addAll(List.of(others));
        Minecraft client = Minecraft.getInstance();
        for (CustomPacketPayload each : all) {
            if (client != null && client.player != null && client.player.getUUID().equals(player.getUUID())) {
                deliver(each, true, client.player, client::execute);
            } else {
                // NeoForge would send these over that player's connection; this stub only encodes
                // and decodes them, then keeps them for sentTo, which NeoForge also lacks.
                SENT_TO_OTHERS.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(roundTrip(each, true));
            }
        }
    }

    /** What players other than the local one were sent, oldest first. */
    public static List<CustomPacketPayload> sentTo(UUID playerId) {
        return SENT_TO_OTHERS.getOrDefault(playerId, List.of());
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, boolean toClient,
            net.minecraft.world.entity.player.Player receiver, java.util.function.Consumer<Runnable> sideQueue) {
        T decoded = roundTrip(payload, toClient);
        IPayloadHandler<T> handler = (IPayloadHandler<T>) PayloadRegistrar.registration(payload.type().id()).handler();
        IPayloadContext context = new IPayloadContext(receiver, sideQueue);
        sideQueue.accept(() -> handler.handle(decoded, context));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(T payload, boolean toClient) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(payload.type().id());
        if (registration == null || (toClient ? !registration.toClient() : !registration.toServer())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go "
                    + (toClient ? "to the client" : "to the server"));
        }
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        codec.encode(buffer, payload);
        T decoded = codec.decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
