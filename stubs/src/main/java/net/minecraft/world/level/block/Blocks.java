// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and its data name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block STONE = register("stone", Block.Properties.of());
    public static final Block BEDROCK = register("bedrock", Block.Properties.of());
    public static final Block BARRIER = register("barrier", Block.Properties.of());
    public static final Block GLASS = register("glass", Block.Properties.of());
    public static final Block WATER = register("water", Block.Properties.of().liquid());
    public static final Block CHEST = register("chest", Block.Properties.of());

    private Blocks() {
    }

    private static Block register(String name, Block.Properties properties) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }

    public static void bootstrap() {
    }

    /** Blocks not listed above are made on first use, so data naming any vanilla block id loads. */
    public static Block byId(ResourceLocation id) {
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block == null && "minecraft".equals(id.getNamespace())) {
            block = BuiltInRegistries.BLOCK.register(id, new Block(Block.Properties.of()));
        }
        return block;
    }
}
