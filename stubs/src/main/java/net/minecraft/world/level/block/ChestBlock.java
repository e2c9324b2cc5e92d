// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: a facing block that keeps a chest block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ChestBlock extends Block {
    public ChestBlock(Traits traits) {
        super(traits);
        // Only facing is added; Minecraft's chest also has type and waterlogged properties.
        addProperty(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
}
