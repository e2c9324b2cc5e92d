/*
 * Keeps one timed animation clip in game ticks for each lower-cased player name and turns it into
 * a SansPose for rendering. start records a clip, pose samples its progress as a 0-1 fraction, and
 * tick prunes expired clips. All three tie the map to the current level and drop it when the level
 * changes.
 */
package com.quavano.undertalepowers.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Local store of one-shot Sans animations. */
public final class SansAnimations {
    private record Clip(int ability,long start,int ticks){}
    private static final Map<String,Clip> CLIPS=new HashMap<>();
    private static Object lastWorld;

    private SansAnimations(){}

    public static void start(String player,int ability,int ticks){
        ClientLevel level=Minecraft.getInstance().level;
        // An out-of-range ability or length (outside 1-60 ticks) is ignored; a new start replaces
        // any clip for that player.
        if(level==null||ability<0||ability>6||ticks<1||ticks>60) return;
        if(lastWorld!=level){CLIPS.clear();lastWorld=level;}
        CLIPS.put(player.toLowerCase(Locale.ROOT),
            new Clip(ability,level.getGameTime(),ticks));
    }

    public static SansPose pose(String name,float partial){
        ClientLevel level=Minecraft.getInstance().level;
        if(level==null||UndertalePowersClient.role(name)!=2) return SansPose.REST;
        if(lastWorld!=level) return SansPose.REST;
        String key=name.toLowerCase(Locale.ROOT);
        Clip clip=CLIPS.get(key);
        if(clip==null) return SansPose.REST;
        // partial smooths between ticks: 5 ticks elapsed plus 0.5 in a 20-tick clip samples at
        // 0.275.
        float age=level.getGameTime()-clip.start+partial;
        if(age<0||age>=clip.ticks){ CLIPS.remove(key); return SansPose.REST; }
        return SansPose.sample(clip.ability,age/clip.ticks);
    }

    public static void tick(){
        ClientLevel level=Minecraft.getInstance().level;
        if(level==null){clear();return;}
        if(lastWorld!=level){CLIPS.clear();lastWorld=level;}
        long now=level.getGameTime();
        CLIPS.entrySet().removeIf(e->now<e.getValue().start||now-e.getValue().start>=e.getValue().ticks);
    }

    public static void remove(String player){CLIPS.remove(player.toLowerCase(Locale.ROOT));}
    public static void clear(){CLIPS.clear();lastWorld=null;}
}
