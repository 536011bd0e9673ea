// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: a whole
// chunk resent; the stand-in keeps which chunk it was.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final ChunkPos chunkPos;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine lightEngine, BitSet skyLight, BitSet blockLight) {
        this.chunkPos = chunk.getPos();
    }

    public int getX() {
        return chunkPos.x;
    }

    public int getZ() {
        return chunkPos.z;
    }
}
