// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only the heightmap kinds the mod asks for.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        /**
         * Tests collision where Minecraft tests blocksMotion.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> (s.getBlock().hasCollision() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
