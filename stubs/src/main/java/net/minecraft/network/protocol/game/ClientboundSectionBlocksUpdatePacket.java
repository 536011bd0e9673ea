// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: several
// blocks of one section. Vanilla packets go nowhere here (the client reads the server's level), so it carries nothing.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundSectionBlocksUpdatePacket implements Packet {
    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
    }
}
