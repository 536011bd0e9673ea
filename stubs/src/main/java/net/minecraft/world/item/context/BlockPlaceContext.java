// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.context.BlockPlaceContext: a click that places a block.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.getHand(), context.hitResult());
    }
}
