/*
 * Holds static tables for the adventure mode, indexed by boss role 1 to 36 and by region 0 to 11.
 * Each role maps to a lookup key, a region and an entrance label, and the switch-based methods
 * give its health, model scale, soul type, mercy hint and whether it gains a second phase. Invalid
 * roles fall back to key "none", region 0 and name "Traveler", so callers can pass unchecked ids.
 */
package com.quavano.undertalepowers;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class AdventureCatalog {
    /**
     * Regions sit 256 blocks apart along x. puzzle() returns an ordering of 0, 1 and 2 chosen by
     * index; index 4 gives {1, 0, 2}.
     */
    public record Region(int index,String key,String name,int mainBoss,int color,Block floor,Block wall,Block accent,String clue) { public int x(){return index*256;} public int[] puzzle(){return new int[]{index%3,(index+2)%3,(index+1)%3};} }
    /**
     * Each region's place in the array matches its index, which REGION values and bosses() rely
     * on; mainBoss is a role id.
     */
    public static final Region[] REGIONS={new Region(0,"ruins","Ruins",7,11832281,Blocks.POLISHED_TUFF,Blocks.MOSSY_STONE_BRICKS,Blocks.CONCRETE.purple(),"Listen to the lamps: violet, gold, cyan."),new Region(1,"snowdin","Snowdin",6,11919357,Blocks.SNOW_BLOCK,Blocks.SPRUCE_LOG,Blocks.BLUE_ICE,"Listen to the lamps: cyan, violet, gold."),new Region(2,"waterfall","Waterfall",5,7395036,Blocks.DEEPSLATE_TILES,Blocks.MOSSY_COBBLESTONE,Blocks.PRISMARINE,"Listen to the lamps: gold, cyan, violet."),new Region(3,"hotland","Hotland",9,15966816,Blocks.POLISHED_BLACKSTONE,Blocks.RED_NETHER_BRICKS,Blocks.MAGMA_BLOCK,"Listen to the lamps: violet, gold, cyan."),new Region(4,"lab","CORE / True Lab",24,10739145,Blocks.IRON_BLOCK,Blocks.SMOOTH_QUARTZ,Blocks.SEA_LANTERN,"Listen to the lamps: cyan, violet, gold."),new Region(5,"castle","Castle",4,15978877,Blocks.QUARTZ_BRICKS,Blocks.PURPUR_BLOCK,Blocks.GOLD_BLOCK,"Listen to the lamps: gold, cyan, violet."),new Region(6,"darkcastle","Dark Castle",26,10328029,Blocks.POLISHED_BLACKSTONE_BRICKS,Blocks.DEEPSLATE_BRICKS,Blocks.GLAZED_TERRACOTTA.purple(),"Listen to the lamps: violet, gold, cyan."),new Region(7,"cybercity","Cyber City",28,9427711,Blocks.CONCRETE.black(),Blocks.CONCRETE.cyan(),Blocks.OCHRE_FROGLIGHT,"Listen to the lamps: cyan, violet, gold."),new Region(8,"studio","TV Studio",31,16032461,Blocks.CONCRETE.black(),Blocks.CONCRETE.red(),Blocks.CONCRETE.yellow(),"Listen to the lamps: gold, cyan, violet."),new Region(9,"rift","Dark Rift",32,11969243,Blocks.OBSIDIAN,Blocks.CRYING_OBSIDIAN,Blocks.AMETHYST_BLOCK,"Listen to the lamps: violet, gold, cyan."),new Region(10,"forge","Forgotten Forge",34,14464675,Blocks.POLISHED_BASALT,Blocks.DEEPSLATE_BRICKS,Blocks.RAW_COPPER_BLOCK,"Listen to the lamps: cyan, violet, gold."),new Region(11,"garden","Flower Garden",3,11853706,Blocks.MOSS_BLOCK,Blocks.MOSSY_STONE_BRICKS,Blocks.DYED_TERRACOTTA.yellow(),"Listen to the lamps: gold, cyan, violet.")};
    /**
     * A key's position in KEYS is its role id, with 0 reserved for no boss.
     */
    private static final String[] KEYS="none chara sans flowery asgore undyne papyrus toriel muffet mettaton napstablook asriel omegaflowey maddummy madmewmew doggo lesserdog dogamy dogaressa greaterdog annoyingdog endogeny memoryhead reaperbird lemonbread snowdrakemother king jevil queen gigaqueen spamtonneo tenna knight titan hammerofjustice shadowmantle pink".split(" ");
    /**
     * Holds each role's region index, at the same positions as KEYS: role 7 maps to region 0 and
     * role 3 to region 11.
     */
    private static final int[] REGION={0,5,1,11,5,2,1,0,3,3,0,5,5,0,2,1,1,1,1,1,1,4,4,4,4,4,6,6,7,7,7,8,9,9,10,10,11};
    private AdventureCatalog(){}
    public static boolean valid(int role){return role>=1&&role<=36;} public static String key(int role){return valid(role)?KEYS[role]:"none";} public static Region region(int role){return REGIONS[valid(role)?REGION[role]:0];}
    public static String name(int role){return valid(role)?EntranceSpec.of(role).label:"Traveler";} public static Component title(int role){return Component.literal(name(role));}
    /**
     * Scans every valid role, so bosses(11) returns [3, 36]; an unknown region gives an empty
     * list.
     */
    public static List<Integer> bosses(int region){return IntStream.rangeClosed(1,36).filter(r->REGION[r]==region).boxed().toList();}
    /**
     * The match ignores case and starts at 1, so "none" and unknown keys both give 0, which
     * valid() rejects.
     */
    public static int parse(String key){for(int i=1;i<KEYS.length;i++)if(KEYS[i].equalsIgnoreCase(key))return i;return 0;}
    /**
     * A DeltaruneKit scale wins over every rule below. Otherwise roles 11 and 5 grow only in phase
     * 1, and unlisted roles stay at 1.
     */
    public static float scale(int role,int phase){DeltaruneKit kit=DeltaruneKit.of(role);if(kit!=null)return kit.scale;if(role==12)return 6;if(role==11&&phase>0)return 2;if(role==3||role==4)return 1.4f;if(role==5&&phase>0)return 1.25f;if(role==20)return .65f;if(role==16)return .8f;if(role==19)return 1.25f;if(role==21)return 1.5f;if(role==24)return 1.3f;return 1;}
    public static boolean transforms(int role){return role==2||role==3||role==5||role==9||role==11;}
    /**
     * Base health before AdventureBossEntity.configure scales it for the party; unlisted roles get
     * 180.
     */
    public static int health(int role){return switch(role){case 12,29,33->480;case 11,32,34,27,30,2,1,35->280;case 4,5,9,8->200;case 14,6,7->140;case 15,13,10,16,17,18->100;case 20->64;default->180;};}
    /**
     * Soul type runs from 0 to 5. Some roles are fixed, role 12 cycles with the round, and the
     * rest shift with role plus round: role 7 in round 2 gives 9 mod 6 = 3. floorMod keeps
     * negative rounds in range.
     */
    public static int soul(int role,int round){return role==12?Math.floorMod(round,6):role==6?2:role==5?4:role==8?3:role==9?5:role==15?1:role==32?2:Math.floorMod(role+round,6);}
    /**
     * Roles without their own rule share the default three-lesson hint.
     */
    public static String mercyHint(int role){return switch(role){case 7->"Toriel: survive the fire lessons without striking back.";case 6->"Papyrus: pass the bone patterns without attacking.";case 2->"Sans: survive a complete shortcut-and-bone sequence.";case 5->"Undyne: face her and block a spear with a shield.";case 8->"Muffet: stay on the safe silk lanes.";case 9,31->"Win the audience by dodging the warned spotlights.";case 15->"Doggo: stay still during the listening warning.";case 20->"Let the dog finish carrying its bone.";default->"Complete three attack lessons without being hit or attacking.";};}
}
