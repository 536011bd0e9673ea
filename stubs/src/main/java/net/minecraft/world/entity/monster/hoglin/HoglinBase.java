// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.hoglin.HoglinBase: marks the hoglin-shaped mobs.
package net.minecraft.world.entity.monster.hoglin;

public interface HoglinBase {
}
