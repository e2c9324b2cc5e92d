/*
 * Registers every item in the undertale_powers namespace when the class loads: four standalone
 * items, 36 transformation souls indexed by role and six coloured human-soul fragments, each with
 * a stack limit and gray lore lines. initialize adds all of them to the tools tab, and the lookup
 * helpers map a stack back to its role or fragment index.
 */
package com.quavano.undertalepowers;

import java.util.Arrays;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class AdventureItems{
	public static final Item SOUL_COMPASS=register("soul_compass",1,"Right-click: Underground travel and character journal.","Craft with a compass, an amethyst shard, an ender pearl and gold ingots."),
		SOUL_ESSENCE=register("soul_essence",64,"Use to collect soul essence for mastery cosmetics."),
		MERCY_SEAL=register("mercy_seal",64,"A peaceful victory. Use to collect three soul essence."),
		RUSH_MEDAL=register("rush_medal",16,"Complete a Boss Rush. Use for six essence and a mastery costume.");
	/**
	 * SOULS has 37 entries so role numbers 1 to 36 index it directly; index 0 stays null.
	 */
	public static final Item[] SOULS=new Item[37],FRAGMENTS=new Item[6];
	private static final String[] COLORS={"cyan","orange","blue","purple","green","yellow"};
	static{for(int r=1;r<=36;r++)SOULS[r]=register(AdventureCatalog.key(r)+"_transformation_soul",1,"Use outside combat to permanently learn "+AdventureCatalog.name(r)+" and transform.","Already learned? Sneak and use to turn a duplicate into essence.");
		for(int s=0;s<6;s++)FRAGMENTS[s]=register("human_soul_"+COLORS[s],16,"Use to collect the "+COLORS[s]+" human soul fragment.","Collect all six to reach Omega Flowey's encounter.");}
	private AdventureItems(){}
	/**
	 * The item id key is set on the properties before the Item is built, and each lore string
	 * becomes a gray literal line.
	 */
	private static Item register(String name,int stack,String... lines){Identifier id=Identifier.fromNamespaceAndPath("undertale_powers",name);var p=new Item.Properties().setId(ResourceKey.create(Registries.ITEM,id)).stacksTo(stack);p.component(DataComponents.LORE,new ItemLore(Arrays.stream(lines).map(s->(Component)Component.literal(s).withStyle(ChatFormatting.GRAY)).toList()));return Registry.register(BuiltInRegistries.ITEM,id,new Item(p));}
	static void initialize(){CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(e->{e.accept(SOUL_COMPASS);e.accept(SOUL_ESSENCE);e.accept(MERCY_SEAL);e.accept(RUSH_MEDAL);for(int r=1;r<=36;r++)e.accept(SOULS[r]);for(Item i:FRAGMENTS)e.accept(i);});}
	/**
	 * Returns 0 for a stack that is no soul, matching the unused index 0.
	 */
	public static int soulRole(ItemStack stack){for(int r=1;r<=36;r++)if(stack.is(SOULS[r]))return r;return 0;}
	/**
	 * Returns -1 for a stack that is no fragment, since 0 is a valid index here.
	 */
	static int fragment(ItemStack stack){for(int i=0;i<6;i++)if(stack.is(FRAGMENTS[i]))return i;return -1;}
	/**
	 * The role is checked before indexing SOULS, so an invalid role gives an empty stack instead
	 * of an array error.
	 */
	public static ItemStack soul(int role){return AdventureCatalog.valid(role)?new ItemStack(SOULS[role]):ItemStack.EMPTY;}
}
