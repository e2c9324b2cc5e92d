// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: whether a block holds fluid.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState WATER = new FluidState(true);
    public static final FluidState LAVA = new FluidState(true);

    /**
     * Holds no fluid type or amount, unlike Minecraft's FluidState.
     */
    private final boolean fluid;

    private FluidState(boolean fluid) { this.fluid = fluid; }

    public boolean isEmpty() { return !fluid; }
}
