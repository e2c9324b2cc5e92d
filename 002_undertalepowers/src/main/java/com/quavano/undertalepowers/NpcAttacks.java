/*
 * Drives one boss's attacks on the server, one call of tick per game tick. On attack age 1, tick
 * freezes an aim point, a flat forward axis, a perpendicular right axis and every player's
 * position. It then moves the boss, calls one pattern method chosen by role number, and steps the
 * projectiles, all between fx.begin and fx.end. Patterns draw through the shared AdventureEffects
 * and deal damage only through hurt, which applies per-player cooldowns, a clear-path test, shield
 * blocking and training mode. The positions saved at the end of each tick are what moving compares
 * against on the next tick.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/** Server-side attack patterns for the adventure boss roles. */
final class NpcAttacks {
    /**
     * A live projectile. Position, velocity and remaining life change every step; kind selects a
     * special rule in projectiles.
     */
    private static final class Shot {
        Vec3 at, velocity; final String model; final float radius, damage; final int kind; int life;
        Shot(Vec3 at, Vec3 velocity, String model, float radius, float damage, int kind, int life) {
            this.at = at; this.velocity = velocity; this.model = model; this.radius = radius;
            this.damage = damage; this.kind = kind; this.life = life;
        }
    }

    /**
     * fx is created once per instance, so every pattern method draws through the same effects
     * object that tick opens and closes.
     */
    final AdventureBossEntity boss; final ServerLevel level; final AdventureEffects fx;
    final List<Shot> shots = new ArrayList<>();
    /**
     * Player positions from the end of the previous tick, keyed by UUID; moving reads them before
     * tick overwrites them.
     */
    final Map<UUID, Vec3> oldPositions = new HashMap<>();
    /**
     * Value of boss.arrivalAge() at each player's last accepted hit; hurt uses it as a per-player
     * cooldown, and a missing entry counts as -1000 so the first hit always passes.
     */
    final Map<UUID, Integer> hitAt = new HashMap<>();
    /**
     * Anchor points for patterns. At attack age 1 it is refilled with every player's position;
     * memory appends the target's position at later ages.
     */
    final List<Vec3> marks = new ArrayList<>();
    /**
     * Frozen at attack age 1 so a pattern keeps its layout even when the target moves; forward and
     * right are only defaults until the first attack sets them.
     */
    Vec3 aim = Vec3.ZERO; Vec3 forward = new Vec3(0,0,1); Vec3 right = new Vec3(1,0,0);
    ServerPlayer target; int phaseDamage;

    NpcAttacks(AdventureBossEntity boss, ServerLevel level) {
        this.boss = boss; this.level = level; this.fx = new AdventureEffects(level);
    }

    /**
     * Attack length in ticks by role and phase: role 12 gives 110, role 2 gives 76 once phase is
     * above 0, role 20 gives 96, and anything else gives 90. For example, period(2,0) falls
     * through to 90.
     */
    static int period(int role, int phase) { return role == 12 ? 110 : role == 2 && phase > 0 ? 76 : role == 20 ? 96 : 90; }
    /**
     * Resets visuals, projectiles, remembered positions and marks; the hitAt cooldowns are kept.
     */
    void clear() { fx.clear(); shots.clear(); oldPositions.clear(); marks.clear(); }
    /**
     * Opens and immediately closes an effects frame, so nothing is drawn for that tick.
     */
    void pause() { fx.begin(); fx.end(); }
    /**
     * Puff of dust in the boss's region colour, 1 block above its feet; also deletes every
     * projectile in flight.
     */
    void phaseBurst() {
        fx.dust(boss.position().add(0,1.0,0), AdventureCatalog.region(boss.role()).color(), 30);
        shots.clear();
    }
    /**
     * Fires one feather from the boss's eyes at the player's bounding-box centre: speed 0.40 per
     * tick, radius 0.35, damage 5, plain kind 0, 50 ticks of life.
     */
    void counter(ServerPlayer p) {
        Vec3 d = p.getBoundingBox().getCenter().subtract(boss.getEyePosition()).normalize();
        shot("dr_feather", boss.getEyePosition(), d.scale(0.40), 0.35f, 5f, 0, 50);
    }
    /**
     * A player counts as moving when their flat displacement since the last tick is over about
     * 0.021 blocks, the square root of 0.00045. A player with no saved position counts as still.
     */
    boolean moving(ServerPlayer p) { Vec3 old = oldPositions.get(p.getUUID()); return old != null && old.subtract(p.position()).horizontalDistanceSqr() > 0.00045; }

    /**
     * The order of steps matters. Target and snapshot come first, then movement and the pattern,
     * then projectiles inside the same effects frame, and the lesson closes two ticks before the
     * period ends. Positions are saved last, so moving sees one tick of motion.
     */
    void tick(AdventureBattles.Battle battle) {
        List<ServerPlayer> players = battle.players();
        // With nobody left in the battle, all projectiles and visuals are dropped and no attack
        // runs.
        if (players.isEmpty()) { clear(); return; }
        int age = boss.attackAge(); int role = boss.role(); int variant = boss.attackIndex();
        // The target is the nearest player by squared distance to the boss; getFirst is only a
        // fallback for an empty stream, which the check above rules out.
        target = players.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(boss))).orElse(players.getFirst());
        if (age == 1) {
            // forward is the flattened direction from boss to target, with y zeroed before
            // normalising, so every pattern lies on the ground plane.
            aim = target.position(); forward = aim.subtract(boss.position()).multiply(1,0,1).normalize();
            // When the target stands at the boss's x and z, the flattened vector is near zero and
            // forward falls back to +z.
            if (forward.lengthSqr() < .01) forward = new Vec3(0,0,1);
            // right is forward crossed with straight up, a horizontal unit vector perpendicular to
            // forward; patterns spread along it.
            right = forward.cross(new Vec3(0,1,0)); marks.clear();
            for (ServerPlayer p: players) marks.add(p.position()); battle.beginLesson();
        }
        // The boss turns toward the current target every tick, even though patterns aim at the
        // frozen aim point.
        boss.getLookControl().setLookAt(target, 30f, 30f); move(battle, variant, age); fx.begin();
        switch (role) {
            case 1 -> knifeRoute(battle,age,variant); case 2 -> sans(battle,age,variant); case 3 -> flowery(battle,age,variant);
            case 4 -> asgore(battle,age,variant); case 5 -> undyne(battle,age,variant); case 6 -> papyrus(battle,age,variant);
            case 7 -> toriel(battle,age,variant); case 8 -> muffet(battle,age,variant); case 9 -> mettaton(battle,age,variant);
            case 10 -> napstablook(battle,age,variant); case 11 -> asriel(battle,age,variant); case 12 -> omega(battle,age,variant);
            case 13 -> dummy(battle,age,variant); case 14 -> mew(battle,age,variant); case 15 -> doggo(battle,age);
            case 16 -> lesser(battle,age,variant); case 17 -> dogamy(battle,age,variant); case 18 -> dogaressa(battle,age,variant);
            case 19 -> greater(battle,age); case 20 -> annoying(battle,age); case 21 -> endogeny(battle,age,variant);
            case 22 -> memory(battle,age,variant); case 23 -> reaper(battle,age,variant); case 24 -> lemon(battle,age,variant);
            case 25 -> mother(battle,age,variant); case 26 -> king(battle,age,variant); case 27 -> jevil(battle,age,variant);
            case 28 -> queen(battle,age,variant); case 29 -> giga(battle,age,variant); case 30 -> spamton(battle,age,variant);
            case 31 -> tenna(battle,age,variant); case 32 -> knight(battle,age,variant); case 33 -> titan(battle,age,variant);
            case 34 -> gerson(battle,age,variant); case 35 -> mantle(battle,age,variant); case 36 -> pink(battle,age,variant);
            default -> {}
        }
        projectiles(battle); fx.end();
        // Closes the lesson two ticks before the role's period. For role 12 that is age 108 of
        // 110; the other roles use their own period.
        if (age == period(role,boss.phase()) - 2) battle.endLesson();
        for (ServerPlayer p: players) oldPositions.put(p.getUUID(), p.position());
    }

    /**
     * Outside training, the boss stands still from age 21 to 64 so that attacks read clearly.
     * Otherwise it circles its anchor at an angle of arrivalAge times 0.025 radians.
     */
    private void move(AdventureBattles.Battle battle,int variant,int age) {
        if (age > 20 && age < 65 && !boss.training()) { boss.getNavigation().stop(); return; }
        // Orbit radius: 2 while training, 4 for roles 4, 19 and 29, 10 for roles 2 and 27, and 6
        // for the rest.
        double a = boss.arrivalAge()*0.025; double rad = boss.training()?2.0:boss.role()==4||boss.role()==19||boss.role()==29?4.0:boss.role()==2||boss.role()==27?10.0:6.0;
        Vec3 to = boss.anchor().add(Math.cos(a)*rad,0,Math.sin(a)*rad);
        // Outside training, role 2 jumps straight to its orbit point at age 1, but only when the
        // moved bounding box hits no blocks. It returns either way, so it never pathfinds on that
        // tick.
        if (boss.role()==2 && age==1 && !boss.training()) { if (level.noBlockCollision(boss, boss.getBoundingBox().move(to.subtract(boss.position())))) { boss.setPos(to); boss.setDeltaMovement(Vec3.ZERO); } return; }
        // Roles 10, 22 and 35 float toward a point 0.15 above the orbit point, at no more than
        // 0.08 blocks per tick. The other roles pathfind there at speed 1.2 for role 5, 0.65 for
        // role 4 and 0.9 otherwise.
        if (boss.role()==10 || boss.role()==22 || boss.role()==35) { Vec3 d=to.add(0,.15,0).subtract(boss.position()); boss.setDeltaMovement(d.normalize().scale(Math.min(.08,d.length()))); }
        else boss.getNavigation().moveTo(to.x,to.y,to.z,boss.role()==5?1.2:boss.role()==4?.65:.9);
    }

    private void shot(String model, Vec3 from, Vec3 velocity, float radius, float damage, int kind, int life) {
        // At most 48 shots live at once, and near-zero velocities are dropped; further spawns are
        // silently ignored.
        if (shots.size()<48 && velocity.lengthSqr()>.00001) shots.add(new Shot(from,velocity,model,radius,damage,kind,life));
    }

    private void fan(String model,int count,float spread,float speed,float damage,int kind) {
        // Spreads count shots symmetrically about forward. With count 5 and spread 0.15 the yaw
        // offsets are -0.30, -0.15, 0, 0.15 and 0.30 radians. Shots start 1 block above the boss
        // and live 80 ticks.
        Vec3 at=boss.position().add(0,1,0); for(int i=0;i<count;i++){ double a=(i-(count-1)*.5)*spread; Vec3 d=forward.yRot((float)a); shot(model,at,d.scale(speed),.35f,damage,kind,80); }
    }

    private void radial(String model,Vec3 at,int count,float speed,float damage,int kind,float offset) {
        // Flat ring of count shots, evenly spaced by 2π/count starting at offset radians, each
        // with radius 0.3 and 75 ticks of life.
        for(int i=0;i<count;i++){ double a=offset+i*Math.PI*2/count; shot(model,at,new Vec3(Math.cos(a)*speed,0,Math.sin(a)*speed),.3f,damage,kind,75); }
    }

    /**
     * Ground telegraph: a ring that turns with age, plus a star marker that shows only until the
     * release tick.
     */
    private void warn(Vec3 at, float radius, int age, int release) {
        fx.ring("spawn_mote", at.add(0,.08,0), radius, 12, .1f, age*.025f);
        if (age < release) fx.model("spawn_star", at.add(0,.12,0), .16f);
    }

    private void bone(Vec3 ground, float height, float width, float rise, boolean blue) {
        // Centres the bone model 0.75·height·rise above ground and scales its height by rise; rise
        // 0 collapses it into the ground.
        fx.model(blue?"blue_bone_entity":"bone_entity", ground.add(0,.75f*height*rise,0), width, height*rise, width, 0,0,0);
    }

    /**
     * The only path by which patterns deal damage. Blocking, training mistakes and real hits all
     * start the same cooldown.
     */
    private void hurt(AdventureBattles.Battle battle, ServerPlayer p, float damage, Vec3 at, int interval) {
        // Skips the player when still on cooldown, when more than 30 blocks from the anchor (900
        // is 30 squared), or when fx.clear rejects the path from the source to the player.
        // Example: last hit at tick 100 with interval 15 means nothing lands until tick 115.
        int tick=boss.arrivalAge(); if(tick-hitAt.getOrDefault(p.getUUID(),-1000)<interval || p.position().distanceToSqr(boss.anchor())>900 || !fx.clear(at.add(0,.1,0), p.getBoundingBox().getCenter())) return;
        // A shield counts only when the player is blocking and facing the source, with a dot
        // product over 0.4 between look and source direction; the battle is then told the player
        // defended and no damage is dealt.
        hitAt.put(p.getUUID(),tick); if(p.isBlocking() && p.getLookAngle().dot(at.subtract(p.getEyePosition()).normalize())>.4){ battle.defended(p); return; }
        if(boss.training()) { AdventureTraining.mistake(p); return; }
        if(p.hurtServer(level,level.damageSources().mobAttack(boss),damage)) battle.wasHit(p);
    }

    private void area(AdventureBattles.Battle battle, Vec3 center, double radius, float damage, int interval, boolean jumpSafe) {
        // Flat circular zone. With jumpSafe, players more than 0.8 above the centre's height are
        // spared.
        for(ServerPlayer p: battle.players()) if(p.position().subtract(center).horizontalDistanceSqr()<radius*radius && (!jumpSafe||p.getY()<center.y+.8)) hurt(battle,p,damage,center,interval);
    }

    /**
     * Before release only a thin thread telegraph is drawn, and it is cut off where fx.clip ends
     * the segment. From release on, a beam, a thread or a row of models is drawn and players
     * touching the segment are hurt every 14 ticks at most.
     */
    private void cut(AdventureBattles.Battle battle, Vec3 a, Vec3 b, float width, float damage, int age, int release, String model) {
        Vec3 end=fx.clip(a,b); fx.line("spawn_thread",a,end,1.6f); if(age<release)return;
        // Row style: one model per block of length, clamped between 2 and 18 steps; the loop
        // includes both ends, so a 10-block cut places 11 models.
        if(model.equals("gaster_beam")) fx.beam(model,a,end,width); else if(model.contains("thread")) fx.line(model,a,end,width*30); else { int count=Math.min(18,Math.max(2,(int)a.distanceTo(end))); for(int i=0;i<=count;i++) fx.model(model,a.lerp(end,i/(double)count),width); }
        // Hit test: the segment crosses the player's box grown by the width on every side.
        for(ServerPlayer p: battle.players()) if(p.getBoundingBox().inflate(width).clip(a,end).isPresent()) hurt(battle,p,damage,a,14);
    }

    private void blaster(AdventureBattles.Battle battle, Vec3 head, Vec3 destination, int age, int release) {
        // Yaw and pitch of the skull model from the aim direction: yaw is atan2(x,z), pitch is
        // minus asin of y, clamped so asin stays defined.
        Vec3 direction=destination.subtract(head).normalize(); float yaw=(float)Math.atan2(direction.x,direction.z); float pitch=(float)-Math.asin(Math.clamp(direction.y,-1,1));
        fx.model(age<release?"gaster_charge":"gaster_fire",head,1,1,1,yaw,pitch,0); Vec3 muzzle=UndertalePowers.gasterMuzzle(head,direction); Vec3 end=fx.clip(muzzle,muzzle.add(direction.scale(28)));
        // The beam runs 28 blocks from the muzzle unless fx.clip cuts it short; after release it
        // hits players whose centre lies within 0.75 of it, for 7 damage every 12 ticks at most.
        if(age<release) fx.line("spawn_green_thread",muzzle,end,1.3f); else { fx.beam("gaster_beam",muzzle,end,1.1f); for(ServerPlayer p: battle.players()) if(AdventureEffects.distanceSegment(p.getBoundingBox().getCenter(),muzzle,end)<.75) hurt(battle,p,7f,muzzle,12); }
    }

    private void projectiles(AdventureBattles.Battle battle) {
        // Iterates over a copy so shots can be removed during the loop.
        for(Shot s: List.copyOf(shots)) {
            // Life is decremented before use, so a shot with life 50 moves 49 times. It is also
            // dropped once its next position is over 38 blocks from the anchor (1444 is 38
            // squared).
            Vec3 previous=s.at, next=previous.add(s.velocity); if(--s.life<=0||next.distanceToSqr(boss.anchor())>1444){ shots.remove(s); continue; }
            // When fx.clear rejects the move, kind 4 bounces by reversing its horizontal velocity,
            // but only while more than 20 life remains. Each bounce caps life at 35. Any other
            // blocked shot is removed.
            if(!fx.clear(previous,next)) { if(s.kind==4 && s.life>20) { s.velocity=new Vec3(-s.velocity.x,s.velocity.y,-s.velocity.z); s.life=Math.min(s.life,35); next=previous.add(s.velocity); } else { shots.remove(s); continue; } }
            // Drawn at 1.4 times its hit radius, turned to face its velocity, and spun over time
            // by arrivalAge.
            s.at=next; fx.model(s.model,s.at,s.radius*1.4f,s.radius*1.4f,s.radius*1.4f,(float)Math.atan2(s.velocity.x,s.velocity.z),0,boss.arrivalAge()*.05f);
            for(ServerPlayer p: battle.players()) {
                // Hits when the new position is inside the player's box grown by the radius, or
                // the step crosses it. Kind 1 only hits moving players and kind 2 only still ones.
                if((p.getBoundingBox().inflate(s.radius).contains(next) || p.getBoundingBox().inflate(s.radius).clip(previous,next).isPresent()) && !(s.kind==1&&!moving(p)) && !(s.kind==2&&moving(p))) {
                    // Kind 3 is absorbed by crouching: it heals 1 and counts as defended instead
                    // of hurting.
                    if(s.kind==3&&p.isCrouching()){ p.heal(1); battle.defended(p); shots.remove(s); break; }
                    // Kind 5 also slows for 30 ticks and kind 6 shoves the player along the shot's
                    // path. A shot is removed after its first victim, so it never hits two
                    // players.
                    hurt(battle,p,s.damage,s.at,10); if(s.kind==5) p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,30,1)); if(s.kind==6) p.push(s.velocity.x*.8,.1,s.velocity.z*.8); shots.remove(s); break;
                }
            }
        }
    }

    // Role-specific attack patterns.
    private void knifeRoute(AdventureBattles.Battle battle,int age,int v){for(int i=0;i<3;i++){Vec3 a=aim.add(right.scale((i-1)*2)).add(forward.scale(-5)).add(0,1,0);Vec3 b=a.add(forward.scale(10));cut(battle,a,b,.35f,6,age,28+i*9,"spawn_red_shard");if(age>=28+i*9)fx.model("real_knife",a.lerp(b,Math.clamp((age-28-i*9)/25.0,0,1)),.8f);}}
    /**
     * Even variants raise nine bones across right offsets from -5.6 to 5.6, with even indices
     * blue. Between ages 29 and 59, plain bones hurt anyone standing on them and blue ones only
     * hurt moving players. Odd variants fire two skull beams from 5 blocks to each side, released
     * at age 34.
     */
    private void sans(AdventureBattles.Battle battle,int age,int v){if(v%2==0){for(int i=-4;i<=4;i++){Vec3 p=aim.add(right.scale(i*1.4));float rise=EntranceMath.interval(age,14,28)*(1-EntranceMath.interval(age,60,75));bone(p,.85f,.25f,rise,i%2==0);if(age>28&&age<60)for(ServerPlayer pl:battle.players())if(pl.position().subtract(p).horizontalDistanceSqr()<.7&&(i%2!=0||moving(pl)))hurt(battle,pl,4,p,15);}}else for(int side:new int[]{-1,1})blaster(battle,aim.add(side*5,4,-4),aim.add(0,1,0),age,34);}
    /**
     * Even variants fan gloves at ages 22, 34 and 46 and arm a zone at every player's age-1
     * position from age 25 to 64. Odd variants lay three slowing pools 3 apart that hurt from age
     * 21 on.
     */
    private void flowery(AdventureBattles.Battle battle,int age,int v){if(v%2==0){if(age==22||age==34||age==46)fan("flowery_glove",5,.15f,.5f,3,0);for(Vec3 at:marks){warn(at,1.8f,age,24);if(age>24&&age<65){fx.model("flowery_jarona_echo",at.add(0,.8,0),.7f);area(battle,at,1.8,3,12,false);}}}else for(int i=0;i<3;i++){Vec3 at=aim.add(right.scale((i-1)*3));fx.model("flowery_glue_pool",at.add(0,.03,0),1.4f);if(age>20)for(ServerPlayer p:battle.players())if(p.position().subtract(at).horizontalDistanceSqr()<3){p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,20,1));hurt(battle,p,2,at,20);}}}
    /**
     * The trident sweeps from -70 to +70 degrees between ages 20 and 60. It hurts players within 7
     * blocks whose direction from the boss has a dot product over 0.83 with the sweep direction.
     * Odd variants add a ring of 12 fireballs at age 35.
     */
    private void asgore(AdventureBattles.Battle battle,int age,int v){double sweep=Math.toRadians(-70+Math.clamp((age-20)/40.0,0,1)*140);Vec3 at=boss.position().add(forward.yRot((float)sweep).scale(4)).add(0,1,0);fx.model("asgore_trident_entity_red",at,1,1,1,(float)-sweep,0,(float)Math.PI/2);if(age>20&&age<62)for(ServerPlayer p:battle.players())if(p.distanceToSqr(boss)<49&&p.position().subtract(boss.position()).normalize().dot(forward.yRot((float)sweep))>.83)hurt(battle,p,7,at,16);if(age==35&&v%2==1)radial("asgore_fireball",boss.position().add(0,.7,0),12,.23f,4,0,0);}
    private void undyne(AdventureBattles.Battle battle,int age,int v){if(v%2==0){if(age==20||age==36||age==52)for(int i=-2;i<=2;i++)shot("undyne_spear_blue",boss.position().add(right.scale(i*1.8)).add(0,1,0),forward.scale(.55),.3f,5,0,65);}else for(int i=-2;i<=2;i++){Vec3 at=aim.add(right.scale(i*2)).add(forward.scale(9));fx.model("undyne_spear_yellow",at.add(0,1,0),.7f);if(age==40)shot("undyne_spear_yellow",at.add(0,1,0),forward.scale(-.6),.3f,6,0,60);}}
    /**
     * gap is floorMod(v,5)-2, always -2 to 2, so each of the three rows leaves one column open.
     * For example, v=7 opens column 0. The rows rise 8 ticks apart and the middle row is blue.
     */
    private void papyrus(AdventureBattles.Battle battle,int age,int v){int gap=Math.floorMod(v,5)-2;for(int line=0;line<3;line++)for(int i=-3;i<=3;i++)if(i!=gap){Vec3 at=aim.add(right.scale(i*1.6)).add(forward.scale((line-1)*3));float rise=EntranceMath.interval(age,8+line*8,23+line*8)*(1-EntranceMath.interval(age,66,82));boolean blue=line==1;bone(at,.8f,.28f,rise,blue);if(age>23+line*8&&age<66)for(ServerPlayer p:battle.players())if(p.position().subtract(at).horizontalDistanceSqr()<.6&&(!blue||moving(p)))hurt(battle,p,4,at,15);}}
    /**
     * Volleys at ages 20, 36 and 52 leave one lane of seven empty; age/16 is 1, 2 and 3 there, so
     * the gap shifts each volley. When v%3 is 2, players near aim at age 60 who were not attacked
     * this lesson are healed.
     */
    private void toriel(AdventureBattles.Battle battle,int age,int v){if((age==20||age==36||age==52)){int gap=Math.floorMod(v+age/16,7);for(int i=0;i<7;i++)if(i!=gap)shot("toriel_fireball",boss.position().add(0,1,0),forward.yRot((i-3)*.18f).scale(.28),.32f,4,0,80);}if(v%3==2&&age>30){fx.ring("toriel_fireball",aim.add(0,.4,0),2,8,.16f,age*.05f);if(age==60)for(ServerPlayer p:battle.players())if(p.position().distanceToSqr(aim)<4&&!battle.attackedThisLesson(p)){p.heal(2);battle.defended(p);}}}
    private void muffet(AdventureBattles.Battle battle,int age,int v){for(int i=-1;i<=1;i++){Vec3 a=aim.add(right.scale(-8)).add(forward.scale(i*3)).add(0,.5,0),b=a.add(right.scale(16));fx.line("spawn_thread",a,b,2);if(age>25&&age<66)for(ServerPlayer p:battle.players())if(AdventureEffects.distanceSegment(p.position().add(0,.5,0),a,b)<.5){p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,25,1));hurt(battle,p,3,a,20);}}if(age==25||age==45)fan(v%2==0?"muffet_spider":"muffet_donut",5,.22f,.23f,4,0);}
    /**
     * Four pillars at the corners 3 blocks from aim, released at 26, 32, 38 and 44, each active
     * for 19 ticks.
     */
    private void mettaton(AdventureBattles.Battle battle,int age,int v){for(int i=0;i<4;i++){Vec3 at=aim.add((i%2==0?-1:1)*3,0,(i<2?-1:1)*3);warn(at,1.8f,age,26+i*6);if(age>26+i*6&&age<45+i*6){fx.line("spawn_light",at,at.add(0,8,0),8f);area(battle,at,1.8,5,16,false);}}if(age==38)fan("encore_star_pink",boss.phase()==0?5:9,.19f,.3f,4,0);}
    private void napstablook(AdventureBattles.Battle battle,int age,int v){if(age%12==0&&age<65){double a=age*.11;for(int side:new int[]{-1,1})shot("napstablook_tear_entity",boss.position().add(0,1.6,0),forward.yRot((float)Math.sin(a)*side*.6f).scale(.22),.28f,3,0,85);}if(v%2==1&&age==38)radial("napstablook_note_entity",aim.add(0,.7,0),10,.16f,3,0,0);}
    /**
     * Stars drop from 6 blocks above each mark at ages 28 and 44. Odd variants also pull every
     * player toward the boss by 0.045 per tick when fx.clear allows the step.
     */
    private void asriel(AdventureBattles.Battle battle,int age,int v){for(Vec3 at:marks){warn(at,2.2f,age,28);if(age==28||age==44)for(int i=-1;i<=1;i++)shot("encore_star_gold",at.add(i*1.5,6,-2),new Vec3(0,-.25,.1),.4f,5,0,50);}
        if(v%2==1&&age>25&&age<60){fx.model("asriel_goner_entity",boss.position().add(0,3,0),1.3f);for(ServerPlayer p:battle.players()){Vec3 pull=boss.position().subtract(p.position()).multiply(1,0,1).normalize().scale(.045);if(fx.clear(p.position().add(0,.5,0),p.position().add(pull).add(0,.5,0)))p.push(pull.x,0,pull.z);}}}
    /**
     * v%3 picks the pattern: 0 is one beam from the boss to aim, released at 42; 1 is eight vines
     * 3 blocks around aim; 2 is rings of 16 souls at ages 20, 40 and 60. The ring uses kind 1
     * (moving players only) for even v and kind 2 (still players only) for odd v.
     */
    private void omega(AdventureBattles.Battle battle,int age,int v){if(v%3==0){Vec3 muzzle=boss.position().add(0,1.65*boss.getScale(),.5);cut(battle,muzzle,aim.add(0,1,0),1f,9,age,42,"gaster_beam");}else if(v%3==1)for(int i=0;i<8;i++){double a=i*Math.PI/4;Vec3 at=aim.add(Math.cos(a)*3,0,Math.sin(a)*3);warn(at,1f,age,30);if(age>30&&age<76){fx.model("omega_vine_entity",at,.5f,1.5f,.5f,0,0,0);area(battle,at,1,6,18,false);}}else if(age==20||age==40||age==60){String[] souls={"cyan","orange","blue","purple","green","yellow"};radial("omega_soul_"+souls[Math.floorMod(v,6)],boss.anchor().add(0,1,0),16,.25f,5,v%2==0?1:2,age*.03f);}}
    /**
     * Shots from 10 blocks to each side use kind 4, so they bounce off blocks.
     */
    private void dummy(AdventureBattles.Battle battle,int age,int v){if(age==20||age==36)for(int side:new int[]{-1,1}){Vec3 at=boss.anchor().add(side*10,1,-8);Vec3 d=aim.add(0,1,0).subtract(at).normalize().scale(.3);shot(v%2==0?"exp_dummy_bot":"exp_dummy_bullet",at,d,.45f,4,4,95);}if(age==55)fan("real_knife",1,0,.6f,6,0);}
    /**
     * Spreads shots sideways by v%3-1, so -1, 0 or 1 times right. The zone from ages 39 to 54
     * spares players who jump.
     */
    private void mew(AdventureBattles.Battle battle,int age,int v){for(int side:new int[]{-1,1}){Vec3 a=boss.anchor().add(side*6,1,-14),b=a.add(0,0,28);fx.line(side<0?"spawn_blue_thread":"spawn_thread",a,b,3);if(age==25||age==42||age==59)shot(side<0?"omega_soul_cyan":"spawn_heart_pink",a.add(right.scale(v%3-1)),new Vec3(0,0,.4),.45f,4,0,80);}if(age>38&&age<55)area(battle,aim,1.4,4,15,true);}
    /**
     * Every player who moves between ages 29 and 65 is hurt, with a 20-tick cooldown.
     */
    private void doggo(AdventureBattles.Battle battle,int age){fx.ring("blue_bone_entity",boss.anchor().add(0,.5,0),8,16,.45f,0);if(age>28&&age<66)for(ServerPlayer p:battle.players())if(moving(p))hurt(battle,p,4,boss.position(),20);if(age==1)for(ServerPlayer p:battle.players())p.sendSystemMessage(Component.literal("Doggo is listening. Stand still when the blue ring shines."),true);}
    private void lesser(AdventureBattles.Battle battle,int age,int v){float extension=(float)Math.sin(Math.PI*EntranceMath.interval(age,8,68));fx.model("spawn_shield",boss.position().add(forward.scale(.8)).add(0,.7,0),.8f);Vec3 tip=boss.position().add(forward.scale(1+extension*8)).add(0,.8,0);fx.line("bone_entity",boss.position().add(0,.8,0),tip,.24f);if(age>22&&age<60)area(battle,tip,1.2,4,18,false);}
    private void dogamy(AdventureBattles.Battle battle,int age,int v){for(int side:new int[]{-1,1}){double t=Math.clamp((age-18)/45.0,0,1);Vec3 at=boss.position().lerp(aim,t<.5?t*2:(1-t)*2).add(right.scale(side*Math.sin(t*Math.PI)*4)).add(0,1,0);fx.model("exp_axe",at,.8f,.8f,.8f,0,0,age*.18f);if(age>18&&age<65)area(battle,at.add(0,-1,0),1.2,5,18,false);}}
    private void dogaressa(AdventureBattles.Battle battle,int age,int v){for(int side:new int[]{-1,1}){Vec3 at=aim.add(side*4*(1-EntranceMath.interval(age,20,50)),0,side*3*(1-EntranceMath.interval(age,20,50)));warn(at,1.2f,age,30);fx.model("exp_axe",at.add(0,1,0),.85f);if(age>30&&age<58)for(ServerPlayer p:battle.players())if(!p.isCrouching()&&p.position().distanceToSqr(at)<3)hurt(battle,p,5,at,20);}}
    /**
     * The shockwave ring grows by 0.34 per tick from age 30. A player is hit within 0.8 of its
     * edge unless more than 0.7 above aim, so jumping clears it.
     */
    private void greater(AdventureBattles.Battle battle,int age){warn(aim,6,age,30);if(age>=30&&age<60){double r=(age-30)*.34;fx.ring("spawn_paw",aim.add(0,.06,0),r,16,.5f,0);for(ServerPlayer p:battle.players())if(Math.abs(p.position().subtract(aim).horizontalDistance()-r)<.8&&p.getY()<aim.y+.7)hurt(battle,p,7,aim,20);}}
    private void annoying(AdventureBattles.Battle battle,int age){Vec3 at=boss.position().add(Math.cos(age*.12)*2,.5,Math.sin(age*.12)*2);fx.model("bone_entity",at,.2f,.55f,.2f,0,0,(float)Math.PI/2);fx.model("spawn_paw",boss.position().add(0,.02,0),.7f);if(age>25&&age<60)area(battle,at.add(0,-.5,0),.9,2,30,false);}
    private void endogeny(AdventureBattles.Battle battle,int age,int v){if(age==20)for(int i=0;i<6;i++){double a=i*Math.PI/3;Vec3 at=boss.position().add(Math.cos(a)*2,.4,Math.sin(a)*2);shot("exp_melt_dog",at,aim.add(0,.5,0).subtract(at).normalize().scale(.23),.45f,4,0,75);}if(age>45&&age<75){Vec3 at=boss.anchor().lerp(aim,(age-45)/30.0);fx.model("spawn_puddle",at.add(0,.03,0),2f);area(battle,at,2,6,20,true);}}
    /**
     * Marks start with the players' age-1 positions and gain the target's position at ages 12, 24
     * and 36. Lines link consecutive marks. After age 40, touching a line hurts and silences the
     * player.
     */
    private void memory(AdventureBattles.Battle battle,int age,int v){if(age==12||age==24||age==36)marks.add(target.position());for(int i=0;i<marks.size();i++){Vec3 at=marks.get(i).add(0,1,0);fx.model("monster_memoryhead_face_"+i%6,at,.6f);if(i>0){fx.line("spawn_green_thread",marks.get(i-1).add(0,1,0),at,2);if(age>40)for(ServerPlayer p:battle.players())if(AdventureEffects.distanceSegment(p.getBoundingBox().getCenter(),marks.get(i-1).add(0,1,0),at)<.5){hurt(battle,p,4,at,20);AbilityDisruption.silence(p,12);}}}}
    /**
     * At age 40, only players looking toward the boss's eyes, with a dot product over 0.55, are
     * hurt.
     */
    private void reaper(AdventureBattles.Battle battle,int age,int v){fx.model("dr_titan_eye",boss.position().add(0,2.6,0),.5f);if(age==40)for(ServerPlayer p:battle.players())if(p.getLookAngle().dot(boss.getEyePosition().subtract(p.getEyePosition()).normalize())>.55)hurt(battle,p,6,boss.position(),25);if(age==20||age==55)fan("dr_feather",5,.2f,.25f,4,0);}
    private void lemon(AdventureBattles.Battle battle,int age,int v){Vec3 at=boss.position().add(forward.scale(3));warn(at,3,age,30);if(age>30&&age<47){fx.ring("spawn_tooth",at.add(0,.6,0),2.8,12,.6f,age*.03f);area(battle,at,3,7,18,true);}if(age==58)radial("spawn_gold_puddle",aim.add(0,.4,0),8,.16f,3,5,0);}
    private void mother(AdventureBattles.Battle battle,int age,int v){Vec3 warm=aim.add(right.scale(4));fx.ring("spawn_star",warm.add(0,.15,0),2.2,9,.15f,0);if(age==24||age==42)fan("exp_snowflake",7,.19f,.2f,3,0);if(age==65)for(ServerPlayer p:battle.players())if(p.position().distanceToSqr(warm)<5&&!battle.attackedThisLesson(p)){p.heal(2);battle.defended(p);}}
    private void king(AdventureBattles.Battle battle,int age,int v){if(v%2==0){Vec3 a=boss.position().add(0,1,0),b=aim.add(0,1,0);fx.line("spawn_thread",a,b,4);if(age>25&&age<48)for(ServerPlayer p:battle.players())if(AdventureEffects.distanceSegment(p.getBoundingBox().getCenter(),a,b)<1){Vec3 pull=boss.position().subtract(p.position()).multiply(1,0,1).normalize().scale(.14);if(fx.clear(p.getEyePosition(),p.getEyePosition().add(pull)))p.push(pull.x,0,pull.z);hurt(battle,p,3,a,20);}}else for(int i=0;i<4;i++){Vec3 a=aim.add(i<2?-5:5,.6,i%2==0?-5:5),b=aim.add(i<2?-5:5,.6,i%2==0?5:-5);cut(battle,a,b,.3f,5,age,30,"spawn_blue_thread");}}
    /**
     * Suit picks the shot kind: heart is 3 (crouch to absorb), club is 6 (push), diamond is 4
     * (bounce) and spade is 0.
     */
    private void jevil(AdventureBattles.Battle battle,int age,int v){String[] suits={"dr_spade","dr_heart","dr_club","dr_diamond"};int suit=Math.floorMod(v,4);if(age==18||age==34||age==50)radial(suits[suit],boss.position().add(0,1,0),12,.27f,4,suit==1?3:suit==2?6:suit==3?4:0,age*.04f);if(age>30&&age<70){double a=age*.1;Vec3 at=aim.add(Math.cos(a)*4,.8,Math.sin(a)*4);fx.model("dr_scythe",at,.9f);area(battle,at.add(0,-.8,0),1.2,5,16,false);}}
    /**
     * From ages 26 to 74, players inside the 6-block acid square who are not jumping must stand
     * within about 1.22 blocks of a moving stepstone.
     */
    private void queen(AdventureBattles.Battle battle,int age,int v){fx.model("dr_acid",aim.add(0,.02,0),5f,.1f,5f,0,0,0);ArrayList<Vec3>islands=new ArrayList<>();for(int i=0;i<3;i++){Vec3 at=aim.add((i-1)*3,.05,Math.sin(age*.05+i)*2.5);islands.add(at);fx.model("dr_stepstone",at,.9f);}if(age>25&&age<75)for(ServerPlayer p:battle.players())if(p.position().subtract(aim).horizontalDistanceSqr()<36&&p.getY()<aim.y+.7&&islands.stream().noneMatch(x->p.position().subtract(x).horizontalDistanceSqr()<1.5))hurt(battle,p,4,aim,20);}
    /**
     * Each fist's zone is live only from two ticks before its release to four ticks after, at ages
     * 28 and 48.
     */
    private void giga(AdventureBattles.Battle battle,int age,int v){for(int side:new int[]{-1,1}){int release=side<0?28:48;float punch=EntranceMath.pulse(age,release,12);Vec3 at=boss.position().add(right.scale(side*2)).add(forward.scale(2+punch*7)).add(0,1.2,0);fx.model("dr_mech_fist",at,1.7f);if(age>=release-2&&age<=release+4)area(battle,at.add(0,-1.2,0),2,9,18,false);}if(age==65&&v%2==1)fan("dr_engine",3,.35f,.4f,5,6);}
    private void spamton(AdventureBattles.Battle battle,int age,int v){if(v%2==0){Vec3 at=boss.position().add(0,2,0);fx.model("dr_bigshot",at,.3f+age*.009f);if(age==45)shot("dr_bigshot",at,aim.add(0,1,0).subtract(at).normalize().scale(.45),.85f,8,0,65);}else for(int i=-1;i<=1;i++){Vec3 at=aim.add(right.scale(i*3));fx.model("dr_pipis",at.add(0,.4,0),.7f);if(age<38)for(ServerPlayer p:battle.players())if(p.isCrouching()&&p.position().distanceToSqr(at)<3)battle.defended(p);if(age==42){for(int side:new int[]{-1,1}){shot("spawn_light_chip",at.add(0,.7,0),right.scale(side*.35),.3f,5,0,45);shot("spawn_light_chip",at.add(0,.7,0),forward.scale(side*.35),.3f,5,0,45);}}}}
    /**
     * At age 50, players at the correct door defend and those at a wrong door are hurt. At 51
     * anyone away from the correct door takes 4 damage, but players already hit at a wrong door
     * are still inside the 30-tick cooldown and are skipped.
     */
    private void tenna(AdventureBattles.Battle battle,int age,int v){int correct=Math.floorMod(v,3);for(int i=0;i<3;i++){Vec3 at=aim.add(right.scale((i-1)*5));fx.model("spawn_shortcut_door",at,.9f,1.3f,.9f,0,0,0);fx.model(i==correct?"omega_soul_green":"spawn_red_shard",at.add(0,2,0),.3f);if(age==50)for(ServerPlayer p:battle.players())if(p.position().distanceToSqr(at)<4){if(i==correct)battle.defended(p);else hurt(battle,p,6,at,30);}}if(age==51)for(ServerPlayer p:battle.players())if(p.position().distanceToSqr(aim.add(right.scale((correct-1)*5)))>4)hurt(battle,p,4,aim,30);}
    private void knight(AdventureBattles.Battle battle,int age,int v){for(int i=0;i<3;i++){Vec3 a=aim.add(right.scale((i-1)*3)).add(forward.scale(-9)).add(0,.9,0),b=a.add(forward.yRot((i-1)*.18f).scale(18));cut(battle,a,b,.45f,7,age,27+i*10,"dr_void_sword");if(age<27+i*10)fx.model("spawn_void_frame",a,.7f);}}
    private void titan(AdventureBattles.Battle battle,int age,int v){if(v%2==0)for(int side:new int[]{-1,1}){Vec3 at=aim.add(right.scale(side*4));warn(at,3.5f,age,34);if(age>34&&age<52){fx.model("dr_mech_fist",at.add(0,.8,0),2.7f);area(battle,at,3.5,9,20,true);}}else{Vec3 a=aim.add(-9,2,-6),c=aim.add(9,2,-6),d=aim.add(0,1,10);fx.model("dr_lens",a,.8f);fx.model("dr_lens",c,.8f);cut(battle,a,c,.5f,7,age,30,"gaster_beam");cut(battle,c,d,.5f,7,age,44,"gaster_beam");}}
    private void gerson(AdventureBattles.Battle battle,int age,int v){if(age==25){Vec3 at=boss.position().add(0,1,0);shot("dr_anvil",at,forward.scale(.45).add(right.scale(.18)),.8f,7,4,110);}for(int i=0;i<3;i++){Vec3 at=aim.add(forward.scale((i-1)*4));warn(at,1.8f,age,32+i*8);if(age>=32+i*8&&age<39+i*8){fx.model("dr_hammer",at.add(0,1,0),1.4f);area(battle,at,1.8,7,18,true);}}}
    /**
     * Three feathers 120 degrees apart (2.094… is 2π/3) on a 5-block circle around aim are linked
     * into a triangle of threads released at age 35.
     */
    private void mantle(AdventureBattles.Battle battle,int age,int v){for(int i=0;i<3;i++){double a=i*Math.PI*2/3;Vec3 at=aim.add(Math.cos(a)*5,.7,Math.sin(a)*5),b=aim.add(Math.cos(a+2.0943951023931953)*5,.7,Math.sin(a+2.0943951023931953)*5);fx.model("dr_feather",at,.7f);cut(battle,at,b,.25f,5,age,35,"spawn_blue_thread");}if(age==55)fan("dr_feather",5,.25f,.35f,4,0);}
    /**
     * A copy point 8 blocks along right fires bells alongside the boss. From age 59 to 74 a thread
     * between them cuts at once, because release is 58.
     */
    private void pink(AdventureBattles.Battle battle,int age,int v){Vec3 ghost=boss.position().add(right.scale(8));fx.model("dr_pink_ghost",ghost.add(0,.5,0),1f);if(age==20||age==36||age==52)for(Vec3 at:List.of(boss.position().add(0,1,0),ghost.add(0,1,0)))shot("dr_cat_bell",at,aim.add(0,1,0).subtract(at).normalize().scale(.27),.4f,4,0,80);if(age>58&&age<75)cut(battle,boss.position().add(0,1,0),ghost.add(0,1,0),.35f,5,age,58,"spawn_thread");}
}
