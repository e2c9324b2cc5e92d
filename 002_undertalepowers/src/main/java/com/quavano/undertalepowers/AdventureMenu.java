/*
 * Builds the server-side 9x6 soul journal, whose owner and page are fixed for each menu instance.
 * fill writes name and lore icons into a 54-slot container whose slots refuse pickup and
 * placement, choosing sections by page. clicked takes only plain left-clicks on those top slots
 * and routes them to role selection, battles, travel, costume purchases, training, saving or
 * another page. Switching pages opens a new menu rather than changing this one.
 */
package com.quavano.undertalepowers;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class AdventureMenu extends AbstractContainerMenu{public enum Page{HOME,TRAVEL,BOSSES,STORY,COSTUMES,TRAINING}
	private final ServerPlayer owner;private final Page page;private final SimpleContainer icons=new SimpleContainer(54);
	/**
	 * The title shows the page's enum constant name.
	 */
	public static void open(ServerPlayer p,Page page){p.openMenu(new SimpleMenuProvider((id,inv,pl)->new AdventureMenu(id,p,page),Component.literal("SOUL JOURNAL — "+page)));}
	/**
	 * The 54 icon slots sit 9 per row, 18 pixels apart, starting at 8,18.
	 */
	private AdventureMenu(int id,ServerPlayer p,Page page){super(MenuType.GENERIC_9x6,id);owner=p;this.page=page;for(int i=0;i<54;i++){int index=i;addSlot(new Slot(icons,index,8+i%9*18,18+i/9*18){public boolean mayPickup(Player p){return false;}public boolean mayPlace(ItemStack s){return false;}});}
		// Player slots follow at menu indices 54 and up: main inventory rows from inventory index
		// 9, then the hotbar indices 0 to 8 on the bottom row.
		for(int r=0;r<3;r++)for(int c=0;c<9;c++)addSlot(new Slot(p.getInventory(),9+r*9+c,8+c*18,140+r*18));for(int c=0;c<9;c++)addSlot(new Slot(p.getInventory(),c,8+c*18,198));fill();}
	/**
	 * Modifies and returns the given stack, with a coloured non-italic name and gray lore lines.
	 */
	private static ItemStack icon(ItemStack stack,String name,int color,String... lore){stack.set(DataComponents.CUSTOM_NAME,Component.literal(name).withStyle(s->s.withColor(color).withItalic(false)));stack.set(DataComponents.LORE,new ItemLore(Arrays.stream(lore).map(s->(Component)Component.literal(s).withStyle(ChatFormatting.GRAY)).toList()));return stack;}
	private void put(int i,Item item,String title,String... lore){icons.setItem(i,icon(new ItemStack(item),title,0xead9ff,lore));}
	private void fill(){AdventureState.Progress progress=AdventureState.get(owner.level().getServer()).player(owner.getUUID());
		// Role r goes in slot r-1, and creative players count as having learned every role. On the
		// boss page an icon is green when no lock reason is given, and the lock reason replaces
		// the entry hint.
		if(page==Page.HOME||page==Page.BOSSES)for(int r=1;r<=36;r++){boolean unlocked=progress.unlocked(r)||owner.isCreative();String lock=AdventureState.get(owner.level().getServer()).lockReason(owner.getUUID(),r);String title=AdventureCatalog.name(r)+(page==Page.HOME?(unlocked?" — LEARNED":" — LOCKED"):progress.completed(r)?" — COMPLETED":" — ENCOUNTER");icons.setItem(r-1,icon(AdventureItems.soul(r),title,(unlocked||page==Page.BOSSES&&lock.isEmpty())?0xa8e8bd:0xa9a2b4,"Region: "+AdventureCatalog.region(r).name(),page==Page.HOME?(unlocked?"Choose at a SAVE shrine; your combat must be finished.":"Win or spare this boss, then use its transformation soul."):(lock.isEmpty()?"Click to enter this encounter.":lock),AdventureCatalog.mercyHint(r)));}
		// Each region's icon goes in the slot equal to its index, and its bosses are joined with
		// commas, or left blank if there are none.
		if(page==Page.TRAVEL||page==Page.STORY)for(AdventureCatalog.Region region:AdventureCatalog.REGIONS){boolean open=progress.regionOpen(region.index());icons.setItem(region.index(),icon(new ItemStack(region.accent()),region.name()+(open?" — OPEN":" — LOCKED"),region.color(),"Guardian: "+AdventureCatalog.name(region.mainBoss()),open?"Click to visit this cavern.":"Complete the previous cavern's guardian.","Lamp puzzle: "+(progress.puzzles().contains(region.index())?"solved":region.clue()),"Bosses here: "+AdventureCatalog.bosses(region.index()).stream().map(AdventureCatalog::name).reduce((a,b)->a+", "+b).orElse("")));}
		// Fragment i is collected when bit i of the mask is set; a mask of 0b000101 marks
		// fragments 0 and 2 collected, shown in slots 27 and 29.
		if(page==Page.STORY){put(20,Items.WRITABLE_BOOK,"Your route: "+progress.route(),"Defeated: "+progress.defeated().size()+" | Spared: "+progress.spared().size(),"Mastery: "+progress.mastery()+" | Essence: "+progress.essence(),"Each guardian opens the next cavern.","Secrets: complete the local lamp puzzle.");for(int i=0;i<6;i++)icons.setItem(27+i,icon(new ItemStack(AdventureItems.FRAGMENTS[i]),SoulBattleMath.NAMES[i]+((progress.fragments()&(1<<i))!=0?" — COLLECTED":" — MISSING"),SoulBattleMath.COLORS[i],"Collect each human soul fragment from a main guardian.","Use all six and complete Asriel to challenge Omega Flowey."));}
		// Styles 0 to 3 fill slots 10, 12, 14 and 16. Style 0 uses plain paper, the others a
		// knowledge book with a custom model, and ownership is bit i of the costumes mask.
		if(page==Page.COSTUMES){for(int i=0;i<4;i++){ItemStack item=new ItemStack(i==0?Items.PAPER:Items.KNOWLEDGE_BOOK);if(i>0)item.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath("undertale_powers",i==1?"adventure_cape_1":i==2?"adventure_scarf_2":"adventure_halo_3"));boolean owned=(progress.costumes()&(1<<i))!=0;icons.setItem(10+i*2,icon(item,AdventureCosmetics.NAMES[i]+(progress.style()==i?" — WORN":""),AdventureCosmetics.COLORS[i],owned?"Click to wear.":"Requires 3 mastery and 8 soul essence.","Includes a costume accessory, soul trail and entrance flourish."));}
		put(31,Items.GOLD_NUGGET,"Essence: "+progress.essence(),"Mastery: "+progress.mastery(),"Win/spare bosses, solve lamp puzzles or finish training.");}
		if(page==Page.TRAINING){put(10,Items.BOOK,"Start a character course","Use three different abilities, hit the echo and dodge a warning.","Courses protect your health and reward first-time mastery.");put(13,Items.TOTEM_OF_UNDYING,"Awaken during practice","Sans and Mettaton NEO need their second life for abilities.","Other reviving characters can also practice their second form.","This uses the character's normal saved awakening.");put(16,Items.BARRIER,"End practice","Return to your SAVE checkpoint.");}
		// The navigation row (36 to 44, plus 49) is written on every page, after the role icons in
		// 0 to 35, so the two never overlap.
		put(36,Items.COMPASS,"Travel","Visit unlocked Underground caverns.");put(37,Items.IRON_SWORD,"Boss encounters","Choose a boss and earn its transformation soul.");put(38,Items.BEACON,"SAVE and heal","Use at a SAVE shrine after combat.");put(39,Items.HEART_OF_THE_SEA,"Teamwork — "+Teamwork.charge(owner)+"/100","/ally invite <player> then /ally accept <player>","/teamattack <ally> then /teamattack accept <player>","Both players need 60 charge; only accepted allies can cooperate.");
			put(40,Items.ARMOR_STAND,"Training","Practice your selected character.");put(41,Items.LEATHER_CHESTPLATE,"Mastery costumes","Wear a cape, scarf or halo and an entrance flourish.");put(42,Items.NETHER_STAR,"Boss Rush","Complete at least three different bosses first.","A sequence of up to five completed bosses. Earn a medal at the end.");put(43,Items.WRITABLE_BOOK,"Story and human souls","View your route, puzzles and collected fragments.");put(44,Items.ENDER_PEARL,"Leave the Underground","Return to where you entered. Finish or flee combat first.");put(49,Items.PAPER,"Character collection","Learned: "+progress.unlocked().size()+"/36","Essence: "+progress.essence()+" | Mastery: "+progress.mastery());}
	/**
	 * Clicks by anyone but the owner, on player slots or other than a plain left-click are
	 * ignored, and the base handler is never called, so no item moves. A role slot maps to slot+1;
	 * the home page closes only when selection succeeds, while the boss page closes before
	 * starting the battle.
	 */
	public void clicked(int slot,int button,ContainerInput input,Player p){if(p!=owner||slot<0||slot>=54)return;if(input!=ContainerInput.PICKUP||button!=0)return;if(slot<36&&(page==Page.HOME||page==Page.BOSSES)){int role=slot+1;if(page==Page.HOME){if(Adventure.select(owner,role))owner.closeContainer();}else{owner.closeContainer();AdventureBattles.start(owner,role,false);}return;}
		// The slot number is passed straight to travel as the region index.
		if(slot<12&&(page==Page.TRAVEL||page==Page.STORY)){UndergroundWorld.travel(owner,slot);return;}
		// Maps even slots 10 to 16 to style (slot-10)/2, so slot 14 is style 2. Wearing an owned
		// style is tried first, then buying it, and on success the icons are redrawn and sent.
		if(page==Page.COSTUMES&&slot>=10&&slot<=16&&slot%2==0){int style=(slot-10)/2;AdventureState state=AdventureState.get(owner.level().getServer());if(state.style(owner.getUUID(),style)||state.buyStyle(owner.getUUID(),style)){AdventureCosmetics.broadcast(owner);fill();broadcastChanges();}
			else owner.sendSystemMessage(Component.literal("Earn three mastery points and eight soul essence first."));return;}
		// The menu closes before each training action runs, and the end-practice slot uses the
		// battle flee path.
		if(page==Page.TRAINING&&(slot==10||slot==13||slot==16)){owner.closeContainer();if(slot==10)AdventureTraining.start(owner);else if(slot==13)AdventureTraining.awaken(owner);else AdventureBattles.flee(owner);return;}
		// Resting requires standing at a SAVE shrine with no battle engagement and no combat;
		// after the checkpoint the icons are redrawn so the totals update.
		switch(slot){case 36->open(owner,Page.TRAVEL);case 37->open(owner,Page.BOSSES);case 38->{if(UndergroundWorld.atSave(owner)&&!AdventureBattles.engaged(owner)&&!Adventure.inCombat(owner)){UndergroundWorld.checkpoint(owner,true);fill();broadcastChanges();}else owner.sendSystemMessage(Component.literal("Stand near a SAVE shrine and finish combat to rest."));}case 40->open(owner,Page.TRAINING);case 39->owner.sendSystemMessage(Component.literal("Alliances require typed invitation and acceptance. /ally invite <player> • /ally accept <player> • /ally remove <player>. Teamwork: /teamattack <ally>, then your ally types /teamattack accept <player>."));case 41->open(owner,Page.COSTUMES);case 42->{owner.closeContainer();AdventureBattles.rush(owner);}case 43->open(owner,Page.STORY);case 44->UndergroundWorld.exit(owner);case 49->open(owner,Page.HOME);}}
	/**
	 * Shift-clicks move nothing, and the menu stays open only for the owner while alive and not
	 * spectating.
	 */
	public ItemStack quickMoveStack(Player p,int slot){return ItemStack.EMPTY;}public boolean stillValid(Player p){return p==owner&&p.isAlive()&&!p.isSpectator();}
	/**
	 * Excludes every slot from double-click collection, so icons can't be gathered onto the
	 * cursor.
	 */
	public boolean canTakeItemForPickAll(ItemStack stack,Slot slot){return false;}}
