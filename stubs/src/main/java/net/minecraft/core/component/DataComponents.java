// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item component keys the mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.intRange(1, 99));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", Component.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", Component.CODEC);
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model", Identifier.CODEC);
    public static final DataComponentType<ItemLore> LORE = register("lore", ItemLore.CODEC);
    // Not saved by this stand-in (no attribute/modifier codecs).
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    public static final DataComponentType<UseCooldown> USE_COOLDOWN = register("use_cooldown", UseCooldown.CODEC);
    public static final DataComponentType<AttackRange> ATTACK_RANGE = register("attack_range", AttackRange.CODEC);

    private DataComponents() {}

    /**
     * A null codec makes a type transient, so DataComponentPatch.CODEC refuses both to save a
     * patch that touches it and to read its key back; attribute_modifiers is registered that way
     * here, while Minecraft saves and loads that component.
     */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                new DataComponentType<>(codec));
    }

    /** Looks a component type up by id; null when unknown. */
    static DataComponentType<?> byId(Identifier id) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
    }

    static Identifier idOf(DataComponentType<?> type) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
    }
}
