// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: several
// blocks of one section, with their states read when the packet is made.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final SectionPos sectionPos;
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();

    /** Each position is packed as SectionPos.sectionRelativePos packs it. */
    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
        this.sectionPos = sectionPos;
        for (short packed : positions) {
            int x = packed >>> 8 & 15;
            int z = packed >>> 4 & 15;
            int y = packed & 15;
            states.put(new BlockPos(SectionPos.sectionToBlockCoord(sectionPos.x()) + x, SectionPos.sectionToBlockCoord(sectionPos.y()) + y,
                    SectionPos.sectionToBlockCoord(sectionPos.z()) + z), section.getBlockState(x, y, z));
        }
    }

    public SectionPos sectionPos() {
        return sectionPos;
    }
}
