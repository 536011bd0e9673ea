// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.dimension.DimensionType: a dimension's build range, as its
// dimension_type JSON gives it (min_y, height).
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
