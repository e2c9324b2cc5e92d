// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind with its state properties and a few traits.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    private static final VoxelShape FULL = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape NONE = new VoxelShape(List.of());

    private final Traits traits;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private BlockState defaultState;

    public Block(Traits traits) { this.traits = traits; }

    protected <T extends Comparable<T>> void addProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        defaultState = null;
    }

    public BlockState defaultBlockState() {
        if (defaultState == null) defaultState = new BlockState(this, defaults);
        return defaultState;
    }

    public boolean isAir() { return traits.air; }

    public boolean hasCollision() { return traits.collision; }

    public boolean isReplaceable() { return traits.replaceable; }

    /**
     * Fluid is one value per block here, while the game derives it from each block state.
     */
    public FluidState getFluidState() { return traits.fluid; }

    public SoundType getSoundType() { return traits.sound; }

    /**
     * Any colliding block is one full cube here, so slabs, stairs, fences and the like collide as
     * whole blocks, unlike the game's per-state shapes.
     */
    public VoxelShape getCollisionShape() { return traits.collision ? FULL : NONE; }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    // Blocks that keep extra data (chests) make their block entity here.
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    // The few block traits the stand-in level looks at.
    public static final class Traits {
        boolean air;
        boolean collision = true;
        boolean replaceable;
        FluidState fluid = FluidState.EMPTY;
        SoundType sound = SoundType.STONE;

        public Traits air() { air = true; collision = false; replaceable = true; return this; }

        public Traits noCollision() { collision = false; return this; }

        public Traits replaceable() { replaceable = true; return this; }

        public Traits fluid(FluidState fluid) { this.fluid = fluid; return this; }

        public Traits sound(SoundType sound) { this.sound = sound; return this; }
    }
}
