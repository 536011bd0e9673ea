// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientGamePacketListener: what client-bound game packets are for.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
