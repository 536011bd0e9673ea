// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item DIRT = registerBlock(Blocks.DIRT);

    private Items() {
    }

    /** Registers the items above; Blocks calls it once, after its blocks. */
    public static void bootstrap() {
    }

    private static Item registerBlock(Block block) {
        return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }
}
