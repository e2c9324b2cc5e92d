/*
 * Registers six simple items in the undertale_powers namespace, each with its own stack size and
 * one lore line, and adds all six to the tools and utilities creative tab. Registration runs in
 * the static field initializers when the class first loads. Soulbound.initialize calls initialize
 * first, which loads the class and hooks the creative tab.
 */
package com.quavano.undertalepowers;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;

public final class SoulboundItems {
    /**
     * Seeds stack to 16 and one is used each time a new world is added. The deed, journal and
     * quill stack to 1.
     */
    public static final Item FOUNTAIN = register("dark_fountain_seed", 16, "Use on a room's floor: scan its books, machines and flowers to grow a personal Dark World.");
    public static final Item JOURNAL = register("soulbound_journal", 1, "Open worlds, companions, town, builds and party invitations.");
    public static final Item DEED = register("castle_town_deed", 1, "Found your own Castle Town. Existing buildings are yours to construct.");
    public static final Item QUILL = register("battle_quill", 1, "Open the visual Battle Maker. Place, edit, preview, test and share patterns.");
    public static final Item SHARD = register("echo_shard", 64, "Earned from personal Dark Worlds. Used in adventure crafting.");
    public static final Item CANDY = register("dark_candy", 64, "Party ITEM: consume one to heal a living ally or revive a broken SOUL.");

    // Registers a simple item with the given stack size and a single lore line.
    private static Item register(String name, int count, String text) {
        // The same identifier names the registry entry and the item's ResourceKey. setId is
        // applied to the properties before the Item is constructed.
        Identifier id = Identifier.fromNamespaceAndPath("undertale_powers", name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(count)
            .component(DataComponents.LORE, new ItemLore(List.of(Component.literal(text))))));
    }
    /**
     * Adds the items to the creative tab in the listed order.
     */
    static void initialize() { CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
        .register(tab -> { for (Item item : List.of(FOUNTAIN, JOURNAL, DEED, QUILL, SHARD, CANDY)) tab.accept(item); }); }
}
