// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative inventory tab (type only).
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {}
}
