// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    /** What an empty stack holds. */
    public static final Item AIR = register("air", 64);
    public static final Item AMETHYST_SHARD = register("amethyst_shard", 64);
    public static final Item ARMOR_STAND = register("armor_stand", 16);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item BEACON = registerBlock("beacon");
    public static final Item BLAZE_ROD = register("blaze_rod", 64);
    public static final Item BLUE_ICE = registerBlock("blue_ice");
    public static final Item BONE = register("bone", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item COAL = register("coal", 64);
    public static final Item COMPASS = register("compass", 64);
    /**
     * Cooked beef, bread, cookie, pumpkin pie and sweet berries get no food component here, unlike
     * the game's edible versions.
     */
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item COOKIE = register("cookie", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item ENDER_EYE = register("ender_eye", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", 64);
    public static final Item FEATHER = register("feather", 64);
    public static final Item GOLD_NUGGET = register("gold_nugget", 64);
    public static final Item GRASS_BLOCK = registerBlock("grass_block");
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", 64);
    public static final Item IRON_BARS = registerBlock("iron_bars");
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    // Like the game's iron sword, it grants +5 attack damage in the main hand (6 in all with the player's base 1).
    public static final Item IRON_SWORD = register("iron_sword", p -> new Item(p.component(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
            net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY.withModifierAdded(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"), 5.0,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
                    net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND))), 1);
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", 1);
    public static final Item LEAD = register("lead", 64);
    /**
     * Only the stack size is set here, while the game's leather chestplate also has durability and
     * an equippable armor component.
     */
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", 1);
    public static final Item MAP = register("map", 64);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item NOTE_BLOCK = registerBlock("note_block");
    public static final Item OAK_DOOR = registerBlock("oak_door");
    public static final Item OBSIDIAN = registerBlock("obsidian");
    public static final Item PAPER = register("paper", 64);
    public static final Item POPPY = registerBlock("poppy");
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", 64);
    public static final Item REDSTONE = register("redstone", 64);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", 64);
    /**
     * Only the stack size is set here, while the game's shield also has durability and blocks
     * attacks.
     */
    public static final Item SHIELD = register("shield", 1);
    public static final Item SLIME_BALL = register("slime_ball", 64);
    public static final Item SNOWBALL = register("snowball", 16);
    public static final Item SUGAR = register("sugar", 64);
    public static final Item SWEET_BERRIES = register("sweet_berries", 64);
    public static final Item TORCH = registerBlock("torch");
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item WHEAT = register("wheat", 64);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);

    private Items() {}

    /** Calling this registers the constants above (class initialisation). */
    static void bootstrap() {}

    private static Item register(String name, int maxStack) {
        return register(name, Item::new, maxStack);
    }

    /**
     * The factory receives only the properties, so no block is handed to these items here, whereas
     * the game builds each block item from its block.
     */
    private static Item registerBlock(String name) {
        return register(name, BlockItem::new, 64);
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, int maxStack) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item.Properties properties = new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(maxStack);
        return Registry.register(BuiltInRegistries.ITEM, id, factory.apply(properties));
    }
}
