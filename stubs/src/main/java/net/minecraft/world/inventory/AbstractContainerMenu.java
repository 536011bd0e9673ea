// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.AbstractContainerMenu: an open menu with the stack
// the cursor carries.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private ItemStack carried = ItemStack.EMPTY;

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** On closing, the carried stack goes back into the player's inventory, or is dropped at their feet when it is full. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.getInventory().add(carried)) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), carried));
        }
        carried = ItemStack.EMPTY;
    }
}
