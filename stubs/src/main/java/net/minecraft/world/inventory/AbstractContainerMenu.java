// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, a carried stack and click dispatch.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack == null ? ItemStack.EMPTY : stack; }

    public int getStateId() { return stateId; }

    /** Remembers the current slot contents; changed slots bump the state id. */
    public void broadcastChanges() {
        boolean changed = false;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                lastSlots.set(i, now.copy());
                changed = true;
            }
        }
        if (changed) stateId++;
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);

    public abstract boolean stillValid(Player player);

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    /** Plain left/right click pick-up and place; other inputs only handle quick-move. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // As in the game, a click outside the window (slot -999) drops the carried stack.
        if (slotId == -999 && input == ContainerInput.PICKUP && !carried.isEmpty()) {
            player.drop(button == 0 ? carried : carried.split(1), true, net.minecraft.util.Prediction.SERVER_ONLY);
            if (button == 0 || carried.isEmpty()) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            // This is called once here, while Minecraft repeats quickMoveStack as long as it keeps
            // returning the slot's item.
            quickMoveStack(player, slotId);
            return;
        }
        if (input != ContainerInput.PICKUP) return;
        ItemStack inSlot = slot.getItem();
        // Bundle-style overrides from the carried or slotted item are not consulted, unlike
        // Minecraft.
        if (carried.isEmpty()) {
            if (inSlot.isEmpty() || !slot.mayPickup(player)) return;
            int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            setCarried(slot.remove(amount));
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(amount));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int amount = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (amount > 0) {
                    inSlot.grow(amount);
                    carried.shrink(amount);
                    slot.setChanged();
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = inSlot;
                slot.set(carried);
                setCarried(old);
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }
}
