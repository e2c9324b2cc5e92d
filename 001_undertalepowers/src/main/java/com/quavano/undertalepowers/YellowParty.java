/*
 * Static hooks that apply role-specific effects for one member of a battle session: gain bonuses,
 * per-tick and per-action effects, incoming damage scaling, hit tracking, node rewards, round-end
 * healing and spell casts. Each hook branches on the member's numeric role and changes shared
 * fields on the Session (mercy, cleared, members) or on Members (aura, guard, empowered,
 * roundHits). hit sets flags that strike consumes later, and end resets the roundHits counter that
 * node and end both read.
 */
package com.quavano.undertalepowers;

final class YellowParty {
    private YellowParty(){}
    static int gain(SoulboundBattles.Session s,SoulboundBattles.Member m,int base){
        // Only a base of exactly 2 is raised to 3; any other base is returned unchanged. Role 52
        // must have hp within 0.01 of max.
        if(base==2&&m.role==52&&m.hp>=m.max-0.01f)return 3;
        if(base==2&&m.role==62&&Math.abs(m.heart.vx())+Math.abs(m.heart.vy())>0.004)return 3;
        return base;
    }
    static void choose(SoulboundBattles.Session s,SoulboundBattles.Member m){
        // choiceAge%20<5 covers the first 5 of every 20 ticks, so choiceAge 43 gives 3 and grants
        // 3.
        if(m.role==61&&m.choiceAge%20<5)s.gain(m,3);
    }
    static void tick(SoulboundBattles.Session s,SoulboundBattles.Member m){
        if(m.role==71){
            long v=m.decoy.sample(s.turn*1000+s.age,m.heart.x(),m.heart.y());m.decoyX=YellowPatterns.traceX(v,2);m.decoyY=YellowPatterns.traceY(v,2);
        }
        if(m.role==60){
            // direction bits must be pressed in the fixed order 1,4,2,8; every full cycle grants a bonus
            int dir=m.flags&15,exp=new int[]{1,4,2,8}[m.orderStep%4];
            // Holding the same bits does not count again, and a wrong new direction resets the
            // step to 0; pressing 1,4,2,8 reaches orderStep 4 and grants 4.
            if(dir!=0&&dir!=m.orderFlags){if(dir==exp){m.orderStep++;if(m.orderStep%4==0)s.gain(m,4);}else m.orderStep=0;}
            m.orderFlags=dir;
        }
        // Fires on ticks 100, 200 and so on, never on tick 0.
        if(m.role==63&&s.age>0&&s.age%100==0)for(SoulboundBattles.Member o:s.members)if(!o.down)o.heal(1);
    }
    static void act(SoulboundBattles.Session s,SoulboundBattles.Member m){
        // Mercy is capped at 100: turn 5 with choice 1 gives 6%3==0, so it adds 10; otherwise it
        // adds 4.
        if(m.role==59)s.mercy=Math.min(100,s.mercy+((s.turn+m.choice)%3==0?10:4));
        if(m.role==64)m.aura=Math.max(m.aura,45);
        if(m.role==61&&s.age%20<5)s.gain(m,3);
    }
    static float scale(SoulboundBattles.Session s,SoulboundBattles.Member m){
        if(m.role==54&&m.guard&&s.members.stream().anyMatch(o->o!=m&&!o.down&&Math.hypot(m.heart.x()-o.heart.x(),m.heart.y()-o.heart.y())<.2))return .7f;
        if(m.role==67&&Math.abs(m.heart.vx())+Math.abs(m.heart.vy())<.003)return .8f;return 1f;
    }
    /**
     * Every other role-55 member is armed for one empowered strike.
     */
    static void hit(SoulboundBattles.Session s,SoulboundBattles.Member m){m.roundHits++;for(SoulboundBattles.Member o:s.members)if(o!=m&&o.role==55)o.empowered=true;}
    /**
     * The empowered flag is used up, so only the next strike gets 1.6x.
     */
    static float strike(SoulboundBattles.Member m,float in){if(m.role==55&&m.empowered){m.empowered=false;return in*1.6f;}return in;}
    static void node(SoulboundBattles.Session s,SoulboundBattles.Member m,int bonded){if(m.role==66&&m.roundHits==0)s.gain(m,3*bonded);if(m.role==70)m.aura=35;}
    /**
     * Clearing roundHits after the healing check makes each round start from zero hits.
     */
    static void end(SoulboundBattles.Session s){for(SoulboundBattles.Member m:s.members){if(!m.down&&m.roundHits==0&&(m.role==53||m.role==57&&m.guard))m.heal(m.role==57?3:2);m.roundHits=0;}}
    static boolean spell(SoulboundBattles.Session s,SoulboundBattles.Member m){
        // Roles that YellowCatalog rejects cast nothing and return false; every other role takes
        // one branch and returns true.
        if(!YellowCatalog.valid(m.role))return false;
        switch(m.role){
        case 53->{m.heal(2);s.damage(m,23);}
        case 54,67,68,64->{for(SoulboundBattles.Member o:s.members){o.aura=Math.max(o.aura,55);o.guard=true;}}
        case 55->{for(SoulboundBattles.Member o:s.members){o.heal(3);if(o.role==55)o.empowered=true;}s.damage(m,12);}
        case 66->{s.damage(m,36);m.aura=10;}
        case 69->{s.damage(m,30);m.aura=20;}
        case 61->{s.gain(m,4);for(SoulboundBattles.Member o:s.members)o.heal(3);}
        case 70->{s.cleared|=1L<<32;s.damage(m,20);}
        case 62->{m.aura=30;s.damage(m,22);}case 63->{for(SoulboundBattles.Member o:s.members)o.heal(5);}
        // Replaces the heart at fx,fy with zero velocity, keeping its lane and shield.
        case 71->{m.heart=new SoulBattleMath.Heart(m.fx,m.fy,0,0,m.heart.lane(),m.heart.shield(),24,0,0,-100);s.damage(m,24);}
        case 60->{s.cleared|=7L;s.mercy=Math.min(100,s.mercy+8);}
        case 59->{s.damage(m,24+(s.turn%3)*3);}case 57,65,58->{m.heal(m.role==58?9:6);m.aura=20;}case 56->{s.anger=Math.max(0,s.anger-1);s.mercy=Math.min(100,s.mercy+10);s.damage(m,16);}
        default->{s.damage(m,28);}}
        return true;
    }
}
