// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and its data name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block CHEST = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("chest"),
            new ChestBlock(Block.Properties.of()));
    /**
     * From here on, each block is a plain Block with default properties: a full cube with
     * collision and none of the game's own hardness, sound or light.
     */
    public static final Block DIRT = register("dirt", Block.Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Block.Properties.of());
    public static final Block OBSIDIAN = register("obsidian", Block.Properties.of());
    public static final Block SMOOTH_STONE = register("smooth_stone", Block.Properties.of());
    public static final Block STONE_BRICKS = register("stone_bricks", Block.Properties.of());
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Block.Properties.of());
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block.Properties.of());
    public static final Block POLISHED_DIORITE = register("polished_diorite", Block.Properties.of());
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block.Properties.of());
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block.Properties.of());
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block.Properties.of());
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Block.Properties.of());
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block.Properties.of());
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block.Properties.of());
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block.Properties.of());
    public static final Block SEA_LANTERN = register("sea_lantern", Block.Properties.of());
    /**
     * Iron bars are a full cube here, where the game's bars are thin panes that join their
     * neighbors.
     */
    public static final Block IRON_BARS = register("iron_bars", Block.Properties.of());

    static {
        // The block items are made after the blocks, also when this class is the first one used (from
        // BuiltInRegistries, Blocks or Items).
        Items.bootstrap();
    }

    private Blocks() {
    }

    private static Block register(String name, Block.Properties properties) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }

    public static void bootstrap() {
    }
}
