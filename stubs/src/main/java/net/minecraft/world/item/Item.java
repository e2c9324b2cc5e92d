// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with its default data components.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public class Item {
    private final Map<DataComponentType<?>, Object> components;
    private final ResourceKey<Item> id;

    public Item(Properties properties) {
        Map<DataComponentType<?>, Object> defaults = new LinkedHashMap<>(properties.components);
        // Like the game, an item with an id draws the model of the same name unless told otherwise.
        if (properties.id != null) defaults.putIfAbsent(DataComponents.ITEM_MODEL, properties.id.identifier());
        this.components = Collections.unmodifiableMap(defaults);
        this.id = properties.id;
    }

    /** Default components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }

    public ResourceKey<Item> getId() { return id; }

    public int getDefaultMaxStackSize() {
        Object size = components.get(DataComponents.MAX_STACK_SIZE);
        return size instanceof Integer i ? i : 64;
    }

    /** The item registered under the block's id; a plain BlockItem is registered for blocks that have none yet. */
    public static Item byBlock(Block block) {
        Items.bootstrap();
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) return Items.AIR;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item != null) return item;
        return Registry.register(BuiltInRegistries.ITEM, id,
                new BlockItem(new Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override public String toString() { return id == null ? "item" : id.identifier().toString(); }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private ResourceKey<Item> id;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }
    }
}
