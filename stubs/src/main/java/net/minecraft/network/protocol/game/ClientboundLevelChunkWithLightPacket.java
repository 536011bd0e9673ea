// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: a whole
// chunk resent. Vanilla packets go nowhere here (the client reads the server's level), so it carries nothing.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet {
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine lightEngine, BitSet skyLight, BitSet blockLight) {
    }
}
