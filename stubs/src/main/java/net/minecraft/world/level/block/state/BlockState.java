// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block plus its property values.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block.isAir(); }

    /**
     * Here solid only means the block has collision; Minecraft works it out from the collision
     * shape and block settings.
     */
    public boolean isSolid() { return block.hasCollision(); }

    public boolean canBeReplaced() { return block.isReplaceable(); }

    public FluidState getFluidState() { return block.getFluidState(); }

    public SoundType getSoundType() { return block.getSoundType(); }

    public VoxelShape getCollisionShape() { return block.getCollisionShape(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(values.get(property));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        // Each call builds a new state where Minecraft returns this or one shared instance per
        // combination, so compare states with equals, not ==; the value is not checked against an
        // allowed set.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }

    @Override
    public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString()); }
}
