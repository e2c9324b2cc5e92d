/*
 * Holds the campaign's fixed data: twelve regions, each with its blocks, main boss role and lamp
 * clue, plus lookups by role number for key, display name, region, size, phase count, health, soul
 * index and mercy hint. Role numbers run from 1 to 71. Most role lookups ask YellowCatalog first,
 * then check FanKit, CompanionKit or DeltaruneKit where relevant, and fall back to the local KEYS
 * and REGION tables or fixed switch values.
 */
package com.quavano.undertalepowers;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class AdventureCatalog {
	/**
	 * x() spaces the regions 256 blocks apart along X, so index 3 starts at 768.
	 */
	public record Region(int index, String key, String name, int mainBoss, int color,
			Block floor, Block wall, Block accent, String clue){
		public int x(){return index*256;}
		/**
		 * Gives a permutation of 0..2 that repeats every three indices: index 0 gives {0,2,1},
		 * index 1 gives {1,0,2}, index 2 gives {2,1,0}, and index 3 gives {0,2,1} again.
		 */
		public int[] puzzle(){return new int[]{index%3,(index+2)%3,(index+1)%3};}
	}

	/**
	 * Each entry's index must equal its array position, because region() returns REGIONS[n]
	 * directly for a region number n.
	 */
	public static final Region[] REGIONS = {
		new Region(0,"ruins","Ruins",7,0xB48BD9,Blocks.POLISHED_TUFF,
			Blocks.MOSSY_STONE_BRICKS,Blocks.CONCRETE.purple(),
			"Listen to the lamps: violet, gold, cyan."),
		new Region(1,"snowdin","Snowdin",6,0xB5DFFD,Blocks.SNOW_BLOCK,
			Blocks.SPRUCE_LOG,Blocks.BLUE_ICE,
			"Listen to the lamps: cyan, violet, gold."),
		new Region(2,"waterfall","Waterfall",5,0x70D6DC,Blocks.DEEPSLATE_TILES,
			Blocks.MOSSY_COBBLESTONE,Blocks.PRISMARINE,
			"Listen to the lamps: gold, cyan, violet."),
		new Region(3,"hotland","Hotland",9,0xF3A260,Blocks.POLISHED_BLACKSTONE,
			Blocks.RED_NETHER_BRICKS,Blocks.MAGMA_BLOCK,
			"Listen to the lamps: violet, gold, cyan."),
		new Region(4,"lab","CORE / True Lab",24,0xA3DDC9,Blocks.IRON_BLOCK,
			Blocks.SMOOTH_QUARTZ,Blocks.SEA_LANTERN,
			"Listen to the lamps: cyan, violet, gold."),
		new Region(5,"castle","Castle",4,0xF3D17D,Blocks.QUARTZ_BRICKS,
			Blocks.PURPUR_BLOCK,Blocks.GOLD_BLOCK,
			"Listen to the lamps: gold, cyan, violet."),
		new Region(6,"darkcastle","Dark Castle",26,0x9D97DD,
			Blocks.POLISHED_BLACKSTONE_BRICKS,Blocks.DEEPSLATE_BRICKS,
			Blocks.GLAZED_TERRACOTTA.purple(),
			"Listen to the lamps: violet, gold, cyan."),
		new Region(7,"cybercity",
			"Cyber City",28,0x8FDAFF,Blocks.CONCRETE.black(),Blocks.CONCRETE.cyan(),
			Blocks.OCHRE_FROGLIGHT,"Listen to the lamps: cyan, violet, gold."),
		new Region(8,"studio","TV Studio",31,0xF4A2CD,Blocks.CONCRETE.black(),
			Blocks.CONCRETE.red(),Blocks.CONCRETE.yellow(),
			"Listen to the lamps: gold, cyan, violet."),
		new Region(9,"rift","Dark Rift",32,0xB6A2DB,Blocks.OBSIDIAN,
			Blocks.CRYING_OBSIDIAN,Blocks.AMETHYST_BLOCK,
			"Listen to the lamps: violet, gold, cyan."),
		new Region(10,"forge","Forgotten Forge",34,0xDCB6A3,
			Blocks.POLISHED_BASALT,Blocks.DEEPSLATE_BRICKS,
			Blocks.RAW_COPPER_BLOCK,"Listen to the lamps: cyan, violet, gold."),
		new Region(11,"garden","Flower Garden",3,0xB4DF8A,Blocks.MOSS_BLOCK,
			Blocks.MOSSY_STONE_BRICKS,Blocks.DYED_TERRACOTTA.yellow(),
			"Listen to the lamps: gold, cyan, violet.")
	};

	/**
	 * Role keys are indexed by role number, and slot 0 holds the placeholder "none", which parse
	 * skips by starting at 1.
	 */
	private static final String[] KEYS="none chara sans flowery asgore undyne papyrus toriel muffet mettaton napstablook asriel omegaflowey maddummy madmewmew doggo lesserdog dogamy dogaressa greaterdog annoyingdog endogeny memoryhead reaperbird lemonbread snowdrakemother king jevil queen gigaqueen spamtonneo tenna knight titan hammerofjustice shadowmantle pink frisk kris susie ralsei noelle lancer berdly rouxls seam gaster lastbreath violetknight kaizoknight nmdchara rejuvenation".split(" ");
	/**
	 * Gives the region number for each role and uses the same 0..51 indexing as KEYS; bosses()
	 * filters on it.
	 */
	private static final int[] REGION={0,5,1,11,5,2,1,0,3,3,0,5,5,0,2,1,1,1,1,1,1,4,4,4,4,4,6,6,7,7,7,8,9,9,10,10,11,0,6,6,6,7,6,7,6,6,4,1,9,9,5,1};
	private AdventureCatalog(){}
	/**
	 * This is only a range check and does not consult YellowCatalog.
	 */
	public static boolean valid(int r){return r>=1&&r<=71;}
	public static String key(int r){return YellowCatalog.valid(r)?YellowCatalog.form(r).key():valid(r)?KEYS[r]:"none";}
	public static String name(int r){return YellowCatalog.valid(r)?YellowCatalog.form(r).name():valid(r)?EntranceSpec.of(r).label:"Traveler";}
	public static Component title(int r){return Component.literal(name(r));}
	/**
	 * An invalid role falls back to REGIONS[0]. A YellowCatalog role maps its district 0..3
	 * through {1,7,3,9}, so district 2 lands in region 3; any other role reads REGION.
	 */
	public static Region region(int r){return REGIONS[valid(r)?YellowCatalog.valid(r)?(new int[]{1,7,3,9})[YellowCatalog.encounterFor(r).district()]:REGION[r]:0];}
	/**
	 * Scans roles 1..51 of the REGION table only, in ascending order; for example, bosses(4) gives
	 * [21,22,23,24,25,46].
	 */
	public static List<Integer> bosses(int region){return IntStream.rangeClosed(1,51).filter(r->REGION[r]==region).boxed().toList();}
	/**
	 * A positive YellowCatalog result wins; otherwise the key is matched against KEYS ignoring
	 * case, and an unknown key returns 0.
	 */
	public static int parse(String key){int yellow=YellowCatalog.parse(key);if(yellow>0)return yellow;for(int i=1;i<KEYS.length;i++)if(KEYS[i].equalsIgnoreCase(key))return i;return 0;}
	/**
	 * The first match decides the scale: a YellowCatalog form (role 65 is 1.35 times larger after
	 * phase 0), then FanKit, CompanionKit, DeltaruneKit, then fixed values per role. For example,
	 * role 11 is 2 in phase 1 but falls through to 1 in phase 0.
	 */
	public static float scale(int r,int phase){
		if(YellowCatalog.valid(r))return YellowCatalog.form(r).scale()*(r==65&&phase>0?1.35F:1F);
		if(FanKit.of(r)!=null)return FanKit.of(r).scale;
		if(CompanionKit.of(r)!=null)return CompanionKit.of(r).scale;
		DeltaruneKit d=DeltaruneKit.of(r);
		return d!=null?d.scale:r==12?6F:r==11&&phase>0?2F:r==3||r==4?1.4F:r==5&&phase>0?1.25F:r==20?.65F:r==16?.8F:r==19?1.25F:r==21?1.5F:r==24?1.3F:1F;
	}
	public static boolean transforms(int r){return r==47||r==2||r==3||r==5||r==9||r==11;}
	/**
	 * Every YellowCatalog role gets 2 phases, a FanKit role gets its own count, the six roles in
	 * transforms get 1, and all others get 0.
	 */
	public static int maxPhase(int r){return YellowCatalog.valid(r)?2:FanKit.of(r)!=null?FanKit.of(r).maxPhase():transforms(r)?1:0;}
	/**
	 * Roles not listed in the switch get 180.
	 */
	public static int health(int r){return YellowCatalog.valid(r)?YellowCatalog.encounterFor(r).health():switch(r){case 12,29,33->480;case 20->64;case 1,2,11,27,30,32,34,35->280;case 4,5,8,9->200;case 6,7,14->140;case 10,13,15,16,17,18->100;case 47->220;case 48->300;case 49->360;case 50->280;case 51->260;default->180;};}
	/**
	 * floorMod keeps the result in 0..5 even for a negative attempt. Role 12 cycles with attempt,
	 * a few roles are fixed, and the rest shift by role: role 10 on attempt 3 gives 13 mod 6 = 1.
	 */
	public static int soul(int r,int attempt){return r==12?Math.floorMod(attempt,6):r==6?2:r==5?4:r==8?3:r==9?5:r==15?1:r==32?2:Math.floorMod(r+attempt,6);}
	/**
	 * Roles 9 and 31 share one hint, and unlisted roles get the generic three-lessons rule.
	 */
	public static String mercyHint(int r){return switch(r){case 2->"Sans: survive a complete shortcut-and-bone sequence.";case 5->"Undyne: face her and block a spear with a shield.";case 6->"Papyrus: pass the bone patterns without attacking.";case 7->"Toriel: survive the fire lessons without striking back.";case 8->"Muffet: stay on the safe silk lanes.";case 9,31->"Win the audience by dodging the warned spotlights.";case 15->"Doggo: stay still during the listening warning.";case 20->"Let the dog finish carrying its bone.";default->"Complete three attack lessons without being hit or attacking.";};}
}
