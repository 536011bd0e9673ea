// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.FluidState: the fluid in a block. No block of the
// stand-in holds one.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return true;
    }
}
