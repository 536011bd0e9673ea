// Stand-in for Minecraft 1.21.1's net.minecraft.world.Container: numbered slots of item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes the whole stack out of the slot, leaving it empty. */
    ItemStack removeItemNoUpdate(int slot);

    void clearContent();

    default void setChanged() {
    }
}
