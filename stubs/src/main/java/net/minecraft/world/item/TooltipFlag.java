// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.TooltipFlag: whether the advanced tooltips (F3+H) are on.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
