// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.AttachFace: which face a lever or button sits on.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR, WALL, CEILING
}
