/*
 * Registers the adventure's items, each with gray lore lines: four utility items, one
 * transformation soul per role from 1 to 71, and six colored human soul fragments. initialize()
 * lists them all in the Tools and Utilities creative tab. Helper methods map a stack back to its
 * role or fragment index, and build a soul stack from a role.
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

public final class AdventureItems {
	public static final Item SOUL_COMPASS=register("soul_compass",1,
		"Right-click: Underground travel and character journal.",
		"Craft with a compass, an amethyst shard, an ender pearl and gold ingots.");
	public static final Item SOUL_ESSENCE=register("soul_essence",64,
		"Use to collect soul essence for mastery cosmetics.");
	public static final Item MERCY_SEAL=register("mercy_seal",64,
		"A peaceful victory. Use to collect three soul essence.");
	public static final Item RUSH_MEDAL=register("rush_medal",16,
		"Complete a Boss Rush. Use for six essence and a mastery costume.");
	/**
	 * Indexed by role number, so slot 0 stays null and the length of 72 fits roles 1..71.
	 */
	public static final Item[] SOULS=new Item[72];
	public static final Item[] FRAGMENTS=new Item[6];
	private static final String[] COLORS={"cyan","orange","blue","purple","green","yellow"};
	static {
		// Each item id comes from AdventureCatalog.key, so that key must differ between roles. The
		// lore text uses AdventureCatalog.name.
		for(int i=1;i<=71;i++)SOULS[i]=register(AdventureCatalog.key(i)+"_transformation_soul",1,
			"Use outside combat to permanently learn "+AdventureCatalog.name(i)+" and transform.",
			"Already learned? Sneak and use to turn a duplicate into essence.");
		for(int i=0;i<6;i++)FRAGMENTS[i]=register("human_soul_"+COLORS[i],16,
			"Use to collect the "+COLORS[i]+" human soul fragment.",
			"Collect all six to reach Omega Flowey's encounter.");
	}
	private AdventureItems(){}
	/**
	 * stack sets the maximum stack size, and the lines become lore entries in the given order.
	 */
	private static Item register(String name,int stack,String... lines){
		Identifier id=Identifier.fromNamespaceAndPath("undertale_powers",name);
		Item.Properties props=new Item.Properties().setId(
			ResourceKey.create(Registries.ITEM,id)).stacksTo(stack);
		props.component(DataComponents.LORE,new ItemLore(Arrays.stream(lines)
			.map(s->Component.literal(s).withStyle(ChatFormatting.GRAY)).toList()));
		return Registry.register(BuiltInRegistries.ITEM,id,new Item(props));
	}
	static void initialize(){
		// Tab order is the four utility items, then souls by role, then fragments by color index.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
			.register((CreativeModeTabEvents.ModifyOutput)output->{
				output.accept(SOUL_COMPASS);output.accept(SOUL_ESSENCE);output.accept(MERCY_SEAL);output.accept(RUSH_MEDAL);
				for(int i=1;i<=71;i++)output.accept(SOULS[i]);
				for(Item i:FRAGMENTS)output.accept(i);
			});
	}
	/**
	 * Uses a linear scan, where 0 means the stack is not a soul. fragment instead uses -1, because
	 * 0 is a real fragment index.
	 */
	public static int soulRole(ItemStack stack){for(int i=1;i<=71;i++)if(stack.is(SOULS[i]))return i;return 0;}
	static int fragment(ItemStack stack){for(int i=0;i<6;i++)if(stack.is(FRAGMENTS[i]))return i;return -1;}
	/**
	 * An invalid role returns ItemStack.EMPTY instead of indexing SOULS.
	 */
	public static ItemStack soul(int role){return AdventureCatalog.valid(role)?new ItemStack(SOULS[role]):ItemStack.EMPTY;}
}
