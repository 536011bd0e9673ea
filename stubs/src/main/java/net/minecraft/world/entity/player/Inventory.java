// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 the hotbar), 4 armour
// slots and the off hand, saved as the game saves them.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    /** Slots run main, then armour (36-39), then the off hand (40). */
    private List<ItemStack> compartment(int slot) {
        if (slot < items.size()) {
            return items;
        }
        return slot < items.size() + armor.size() ? armor : offhand;
    }

    private int indexIn(int slot) {
        if (slot < items.size()) {
            return slot;
        }
        return slot < items.size() + armor.size() ? slot - items.size() : slot - items.size() - armor.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < getContainerSize() ? compartment(slot).get(indexIn(slot)) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A slot above 40 throws here, where the game's inventory ignores it.
        compartment(slot).set(indexIn(slot), stack);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /** Tops up stacks of the same item, then fills the first free main slot; false when some is left over. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Tops up in plain slot order and matches only the item. The game tries the selected slot
        // and the off hand first, and it also requires equal components.
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            ItemStack held = items.get(slot);
            if (!held.isEmpty() && held.getItem() == stack.getItem() && held.getCount() < held.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.copy());
                stack.setCount(0);
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        Collections.fill(armor, ItemStack.EMPTY);
        Collections.fill(offhand, ItemStack.EMPTY);
    }

    /** Each non-empty stack as {Slot, id, count}; armour slots are saved as 100-103 and the off hand as 150, as in the game. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < items.size(); i++) {
            saveSlot(list, i, items.get(i));
        }
        for (int i = 0; i < armor.size(); i++) {
            saveSlot(list, 100 + i, armor.get(i));
        }
        for (int i = 0; i < offhand.size(); i++) {
            saveSlot(list, 150 + i, offhand.get(i));
        }
        return list;
    }

    private void saveSlot(ListTag list, int slot, ItemStack stack) {
        if (!stack.isEmpty()) {
            CompoundTag tag = (CompoundTag) stack.save(player.registryAccess());
            // Slot is written as an int here; the game writes it as a byte.
            tag.putInt("Slot", slot);
            list.add(tag);
        }
    }

    /** Clears the inventory, then reads each saved slot back; unreadable stacks are skipped. */
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getInt("Slot");
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            if (stack.isEmpty()) {
                continue;
            }
            if (slot >= 0 && slot < items.size()) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + armor.size()) {
                armor.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + offhand.size()) {
                offhand.set(slot - 150, stack);
            }
        }
    }
}
