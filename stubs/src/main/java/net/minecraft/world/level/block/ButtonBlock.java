// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock: pressing sets the powered flag.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
    public ButtonBlock(Traits traits) { super(traits); }

    public void press(BlockState state, Level level, BlockPos pos, Player player) {
        // Unlike Minecraft, no tick is scheduled to release it again.
        level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), 3);
    }
}
