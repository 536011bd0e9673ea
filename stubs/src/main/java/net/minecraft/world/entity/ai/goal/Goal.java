// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.goal.Goal: one thing a mob's AI may do each tick.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
