// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.PushReaction: what a piston does to a thing.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, IGNORE
}
