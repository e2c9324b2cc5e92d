/*
 * Adds an extra volley to an attack. Starting 18 ticks after the attack begins, it repeats in
 * 56-tick waves, each fired from an arena edge chosen by rng plus the wave number and aimed at the
 * point (gx,gy). Each wave shows a warning line and a source marker for 20 ticks, then fires two
 * bursts of three shots whose positions come from elapsed ticks.
 */
package com.quavano.undertalepowers;

import java.util.List;

final class ArenaPressure {
    private ArenaPressure(){}
    static boolean enabled(ArenaPatterns.Kind k){return switch(k){case BLASTERS,GREEN_BLASTER,CANNON,INTERFERENCE,TRACKING_SWORDS,LIGHTNING,MUFFIN,HANDS,ROBOTS,HOMING,BLUE_ORANGE,BLUE_BONES->false;default->true;};}
    // The side sprite is only a visible origin; the shots start from the arena edge.
    static int sprite(ArenaPatterns.Kind k,int ability,int soul){if(ability==50)return 3;return switch(k){
        // Ability 50 forces 3 before this mapping is used. SOUL_ROULETTE picks by soul mod 6, so
        // negative souls stay in range, and kinds not listed fall back to 8.
        case BONE_ROWS,BONE_CAGE,BONE_WAVE,BIG_BONE,GRAVITY,DUET->1;case SPIDER_LANES,SPIDER_CROSS,THREADS->5;case DONUTS->6;case SCYTHES->36;case CAROUSEL,CHAOS,SPADES,SPADE_WAVE->32;
        case KNIFE_RETURN,KNIFE_BANDS,FALSE_SPARE->3;case TRIDENT,SPEAR_FLOOR,SPEAR_RING->25;case SHIELD_ARROWS,REVERSE_ARROWS,JUSTICE_ARROWS->2;
        case FLAME_FAN,FLAME_SPIRAL,FLAME_RING,FLAME_RAIN,FLAME_CURTAIN->4;
        case SWORD_TUNNEL,SABERS,CRESCENTS,BLUE_SWORDS,SHADOW,BOX_SPLITTER,DELTA->9;case AXES,AXE_CROSS->10;case DOG_RUSH,DOG_BOUNCE,PAWS->11;case TEARS,TEAR_SPIRAL->26;case HEARTS,SPLIT_HEART->7;case NOTES,SOUND_WAVE,TORNADO->13;case WORDS->18;case ICE_RAIN,ICE_CAGE,ICE_SHATTER,SNOW_ROLL->31;case PLANES->19;
        case HAMMERS,HAMMER_ARCS->30;case GLOVE_BEATS,PUNCHES,CHARGE,GLUE->24;case BUTTERFLIES->27;
        case MELT_RAIN,MELT_WAVE,FACE_RING,GLITCH_WALL->12;case TEETH->17;case VINES->45;
        case SOUL_ROULETTE->switch(Math.floorMod(soul,6)){case 0->3;case 1->24;case 2->13;case 3->18;default->8;};
        default->8;
    };}
    static void draw(List<ArenaPatterns.Hazard> out,ArenaPatterns.Kind kind,int ability,int soul,int generation,int age,int rng,float gx,float gy){
        if(!enabled(kind)||!ArenaCatalog.offensive(ability,soul)||ability==50&&soul==0)return;
        // Ability 12 with soul 5 cycles from 0 to 5 every 25 ticks after the delay; for example,
        // age 68 gives 2. Soul 4 draws nothing.
        int ss=ability==12&&soul==5?Math.floorMod(Math.max(0,age-18)/25,6):ArenaCatalog.soul(ability,soul,generation);if(ss==4)return;
        // At age 130, t=112 gives local 0 and wave 2, so side is (rng+2) mod 4.
        int t=age-18;if(t<0)return;int local=t%56,wave=t/56,side=Math.floorMod(rng+wave,4),sprite=sprite(kind,ability,ss);
        // Sides 0 and 1 sit beyond the x edges at the target's clamped y. Sides 2 and 3 sit beyond
        // the y edges at its clamped x.
        float sx=side==0?-.12f:side==1?1.12f:Math.clamp(gx,.08f,.92f),sy=side==2?-.12f:side==3?1.12f:Math.clamp(gy,.08f,.92f),dx=gx-sx,dy=gy-sy,length=(float)Math.hypot(dx,dy),ang=(float)Math.atan2(dy,dx);
        while(out.size()>116)out.removeLast();
        if(local<20){ArenaPatterns.box(out,22,(sx+gx)*.5f,(sy+gy)*.5f,length*.5f,.0035f,ang,0,true);ArenaPatterns.box(out,sprite,sx,sy,.042f,.042f,ang,0,true);return;}
        // Burst 0 fires at local 20 and burst 1 at local 27, each as three rays .18 rad apart. At
        // local 30, burst 0 has travelled 10*.045=.45.
        for(int burst=0;burst<2;burst++){int ready=20+burst*7;if(local<ready)continue;float traveled=(local-ready)*.045f;for(int j=-1;j<=1;j++){float a=ang+j*.18f,vx=(float)Math.cos(a)*.045f,vy=(float)Math.sin(a)*.045f;
            if(sprite==1)ArenaPatterns.put(out,1,sx+(float)Math.cos(a)*traveled,sy+(float)Math.sin(a)*traveled,.022f,.065f,0,0,false,vx,vy);
            else ArenaPatterns.shot(out,sprite,sx+(float)Math.cos(a)*traveled,sy+(float)Math.sin(a)*traveled,.030f,vx,vy,0);}}}
}
