/*
 * Static helpers that build attack shapes by adding hazards to the caller's list through
 * ArenaPatterns.shot and box. Nothing is kept between calls, so callers redraw every tick from the
 * current age. Timed helpers take that age and a start tick: they show a thin warning line before
 * the start and the live hazard after it, and moving shots get their positions from elapsed ticks.
 * muzzle and the tagging helpers rewrite the entry they have just added.
 */
package com.quavano.undertalepowers;

import java.util.List;

final class ArenaMotifs {
    private ArenaMotifs(){}
    static float sn(double r){return(float)Math.sin(r);}
    static float cs(double r){return(float)Math.cos(r);}
    static float pi(){return(float)Math.PI;}
    static float clamp(float v){return Math.clamp(v,.04f,.96f);}
    static void orb(List<ArenaPatterns.Hazard> o,int sprite,float x,float y,float r,float vx,float vy,int rule){ArenaPatterns.shot(o,sprite,x,y,r,vx,vy,rule);}
    /**
     * Draws nothing before the start tick. The shots are centred on the angle from source to
     * target: with n=3 and spread .2 the offsets are -.2, 0 and .2 rad, and each shot sits
     * (a-s)*speed along its ray.
     */
    static void fan(List<ArenaPatterns.Hazard> o,int sprite,float sx,float sy,float tx,float ty,int a,int s,float speed,int n,float spread,int rule){if(a<s)return;float base=(float)Math.atan2(ty-sy,tx-sx),travel=(a-s)*speed;for(int i=0;i<n;i++){float ang=base+(i-(n-1)*.5f)*spread;orb(o,sprite,sx+cs(ang)*travel,sy+sn(ang)*travel,.028f,cs(ang)*speed,sn(ang)*speed,rule);}}
    /**
     * The half-length is half the segment, with a floor of .003 so a zero-length segment still has
     * size. From (0,0) to (.6,.8) the box is centred at (.3,.4) with half-length .5.
     */
    static void line(List<ArenaPatterns.Hazard> o,int sprite,float ax,float ay,float bx,float by,float width,int rule,boolean warning){float dx=bx-ax,dy=by-ay;ArenaPatterns.box(o,sprite,(ax+bx)*.5f,(ay+by)*.5f,Math.max(.003f,(float)Math.hypot(dx,dy)*.5f),width,(float)Math.atan2(dy,dx),rule,warning);}
    static void telegraph(List<ArenaPatterns.Hazard> o,float ax,float ay,float bx,float by){line(o,22,ax,ay,bx,by,.0035f,0,true);}
    /**
     * Gives the quadratic Bézier point at u and scales its derivative into a velocity. Values of u
     * above 1 and up to 1.2 go past the end point. For example, u=.5 gives x=.25*x0+.5*cx+.25*x1.
     */
    static void curve(List<ArenaPatterns.Hazard> o,int sprite,float x0,float y0,float cx,float cy,float x1,float y1,float u,float scale,float r,int rule){if(u<0||u>1.2)return;float k=1-u,x=k*k*x0+2*k*u*cx+u*u*x1,y=k*k*y0+2*k*u*cy+u*u*y1,dx=2*k*(cx-x0)+2*u*(x1-cx),dy=2*k*(cy-y0)+2*u*(y1-cy);orb(o,sprite,x,y,r,dx*scale,dy*scale,rule);}
    /**
     * Indices gap and gap+1 (mod n) are skipped to leave an opening, so a ring with n of 2 or less
     * draws nothing.
     */
    static void ring(List<ArenaPatterns.Hazard> o,int sprite,float cx,float cy,float r,int n,float phase,float size,int gap,int rule){for(int i=0;i<n;i++){if(i==Math.floorMod(gap,n)||i==Math.floorMod(gap+1,n))continue;float ang=phase+i*pi()*2/n;orb(o,sprite,cx+cs(ang)*r,cy+sn(ang)*r,size,cs(ang)*.02f,sn(ang)*.02f,rule);}}
    /**
     * Draws the warning line before s, the live cut for the 7 ticks from s, and nothing after
     * that.
     */
    static void aimedCut(List<ArenaPatterns.Hazard> o,int sprite,float x,float y,float angle,int a,int s,float length,float width,int rule){if(a<s)line(o,22,x-cs(angle)*length,y-sn(angle)*length,x+cs(angle)*length,y+sn(angle)*length,.004f,rule,true);else if(a<s+7)ArenaPatterns.box(o,sprite,x,y,length,width,angle,rule,false);}
    static void drop(List<ArenaPatterns.Hazard> o,int sprite,float x,float y,float vy,float r,int rule){orb(o,sprite,x,y,r,0,vy,rule);}
    /**
     * The added box is replaced so that its appearance carries phase p. p is 0 until 8 ticks
     * before start, then rises one step every 4 ticks up to 5 and holds there until end, and is 1
     * after end; age=start-6 gives 1. The beam runs to the opposite edge, just outside the arena.
     */
    static void muzzle(List<ArenaPatterns.Hazard> o,float x,float y,float angle,int age,int start,int end,boolean sideAnchor){ArenaPatterns.box(o,20,x,y,.105f,.105f,angle,0,true);var h=o.removeLast();int p=age<start-8?0:age<start-4?1:age<start?2:age<start+4?3:age<start+8?4:age<end?5:1;o.add(new ArenaPatterns.Hazard(h.sprite(),h.x(),h.y(),h.w(),h.h(),h.angle(),h.rule(),h.warning(),h.vx(),h.vy(),0x20000|p));float ex=sideAnchor?(x<.5f?1.05f:-.05f):x,ey=sideAnchor?y:(y<.5f?1.05f:-.05f);if(age<start)telegraph(o,x,y,ex,ey);else if(age<end)line(o,21,x,y,ex,ey,.026f,0,false);}
    static void target(List<ArenaPatterns.Hazard> o,int sprite,float x,float y,float w,float h,boolean warning,int id){ArenaPatterns.box(o,sprite,x,y,w,h,0,0,warning);ArenaTargets.tagLast(o,id);}
    static void taggedOrb(List<ArenaPatterns.Hazard> o,int sprite,float x,float y,float r,float vx,float vy,int id){orb(o,sprite,x,y,r,vx,vy,0);ArenaTargets.tagLast(o,id);}
    static void bone(List<ArenaPatterns.Hazard> o,float x,float bottom,float height,int rule,boolean warning){ArenaPatterns.box(o,1,x,bottom,.023f,Math.max(.004f,height),0,rule,warning);}
    /**
     * Leaves an opening of height 2*half centred on gap.
     */
    static void gatedWall(List<ArenaPatterns.Hazard> o,float x,float gap,float half,boolean warning){line(o,1,x,-.05f,x,gap-half,.018f,0,warning);line(o,1,x,gap+half,x,1.05f,.018f,0,warning);}
    /**
     * Before age 24, a row of nine bones spaced .12 apart carries warnings until age 12. From 14
     * to 23, the parity of q places a warning on one side. From 24 on, a bone slides .07 per tick
     * from that side, and when upper is set a second bone mirrors it from age 30.
     */
    static void blueRecovery(List<ArenaPatterns.Hazard> out,int a,int s,int q,boolean upper){if(a<24)for(int i=0;i<9;i++)bone(out,.03f+i*.12f,.94f,.1f,1,a<12);if(a>=14&&a<24)bone(out,q%2==0?.04f:.96f,.91f,.06f,0,true);if(a>=24){float x=q%2==0?-.1f+(a-24)*.07f:1.1f-(a-24)*.07f;ArenaPatterns.box(out,1,x,.91f,.032f,.06f,0,0,false);if(upper&&a>=30)ArenaPatterns.box(out,1,1-x,.82f,.025f,.13f,0,0,false);}}
}
