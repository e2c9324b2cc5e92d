// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block-state key.
package net.minecraft.world.level.block.state.properties;

/**
 * Equal only to itself; Minecraft's compares name and value class.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    public Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return valueClass; }

    @Override
    public String toString() { return name; }
}
