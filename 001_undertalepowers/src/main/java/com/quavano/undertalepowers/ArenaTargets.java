/*
 * Tags hazards with a 6-bit target ID, and records a hit by setting that ID's bit in a 64-bit
 * cleared mask.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.ArenaPatterns.Hazard;
import java.util.List;

/**
 * Bit 16 of appearance marks a tagged target and bits 8-13 store its ID; the low byte keeps the original appearance.
 */
public final class ArenaTargets {
    private ArenaTargets(){}
    /**
     * Other high bits are dropped. For example, ID 5 on appearance 0x2A gives 0x1052A.
     */
    public static Hazard tagged(Hazard h,int id){if(id<0||id>=64)throw new IllegalArgumentException("Target ID");return new Hazard(h.sprite(),h.x(),h.y(),h.w(),h.h(),h.angle(),h.rule(),h.warning(),h.vx(),h.vy(),0x10000|(id<<8)|(h.appearance()&0xff));}
    public static void tagLast(List<Hazard> out,int id){if(!out.isEmpty())out.set(out.size()-1,tagged(out.getLast(),id));}
    public static int id(Hazard h){return(h.appearance()&0x10000)==0?-1:(h.appearance()>>>8)&0x3f;}
    public static boolean cleared(long mask,Hazard h){int id=id(h);return id>=0&&(mask&(1L<<id))!=0;}
    public static boolean shootable(Hazard h){return id(h)>=0&&(h.sprite()==23||h.sprite()==14||h.sprite()==28||h.sprite()==7&&h.w()>.065f);}
    /**
     * Fires only for ability 5, with heart flag 0x10 set, at the exact fire age. It hits the
     * nearest shootable, uncleared hazard whose y is at most .02 past the heart's y and that lies
     * horizontally within max(.035, its width); on a tie, the earliest one wins.
     */
    public static long shoot(int ability,int age,SoulBattleMath.Heart h,long mask,List<Hazard> hazards){
        if(ability!=5||(h.lastFlags()&0x10)==0||age!=h.fireAge())return mask;
        Hazard best=null;float bestDist=Float.POSITIVE_INFINITY;
        for(var hazard:hazards){if(!shootable(hazard)||cleared(mask,hazard)||!(hazard.y()<=h.y()+.02f&&Math.abs(hazard.x()-h.x())<Math.max(.035f,hazard.w())))continue;float d=h.y()-hazard.y();if(d<bestDist){best=hazard;bestDist=d;}}
        return best==null?mask:(mask|(1L<<id(best)));
    }
}
