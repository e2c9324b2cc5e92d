// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: a frame on a block face holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private boolean fixed;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityTypes.ITEM_FRAME, level);
        setPos(pos.getX() + 0.5 + direction.getStepX() * 0.46875, pos.getY() + 0.5 + direction.getStepY() * 0.46875 - 0.25,
                pos.getZ() + 0.5 + direction.getStepZ() * 0.46875);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack, boolean update) {
        // The update flag is ignored and the stack is kept whole, while Minecraft stores a
        // one-item copy.
        this.item = stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
