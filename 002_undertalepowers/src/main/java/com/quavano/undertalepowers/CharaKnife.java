/*
 * While `chara` is true, this code turns every iron sword in a player's inventory, and the one on
 * the cursor, into a marked knife, and turns them back into swords when it is false. Conversion
 * saves the sword's earlier name, model and attack range as a component patch, plus whether custom
 * data and attribute modifiers existed. It keeps these in a marker compound inside the stack's
 * custom data, and `isKnife` only tests whether that compound is present. Restoring applies the
 * saved patch, removes the damage modifier and drops components the sword did not have before.
 * `tick` runs `update` over all slots and refreshes equipment and menus only when a stack changed.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.CharaEquipmentAccess;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Turns carried iron swords into Chara's real knife and restores them afterwards. */
public final class CharaKnife {
    public static final Identifier MODEL = Identifier.fromNamespaceAndPath("undertale_powers", "real_knife");
    /**
     * This id is used for the modifier and also as the key `withoutKnifeModifier` filters on, so
     * converting again never leaves two copies.
     */
    public static final Identifier DAMAGE = Identifier.fromNamespaceAndPath("undertale_powers", "real_knife_damage");
    private static final String MARKER = "undertale_real_knife";
    private static final String ORIGINAL = "original_components";
    /**
     * ADD_MULTIPLIED_TOTAL with 4.0 multiplies final attack damage by 1 + 4 = 5, so 6 damage
     * becomes 30.
     */
    private static final AttributeModifier DAMAGE_MODIFIER = new AttributeModifier(DAMAGE, 4.0D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private CharaKnife() {
    }

    /**
     * A stack counts as a knife only if it is an iron sword and the marker compound is present,
     * whatever that compound holds.
     */
    public static boolean isKnife(ItemStack stack) {
        return stack.is(Items.IRON_SWORD) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(MARKER).isPresent();
    }

    /**
     * Both the cursor stack and the inventory slots are visited, so a sword held on the cursor in
     * an open menu also switches form.
     */
    public static void tick(ServerPlayer player, boolean chara) {
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            // `|=` makes sure every slot is updated, where a short-circuiting `||` would stop
            // after the first change.
            changed |= update(player.getInventory().getItem(slot), chara, player.registryAccess());
        }
        changed |= update(player.containerMenu.getCarried(), chara, player.registryAccess());
        if (changed) {
            ((CharaEquipmentAccess) player).undertalePowers$refreshEquipment();
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            // `containerMenu` is the inventory menu when no other screen is open, and this check
            // avoids broadcasting it twice.
            if (player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * Changes the stack in place and returns true only when it converted or restored something, so
     * callers know to resync.
     */
    public static boolean update(ItemStack stack, boolean chara,
            HolderLookup.Provider registries) {
        if (!stack.is(Items.IRON_SWORD) || stack.isEmpty()) {
            return false;
        }
        boolean knife = isKnife(stack);
        // When the stack is already in the requested form nothing happens, so calling this every
        // tick is harmless.
        if (chara == knife) {
            return false;
        }
        if (chara) {
            convert(stack, registries);
        } else {
            restore(stack, registries);
        }
        return true;
    }

    private static void convert(ItemStack stack, HolderLookup.Provider registries) {
        // The edits go to a copy of the tag, which is written back as the last step of conversion.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag saved = new CompoundTag();
        // `remember` records a removal for each component that was absent, so applying the patch
        // later also clears the knife's name, model or range from a sword that had none.
        DataComponentPatch.Builder original = DataComponentPatch.builder();
        remember(original, stack, DataComponents.ITEM_NAME);
        remember(original, stack, DataComponents.ITEM_MODEL);
        remember(original, stack, DataComponents.ATTACK_RANGE);
        saved.store(ORIGINAL, DataComponentPatch.CODEC,
                registries.createSerializationContext(NbtOps.INSTANCE), original.build());
        // These flags are read before any component changes, so they describe the sword as it was
        // before conversion.
        saved.putBoolean("had_custom_data", stack.has(DataComponents.CUSTOM_DATA));
        saved.putBoolean("had_attributes", stack.has(DataComponents.ATTRIBUTE_MODIFIERS));
        data.put(MARKER, saved);

        ItemAttributeModifiers modifiers = withoutKnifeModifier(stack);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS,
                modifiers.withModifierAdded(Attributes.ATTACK_DAMAGE, DAMAGE_MODIFIER, EquipmentSlotGroup.MAINHAND));
        // An existing range is halved except for mobFactor; max reach 3.0 becomes 1.5, for
        // example. If there is no range, fixed values are set.
        AttackRange originalRange = stack.get(DataComponents.ATTACK_RANGE);
        stack.set(DataComponents.ATTACK_RANGE, originalRange == null
                ? new AttackRange(0.0F, 1.5F, 0.0F, 2.5F, 0.0F, 1.0F)
                : new AttackRange(originalRange.minReach() * 0.5F, originalRange.maxReach() * 0.5F,
                        originalRange.minCreativeReach() * 0.5F, originalRange.maxCreativeReach() * 0.5F,
                        originalRange.hitboxMargin() * 0.5F, originalRange.mobFactor()));
        stack.set(DataComponents.ITEM_MODEL, MODEL);
        stack.set(DataComponents.ITEM_NAME, Component.literal("Real Knife").withStyle(ChatFormatting.RED));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    private static <T> void remember(DataComponentPatch.Builder original, ItemStack stack,
            DataComponentType<T> type) {
        T value = stack.get(type);
        if (value == null) {
            original.remove(type);
        } else {
            original.set(type, value);
        }
    }

    /**
     * Returns a new list that keeps every other modifier and drops only the entries with the
     * DAMAGE id.
     */
    private static ItemAttributeModifiers withoutKnifeModifier(ItemStack stack) {
        ArrayList<ItemAttributeModifiers.Entry> entries = new ArrayList<>(
                stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers());
        entries.removeIf(entry -> entry.modifier().id().equals(DAMAGE));
        return new ItemAttributeModifiers(entries);
    }

    /**
     * When the saved patch can't be read, the components are left as they are, but the modifier
     * and the marker are still removed.
     */
    private static void restore(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag saved = data.getCompoundOrEmpty(MARKER);
        saved.read(ORIGINAL, DataComponentPatch.CODEC,
                registries.createSerializationContext(NbtOps.INSTANCE)).ifPresent(stack::applyComponents);
        ItemAttributeModifiers restored = withoutKnifeModifier(stack);
        // `had_attributes` defaults to true, so the component is removed only when the sword is
        // known to have had none and nothing else is left.
        if (restored.modifiers().isEmpty() && !saved.getBooleanOr("had_attributes", true)) {
            stack.remove(DataComponents.ATTRIBUTE_MODIFIERS);
        } else {
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, restored);
        }
        data.remove(MARKER);
        // The custom data component is removed only when the marker was its only entry and the
        // sword had no custom data before; the default of false covers a missing flag.
        if (data.isEmpty() && !saved.getBooleanOr("had_custom_data", false)) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
    }
}
