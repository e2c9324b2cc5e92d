/*
 * Builds decorated exploration districts and a hometown hub into server levels, then handles how
 * players click and walk around in them. A nested Build helper places every block, and it only
 * replaces air, stone or blocks it has already placed itself. district builds one region's
 * corridor and its three rooms, then records a versioned key in AdventureWorldState so the work
 * runs once per region. hometown does the same under its own key. interact and visit are
 * per-player hooks: interact answers block use with a portal, an echo-flower hint or a puzzle, and
 * visit records room discoveries and fires walk-through portals.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;

public final class ExplorationWorld {
    /**
     * Walking level for every structure: floors go at G-1 and furniture starts at G. The room roof
     * height 15+54 in district equals G+15.
     */
    private static final int G = 54;
    private ExplorationWorld() {}
    /**
     * Holds one level and the set of positions this build has placed, so one instance should be
     * used for a whole structure.
     */
    static final class Build {
        final ServerLevel level;
        /**
         * Packed BlockPos longs already written by this Build. Later calls may overwrite these,
         * which is how bed puts a slab over its first red row, while blocks placed by anyone else
         * stay as they are.
         */
        final Set<Long> owned = new HashSet<>();
        Build(ServerLevel level) { this.level = level; }
        void b(int x, int y, int z, Block block) { state(x,y,z,block.defaultBlockState()); }
        /**
         * Writes a block only if this builder owns the spot, or if the existing block is air or
         * plain stone. Anything else is left untouched and is not claimed. UPDATE_CLIENTS sends
         * the change to clients without neighbour updates.
         */
        void state(int x, int y, int z, BlockState state) {
            BlockPos p = new BlockPos(x,y,z);
            BlockState old = level.getBlockState(p);
            if (owned.contains(p.asLong()) || old.isAir() || old.is(Blocks.STONE)) { level.setBlock(p,state,Block.UPDATE_CLIENTS); owned.add(p.asLong()); }
        }
        /**
         * Fills w×h×d blocks starting at the corner (x,y,z), with the far edge exclusive. A zero
         * or negative size places nothing.
         */
        void box(int x,int y,int z,int w,int h,int d,Block block){for(int dx=0;dx<w;dx++)for(int dy=0;dy<h;dy++)for(int dz=0;dz<d;dz++)b(x+dx,y+dy,z+dz,block);}
        /**
         * lamp is a four-high fence post (G..G+3) with a lantern at G+4. table is one fence leg
         * under a 3×3 top centred on (x,z).
         */
        void label(String text,double x,double y,double z,float scale){ExplorationWorld.label(level,text,x,y,z,scale);}        void lamp(int x,int z){box(x,G,z,1,4,1,Blocks.SPRUCE_FENCE);b(x,G+4,z,Blocks.LANTERN);}        void table(int x,int z,Block top){b(x,G,z,Blocks.OAK_FENCE);box(x-1,G+1,z-1,3,1,3,top);}
        /**
         * Stairs get the requested facing only when the state has HORIZONTAL_FACING; otherwise the
         * default stairs are placed.
         */
        void chair(int x,int z,Direction facing){BlockState state=Blocks.SPRUCE_STAIRS.defaultBlockState();if(state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))state=state.setValue(BlockStateProperties.HORIZONTAL_FACING,facing);state(x,G,z,state);}
        /**
         * Seat is width×2 at G, the backrest sits on the rear row (z+1) at G+1, and two-high plank
         * arms sit at x-1 and x+width.
         */
        void couch(int x,int z,int width,Block color){box(x,G,z,width,1,2,color);box(x,G+1,z+1,width,1,1,color);box(x-1,G,z,1,2,2,Blocks.SPRUCE_PLANKS);box(x+width,G,z,1,2,2,Blocks.SPRUCE_PLANKS);}
        void shelves(int x,int z,int width){box(x,G,z,width,4,1,Blocks.BOOKSHELF);box(x,G+4,z,width,1,1,Blocks.SPRUCE_SLAB);}
        /**
         * The red box covers z..z+3. The quartz slab then replaces row z, which is allowed because
         * that row is owned, and the headboard goes at z+4.
         */
        void bed(int x,int z){box(x,G,z,2,1,4,Blocks.CONCRETE.red());box(x,G,z,2,1,1,Blocks.QUARTZ_SLAB);box(x,G,z+4,2,2,1,Blocks.SPRUCE_PLANKS);}
        /**
         * hearth overwrites the front brick row (z) at G+1..G+2 with shroomlight, puts bars one
         * block forward at z-1, and adds a slab mantel at G+3. desk puts the lime glass in front
         * of the black monitor and a chair two blocks back, facing south toward it.
         */
        void hearth(int x,int z){box(x-2,G,z,5,5,3,Blocks.STONE_BRICKS);box(x-1,G+1,z-1,3,2,1,Blocks.IRON_BARS);box(x-1,G+1,z,3,2,1,Blocks.SHROOMLIGHT);box(x-2,G+3,z-1,5,1,1,Blocks.STONE_BRICK_SLAB);}        void desk(int x,int z){box(x-2,G,z,5,1,2,Blocks.SPRUCE_PLANKS);box(x-1,G+1,z+1,3,2,1,Blocks.CONCRETE.black());b(x,G+2,z,Blocks.STAINED_GLASS.lime());chair(x,z-2,Direction.SOUTH);}
        /**
         * Leaf radius is max(1,4-dy/2): dy 2–3 give 3, 4–5 give 2, and 6–7 give 1. The centre
         * column is skipped below dy 6 because the trunk fills G..G+5. Leaves are made PERSISTENT
         * so they do not decay, and with snow the odd layers become snow blocks.
         */
        void tree(int x,int z,boolean snow){box(x,G,z,1,6,1,Blocks.SPRUCE_LOG);for(int dy=2;dy<8;dy++){int rad=Math.max(1,4-(dy/2));for(int dx=-rad;dx<=rad;dx++)for(int dz=-rad;dz<=rad;dz++)if(Math.abs(dx)+Math.abs(dz)<=rad+1&&(dx!=0||dz!=0||dy>=6)){Block block=snow&&(dy%2==1)?Blocks.SNOW_BLOCK:Blocks.SPRUCE_LEAVES;BlockState s=block.defaultBlockState();if(s.hasProperty(BlockStateProperties.PERSISTENT))s=s.setValue(BlockStateProperties.PERSISTENT,true);state(x+dx,G+dy,z+dz,s);}}}        void flowers(int x,int z,int w,int d,boolean gold){for(int dx=0;dx<w;dx++)for(int dz=0;dz<d;dz++){b(x+dx,G-1,z+dz,Blocks.MOSS_BLOCK);if((dx+dz)%3!=0)b(x+dx,G,z+dz,gold?Blocks.DANDELION:((dx+dz)%2==0?Blocks.POPPY:Blocks.BLUE_ORCHID));}}
        void house(int cx,int cz,Block wall,boolean snow,String title){
            // w and d are half-extents, so the plank floor is 17 by 19 centred on (cx,cz).
            int w=8,d=9;box(cx-w,G-1,cz-d,w*2+1,1,d*2+1,Blocks.SPRUCE_PLANKS);
            // Only perimeter cells get wall. The doorway is the three middle cells of the +z wall,
            // open for y 0–3. Glass windows at y 2–3 go on both z walls where |x| is 3 to 5.
            for(int x=-w;x<=w;x++)for(int z=-d;z<=d;z++)if(Math.abs(x)==w||Math.abs(z)==d){boolean door=z==d&&Math.abs(x)<=1;for(int y=0;y<6;y++)if(!door||y>=4)b(cx+x,G+y,cz+z,wall);if(Math.abs(x)>2&&Math.abs(x)<6&&Math.abs(z)==d)box(cx+x,G+2,cz+z,1,2,1,Blocks.GLASS);}
            // Stepped gable roof: height is 6+(8-|x|)/2 with integer division, so x=0 gives 10 and
            // x=±9 gives 6, since -1/2 truncates to 0. Each strip spans d*2+3 = 21 blocks,
            // overhanging one block at each end.
            for(int x=-w-1;x<=w+1;x++){int height=6+(w-Math.abs(x))/2;box(cx+x,G+height,cz-d-1,1,1,d*2+3,snow?Blocks.SNOW_BLOCK:Blocks.SPRUCE_PLANKS);}
            // A lantern hangs at G+4 under a chain running G+5..G+9, directly above the table at
            // cz-1.
            table(cx,cz-1,Blocks.SPRUCE_SLAB);chair(cx-3,cz-1,Direction.EAST);chair(cx+3,cz-1,Direction.WEST);shelves(cx-w+1,cz-d+1,5);hearth(cx+4,cz-d+1);box(cx,G+5,cz-1,1,5,1,Blocks.IRON_CHAIN);b(cx,G+4,cz-1,Blocks.LANTERN);
            // The sign floats one block outside the door wall.
            label(title,cx+0.5,G+4,cz+d+1,0.55f);
        }
        /**
         * Disc of blocks with dx²+dz² ≤ 17. Cells beyond 9 form the brick rim, and the inside is
         * water, or blue glass when dark. The centre pillar is 7 high for dark and 3 otherwise,
         * topped by a sea lantern or water.
         */
        void fountain(int x,int z,boolean dark){for(int dx=-4;dx<=4;dx++)for(int dz=-4;dz<=4;dz++)if(dx*dx+dz*dz<=17){b(x+dx,G-1,z+dz,Blocks.PRISMARINE);b(x+dx,G,z+dz,dx*dx+dz*dz>9?Blocks.PRISMARINE_BRICKS:(dark?Blocks.STAINED_GLASS.blue():Blocks.WATER));}box(x,G,z,1,dark?7:3,1,dark?Blocks.CRYING_OBSIDIAN:Blocks.QUARTZ_PILLAR);b(x,G+(dark?7:3),z,dark?Blocks.SEA_LANTERN:Blocks.WATER);}
    }
    /**
     * Spawns a gravity-free, full-bright text display that always faces the viewer, tagged so it
     * can be found again, with a uniform scale. key builds the state key; its "v36" segment
     * separates these records from other keys.
     */
    static void label(ServerLevel l,String text,double x,double y,double z,float scale){Display.TextDisplay d=new Display.TextDisplay(EntityTypes.TEXT_DISPLAY,l);d.setText(Component.literal(text));d.setPos(x,y,z);d.setNoGravity(true);d.addTag("undertale_exploration_landmark");DisplayAnimationAccess access=(DisplayAnimationAccess)d;access.undertalePowers$billboard(Display.BillboardConstraints.CENTER);access.undertalePowers$viewRange(1.4f);access.undertalePowers$brightness(Brightness.FULL_BRIGHT);access.undertalePowers$transform(new Transformation(null,null,new Vector3f(scale),null));l.addFreshEntity(d);}    static String key(int region){return "district/v36/"+region;}
    static boolean generated(MinecraftServer s,int region){return AdventureWorldState.get(s).generated(key(region));}
    /**
     * Does nothing for regions outside 0..11, regions already marked, or a missing level.
     */
    static void district(MinecraftServer s,int region){
        if(region<0||region>=12||generated(s,region))return;ServerLevel l=UndergroundWorld.level(s,region);if(l==null)return;ExplorationCatalog.District d=ExplorationCatalog.DISTRICTS[region];int ox=d.x();
        // Loads chunk columns from (ox-29)>>4 to (ox+29)>>4 and chunks -12..-2 in z (blocks
        // -192..-17), which covers the corridor and all rooms before any block is set. Region 0
        // uses its own floor and wall; other regions use the catalog's.
        for(int cx=(ox-29)>>4;cx<=(ox+29)>>4;cx++)for(int cz=-12;cz<=-2;cz++)l.getChunk(cx,cz);Build b=new Build(l);AdventureCatalog.Region r=AdventureCatalog.REGIONS[region];Block floor=region==0?Blocks.DYED_TERRACOTTA.purple():r.floor(),wall=region==0?Blocks.PURPUR_BLOCK:r.wall();
        // Corridor seven wide from z=-31 to -180: walls at |x|=3 from G to G+6, ceiling at G+7,
        // and a sea lantern in each wall every 8 blocks, for example at z=-32 and -40.
        for(int z=-31;z>=-180;z--)for(int x=-3;x<=3;x++){b.b(ox+x,G-1,z,floor);if(Math.abs(x)==3){b.box(ox+x,G,z,1,7,1,wall);if(z%8==0)b.b(ox+x,G+4,z,Blocks.SEA_LANTERN);}b.b(ox+x,G+7,z,wall);}
        for(int room=0;room<3;room++){int oz=d.z(room);
            // Inside each room, the corridor walls and ceiling it crossed are turned to air. This
            // works because this Build owns those blocks.
            for(int x=-27;x<=27;x++)for(int z=-19;z<=19;z++){if(Math.abs(x)<=3&&Math.abs(z)<19)for(int y=0;y<=7;y++)if(Math.abs(x)==3||y==7)b.b(ox+x,G+y,oz+z,Blocks.AIR);
                // The centre strip |x|<3 uses the accent, or planks in region 1. Elsewhere a
                // diagonal accent stripe appears wherever (x+z) is a multiple of 13.
                b.b(ox+x,G-1,oz+z,Math.abs(x)<3?(region==1?Blocks.SPRUCE_PLANKS:r.accent()):(((x+z)%13)==0?r.accent():floor));
                // The roof is at G+15-|x|/8, so 69 in the middle and 66 at the side walls
                // (|x|=27). The side walls reach up to the roof but keep the corridor doorway open
                // (|x|≤3, y<7). Pillars 12 high stand at |x|=23 every 12 blocks of z, with a sea
                // lantern replacing the top block.
                int roof=15+54-Math.abs(x)/8;b.b(ox+x,roof,oz+z,wall);if(Math.abs(x)==27||Math.abs(z)==19)for(int y=0;y<roof-G;y++)if(Math.abs(x)>3||y>=7)b.b(ox+x,G+y,oz+z,wall);if(Math.abs(x)==23&&z%12==0){b.box(ox+x,G,oz+z,1,12,1,wall);b.b(ox+x,G+11,oz+z,Blocks.SEA_LANTERN);} }
            // Hanging lanterns, then lights set under glass in the floor.
            for(int x:new int[]{-18,18})for(int z:new int[]{-12,12}){b.b(ox+x,G+12,oz+z,Blocks.IRON_CHAIN);b.b(ox+x,G+11,oz+z,Blocks.LANTERN);}
            // The light block sits at G-2 and is covered by glass at G-1, so it shines through the
            // floor.
            for(int x:new int[]{-18,-6,6,18})for(int z:new int[]{-12,12}){b.b(ox+x,G-2,oz+z,region==0||region==1||region==5?Blocks.SHROOMLIGHT:Blocks.SEA_LANTERN);b.b(ox+x,G-1,oz+z,region==0?Blocks.STAINED_GLASS.purple():(region==1?Blocks.STAINED_GLASS.white():Blocks.GLASS));}
            // Room 1 of every region belongs to AdventurePuzzles; rooms 0 and 2 get decoration.
            b.label(d.rooms()[room],ox+0.5,G+5,oz+17,0.65f);if(room==1)AdventurePuzzles.build(b,region);else decorate(b,d,room);} 
        // Regions 6 and above get a return portal 13 blocks toward -z from room 2's centre.
        // interact and visit test the same spot.
        if(region>=6){int z=d.z(2)-13;portal(b,ox,z,"Return to Hometown");}
        // The region is marked only after all three rooms are built.
        AdventureWorldState.get(s).mark(key(region));
    }
    /**
     * Coordinates are offsets from the room centre (d.x(), d.z(room)), chosen by d.region().
     */
    private static void decorate(Build b,ExplorationCatalog.District d,int room){int x=d.x(),z=d.z(room),r=d.region();switch(r){case 0 -> {if(room==0){b.house(x-12,z-2,Blocks.DYED_TERRACOTTA.orange(),false,"Toriel's Home");b.bed(x-17,z-7);b.box(x-8,G,z-8,4,1,2,Blocks.SMOOTH_QUARTZ);b.b(x-7,G+1,z-8,Blocks.FLOWER_POT);b.flowers(x+6,z-12,13,9,false);b.tree(x+18,z+8,false);}else{b.flowers(x-22,z-13,14,10,false);b.flowers(x+8,z-13,14,10,false);b.couch(x-5,z+4,4,Blocks.CONCRETE.purple());b.shelves(x+6,z-12,10);b.table(x+11,z+6,Blocks.QUARTZ_SLAB);} }
        case 1 -> {if(room==0){b.house(x-15,z-3,Blocks.SPRUCE_PLANKS,true,"Snowdin Inn");b.house(x+15,z-3,Blocks.OAK_PLANKS,true,"Town Shop");b.bed(x-20,z-8);b.bed(x-12,z-8);b.box(x+10,G,z-7,11,1,2,Blocks.SPRUCE_PLANKS);b.b(x+12,G+1,z-7,Blocks.FLOWER_POT);}else{b.house(x-12,z-2,Blocks.SPRUCE_PLANKS,true,"Sans & Papyrus");b.couch(x-17,z+3,5,Blocks.CONCRETE.blue());b.table(x-10,z-3,Blocks.SPRUCE_SLAB);b.bed(x-16,z-8);b.shelves(x+8,z-10,12);}for(int side:new int[]{-1,1}){b.tree(x+side*23,z+12,true);b.lamp(x+side*6,z+13);} }
        // Water fills the floor except the walkway |xx|≤4, with a moss-and-orchid island every 6
        // by 5 blocks.
        case 2 -> {for(int xx=-22;xx<=22;xx++)for(int zz=-12;zz<=12;zz++)if(Math.abs(xx)>4){b.b(x+xx,G-1,z+zz,Blocks.WATER);if(xx%6==0&&zz%5==0){b.b(x+xx,G,z+zz,Blocks.MOSS_BLOCK);b.b(x+xx,G+1,z+zz,Blocks.BLUE_ORCHID);}}
            for(int zz=-12;zz<=12;zz++)b.box(x-3,G-1,z+zz,7,1,1,Blocks.PRISMARINE_BRICKS);
            // The echo flowers at x±11, z+6 match the exact block interact checks in rooms 0 and
            // 2.
            for(int side:new int[]{-1,1}){b.box(x+side*20,G,z-14,3,10,3,Blocks.MOSSY_COBBLESTONE);b.b(x+side*20-1,G+8,z-14,Blocks.WATER);b.b(x+side*11,G,z+6,Blocks.MOSS_BLOCK);b.b(x+side*11,G+1,z+6,Blocks.BLUE_ORCHID);b.label("Echo flower — right-click",x+side*11+0.5,G+2.7,z+6,0.35f);b.box(x+side*13,G-1,z+5,7,1,6,Blocks.MOSS_BLOCK);}
            if(room==2){b.house(x+14,z-2,Blocks.DEEPSLATE_BRICKS,false,"Undyne's Refuge");b.box(x+9,G,z-7,3,3,1,Blocks.IRON_BARS);b.b(x+10,G+3,z-7,Blocks.END_ROD);} }
        case 3 -> {for(int side:new int[]{-1,1}){b.box(x+side*16-3,G-1,z-14,7,1,28,Blocks.MAGMA_BLOCK);b.box(x+side*16-3,G,z-14,7,1,28,Blocks.STAINED_GLASS.orange());for(int zz=-12;zz<=12;zz+=6){b.box(x+side*22,G,z+zz,2,6,3,Blocks.COPPER_BLOCK.waxed().unaffected());b.b(x+side*22,G+6,z+zz,Blocks.SHROOMLIGHT);}}
            if(room==0){b.box(x-6,G+6,z-8,13,2,2,Blocks.POLISHED_BLACKSTONE_BRICKS);b.label("HOTLAND  /  CORE transit",x+0.5,G+8,z-7,0.65f);}else{b.couch(x-15,z+5,6,Blocks.CONCRETE.red());b.couch(x+7,z+5,6,Blocks.CONCRETE.purple());b.table(x-11,z-1,Blocks.QUARTZ_SLAB);b.table(x+11,z-1,Blocks.QUARTZ_SLAB);screen(b,x,z-13,9,5);} }
        // The archive text is only shown as a label; no code here reads it.
        case 4 -> {if(room==0){b.box(x-21,G,z-5,14,1,3,Blocks.SMOOTH_QUARTZ);b.desk(x-15,z-8);b.desk(x+14,z-8);b.couch(x+8,z+7,9,Blocks.CONCRETE.green());}else{for(int side:new int[]{-1,1})for(int zz=-12;zz<=6;zz+=6)b.shelves(x+side*19-4,z+zz,9);for(int xx=-10;xx<=10;xx+=10){b.desk(x+xx,z-5);b.label("Archive: totals 6; twice red + blue = 7; green > 0",x+xx+0.5,G+3,z-4,0.35f);} } }
        case 5 -> {if(room==0){b.house(x-13,z-2,Blocks.QUARTZ_BRICKS,false,"New Home");b.bed(x-18,z-8);b.shelves(x+8,z-12,12);b.couch(x+9,z+5,7,Blocks.CONCRETE.purple());b.table(x+13,z-2,Blocks.SPRUCE_SLAB);}else{b.flowers(x-22,z-13,16,22,true);b.flowers(x+7,z-13,16,22,true);b.box(x-3,G,z-10,7,1,5,Blocks.QUARTZ_BRICKS);b.box(x-2,G+1,z-10,5,6,1,Blocks.GOLD_BLOCK);b.box(x-1,G+1,z-9,3,1,3,Blocks.CONCRETE.purple());b.label("The Throne Garden",x+0.5,G+8,z-10,0.6f);} }
        case 6 -> {if(room==0){b.house(x-15,z-4,Blocks.PURPUR_BLOCK,false,"Castle Town Workshop");b.house(x+15,z-4,Blocks.DEEPSLATE_BRICKS,false,"Card Cafe");b.fountain(x,z+7,true);}else{for(int side:new int[]{-1,1}){b.box(x+side*17-3,G,z-13,7,11,6,Blocks.POLISHED_BLACKSTONE_BRICKS);for(int xx=-3;xx<=3;xx+=2)b.box(x+side*17+xx,G+11,z-13,1,2,6,Blocks.BLACKSTONE);for(int yy=-3;yy<=3;yy++)for(int xx=-3;xx<=3;xx++)if(Math.abs(xx)+Math.abs(yy)<=3)b.b(x+side*17+xx,G+6+yy,z-14,Blocks.QUARTZ_BLOCK);}b.label("CARD CASTLE",x+0.5,G+10,z-10,0.8f);} }
        case 7 -> {if(room==0){for(int side:new int[]{-1,1})for(int zz=-11;zz<=9;zz+=10){b.box(x+side*18-5,G,z+zz,11,10,8,Blocks.CONCRETE.black());for(int yy=2;yy<=8;yy+=3)b.box(x+side*18-4,G+yy,z+zz-1,9,1,1,yy==5?Blocks.SEA_LANTERN:Blocks.SHROOMLIGHT);b.box(x+side*18-1,G,z+zz-1,3,4,1,Blocks.AIR);b.label(zz<0?"CYBER CAFE":"DEALS / ARCADE",x+side*18+0.5,G+5,z+zz-1,0.45f);}
            }else{for(int side:new int[]{-1,1})for(int zz=-12;zz<=8;zz+=5){int xx=x+side*17;b.box(xx-2,G,z+zz,5,4,3,Blocks.CONCRETE.purple());b.box(xx-1,G+2,z+zz-1,3,2,1,Blocks.STAINED_GLASS.lime());b.b(xx,G+3,z+zz,Blocks.SEA_LANTERN);b.b(xx,G+1,z+zz-1,Blocks.STONE_BUTTON);}b.label("QUEEN'S ARCADE",x+0.5,G+7,z-10,0.7f);} }
        case 8 -> {if(room==0){b.couch(x-20,z+3,12,Blocks.CONCRETE.lime());b.couch(x+7,z+3,12,Blocks.CONCRETE.pink());for(int xx=-18;xx<=18;xx+=12){b.desk(x+xx,z-10);b.box(x+xx-2,G+1,z-13,5,4,1,Blocks.GLASS);} }else{screen(b,x,z-13,17,7);for(int xx=-16;xx<=16;xx+=8)b.desk(x+xx,z+1);for(int side:new int[]{-1,1})b.box(x+side*24,G,z-15,1,9,31,Blocks.STAINED_GLASS.blue());} }
        case 9 -> {for(int side:new int[]{-1,1})for(int zz=-12;zz<=8;zz+=10){int h=zz<0?11:6;b.box(x+side*18,G,z+zz,3,h,3,Blocks.CRYING_OBSIDIAN);b.b(x+side*18+1,G+h,z+zz+1,Blocks.AMETHYST_BLOCK);for(int yy=2;yy<h;yy+=3)b.b(x+side*18-1,G+yy,z+zz+1,Blocks.END_ROD);}if(room==2){b.fountain(x,z-4,true);b.couch(x-15,z+7,5,Blocks.CONCRETE.purple());}else{b.label("A quiet sanctuary between the worlds",x+0.5,G+7,z-10,0.55f);} }
        case 10 -> {if(room==0){b.hearth(x-15,z-12);b.box(x+11,G,z-12,8,7,5,Blocks.POLISHED_BASALT);b.box(x+12,G+1,z-13,6,4,1,Blocks.STAINED_GLASS.orange());b.box(x+12,G+1,z-12,6,4,1,Blocks.SHROOMLIGHT);for(int xx=-18;xx<=18;xx+=9)b.b(x+xx,G,z+5,Blocks.ANVIL);}else{b.shelves(x-21,z-13,16);b.shelves(x+6,z-13,16);b.table(x-14,z+1,Blocks.SPRUCE_SLAB);b.table(x+14,z+1,Blocks.SPRUCE_SLAB);b.chair(x-14,z+4,Direction.NORTH);b.chair(x+14,z+4,Direction.NORTH);b.hearth(x,z-17);} }
        case 11 -> {for(int side:new int[]{-1,1}){b.flowers(x+side*15-7,z-13,14,23,true);b.tree(x+side*22,z+10,false);}if(room==2){b.fountain(x,z-5,true);for(int yy=-4;yy<=4;yy++)for(int xx=-4;xx<=4;xx++)if(xx*xx+yy*yy<18)b.b(x+xx,G+8+yy,z-13,xx*xx+yy*yy<5?Blocks.CONCRETE.white():Blocks.CONCRETE.yellow());b.b(x-1,G+9,z-14,Blocks.CONCRETE.black());b.b(x+1,G+9,z-14,Blocks.CONCRETE.black());b.box(x-1,G+7,z-14,3,1,1,Blocks.CONCRETE.black());} }
        default -> {}
    }}
    /**
     * Black frame (width+2)×(height+2), two deep at G+2, with one coloured column per width step
     * one block in front, cycling through five colours. For example, width 9 repeats red after
     * purple at i=5.
     */
    static void screen(Build b,int x,int z,int width,int height){b.box(x-width/2-1,G+2,z,width+2,height+2,2,Blocks.CONCRETE.black());Block[] colors={Blocks.CONCRETE.red(),Blocks.CONCRETE.yellow(),Blocks.CONCRETE.lime(),Blocks.CONCRETE.cyan(),Blocks.CONCRETE.purple()};for(int i=0;i<width;i++)b.box(x-width/2+i,G+3,z-1,1,height,1,colors[i%5]);}
    /**
     * Portal frame five wide and six high in the plane z, with a 3×5 opening and an amethyst pad
     * under it. hometown builds once under its own key after loading chunks -5..5 by -6..4.
     */
    static void portal(Build b,int x,int z,String label){for(int dx=-2;dx<=2;dx++)for(int y=0;y<=5;y++)if(Math.abs(dx)==2||y==5)b.b(x+dx,G+y,z,Blocks.CRYING_OBSIDIAN);b.b(x-2,G+3,z,Blocks.SEA_LANTERN);b.b(x+2,G+3,z,Blocks.SEA_LANTERN);b.box(x-1,G-1,z-1,3,1,3,Blocks.AMETHYST_BLOCK);b.label(label+"\nWalk through, or right-click the frame",x+0.5,G+6.5,z,0.45f);}    static void hometown(MinecraftServer s){AdventureWorldState state=AdventureWorldState.get(s);if(state.generated("hometown/v36"))return;ServerLevel l=s.getLevel(AdventureRealms.HOMETOWN);if(l==null)return;for(int x=-5;x<=5;x++)for(int z=-6;z<=4;z++)l.getChunk(x,z);Build b=new Build(l);
        // Roads are the cross |x|<6 or |z|<5, and stone-brick curbs line them at |x|=6 and |z|=5
        // outside the road.
        for(int x=-64;x<=64;x++)for(int z=-80;z<=48;z++){boolean road=Math.abs(x)<6||Math.abs(z)<5;b.b(x,G-1,z,road?Blocks.POLISHED_ANDESITE:(Math.abs(x)==6||Math.abs(z)==5?Blocks.STONE_BRICKS:Blocks.GRASS_BLOCK));}
        b.house(-30,-30,Blocks.BRICKS,false,"Hometown School");b.house(30,-30,Blocks.BRICKS,false,"Library / Computer Room");b.house(0,28,Blocks.QUARTZ_BRICKS,false,"Dreemurr Living Room");b.house(-32,23,Blocks.SPRUCE_PLANKS,false,"Town Store");b.house(32,23,Blocks.DYED_TERRACOTTA.orange(),false,"Town Cafe");
        // Lamps at x=±8 every 16 z. z=32 is skipped because the Dreemurr house at (0,28) has its
        // side walls at x=±8 over z 19..37.
        for(int side:new int[]{-1,1})for(int z=-64;z<=40;z+=16){if(z!=32)b.lamp(side*8,z);b.tree(side*53,z,false);}
        // Library desk and shelves, living room couch and TV screen.
        b.desk(30,-32);b.shelves(24,-38,12);b.couch(-5,31,8,Blocks.CONCRETE.red());screen(b,0,21,5,3);
        // Each portal sits inside the house whose name appears on its label.
        portal(b,-30,-35,"School closet → Castle Town");portal(b,30,-35,"Library computer room → Cyber World");portal(b,0,24,"Television → TV World");
        b.label("HOMETOWN\nSchool • Library • Home\nSoul Journal: return to Underground or leave the adventure",0.5,G+7,-4,0.7f);b.label("Library unlock: complete King",30.5,G+2,-29,0.4f);b.label("TV unlock: complete Queen",0.5,G+2,18,0.4f);state.mark("hometown/v36");
    }
    /**
     * In the hometown, any click goes to usePortal. Elsewhere, clicks on the return frame or pad
     * (within 2 in x, 1 in z, G-1..G+5) send the player home; in region 2, the flower or its moss
     * block gives the hint with a lower chime on the west side. Everything else goes to
     * AdventurePuzzles. visit requires a built region in the same level, uses a room area that
     * stops just inside the walls (26 and 18), shows the discovery message when
     * ExplorationState.visit returns true, and triggers the hometown portal when the player stands
     * in its opening.
     */
    static boolean interact(ServerPlayer p,BlockPos at){if(p.level().dimension().equals(AdventureRealms.HOMETOWN))return AdventureRealms.usePortal(p,at);int r=UndergroundWorld.nearestRegion(p);if(r<0)return false;ExplorationCatalog.District d=ExplorationCatalog.DISTRICTS[r];if(r>=6&&Math.abs(at.getX()-d.x())<=2&&Math.abs(at.getZ()-(d.z(2)-13))<=1&&at.getY()>=G-1&&at.getY()<=G+5){AdventureRealms.hometown(p);return true;}if(r==2&&at.getY()>=G&&at.getY()<=G+1){for(int room:new int[]{0,2})for(int side:new int[]{-1,1})if(at.getX()==d.x()+side*11&&at.getZ()==d.z(room)+6){p.sendSystemMessage(Component.literal("\u273f Echo: east... east... north... east... four flowers make a way."));p.level().playSound(null,at,SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.BLOCKS,0.5f,side<0?0.8f:1.2f);return true;}}return AdventurePuzzles.use(p,r,at);}    static void visit(ServerPlayer p){if(p.isSpectator()||!p.isAlive())return;if(p.level().dimension().equals(AdventureRealms.HOMETOWN)){AdventureRealms.walkPortal(p);return;}int region=UndergroundWorld.nearestRegion(p);if(region<0||!generated(p.level().getServer(),region)||p.level()!=UndergroundWorld.level(p.level().getServer(),region))return;ExplorationCatalog.District d=ExplorationCatalog.DISTRICTS[region];for(int room=0;room<3;room++)if(Math.abs(p.getX()-d.x())<26&&Math.abs(p.getZ()-d.z(room))<18)if(ExplorationState.get(p.level().getServer()).visit(p.getUUID(),region,room))p.sendSystemMessage(Component.literal("Discovered: "+d.rooms()[room]),true);if(region>=6&&Math.abs(p.getX()-d.x())<1.5&&Math.abs(p.getZ()-(d.z(2)-13))<0.85)AdventureRealms.hometown(p);}
}
