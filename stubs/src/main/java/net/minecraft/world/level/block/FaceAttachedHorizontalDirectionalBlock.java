// Stand-in for Minecraft's net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock: levers and buttons.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class FaceAttachedHorizontalDirectionalBlock extends Block {
    public static final Property<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    public FaceAttachedHorizontalDirectionalBlock(Traits traits) {
        super(traits);
        addProperty(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        addProperty(FACE, AttachFace.WALL);
        // Minecraft adds powered in ButtonBlock and LeverBlock, not in this base class.
        addProperty(BlockStateProperties.POWERED, false);
    }
}
