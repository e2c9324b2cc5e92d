// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: anything that has an item form (items, blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
