// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: the shared property keys.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /**
     * Any Direction fits here; Minecraft limits facing to the four horizontal ones.
     */
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", Direction.class);
    public static final Property<AttachFace> ATTACH_FACE = new Property<>("face", AttachFace.class);
    public static final Property<Boolean> LIT = new Property<>("lit", Boolean.class);
    public static final Property<Boolean> PERSISTENT = new Property<>("persistent", Boolean.class);
    public static final Property<Boolean> POWERED = new Property<>("powered", Boolean.class);

    private BlockStateProperties() {}
}
