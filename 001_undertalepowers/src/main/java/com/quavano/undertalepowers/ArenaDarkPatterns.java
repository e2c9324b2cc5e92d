/*
 * Builds the list of arena hazards for attack sets 26 to 36 at a single moment in an attack. draw
 * picks one method by r, and that method picks a variant by a. Each method treats e as a tick
 * count and computes every position directly from e and the aim point fx,fy. Results are appended
 * to the caller's list o, either through the ArenaMotifs and ArenaPatterns helpers or as Hazard
 * objects built here. The class holds no fields, so the output of a call depends only on its
 * arguments, and nothing carries over from one tick to the next.
 */
package com.quavano.undertalepowers;

import static com.quavano.undertalepowers.ArenaMotifs.aimedCut;
import static com.quavano.undertalepowers.ArenaMotifs.clamp;
import static com.quavano.undertalepowers.ArenaMotifs.cs;
import static com.quavano.undertalepowers.ArenaMotifs.curve;
import static com.quavano.undertalepowers.ArenaMotifs.drop;
import static com.quavano.undertalepowers.ArenaMotifs.fan;
import static com.quavano.undertalepowers.ArenaMotifs.line;
import static com.quavano.undertalepowers.ArenaMotifs.orb;
import static com.quavano.undertalepowers.ArenaMotifs.pi;
import static com.quavano.undertalepowers.ArenaMotifs.sn;
import static com.quavano.undertalepowers.ArenaMotifs.taggedOrb;
import static com.quavano.undertalepowers.ArenaMotifs.target;
import static com.quavano.undertalepowers.ArenaMotifs.telegraph;
import static com.quavano.undertalepowers.ArenaPatterns.box;
import static com.quavano.undertalepowers.ArenaPatterns.put;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.List;

/**
 * Coordinates are mostly in the unit square. Spawn points such as -0.15 or 1.16 sit just outside
 * it, so hazards enter from off the edge.
 */
final class ArenaDarkPatterns {
    private ArenaDarkPatterns() {}

    static void draw(List<ArenaPatterns.Hazard> o, int r,int a,int p,int t,int e,int w,int c,int seed,float fx,float fy) {
        // Any r outside 26 to 36 adds nothing to o.
        switch(r){case 26->king(o,a,e,w,c,fx,fy);case 27->jevil(o,a,p,t,e,w,c,fx,fy);case 28->queen(o,a,e,w,c,fx,fy);case 29->giga(o,a,e,w,c,fx,fy);case 30->spamton(o,a,e,w,c,fx,fy);case 31->tenna(o,a,e,w,c,fx,fy);case 32->knight(o,a,p,e,w,c,fx,fy);case 33->titan(o,a,e,w,c,fx,fy);case 34->justice(o,a,e,w,c,fx,fy);case 35->shadow(o,a,e,w,c,fx,fy);case 36->pink(o,a,e,w,c,fx,fy);default->{}}
    }
    static void king(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // Variant 0 grows a chain from the anchor at (.5,-.15) toward the aim point. The scale q
        // rises 0.045 per tick after tick 18, so the head reaches the aim point at q=1 (about tick
        // 40) and overshoots to 1.15. The 14 links are placed at fractions i/14 along that segment
        // and share the segment's angle.
        if(a==0){float q=Math.clamp((e-18)*.045f,0,1.15f),x=.5f+(fx-.5f)*q,y=-.15f+(fy+.15f)*q;for(int i=0;i<14;i++){float f=i/14f;box(o,46,.5f+(x-.5f)*f,-.15f+(y+.15f)*f,.024f,.01f,(float)atan2(y+.15f,x-.5f),0,true);}
            box(o,37,x,y,.09f,.09f,e*.08f,0,e<18);if(e<18)telegraph(o,.5f,-.15f,fx,fy);}
        else if(a==1){float d=e<18?.62f:max(0,.62f-(e-18)*.027f);for(int s=-1;s<=1;s+=2){line(o,46,fx+s*d,0,fx+s*d,1,.013f,0,true);for(int i=0;i<5;i++)box(o,32,fx+s*d,.1f+i*.2f,.045f,.05f,0,0,e<18);}}
        else if(a==2){for(int i=0;i<5;i++){float x=clamp(fx+(i-2)*.16f);box(o,32,x,e<20?1.04f:1.12f-(e-20-i*2)*.05f,.035f,.07f,0,0,e<20);}}
        else{for(int b=18;b<=36;b+=6){float x=-.12f+(e-b)*.046f,y=fy+.7f*(x-fx)*(x-fx);if(e>=b){orb(o,32,x,y,.045f,.046f,1.4f*(x-fx)*.046f,0);line(o,46,x-.1f,y,x,y,.007f,0,true);}}if(e<18)telegraph(o,0,fy,1,fy);}
    }
    /**
     * Unlike the other sets, this one also receives p and t. t only turns the variant 0 warning
     * starts.
     */
    static void jevil(List<ArenaPatterns.Hazard> o,int a,int p,int t,int e,int w,int c,float fx,float fy){
        switch(a){
            case 0 -> {
                for(int i=0;i<4;i++){
                    float ang=i*pi()/2+t*.018f;
                    float sx=.5f+cs(ang)*.62f,sy=.5f+sn(ang)*.62f;
                    if(e<16)telegraph(o,sx,sy,fx,fy);
                    // The fans start at ticks 16, 22 and 28. Their angles use w*c+b instead of t,
                    // so each burst is fixed where it begins rather than following the rotating
                    // warning.
                    for(int b=16;b<=28;b+=6){float aa=i*pi()/2+(w*c+b)*.018f;fan(o,32,.5f+cs(aa)*.62f,.5f+sn(aa)*.62f,fx,fy,e,b,.028f,3,.22f,0);}}
            }
            case 1 -> {
                for(int b=0;b<=e;b+=14)for(int i=0;i<3;i++){
                    // A new group of three rows starts every 14 ticks. The drift x=1.16-q*0.027
                    // matches the vx of -0.027 below. vy of 0.0136 is 0.16*0.085, which is the
                    // per-tick derivative of the sine term in y.
                    float q=e-b,x=1.16f-q*.027f+i*.08f,y=.2f+i*.3f+.16f*sn(e*.085+i*1.9+b*.025);
                    // These rows stop being added once o holds 128 entries. Every fifth piece,
                    // chosen by i+w+b/14, gets a final argument of 1.
                    if(o.size()<128)o.add(new ArenaPatterns.Hazard(35,x,y,.072f,.058f,0,0,false,-.027f,.0136f*cs(e*.085+i*1.9+b*.025),Math.floorMod(i+w+b/14,5)==0?1:0));}
                // This single piece is added regardless of list size. It moves right along the aim
                // row at 0.04 per tick.
                if(e>=20){float x=-.12f+(e-20)*.04f;o.add(new ArenaPatterns.Hazard(35,x,fy,.072f,.058f,0,0,false,.04f,0,0));}
            }
            case 2 -> {
                // The ring radius holds at 0.47 until tick 18. It then shrinks by 0.027 per tick
                // to 0.065 at tick 33, regrows from 0.038 by 0.035 per tick to about 0.458 at tick
                // 46, and stays at 0.54 after that.
                float r=e<18?.47f:e<34?.47f-(e-18)*.027f:e<47?.038f+(e-34)*.035f:.54f;
                // From tick 40, the piece at index floorMod(w,4) leaves the ring and flies a
                // curve. The curve's last added entry is swapped for a copy whose final argument
                // is 1. This happens only if the curve actually added something.
                for(int i=0;i<4;i++){float ang=e*.08f+i*pi()/2;if(i==Math.floorMod(w,4)&&e>=40){float q=(e-40)*.06f,an=3.1999998f+i*pi()/2,x=.5f+cs(an)*.248f,y=.5f+sn(an)*.248f;int n=o.size();curve(o,36,x,y,x,fy,fx,fy,q,.06f,.065f,0);if(o.size()>n){var h=o.removeLast();o.add(new ArenaPatterns.Hazard(h.sprite(),h.x(),h.y(),h.w(),h.h(),h.angle(),h.rule(),h.warning(),h.vx(),h.vy(),1));}}
                        else o.add(new ArenaPatterns.Hazard(36,.5f+cs(ang)*r,.5f+sn(ang)*r,.07f,.068f,ang,0,e>=12&&e<18,0,0,i==Math.floorMod(w,4)?1:0));}
            }
            default -> {
                // s advances every 18 ticks: fan until 17, two curves until 35, five curves until
                // 53, then aimedCut.
                int s=e/18;
                if(s==0)fan(o,32,.5f,-.1f,fx,fy,e,8,.06f,7,.2f,0);
                else if(s==1)for(int i=-1;i<=1;i+=2)curve(o,7,i<0?-.1f:1.1f,.2f,.5f,1.2f,fx,fy,(e-18)*.08f,.08f,.04f,0);
                else if(s==2)for(int i=0;i<5;i++)curve(o,38,.1f+i*.2f,-.1f,fx,.9f,fx,fy,(e-36)*.09f,.09f,.035f,0);
                else aimedCut(o,39,fx,fy,e*.1f,e,58,.7f,.025f,0);}
        }
    }
    static void queen(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // Five rows of ten orbs fall 0.025 per tick. Any orb within 0.12 of a row's moving gap
        // centre is skipped, and the gap sways with sn(e*0.06+r).
        switch(a){case 0 -> {for(int r=0;r<5;r++){float y=-.15f+r*.25f+e*.025f,gap=.5f+.3f*sn(e*.06+r);for(int i=0;i<10;i++){float x=.02f+i*.108f;if(abs(x-gap)>.12f)orb(o,0,x,y,.033f,0,.025f,0);}}if(e<18)telegraph(o,fx,0,fx,1);else drop(o,0,fx,-.1f+(e-18)*.05f,.05f,.05f,0);}
        // The thin line lasts until tick 23. From 24 to 38 it is replaced by a thick line plus a
        // box at the aim point, and after that nothing is drawn.
        case 1 -> {float an=(float)atan2(fy+.1f,fx-.5f);if(e<24)line(o,22,.5f,-.1f,fx,fy,.005f,0,true);else if(e<39){line(o,21,.5f,-.1f,fx,fy,.014f,0,false);box(o,48,fx,fy,.05f,.04f,an,0,false);}}
        case 2 -> {for(int i=0;i<3;i++){float sx=.18f+i*.32f;curve(o,47,sx,-.1f,sx+(.5f-sx)*2,fy+.5f,fx,fy,(e-16-i*5)*.045f,.045f,.042f,0);if(e<16)telegraph(o,sx,-.1f,fx,fy);}}
        // Six orbs sit on a ring around the aim point. Its radius starts at 0.85 at tick 20 and
        // shrinks 0.025 per tick, reaching 0 at tick 54. Each velocity points inward at that same
        // rate.
        default -> {box(o,23,.5f,.1f,.09f,.1f,0,0,true);for(int i=0;i<6;i++){float an=i*pi()/3+e*.045f,r=.85f-(e-20)*.025f;if(e<20)telegraph(o,.5f,.1f,fx,fy);else orb(o,0,fx+cs(an)*r,fy+sn(an)*r,.045f,-cs(an)*.025f,-sn(an)*.025f,0);}}}
    }
    static void giga(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // Three charges start at ticks 16, 28 and 40 and alternate sides. During the 10 ticks
        // before each start a box marks the aim point. The third charge is larger.
        switch(a){case 0 -> {for(int i=0;i<3;i++){int st=16+i*12;float sx=i%2==0?-.18f:1.18f;if(e<st&&e>=st-10)box(o,24,fx,fy,.11f,.1f,0,0,true);curve(o,24,sx,fy,sx,.5f,fx,fy,(e-st)*.065f,.065f,i==2?.15f:.1f,0);}}
        case 1 -> {for(int s=-1;s<=1;s+=2){float q=(e-18)*.055f;curve(o,24,s<0?-.1f:1.1f,.9f,s<0?1.3f:-.3f,.9f,fx,fy,q,.055f,.11f,0);if(e<18)telegraph(o,s<0?0:1,.9f,fx,fy);}}
        // Three curves from the top box start 4 ticks apart, with i=-1 going first at tick 22. No
        // curve is added before tick 26.
        case 2 -> {box(o,23,.5f,.12f,.14f,.05f,0,0,true);if(e>=26)for(int i=-1;i<=1;i++){float q=(e-26-i*4)*.045f;curve(o,24,.5f,.12f,.5f+i*.5f,1f,fx,fy,q,.045f,.09f,0);}if(e<26)box(o,24,fx,fy,.1f,.1f,0,0,true);}
        // q=(e-16)*0.05 moves one box around a loop: right along row fy, down 0.5 at x=1.1, left,
        // and then back up. For example, at e=46 q is 1.5, giving x=1.1 and y=fy+0.25.
        default -> {float q=(e-16)*.05f,x=q<1?-.1f+q*1.2f:q<2?1.1f:q<3?1.1f-(q-2)*1.2f:-.1f,y=q<1?fy:q<2?fy+(q-1)*.5f:q<3?fy+.5f:fy+.5f-(q-3)*.5f;box(o,24,x,y,.12f,.1f,0,0,e<16);if(e<16)telegraph(o,0,fy,1,fy);}}
    }
    static void spamton(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // The tags w*8 tie these pieces to this wave. The orb grows 0.004 per tick after tick 20
        // and is capped at 0.14.
        switch(a){case 0 -> {box(o,20,.5f,-.13f,.11f,.11f,0,0,true);if(e>=34)drop(o,12,fx,1.12f-(e-34)*.065f,-.065f,.055f,0);target(o,7,.5f+.25f*sn(e*.07f+w*1.3f),.12f,.08f,.07f,false,w*8);if(e<20)telegraph(o,.5f,.12f,fx,fy);else{float an=(float)atan2(fy-.12f,fx-.5f),r=(e-20)*.055f;taggedOrb(o,0,.5f+cs(an)*r,.12f+sn(an)*r,min(.14f,.04f+(e-20)*.004f),cs(an)*.055f,sn(an)*.055f,w*8);}}
        case 1 -> {for(int i=0;i<4;i++){float x=clamp(fx+(i-1.5f)*.22f),len=.35f+.35f*sn(e*.04+i);line(o,22,x,0,x,len,.009f,0,e<22);target(o,23,x,len,.04f,.06f,false,w*8+i);}if(e>=20)curve(o,12,1.1f,.1f,fx,1.1f,fx,fy,(e-20)*.04f,.04f,.055f,0);}
        // Each of the three points keeps the tag w*8+i from its target through to its five orbs.
        // The orbs are spread 0.25 rad apart around the line to the aim point.
        case 2 -> {for(int i=0;i<3;i++){int id=w*8+i;float x=clamp(fx+(i-1)*.3f),y=.3f+i*.14f;if(e<24)target(o,28,x,y,.065f,.065f,true,id);else for(int j=0;j<5;j++){float an=(float)atan2(fy-y,fx-x)+(j-2)*.25f,dist=(e-24)*.034f;taggedOrb(o,12,x+cs(an)*dist,y+sn(an)*dist,.03f,cs(an)*.034f,sn(an)*.034f,id);}}}
        // The tag w*10+r*5+i gives each of the ten pieces its own value within a wave.
        default -> {for(int r=0;r<2;r++)for(int i=0;i<5;i++){float x=.1f+i*.2f,y=-.1f-r*.3f+e*.028f;target(o,23,x,y,.04f,.05f,false,w*10+r*5+i);}if(e<18)telegraph(o,1.1f,fy,fx,fy);fan(o,12,1.1f,fy,fx,fy,e,18,.045f,3,.22f,0);}}
    }
    static void tenna(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // Slots within 0.12 of the gap, which is the aim row offset by 0.2*sn(w), are left empty.
        switch(a){case 0 -> {float gap=clamp(fy+.2f*sn(w));for(int i=0;i<8;i++){float y=.05f+i*.13f;if(abs(y-gap)<.12f)continue;box(o,23,1.15f-e*.03f,y,.08f,.045f,0,0,e<8);}if(e<20)telegraph(o,fx,0,fx,1);else drop(o,8,fx,-.12f+(e-20)*.045f,.045f,.055f,0);}
        case 1 -> {box(o,23,.15f,.3f,.1f,.13f,0,0,true);box(o,23,.85f,.7f,.1f,.13f,0,0,true);float q=e<32?(e-16)*.06f:(e-32)*.06f;curve(o,8,e<32?.15f:.85f,e<32?.3f:.7f,.5f,e<32?.95f:.05f,fx,fy,q,.06f,.07f,0);}
        case 2 -> {for(int i=0;i<3;i++){float an=i*pi()*2/3+e*.035f,r=e<18?.7f:max(0,.7f-(e-18)*.035f);box(o,23,fx+cs(an)*r,fy+sn(an)*r,.12f,.07f,an,0,e<18);}}
        // A 4x4 grid of cells centred at (i+0.5)/4 cycles mode every 20 ticks: the aim row, then
        // the aim column, then cells where (r+i+w)%3==0. For example, fy=0.6 selects row 2. The
        // flag is true for the first 12 ticks of each 20.
        default -> {int b=e/20;for(int r=0;r<4;r++)for(int i=0;i<4;i++){boolean hit=b%3==0?r==Math.clamp((int)(fy*4),0,3):b%3==1?i==Math.clamp((int)(fx*4),0,3):(r+i+w)%3==0;if(hit)box(o,23,(i+.5f)/4,(r+.5f)/4,.12f,.12f,0,0,e%20<12);}}}
    }
    static void knight(List<ArenaPatterns.Hazard> o,int a,int p,int e,int w,int c,float fx,float fy){
        // The angle is a multiple of pi/4 taken from w*3+p. Before tick 13 it shows a box and a
        // warning across the aim point, and ticks 13 to 17 show a long thin box through it.
        switch(a){case 0 -> {float an=(w*3+p)*pi()/4;if(e<13){box(o,9,clamp(fx-cs(an)*.35f),clamp(fy-sn(an)*.35f),.095f,.026f,an,0,true);telegraph(o,fx-cs(an),fy-sn(an),fx+cs(an),fy+sn(an));}else if(e<18)box(o,21,fx,fy,.76f,.018f,an,0,false);}
        // A wall of nine slots starts every 12 ticks and moves 0.035 per tick, matching its vx.
        // The two-slot gap begins at floorMod(w+b/12,7), so it always stays inside slots 0 to 8.
        case 1 -> {for(int b=0;b<=e;b+=12){int q=e-b,gap=Math.floorMod(w+b/12,7);for(int i=0;i<9;i++)if(i!=gap&&i!=gap+1)put(o,9,1.22f-q*.035f,.035f+i*.116f,.085f,.02f,pi(),0,q<4,-.035f,0);}if(e>=20)box(o,9,-.12f+(e-20)*.055f,fy,.1f,.021f,0,0,false);}
        case 2 -> {for(int i=0;i<3;i++){float x=clamp(fx+(i-1)*.28f),y=clamp(fy+(i%2==0?-.17f:.17f));if(e<24)box(o,8,x,y,.07f,.07f,e*.06f,0,e<14);else for(int j=0;j<6;j++){float an=(float)atan2(fy-y,fx-x)+j*pi()/3,d=(e-24)*.035f;orb(o,9,x+cs(an)*d,y+sn(an)*d,.027f,cs(an)*.035f,sn(an)*.035f,0);}}}
        // An even w gives a vertical line through fx and an odd w a horizontal one. From tick 24,
        // seven orbs split off to each side at 0.033 per tick.
        default -> {boolean v=w%2==0;if(e<18)line(o,22,v?fx:0,v?0:fy,v?fx:1,v?1:fy,.005f,0,true);else if(e<24)line(o,21,v?fx:0,v?0:fy,v?fx:1,v?1:fy,.02f,0,false);if(e>=24)for(int i=0;i<7;i++)for(int s=-1;s<=1;s+=2){float d=(e-24)*.033f;orb(o,9,v?fx+s*d:.06f+i*.15f,v?.06f+i*.15f:fy+s*d,.025f,v?s*.033f:0,v?0:s*.033f,0);}}}
    }

    static void titan(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // From tick 24 the box sweeps right at 0.065 per tick, with three small boxes riding above
        // it.
        switch(a){case 0 -> {if(e<24)box(o,15,fx,fy,.18f,.16f,0,0,true);else{float x=-.28f+(e-24)*.065f;box(o,15,x,fy,.19f,.16f,0,0,false);for(int i=-1;i<=1;i++)box(o,16,x+i*.08f,fy-.04f,.02f,.02f,0,0,true);}}
        // Between ticks 22 and 41, each ray continues past the aim point by three times the offset
        // from its source, so it reaches past the arena.
        case 1 -> {box(o,16,.5f,.1f,.16f,.08f,0,0,true);for(int i=0;i<3;i++){float x=.2f+i*.3f,y=.35f;if(e<22)telegraph(o,x,y,fx,fy);else if(e<42){line(o,21,.5f,.1f,x,y,.014f,0,false);line(o,21,x,y,fx+(fx-x)*3,fy+(fy-y)*3,.025f,0,false);}}}
        case 2 -> {for(int i=0;i<3;i++){float x=clamp(fx+(i-1)*.28f),y=.2f+i*.2f;box(o,16,x,y,.06f,.08f,0,0,e<26);for(int b=26;b<=38;b+=6)fan(o,0,x,y,fx,fy,e,b,.045f,3,.3f,0);}}
        // Each line joins one corner to the next, since bb is aa plus pi/2, forming a rotating
        // square. It uses sprite 22 before tick 24 and 21 after. From tick 24 the radius shrinks
        // 0.02 per tick from 0.62, stopping at 0.
        default -> {float r=e<24?.62f:max(0,.62f-(e-24)*.02f);for(int i=0;i<4;i++){float aa=i*pi()/2+e*.03f,bb=aa+pi()/2,x=fx+cs(aa)*r,y=fy+sn(aa)*r;box(o,16,x,y,.06f,.05f,0,0,e<24);line(o,e<24?22:21,x,y,fx+cs(bb)*r,fy+sn(bb)*r,.009f,0,e<24);}}}
    }
    /** Folds a coordinate back into the arena as if it bounced off the walls. */
    static float reflect(float x){float q=Math.floorMod((int)(x*10000),20000)/10000f;return .04f+.92f*(q<=1?q:2-q);}
    static void justice(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // An orb spawns every 7 ticks, but only while b is at most c-30. The side comes from the
        // order table offset by w (0 top, 1 right, 2 bottom, 3 left). Each orb moves inward 0.034
        // per tick and is dropped once r falls to 0.03.
        switch(a){case 0 -> {int[] order={0,0,0,3,2,1,1,3};for(int b=0;b<=min(e,c-30);b+=7){int side=order[(b/7+w)%order.length];float an=-pi()/2+side*pi()/2,r=1-(e-b)*.034f;if(r>.03f)orb(o,2,.5f+cs(an)*r,.5f+sn(an)*r,.03f,-cs(an)*.034f,-sn(an)*.034f,0);}}
        case 1 -> {if(e<18)telegraph(o,.5f,.05f,fx,fy);else{float an=(float)atan2(fy-.05f,fx-.5f),q=(e-18)*.045f;box(o,30,reflect(.5f+cs(an)*q),reflect(.05f+sn(an)*q),.075f,.08f,e*.12f,0,false);}}
        case 2 -> {for(int i=0;i<3;i++){float aa=i*pi()*2/3+e*.05f,r=.7f-(e-20)*.03f;if(e>=20)orb(o,30,fx+cs(aa)*r,fy+sn(aa)*r,.055f,-cs(aa)*.03f,-sn(aa)*.03f,0);else box(o,6,fx,fy,.13f,.13f,0,0,true);}}
        // Three lines start at ticks 16, 30 and 44. Each shows thin until its start and then thick
        // for 8 ticks.
        default -> {for(int i=0;i<3;i++){int st=16+i*14;float y=clamp(fy+(i-1)*.24f);if(e<st)line(o,22,0,y,1,y,.008f,0,true);else if(e<st+8)line(o,30,0,y,1,y,.035f,0,false);}}}
    }
    static void shadow(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // Three cuts begin 8 ticks apart, at angles spaced pi/3 apart and offset by w.
        if(a==0)for(int i=0;i<3;i++){int st=18+i*8;aimedCut(o,9,fx,fy,(w+i)*pi()/3,e,st,.72f,.018f,0);}
        else if(a==1)for(int i=0;i<4;i++){float an=i*pi()/2+w*.2f,x=clamp(fx+cs(an)*.35f),y=clamp(fy+sn(an)*.35f);box(o,9,x,y,.05f,.015f,an,0,true);aimedCut(o,9,fx,fy,an+pi()/4,e,24+i*6,.65f,.015f,0);}
        else if(a==2){box(o,12,fx,fy,.09f,.1f,0,0,e<28||e>36);if(e>=38)for(int s=-1;s<=1;s+=2)curve(o,9,fx,fy,fx+s*.6f,1-fy,fx,fy,(e-38)*.07f,.07f,.04f,0);}
        else for(int i=0;i<4;i++){float an=i*pi()/2+e*.025f,x1=fx+cs(an)*.65f,y1=fy+sn(an)*.65f,x2=fx+cs(an+pi())*.65f,y2=fy+sn(an+pi())*.65f;line(o,e<26?22:9,x1,y1,x2,y2,.013f,0,e<26||e%14>8);}
    }
    static void pink(List<ArenaPatterns.Hazard> o,int a,int e,int w,int c,float fx,float fy){
        // The three curves alternate sides and start 4 ticks apart.
        switch(a){case 0 -> {for(int i=0;i<3;i++){float sx=i%2==0?-.1f:1.1f,sy=.12f+i*.35f;if(e<16)telegraph(o,sx,sy,fx,fy);curve(o,19,sx,sy,1-sx,1-sy,fx,fy,(e-16-i*4)*.045f,.045f,.045f,0);}}
        // The two orbs sweep in opposite directions (an=s*e*0.075) while closing inward at 0.025
        // per tick.
        case 1 -> {for(int s=-1;s<=1;s+=2){float r=.7f-(e-18)*.025f,an=s*e*.075f;orb(o,7,fx+cs(an)*r,fy+sn(an)*r,.06f,-cs(an)*.025f,-sn(an)*.025f,0);}}
        case 2 -> {for(int i=-2;i<=2;i++)curve(o,8,clamp(fx+i*.2f),-.1f,.5f+i*.25f,fy+.5f,fx,fy,(e-18-i*2)*.04f,.04f,.035f,0);if(e<18)telegraph(o,fx,0,fx,1);}
        // Four drops trail the moving box, each 0.14 further behind and starting 3 ticks later.
        default -> {float q=(e-18)*.055f;if(e<18)line(o,22,0,fy,1,fy,.01f,0,true);else{box(o,19,-.15f+q,fy,.12f,.05f,0,0,false);for(int i=1;i<5;i++)drop(o,7,-.15f+q-i*.14f,fy+(e-18-i*3)*.025f,.025f,.025f,0);}}}
    }
}
