/*
 * Registers the mod's six item types when the class loads and adds them to a creative tab. Each
 * static field calls register, which builds an id in the undertale_powers namespace and sets the
 * stack size and a one-line lore text. The blade also carries main-hand attack modifiers. trophy
 * builds a stack for each encounter, taking its name, custom data and model from YellowCatalog.
 */
package com.quavano.undertalepowers;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;

/** Book, alloys, trophies, charms and workshop weapons. */
public final class YellowItems {
    /**
     * Fields initialise in declaration order when the class is first used, so touching any member
     * registers all six items.
     */
    public static final Item BOOK = register("monster_book", 1, "Hunts, clues, attacks, ACTs and rewards for Undertale Yellow+.");
    public static final Item MONSTER_ALLOY = register("monster_alloy", 64, "FIGHT reward: temper a workshop weapon.");
    public static final Item MERCY_THREAD = register("mercy_thread", 64, "SPARE reward: weave a protective workshop charm.");
    public static final Item TROPHY = register("monster_trophy", 1, "Place on a solid floor in your museum. Sneak to recover it.");
    public static final Item CHARM = register("mercy_charm", 1, "Carry: rest at camp to charge a four-HP absorption ward.");
    public static final Item BLADE = register("tempered_monster_blade", 1, "Workshop weapon: strikes with tempered monster alloy.");

    private YellowItems() {}

    private static Item register(String key, int stack, String lore) {
        Identifier id = Identifier.fromNamespaceAndPath("undertale_powers", key);
        // The lore component is added on top of what properties() returns, so every item shows its
        // text as tooltip lore.
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties(key, id, stack)
                .component(DataComponents.LORE, new ItemLore(List.of(Component.literal(lore))))));
    }

    private static Item.Properties properties(String key, Identifier id, int stack) {
        // setId takes the same identifier that Registry.register receives, which keeps the
        // properties' key and the registry entry aligned.
        Item.Properties props = new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(stack);
        // Only the blade gets modifiers: +8 attack damage and −2.4 attack speed, each added to the
        // base value while the blade is held in the main hand.
        if (key.equals("tempered_monster_blade")) props.component(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY.withModifierAdded(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        YellowPowers.id("tempered_blade"), 8.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .withModifierAdded(Attributes.ATTACK_SPEED, new AttributeModifier(
                        YellowPowers.id("tempered_speed"), -2.4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND));
        return props;
    }

    /**
     * Stores the encounter index and mercy flag in custom data and names the stack "<encounter
     * name> — Mercy Trophy" or "— Victory Trophy". Its model comes from the encounter's lead form,
     * so a form key k gives the model yellow_k_trophy.
     */
    public static ItemStack trophy(int encounter, boolean mercy) {
        ItemStack stack = new ItemStack(TROPHY);
        CompoundTag data = new CompoundTag(); data.putInt("yellow_trophy", encounter); data.putBoolean("yellow_mercy", mercy);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(YellowCatalog.encounter(encounter).name()
                + " \u2014 " + (mercy ? "Mercy" : "Victory") + " Trophy"));
        stack.set(DataComponents.ITEM_MODEL, YellowPowers.id("yellow_" + YellowCatalog.form(YellowCatalog.encounter(encounter).lead()).key() + "_trophy"));
        return stack;
    }

    /**
     * Appends the six items to the Tools and Utilities tab in the listed order.
     */
    static void initialize() { CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> {
        for (Item item : List.of(BOOK, MONSTER_ALLOY, MERCY_THREAD, TROPHY, CHARM, BLADE)) output.accept(item);
    }); }
}
