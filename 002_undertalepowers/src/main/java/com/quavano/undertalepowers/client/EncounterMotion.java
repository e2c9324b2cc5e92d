/*
 * Computes client-side procedural animation values for boss entities from a role number, a tick or
 * cast progress, and an entity identity. Idle motion comes from rest, which layers slow sine waves
 * with a per-entity phase offset and role-specific amplitudes, while jaw and drip give small
 * looping mouth and droplet values. During a cast, pose turns progress into an age through BossKit
 * and takes an envelope weight and release pulses from CastMotion and AbilityDesign. The role,
 * then the ability kind, overwrite body values before most are scaled by that weight into a
 * SansPose. Every method is static and no state is kept between calls.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AbilityDesign;
import com.quavano.undertalepowers.BossKit;

/** Procedural boss motion: idle rest bands, jaw and drip timing, and cast poses. */
public final class EncounterMotion{
  private EncounterMotion(){}

  /**
   * Breath is a multiplier centred on 1; the other fields are offsets centred on 0, except where a
   * role adds a constant bias, such as pitch -0.045 for role 9.
   */
  public record Rest(float lift,float sway,float pitch,float turn,float roll,float headPitch,
                     float headYaw,float headRoll,float tail,float breath){}
  public record Drop(float offset,float size){}
  private static float sin(float x){return (float)Math.sin(x);}

  /** Idle sway per role, phase-shifted by the entity identity so neighbours do not move in step. */
  public static Rest rest(int role,float tick,int identity){
    // floorMod keeps the bucket in 0..22 even for a negative identity, so the phase shift is 0 to
    // 4.18 ticks; identity -1 maps to bucket 22 and a 4.18 shift.
    float offset=Math.floorMod(identity,23)*0.19f,t=tick+offset;
    // These defaults survive for any role the switch does not match; at 0.075 rad per tick the
    // lift cycle lasts about 84 ticks.
    float lift=0.008f*sin(t*0.075f),sway=0.008f*sin(t*0.045f),pitch=0.018f*sin(t*0.060f),
        turn=0.020f*sin(t*0.045f),roll=0.012f*sin(t*0.070f),headPitch=0.025f*sin(t*0.073f),
        headYaw=0.045f*sin(t*0.039f),headRoll=0.020f*sin(t*0.055f),tail=0.15f*sin(t*0.13f),
        breath=1f+0.012f*sin(t*0.075f);
    switch(role){
      case 13->{
        lift=0f;pitch=0.035f*sin(t*0.060f);roll=0.055f*sin(t*0.080f);headYaw=0.100f*sin(t*0.040f);
        // Head roll runs opposite to 70 percent of the body roll, so the head stays closer to
        // level than the body.
        headRoll=-roll*0.70f+0.025f*sin(t*0.130f);breath=1f+0.018f*sin(t*0.090f);
      }
      case 14->{
        lift=0.013f*sin(t*0.100f);sway=0.018f*sin(t*0.055f);roll=0.025f*sin(t*0.055f);
        headRoll=-roll*0.55f;tail=0.28f*sin(t*0.120f);
      }
      case 9->{
        pitch=-0.045f+0.012f*sin(t*0.065f);turn=0.025f*sin(t*0.040f);headYaw=0.035f*sin(t*0.040f);
        tail=0.045f*sin(t*0.080f);
      }
      case 15->{
        pitch=0.040f+0.012f*sin(t*0.070f);turn=0.035f*sin(t*0.033f);headYaw=0.130f*sin(t*0.037f);
        headPitch=0.018f*sin(t*0.090f);tail=0.075f*sin(t*0.110f);
      }
      case 16->{
        lift=0.012f*sin(t*0.140f);headPitch=0.055f*sin(t*0.140f);headYaw=0.065f*sin(t*0.070f);
        tail=0.42f*sin(t*0.210f);
      }
      case 17,18->{
        // Role 18 runs the same motion 0.8 rad later than role 17, so the two do not move in step.
        float phase=role==17?0f:0.8f;
        headPitch=0.045f+0.032f*sin(t*0.160f+phase);headYaw=0.060f*sin(t*0.050f+phase);
        roll=0.018f*sin(t*0.055f+phase);tail=0.18f*sin(t*0.130f+phase);
      }
      case 19->{
        lift=0.008f*sin(t*0.055f);pitch=0.018f*sin(t*0.055f);headPitch=0.045f*sin(t*0.120f);
        tail=0.40f*sin(t*0.190f);breath=1f+0.017f*sin(t*0.055f);
      }
      case 20->{
        lift=0.009f*sin(t*0.120f);headPitch=0.040f*sin(t*0.100f);headYaw=0.065f*sin(t*0.070f);
        tail=0.42f*sin(t*0.200f);
      }
      case 21->{
        lift=0.007f*sin(t*0.380f);sway=0.008f*sin(t*0.710f);roll=0.012f*sin(t*0.350f);
        headPitch=0.025f*sin(t*0.180f);headYaw=0.035f*sin(t*0.130f);breath=1f+0.025f*sin(t*0.110f);
      }
      case 22->{
        // The slow 0.013 factor scales the faster sway up and down, giving bursts of sway
        // separated by near-still spells.
        lift=0.035f*sin(t*0.055f);sway=0.020f*sin(t*0.080f)*sin(t*0.013f);turn=0.050f*sin(t*0.031f);
        roll=0.030f*sin(t*0.063f);headPitch=0.030f*sin(t*0.080f);
      }
      case 23->{
        lift=0.018f*sin(t*0.065f);pitch=0.035f*sin(t*0.050f);headPitch=0.035f*sin(t*0.060f);
        headYaw=0.060f*sin(t*0.045f);breath=1f+0.018f*sin(t*0.060f);
      }
      case 24->{
        lift=0.012f*sin(t*0.070f);sway=0.015f*sin(t*0.040f);pitch=0.025f*sin(t*0.060f);
        headPitch=0.045f*sin(t*0.060f);breath=1f+0.025f*sin(t*0.065f);
      }
      case 25->{
        lift=0.008f*sin(t*0.045f);pitch=0.045f+0.016f*sin(t*0.037f);roll=0.025f*sin(t*0.032f);
        headPitch=0.080f+0.025f*sin(t*0.040f);headYaw=0.025f*sin(t*0.035f);breath=1f+0.025f*sin(t*0.045f);
      }
      default->{}
    }
    return new Rest(lift,sway,pitch,turn,roll,headPitch,headYaw,headRoll,tail,breath);
  }

  public static int[] releases(int role,int ability){return AbilityDesign.releases(role,ability);}
  /**
   * The result is used as the release strength r in pose and as the release input to jaw.
   */
  public static float release(int role,int ability,float age){
    return CastMotion.pulses(age,5f,7f,releases(role,ability));
  }

  /** Jaw opening: a role-specific idle blended toward the cast release by weight. */
  public static float jaw(int role,float tick,float weight,float release){
    // Role 24 fires one pulse per 223-tick cycle, role 23 swings over the full 0..1 range, and all
    // other roles move between 0.03 and 0.27.
    float idle=role==24?CastMotion.pulse(tick%223f,158f,20f,27f):
        role==23?0.5f+0.5f*sin(tick*0.12f):0.15f+0.12f*sin(tick*0.10f);
    // A weight of 0 gives pure idle, and a weight of 1 maps release 0..1 to an opening of 0.25..1.
    // For example, idle 0.15, weight 0.5 and release 1 give 0.075+0.5=0.575; the clamp bounds the
    // result to 0..1.
    return Math.clamp(idle*(1f-weight)+(0.25f+0.75f*release)*weight,0f,1f);
  }

  public static Drop drip(float tick,int index){
    // Java's % keeps the sign of the dividend, so a negative tick leaves p negative until 1 is
    // added. Each index shifts the phase by 0.173, and one cycle takes about 77 ticks.
    float p=(tick*0.013f+index*0.173f)%1f;if(p<0f)p+=1f;
    // The offset falls from 0 to -0.32 as p goes from 0 to 1. The size is 0.015+0.6·sin²(πp), so
    // it is smallest at both ends and 0.615 at p=0.5, where the offset is -0.16.
    return new Drop(-p*0.32f,0.015f+0.6f*sin(3.1415927f*p)*sin(3.1415927f*p));
  }
  public static float neck(float progress){return 1.05f*CastMotion.envelope(progress);}

  /** Boss role sets the body mechanics; the ability kind then overrides the limb articulation. */
  public static SansPose pose(int role,int ability,float progress){
    BossKit kit=BossKit.ofRole(role);
    // Progress of exactly 0 or 1 also returns REST, so a cast starts and ends on the rest pose
    // with no jump.
    if(role<13||kit==null||ability<0||ability>=kit.count()||!Float.isFinite(progress)
        ||progress<=0f||progress>=1f)return SansPose.REST;
    // For example, progress 0.5 on an ability lasting 40 ticks gives an age of 20; the release
    // pulses and the oscillators below are evaluated at that age.
    float age=progress*kit.duration(ability),w=CastMotion.envelope(progress),r=release(role,ability,age);
    // Terms in r grow as the release pulse rises; wave and swing oscillate at 0.26 and 0.16 rad
    // per tick over the whole cast.
    float wave=sin(age*0.26f),swing=sin(age*0.16f),ax=-0.65f-0.90f*r,ay=0.30f*swing,az=0.55f,
        ox=-0.50f-0.45f*r,oz=-0.65f,pitch=0.08f+0.18f*r,roll=0.035f*wave,turn=0.12f*swing,
        head=-0.06f-0.09f*r,headRoll=0.04f*wave,shift=0.2f*swing,lift=-0.65f*r,depth=-0.65f*r,
        leg=-0.18f-0.20f*r,other=0.12f+0.10f*r,stance=1f;
    switch(role){
      case 14->{
        ax=-1.10f-0.60f*r;
        // For role 14, ability 3 gets a different value here and its own lift branch below.
        ox=ability==3?-0.80f-0.80f*r:-1.00f-0.50f*r;
        az=1.15f;oz=-1.15f;pitch=-0.08f+0.20f*r;roll=0.12f*wave;turn=0.24f*swing;head=-0.08f;
        headRoll=-roll*0.50f;
        if(ability==3){
          // Strike runs 0..1 on its own clock, independent of r, so the lift keeps pumping for the
          // whole cast rather than only at releases.
          float strike=0.5f+0.5f*sin(age*0.45f);
          lift=1.70f*strike;leg=-0.18f-0.35f*wave;other=0.18f-0.35f*wave;
        }else{
          lift=0.70f*r;leg=-0.20f-0.25f*r;other=0.15f+0.10f*r;
        }
        shift=0.80f*swing;stance=1.20f;
      }
      case 15->{
        ax=ox=-1.00f-0.55f*r;ay=0.65f*swing;az=0.45f+0.30f*r;oz=-az;pitch=0.13f+0.10f*r;
        turn=0.28f*swing;head=-0.08f*r;leg=-0.24f;other=0.18f;stance=1.30f;
      }
      case 16->{
        ax=-0.65f-0.90f*r;ox=-0.85f-0.20f*r;az=0.45f;oz=-0.45f;pitch=-0.07f+0.20f*r;
        head=ability==0?-0.16f:-0.10f*r;lift=ability==0?0.90f*r:0.40f*r;leg=-0.22f-0.20f*r;other=0.16f;
      }
      case 20->{pitch=0.14f*r;roll=0.07f*wave;head=-0.10f*r;lift=ability==1?1.70f*r:0.70f*r;depth=-0.50f*r;leg=-0.20f;other=0.16f;}
      case 21->{
        pitch=-0.07f+0.22f*r;roll=0.04f*wave;head=-0.08f*r;
        lift=-0.80f*r;depth=-1.00f*r;turn=0.08f*swing;stance=1.30f;
      }
      case 24->{pitch=0.09f+0.17f*r;roll=0.04f*wave;head=-0.12f*r;ax=-1.00f-0.80f*r;ox=-0.40f-0.20f*r;turn=0.20f*swing;lift=-0.70f*r;depth=-0.90f*r;}
      case 25->{
        pitch=0.08f+0.10f*r;roll=0.055f*wave;head=0.06f+0.05f*r;ax=-0.65f-0.50f*r;ox=-0.65f-0.45f*r;
        az=0.80f;oz=-0.80f;lift=0.60f*sin(age*0.11f);depth=0.35f*r;
      }
      case 13->{
        pitch=-0.09f+0.28f*r;roll=0.13f*wave;turn=0.22f*swing;head=-0.10f*r;headRoll=-roll*0.60f;
        shift=0.70f*wave;lift=0.55f*r;depth=-0.50f*r;
      }
      case 17,18->{
        // The sign flips between roles 17 and 18, so their poses mirror each other.
        ax=-0.65f-0.90f*r;ox=-0.70f-0.40f*r;ay=(role==17?1:-1)*(0.75f-1.45f*r);
        turn=(role==17?1:-1)*(0.30f-0.55f*r);pitch=0.10f+0.20f*r;head=-pitch*0.40f;lift=-1.10f*r;depth=-0.95f*r;
        leg=-0.30f;other=0.22f;stance=1.40f;
      }
      case 22->{pitch=0.06f+0.12f*r;roll=0.09f*wave;head=0.08f*r;lift=1.50f*sin(age*0.17f);shift=0.80f*wave;depth=0.35f*swing;}
      case 19->{
        ax=-0.70f-0.65f*r;ox=-0.65f-0.30f*r;pitch=0.07f+0.21f*r;head=-0.10f*r;
        lift=-1.10f*r;depth=-0.70f*r;leg=-0.23f-0.12f*r;other=0.19f;stance=1.55f;
      }
      case 23->{
        pitch=-0.06f+0.23f*r;roll=0.045f*wave;head=-0.10f*r;lift=0.80f*r;
        leg=-0.15f-0.12f*r;other=0.12f+0.08f*r;stance=1.30f;
      }
      default->{}
    }
    // Ability-kind cases run after the role switch, so any value they assign replaces the role's
    // value, while values they leave alone keep it; a null kind skips this step.
    AbilityDesign.Kind identity=AbilityDesign.of(role,ability);
    if(identity!=null)switch(identity){
      case ANGER_COUNTER->{
        ax=ox=-1.25f+0.70f*r;az=0.45f;oz=-0.45f;pitch=-0.12f+0.35f*r;
        leg=-0.30f;other=0.24f;stance=1.50f;
      }
      case MARRIAGE_BOND,TWIN_HEART_LINK,JOIN_US->{
        ax=-1.25f+0.30f*r;ox=ax;az=0.80f-0.35f*r;oz=-az;pitch=-0.08f+0.16f*r;
        head=-0.12f;
      }
      case SHIELD_RUSH -> {
        ax=-1.35f;ox=-1.55f;ay=-0.25f;pitch=0.25f;
        depth=-1.10f*r;leg=0.35f*sin(age*0.70f);
        // Setting other to the negation of leg makes the two alternate in opposition.
        other=-leg;stance=1.40f;
      }
      case ARMORED_LEAP -> {
        ax=ox=-1.60f;pitch=-0.14f+0.40f*r;
        lift=1.20f*r;depth=-1.20f*r;
        // Both scale by (1-r), so they are folded at low release and straighten as the release
        // peaks.
        leg=-0.55f*(1f-r);other=-0.50f*(1f-r);
      }
      case SWITCH_STEP -> {
        turn=0.45f*sin(age*0.15f);shift=1.40f*sin(age*0.18f);roll=-0.16f*sin(age*0.18f);
        leg=-0.38f;other=0.32f;
      }
      case BAD_CONNECTION,SNOWGLOBE,ABSORB_BUBBLE -> {
        ax=ox=-1.20f;az=0.90f+0.25f*r;oz=-az;pitch=-0.10f;head=-0.08f;
        lift=0.70f*r;
      }
      case BLUE_SWEEP,CROSS_CUT,CROSSED_VOW,WIDOW_SCISSORS -> {
        ax=ox=-1.10f-0.50f*r;ay=0.80f*swing;az=0.65f;oz=-0.65f;
        turn=0.45f*swing;stance=1.55f;
      }
      case JET_BOTS,PUPPET_CROSSFIRE -> {
        ax=-0.80f-0.70f*r;ox=-0.65f-0.55f*r;ay=0.70f*swing;az=0.85f;oz=-0.85f;
        turn=0.25f*swing;
      }
      case FETCH_RICOCHET,RETURNING_AXES -> {
        ax=-0.40f-1.50f*r;ay=0.85f*swing;ox=-0.80f;
        turn=0.32f*swing;depth=-0.90f*r;
      }
      case NECK_STRIKE -> {
        ax=ox=-0.50f;
        lift=0.80f*r;pitch=-0.12f+0.30f*r;head=-0.28f*r;
      }
      case FROST_BREATH,DISSONANT_ROAR -> {
        ax=ox=-0.60f;az=0.90f;oz=-0.90f;
        pitch=-0.12f+0.36f*r;head=-0.23f*r;stance=1.40f;
      }
      case REAPER_GAZE -> {
        ax=-1.60f;ox=-0.60f;
        pitch=-0.12f+0.20f*r;head=0.16f;headRoll=0.14f*swing;
      }
      case OOZE_POOL,REGROUP -> {
        ax=ox=-0.40f-0.30f*r;
        pitch=0.20f;lift=-1.50f*r;
        leg=-0.40f*r;other=-0.30f*r;stance=1.50f;
      }
      default->{}
    }
    // Arguments from turn onward are multiplied by w, so they fade in and out with the envelope,
    // including the fixed ±0.05 pair; the first five values are passed unscaled and hold for the
    // whole cast.
    return new SansPose(ax,ay,az,ox,oz,turn*w,headRoll*w,shift*w,0,w,pitch*w,roll*w,head*w,
        lift*w,depth*w,leg*w,other*w,0.05f*w,-0.05f*w,stance*w);
  }
}
