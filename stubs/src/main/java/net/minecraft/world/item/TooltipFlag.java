// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.TooltipFlag: whether the advanced tooltips (F3+H) are on;
// the mod's tooltips don't ask.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {
    };
}
