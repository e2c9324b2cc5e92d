// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: a ray segment plus what counts as a hit.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    // Whether the ray stops in a cell holding this state.
    boolean blocks(BlockState state) {
        if (block == Block.COLLIDER && state.getBlock().hasCollision()) return true;
        return fluid == Fluid.ANY && !state.getFluidState().isEmpty();
    }

    /**
     * Only COLLIDER exists here, while the game also has OUTLINE, VISUAL and FALLDAMAGE_RESETTING.
     */
    public enum Block { COLLIDER }

    /**
     * The game also offers SOURCE_ONLY and WATER.
     */
    public enum Fluid { NONE, ANY }
}
