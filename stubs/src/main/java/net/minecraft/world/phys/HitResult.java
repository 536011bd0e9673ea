// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult: what the player's look hits, a block, an entity or nothing.
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
