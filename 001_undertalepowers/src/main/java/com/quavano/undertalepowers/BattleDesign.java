/*
 * Defines a projectile pattern that can be stored as JSON: a name, a soul number, a length in
 * ticks and a list of cues, where each cue starts at a tick and lasts a set number of ticks. parse
 * reads text with Gson, decodes it with the Mojang codecs and then rejects the result unless
 * valid() holds. json encodes a design the other way. valid() checks each cue's own ranges and
 * that it fits inside the duration. It then calls bounded(), which walks every tick to cap the
 * weighted load of live cues.
 */
package com.quavano.undertalepowers;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

public record BattleDesign(String name,int soul,int duration,List<Cue> cues){
 public record Cue(int tick,int life,int sprite,int motion,int rule,float x,float y,float a,float b,float size,int warning,int phase){
  /**
   * The phase field is optional in JSON and defaults to 0, so older designs without it still
   * decode.
   */
  public static final Codec<Cue> CODEC=RecordCodecBuilder.create(i->i.group(Codec.INT.fieldOf("tick").forGetter(Cue::tick),Codec.INT.fieldOf("life").forGetter(Cue::life),Codec.INT.fieldOf("sprite").forGetter(Cue::sprite),Codec.INT.fieldOf("motion").forGetter(Cue::motion),Codec.INT.fieldOf("rule").forGetter(Cue::rule),Codec.FLOAT.fieldOf("x").forGetter(Cue::x),Codec.FLOAT.fieldOf("y").forGetter(Cue::y),Codec.FLOAT.fieldOf("a").forGetter(Cue::a),Codec.FLOAT.fieldOf("b").forGetter(Cue::b),Codec.FLOAT.fieldOf("size").forGetter(Cue::size),Codec.INT.fieldOf("warning").forGetter(Cue::warning),Codec.INT.optionalFieldOf("phase",0).forGetter(Cue::phase)).apply(i,Cue::new));
  /**
   * warning must be strictly less than life, so a cue with life 12 is always rejected because
   * warning cannot go below 12.
   */
  public boolean valid(){return tick>=0&&tick<600&&life>=12&&life<=240&&sprite>=0&&sprite<=48&&motion>=0&&motion<=7&&rule>=0&&rule<=2&&SoulboundRules.finite(x,y,a,b,size)&&x>=-.2f&&x<=1.2f&&y>=-.2f&&y<=1.2f&&Math.abs(a)<=1&&Math.abs(b)<=1&&size>=.01f&&size<=.12f&&warning>=12&&warning<=80&&warning<life&&phase>=0&&phase<=2;}
 }
 public static final Codec<BattleDesign> CODEC=RecordCodecBuilder.create(i->i.group(Codec.STRING.fieldOf("name").forGetter(BattleDesign::name),Codec.INT.fieldOf("soul").forGetter(BattleDesign::soul),Codec.INT.fieldOf("duration").forGetter(BattleDesign::duration),Cue.CODEC.listOf().fieldOf("cues").forGetter(BattleDesign::cues)).apply(i,BattleDesign::new));
 /**
  * List.copyOf gives an immutable list and throws on a null list or null cue.
  */
 public BattleDesign{cues=List.copyOf(cues);}
 /**
  * A cue counts only from tick phase*duration/3, so it must end after that point. With duration
  * 300 and phase 1, counting starts at 100, and a cue at tick 0 with life 90 ends at 90 and fails.
  */
 public boolean valid(){return name!=null&&name.matches("[\\p{L}\\p{N} _-]{1,32}")&&soul>=0&&soul<=6&&duration>=120&&duration<=600&&cues.size()<=64&&!cues.isEmpty()&&cues.stream().allMatch(c->c.valid()&&c.tick()+c.life()<=duration&&c.tick()+c.life()>c.phase()*duration/3)&&bounded();}
 // Caps the weighted number of simultaneously active projectiles on every tick.
 private boolean bounded(){
  // Sprite 20 is tested before motion, so it weighs 3 whatever its motion. Otherwise motion 4
  // weighs 12, motion 6 weighs 2 and every other cue weighs 1. For example, eleven motion-4 cues
  // live together weigh 132 > 128 and fail. The cost is at most 600 ticks × 64 cues.
  for(int t=0;t<duration;t++){int count=0;for(var c:cues)if(t>=c.tick()&&t<c.tick()+c.life()&&t>=c.phase()*duration/3)count+=c.sprite()==20?3:c.motion()==4?12:c.motion()==6?2:1;if(count>128)return false;}
  return true;
 }
 /**
  * Both starter cues end by tick 140, well inside the 240-tick duration, so the design passes
  * valid().
  */
 public static BattleDesign starter(){return new BattleDesign("My First Pattern",6,240,List.of(new Cue(18,90,1,0,0,.10f,-.10f,0,.03f,.025f,18,0),new Cue(50,90,4,2,0,.50f,.50f,.34f,.045f,.025f,18,0)));}
 public static String json(BattleDesign d){return CODEC.encodeStart(JsonOps.INSTANCE,d).getOrThrow().toString();}
 public static BattleDesign parse(String text){
  if(text==null||text.length()>24000)throw new IllegalArgumentException("Design exceeds24KB");
  // Malformed JSON makes JsonParser throw, and a missing required field makes getOrThrow throw,
  // before the range checks run.
  var d=CODEC.parse(JsonOps.INSTANCE,JsonParser.parseString(text)).getOrThrow();
  if(!d.valid())throw new IllegalArgumentException("Invalid or unbounded battle design");
  return d;
 }
}
