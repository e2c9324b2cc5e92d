// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: type only, so recipe keys can be named.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
