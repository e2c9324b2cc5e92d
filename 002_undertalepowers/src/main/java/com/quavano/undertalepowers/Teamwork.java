/*
 * Runs paired attacks for two players who have accepted each other through /ally and whose roles
 * form one of the supported pairs. Players earn charge by damaging non-friendly entities.
 * /teamattack <ally> checks every requirement and stores a short-lived request. Accepting it
 * checks everything again, spends charge from both players, sets a shared cooldown and starts a
 * Scene. Each server tick drops stale requests, ages every scene, stops it once it becomes invalid
 * or reaches its duration, and rebroadcasts its state. The static maps are shared by every server
 * call and are emptied whenever the server starts or stops.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.TeamworkPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Teamwork {
    /**
     * Each constant pairs two role numbers. matches ignores order, so kind(6,2) and kind(2,6) both
     * give BONE_LABYRINTH. The role equal to a becomes the lead in Scene.
     */
    public enum Kind {
        BONE_LABYRINTH(2, 6, "Bone Labyrinth"),
        TWIN_FLAMES(7, 4, "Twin Flame Court"),
        STAR_ROUTE(1, 11, "Determination Star Route");
        public final int a, b; public final String label;
        Kind(int a, int b, String n){this.a=a;this.b=b;label=n;}
        public boolean matches(int x, int y){return x == a && y == b || x == b && y == a;}
    }
    /**
     * COST is taken from a charge capped at 100. DURATION and COOLDOWN are in ticks, so a cooldown
     * of 600 ticks lasts 30 seconds at 20 ticks per second.
     */
    public static final int COST=60, DURATION=100, COOLDOWN=20*30;
    private record Request(java.util.UUID from, java.util.UUID to, long expires){}
    private static final Map<java.util.UUID,Integer> CHARGE=new HashMap<>();
    private static final Map<java.util.UUID,Long> READY=new HashMap<>();
    /**
     * Requests are keyed by the receiving player, so a new request to the same player replaces the
     * older one.
     */
    private static final Map<java.util.UUID,Request> REQUESTS=new HashMap<>();
    private static final Set<Scene> ACTIVE=new HashSet<>();
    /**
     * Increased once per started scene and sent in every payload, so clients can tell one scene
     * from the next.
     */
    private static long serial;
    private Teamwork(){}
    static int role(ServerPlayer p){return RoleState.get(p.level().getServer()).role(p.getUUID());}
    /**
     * Returns null when the two roles form no supported pair. unavailable relies on this to reject
     * the pair.
     */
    public static Kind kind(int a,int b){for (Kind k:Kind.values()) if (k.matches(a,b)) return k; return null;}
    /**
     * Creative players always report full charge, whatever value is stored.
     */
    public static int charge(ServerPlayer p){return p.isCreative()?100:CHARGE.getOrDefault(p.getUUID(),0);}
    /**
     * The new total is clamped to 0..100, so 95 plus 8 stores 100.
     */
    static void gain(ServerPlayer p,int amount){CHARGE.put(p.getUUID(),Math.clamp(CHARGE.getOrDefault(p.getUUID(),0)+amount,0,100));}
    public static boolean active(java.util.UUID id){return ACTIVE.stream().anyMatch(s->s.first.getUUID().equals(id)||s.second.getUUID().equals(id));}
    /**
     * Iterates over a copy because stop removes scenes from ACTIVE. Pending requests sent or
     * received by the player are dropped as well.
     */
    public static void cancelFor(java.util.UUID id){for (Scene s:List.copyOf(ACTIVE)) if (s.first.getUUID().equals(id)||s.second.getUUID().equals(id)) stop(s); REQUESTS.values().removeIf(r->r.from.equals(id)||r.to.equals(id));}
    /**
     * Returns the first failing reason, or an empty string when the pair may start. 144 is 12
     * squared, so players more than 12 blocks apart fail. A role of 2 also needs SansLives.second
     * to be true for that player.
     */
    static String unavailable(ServerPlayer p,ServerPlayer q){ if(p==q||!Allies.explicit(p,q)) return "Both players must accept an explicit /ally invitation first."; if(!p.isAlive()||!q.isAlive()||p.isSpectator()||q.isSpectator()||p.level()!=q.level()||p.distanceToSqr(q)>144) return "Your living ally must be in the same dimension and within 12 blocks."; if(kind(role(p),role(q))==null) return "Supported pairs: Sans + Papyrus, Toriel + Asgore, Chara + Asriel."; if(role(p)==2&&!SansLives.second(p)||role(q)==2&&!SansLives.second(q)) return "Sans unlocks teamwork with his abilities in his second life."; if(active(p.getUUID())||active(q.getUUID())) return "A teamwork attack is already in progress."; if(SoulBattles.active(p)||SoulBattles.active(q)) return "Finish the current soul trial first."; if(charge(p)<COST||charge(q)<COST) return "Both players need 60 team charge. Earn charge by fighting enemies."; long t=p.level().getGameTime(); if(t<READY.getOrDefault(p.getUUID(),0L)||t<READY.getOrDefault(q.getUUID(),0L)) return "A teamwork cooldown is still active."; return ""; }
    /**
     * The request expires 100 ticks after the sender's current game time, which is the five
     * seconds the message promises.
     */
    static boolean request(ServerPlayer from,ServerPlayer to){String why=unavailable(from,to); if(!why.isEmpty()){from.sendSystemMessage(Component.literal(why));return false;} REQUESTS.put(to.getUUID(),new Request(from.getUUID(),to.getUUID(),from.level().getGameTime()+100)); from.sendSystemMessage(Component.literal("Teamwork request sent. Your ally has five seconds to accept.")); to.sendSystemMessage(Component.literal(from.getGameProfile().name()+" is ready for "+kind(role(from),role(to)).label+". Type /teamattack accept "+from.getGameProfile().name()+".")); return true;}
    /**
     * The request is removed before it is checked, so a failed accept still uses up the pending
     * request.
     */
    static boolean accept(ServerPlayer to,ServerPlayer from){Request r=REQUESTS.remove(to.getUUID()); if(r==null||!r.from.equals(from.getUUID())||r.expires<to.level().getGameTime()){to.sendSystemMessage(Component.literal("No active teamwork request from that player.")); return false;} return start(from,to);}
    /**
     * unavailable runs again because health, distance, charge or cooldown may have changed while
     * the request waited. When called from accept, any refusal goes to the original requester. A
     * creative player stored at 0 ends at 40, because charge reports 100 before COST is
     * subtracted.
     */
    static boolean start(ServerPlayer p,ServerPlayer q){String why=unavailable(p,q); if(!why.isEmpty()){p.sendSystemMessage(Component.literal(why));return false;} Kind k=kind(role(p),role(q)); CharacterEntrances.cancel(p); CharacterEntrances.cancel(q); CHARGE.put(p.getUUID(),Math.max(0,charge(p)-COST)); CHARGE.put(q.getUUID(),Math.max(0,charge(q)-COST)); long ready=p.level().getGameTime()+COOLDOWN; READY.put(p.getUUID(),ready); READY.put(q.getUUID(),ready); Scene scene=new Scene(p,q,k,++serial); ACTIVE.add(scene); scene.broadcast(false); return true;}
    /**
     * The removal check means a second stop on the same scene does nothing. The clearing broadcast
     * sends state 0 for both players.
     */
    private static void stop(Scene s){if(!ACTIVE.remove(s))return;s.effects.clear();s.broadcast(true);}
    /**
     * Registers the payload type, the command and the event listeners, so it must run once during
     * mod setup. Damage charge is ceil(taken) clamped to 1..8: 2.3 gives 3 and 20 gives 8.
     */
    static void initialize(){PayloadTypeRegistry.clientboundPlay().register(TeamworkPayload.TYPE,TeamworkPayload.CODEC);
        // The bare command reports charge. The accept, cancel and ally branches return 1 on
        // success and 0 on refusal.
        CommandRegistrationCallback.EVENT.register((d,r,e)->d.register(Commands.literal("teamattack").requires(s->s.getEntity() instanceof ServerPlayer)
            .executes(c->{ServerPlayer p=c.getSource().getPlayerOrException(); p.sendSystemMessage(Component.literal("Team charge "+charge(p)+"/100. /teamattack <ally>, then /teamattack accept <player>.")); return 1;})
            .then(Commands.literal("accept").then(Commands.argument("player",EntityArgument.player()).executes(c->accept(c.getSource().getPlayerOrException(),EntityArgument.getPlayer(c,"player"))?1:0)))
            .then(Commands.literal("cancel").executes(c->{cancelFor(c.getSource().getPlayerOrException().getUUID()); return 1;}))
            .then(Commands.argument("ally",EntityArgument.player()).executes(c->request(c.getSource().getPlayerOrException(),EntityArgument.getPlayer(c,"ally"))?1:0))));
        // Damage dealt to non-allied targets builds team charge.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((target,source,base,taken,blocked)->{if(taken>0&&source.getEntity() instanceof ServerPlayer p&&target!=p&&!Allies.friendly(p,target))gain(p,Math.clamp((int)Math.ceil(taken),1,8));});
        // Requests are dropped if either player is no longer in the player list or overworld time
        // is past expiry. age is incremented before the comparison, so a scene stops when it
        // reaches age 100. Between those points it rebroadcasts on ages divisible by 12.
        ServerTickEvents.END_SERVER_TICK.register(s->{REQUESTS.values().removeIf(r->s.getPlayerList().getPlayer(r.from)==null||s.getPlayerList().getPlayer(r.to)==null||s.overworld().getGameTime()>r.expires); for(Scene scene:List.copyOf(ACTIVE)){if(scene.level.getServer()!=s)continue;if(!scene.valid()||++scene.age>=DURATION){stop(scene);continue;}scene.tick();if(scene.age%12==0)scene.broadcast(false);} });
        ServerLifecycleEvents.SERVER_STARTING.register(s->clear());ServerLifecycleEvents.SERVER_STOPPED.register(s->clear());}
    /**
     * Stops each scene first so clients receive a clearing payload, then forgets all charge,
     * cooldowns and requests.
     */
    private static void clear(){for(Scene s:List.copyOf(ACTIVE))stop(s);CHARGE.clear();READY.clear();REQUESTS.clear();}
    /**
     * One running attack. It stores the players, their role entries and positions at the start,
     * and the per-target time of the last hit.
     */
    static final class Scene{
        final ServerPlayer first,second,lead,support;final RoleState.Entry entryA,entryB;final ServerLevel level;final Kind kind;final long serial;final AdventureEffects effects;final Vec3 origin,startA,startB;final List<Vec3> path=new ArrayList<>();final Map<java.util.UUID,Integer> hitAt=new HashMap<>();int age;
        /**
         * origin is taken once from the lead, so effects and the enemy search stay anchored where
         * the attack began.
         */
        Scene(ServerPlayer first,ServerPlayer second,Kind kind,long serial){this.first=first;this.second=second;this.kind=kind;this.serial=serial;level=first.level();effects=new AdventureEffects(level);entryA=RoleState.get(level.getServer()).entry(first.getUUID());entryB=RoleState.get(level.getServer()).entry(second.getUUID());lead=Teamwork.role(first)==kind.a?first:second;support=lead==first?second:first;startA=first.position();startB=second.position();origin=AttackGeometry.areaCenter(lead,10);}
        /**
         * The attack ends if either player moves 6 blocks or more from their start (36 squared),
         * the two drift 16 blocks or more apart, the explicit alliance ends, or either role entry
         * differs from the one captured at the start.
         */
        boolean valid(){return first.isAlive()&&second.isAlive()&&!first.isSpectator()&&!second.isSpectator()&&first.level()==level&&second.level()==level&&first.position().distanceToSqr(startA)<36&&second.position().distanceToSqr(startB)<36&&first.distanceToSqr(second)<256&&Allies.explicit(first,second)&&Objects.equals(entryA,RoleState.get(level.getServer()).entry(first.getUUID()))&&Objects.equals(entryB,RoleState.get(level.getServer()).entry(second.getUUID()));}
        // State sent to clients is role*10 + kind index + 1, or 0 to clear.
        void broadcast(boolean clear){for(ServerPlayer r:PlayerLookup.all(level.getServer())) if(r.level()==level&&ServerPlayNetworking.canSend(r,TeamworkPayload.TYPE)) for(ServerPlayer p:List.of(first,second)) ServerPlayNetworking.send(r,new TeamworkPayload(p.getGameProfile().name(),clear?0:role(p)*10+kind.ordinal()+1,age,serial));}
        /**
         * Searches a box 20 blocks around origin and keeps only entities that both players can
         * hit.
         */
        List<LivingEntity> enemies(){return level.getEntitiesOfClass(LivingEntity.class,new AABB(origin,origin).inflate(20),e->BossAttacks.canHit(first,e)&&BossAttacks.canHit(second,e));}
        /**
         * Rate-limits each target. A target hit at age 30 with an interval of 14 can next be hit
         * at age 44. The default of -1000 lets the first hit through. The hit also needs
         * effects.clear to pass from just above origin to the target's center, and damage is
         * credited to the lead.
         */
        void hit(LivingEntity e,float damage,int interval){if(age-hitAt.getOrDefault(e.getUUID(),-1000)<interval||!effects.clear(origin.add(0,.5,0),e.getBoundingBox().getCenter()))return;hitAt.put(e.getUUID(),age);e.hurtServer(level,level.damageSources().playerAttack(lead),damage);}
        /**
         * Every effect of a tick is issued between begin and end.
         */
        void tick(){effects.begin();switch(kind){case BONE_LABYRINTH->bones();case TWIN_FLAMES->flames();case STAR_ROUTE->stars();}effects.end();}
        // Rotating bone rings leave a gap in the direction the support player faces.
        void bones(){float rise=EntranceMath.interval(age,8,28)*(1-EntranceMath.interval(age,87,100));double sx=Math.toRadians(support.getYRot()+90);for(int ring=0;ring<3;ring++){for(int i=0;i<16;i++){double angle=i*Math.PI/8+(ring%2==0?1:-1)*age*.012;double diff=Math.atan2(Math.sin(angle-sx),Math.cos(angle-sx));if(Math.abs(diff)<.43)continue;double radius=2.4+ring*1.65;Vec3 at=origin.add(Math.cos(angle)*radius,-.8,Math.sin(angle)*radius);effects.model(ring==1?"blue_bone_entity":"bone_entity",at,.26f,1.7f*rise,.26f,0,0,0);if(age>=28&&age<82)for(LivingEntity e:enemies())if(e.position().distanceToSqr(at)<1.1&&(ring!=1||e.getDeltaMovement().horizontalDistanceSqr()>5.0e-4))hit(e,4,14);}}
            // Two blasters sit 6 blocks to each side of origin, aimed at the lead's aim point.
            // Before age 66 they show a charging model. From age 66 to 88 each fires a beam
            // clipped to 28 blocks that deals 12 damage every 10 ticks.
            for(int side:new int[]{-1,1}){Vec3 at=origin.add(side*6,4,-3);Vec3 dir=AttackGeometry.aimPoint(lead,24).subtract(at).normalize();Vec3 mouth=UndertalePowers.gasterMuzzle(at,dir);Vec3 end=effects.clip(mouth,mouth.add(dir.scale(28)));effects.model(age<66?"gaster_charge":"gaster_fire",at,1,1,1,(float)Math.atan2(dir.x,dir.z),(float)-Math.asin(Math.clamp(dir.y,-1,1)),0);if(age>=66&&age<89){effects.beam("gaster_beam",mouth,end,.65f);for(LivingEntity e:enemies())if(e.getBoundingBox().inflate(0.7).clip(mouth,end).isPresent())hit(e,12,10);}}}
        /**
         * Each player gets nine fireballs on a 4-block circle, fanned ±0.96 radians around that
         * player's facing and slowly turning. From age 24 to 83 they hit targets within about 1.48
         * blocks (the square root of 2.2).
         */
        void flames(){for(int half=0;half<2;half++){ServerPlayer p=half==0?lead:support;double y=Math.toRadians(p.getYRot());for(int i=0;i<9;i++){double a=y+(i-4)*.24+age*.012;Vec3 at=origin.add(Math.cos(a)*4,.2+Math.sin(age*.15+i)*.25,Math.sin(a)*4);effects.model(half==0?"toriel_fireball":"asgore_fireball",at,.5f);if(age>=24&&age<84)for(LivingEntity e:enemies())if(e.position().distanceToSqr(at)<2.2)hit(e,6,12);}}
            // Two stars separate by 0.16 blocks per tick on each side, so they are 4 blocks from
            // origin at age 70.
            if(age>=45){double spread=(age-45)*.16;for(int side:new int[]{-1,1})effects.model("spawn_star",origin.add(side*spread,.25,0),.35f);}
            // The heal and dust fire on the single tick where age equals 72.
            if(age==72){first.heal(3);second.heal(3);effects.dust(origin,0xf1c3ff,20);}}
        // The lead traces a path with their aim, then a star travels along it.
        void stars(){if(age<44&&age%5==0){Vec3 p=AttackGeometry.aimPoint(lead,18);if(path.isEmpty()||path.getLast().distanceToSqr(p)>.09)path.add(p);}
            // Markers and connecting threads are redrawn every tick for every point recorded so
            // far.
            for(int i=0;i<path.size();i++){Vec3 p=path.get(i);effects.model("spawn_red_shard",p,.22f);if(i>0)effects.line("spawn_blue_thread",path.get(i-1),p,1.4f);}
            // The star covers the whole path over ages 44 to 86. With five points at age 65, raw
            // is 21/42 times 4, which equals 2, so the star sits on point 2. A single point keeps
            // it still.
            if(age>=44&&path.size()>0){float raw=Math.clamp((age-44)/42f,0,1)*(path.size()-1);int i=(int)raw;Vec3 at=path.get(i).lerp(path.get(Math.min(i+1,path.size()-1)),raw-i);effects.model("encore_star_gold",at,.85f,.85f,.85f,0,0,age*.2f);effects.ring("spawn_star",at,.75,5,.18f,age*.15f);for(LivingEntity e:enemies())if(e.getBoundingBox().inflate(.8).contains(at))hit(e,14,8);}}
    }
}
