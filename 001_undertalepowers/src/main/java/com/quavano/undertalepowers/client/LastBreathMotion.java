/*
 * Turns a normalized animation progress into a SansPose for the Last Breath moves. pose builds one
 * of four attack modes from charge and shot pulses tied to the fan's release ticks, and phases 1
 * and 2 layer on extra offsets. transition animates the phase changes from LastBreathSequence
 * moment curves. Both convert progress to ticks through a duration, fade most channels with the
 * CastMotion envelope, and return SansPose.REST outside the open range (0,1).
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.LastBreathSequence;

public final class LastBreathMotion {
    private LastBreathMotion(){}

    /**
     * Only phases 1 and 2 add offsets, so any other phase value leaves the mode pose unchanged.
     */
    public static SansPose pose(int mode,int phase,float progress){
        if(mode<0||mode>3||!Float.isFinite(progress)||progress<=0||progress>=1)return SansPose.REST;
        float tick=progress*BossKit.ofRole(47).duration(mode); float w=CastMotion.envelope(progress);
        // With several releases, each channel keeps the strongest per-release pulse rather than a
        // sum, so overlapping pulses never exceed the largest single one.
        float charge=0,shot=0; for(int release:FanKit.LAST_BREATH.releases(mode)){charge=Math.max(charge,CastMotion.pulse(tick,release-3,12,5));shot=Math.max(shot,CastMotion.pulse(tick,release+1,3,10));}
        float aX=-.25f,aZ=.2f,oX=-.2f,oZ=-.15f,spin=0,pitch=0,roll=0,head=0,lift=0,fwd=0,back=0,left=0,side=0;
        switch(mode){
            case 0 -> {aX=-.40f-1.5f*charge+.9f*shot;aZ=.45f+.35f*charge;spin=-.4f*charge+.5f*shot;pitch=.18f*shot;back=-.35f*shot;left=.24f*shot;side=1.3f*(charge-shot);head=-.1f*charge;}
            case 1 -> {aX=-.5f-1.5f*charge;oX=-.4f-1.2f*charge;aZ=.65f+.3f*charge;oZ=-.65f-.25f*charge;pitch=-.15f*charge+.28f*shot;spin=.16f*(float)Math.sin(tick*.08)*shot;back=-.22f*shot;left=.2f*shot;lift=-1.3f*shot;head=.05f*charge;}
            case 2 -> {aX=-.5f-2f*charge+1.4f*shot;aZ=.3f+.3f*charge;pitch=-.18f*charge+.4f*shot;spin=-.2f*charge+.25f*shot;back=-.42f*shot;left=.3f*shot;fwd=1.2f*charge;head=-.12f*charge;}
            case 3 -> {aX=-.35f-1.2f*charge+.25f*shot;oX=-.35f-1.2f*charge+.25f*shot;aZ=.25f+1f*charge;oZ=-.25f-1f*charge;pitch=-.13f*charge+.12f*shot;spin=.12f*(float)Math.sin(tick*.09)*charge;fwd=1.5f*charge;back=-.2f*charge;left=.2f*charge;head=.08f*charge;}
        }
        if(phase==1){pitch+=.1f*charge;roll=.06f*charge;oX=-.62f;oZ=-.25f;}
        if(phase==2){oX-=.45f*shot;oZ-=.18f*charge;roll=.045f*(float)Math.sin(tick*.2)*charge;head+=.045f*(float)Math.sin(tick*.16)*shot;}
        // The first five arguments go in unweighted; the rest are multiplied by the envelope w.
        return new SansPose(aX,.2f*spin,aZ,oX,oZ,spin*w,head*w,side*w,0,w,pitch*w,roll*w,-pitch*.35f*w,fwd*w,lift*w,back*w,left*w,.04f*w,-.04f*w,(.7f+.3f*shot)*w);
    }

    public static SansPose transition(int phase,float progress){
        if(phase<1||phase>2||!Float.isFinite(progress)||progress<=0||progress>=1)return SansPose.REST;
        float tick=progress*LastBreathSequence.duration(phase), weight=CastMotion.envelope(progress); var moment=LastBreathSequence.moment(phase,tick);
        // Phase 1 shakes only where LastBreathSequence.pulse is nonzero, and most channels follow
        // collapse, with brace and rise as smaller terms.
        if(phase==1){float shake=(float)Math.sin(tick*.35)*LastBreathSequence.pulse(tick,7,14,25);return new SansPose(-.35f-.75f*moment.brace(),.12f,.24f,-.75f-.18f*moment.collapse(),-.32f,(-.12f*moment.collapse()+.14f*moment.rise())*weight,(-.18f*moment.collapse()+.05f*shake)*weight,.7f*moment.collapse()*weight,0,weight,(.95f*moment.collapse()-.08f*moment.rise())*weight,(.09f*moment.collapse())*weight,(-.36f*moment.collapse())*weight,-2.3f*moment.collapse()*weight,(.8f*moment.collapse())*weight,-.95f*moment.collapse()*weight,(.55f*moment.collapse())*weight,.12f*moment.brace()*weight,-.08f*moment.brace()*weight,.9f*weight);}
        // Only phase 2 reaches here: warp scales a sine by the distortion curve, and hands drives
        // the raised-arm channels.
        float warp=(float)Math.sin(tick*.28)*moment.distortion();return new SansPose(-.18f-.95f*moment.hands()+.2f*moment.rise(),-.15f,.18f+.6f*moment.hands(),-.18f-.95f*moment.hands(),-.18f-.6f*moment.hands(),.08f*warp*weight,(.22f*moment.collapse()+.07f*warp)*weight,0,0,weight,(1.18f*moment.collapse()-.1f*moment.rise())*weight,.035f*warp*weight,-.32f*moment.collapse()*weight,(-4.2f*moment.collapse()+1.2f*moment.hands())*weight,(.5f*moment.collapse())*weight,-1.1f*moment.collapse()*weight,(.65f*moment.collapse())*weight,.08f*weight,-.08f*weight,weight);
    }
}
