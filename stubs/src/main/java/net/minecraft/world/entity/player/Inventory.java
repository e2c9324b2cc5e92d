// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots, 4 armour slots, offhand, selected slot.
package net.minecraft.world.entity.player;

import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SIZE = 41;

    public final Player player;
    private final ItemStack[] items = new ItemStack[SIZE];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return SIZE; }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.EMPTY; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) throw new IllegalArgumentException("Invalid selected slot");
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items[selected]; }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items[i].isEmpty()) return i;
        return -1;
    }

    // Tops up matching stacks, then fills free main slots; false if something is left over.
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Matching stacks are topped up from slot 0 onward, while Minecraft tries the selected
        // slot and the offhand first.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            // Any leftover gives false, while Minecraft returns true when some was taken and, in
            // creative, discards the rest.
            if (free < 0) return false;
            items[free] = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
        }
        return true;
    }

    // Puts the stack back into the inventory and drops whatever does not fit.
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false, prediction);
    }
}
