// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: leaves with the persistent flag.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    public static final Property<Boolean> PERSISTENT = BlockStateProperties.PERSISTENT;

    public LeavesBlock(Traits traits) {
        super(traits);
        // Minecraft's leaves also carry distance and waterlogged.
        addProperty(PERSISTENT, false);
    }
}
