/*
 * Drives one boss-like mob that runs in one of four modes: a soulbound actor, a timeline
 * (campaign) actor, a talking resident, or a regular adventure battle boss. The configure methods
 * pick the mode by setting synced data, and tick, hurtServer, die, mobInteract and remove check
 * those values in the same order and hand off to the matching handler class. In battle mode, tick
 * advances synced clocks for arrival, transition and attack casting. The attack, damage and phase
 * logic reads those clocks. Role, phase and owner are written to the save data.
 */
package com.quavano.undertalepowers;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class AdventureBossEntity extends PathfinderMob {
    /**
     * Synced to clients so the client side can read role, phase and the clocks. The defaults are
     * set in defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAST_AGE = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TRANSITION = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> TRAINING = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RESIDENT = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIMELINE = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> TIMELINE_OWNER = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SOULBOUND = SynchedEntityData.defineId(AdventureBossEntity.class, EntityDataSerializers.INT);
    UUID owner;
    Vec3 anchor = Vec3.ZERO;
    NpcAttacks attacks;
    EntranceEffects.Scene entrance;
    FanNpcPatterns.Score fanScore;
    boolean finished;
    /**
     * Hits that role 2 can still sidestep once it is past phase 0. The count is only lowered,
     * never refilled.
     */
    int dodges = 3;
    int heartTrials;

    public int soulboundKind() { return entityData.get(SOULBOUND); }
    /**
     * Builds on configure, then sets the mode-specific data. Kind 3 is the only kind that can be
     * hurt and that shows no name tag. It is scaled to 2.0, while other kinds use the catalog
     * scale capped at 1.6.
     */
    void configureSoulbound(int kind, int role, UUID owner, Vec3 at, String label) { configure(role,owner,at,false,1); entityData.set(SOULBOUND,kind); if(role==9&&kind!=3) entityData.set(PHASE,1); entityData.set(AGE,10_000); setNoAi(true); setNoGravity(true); setPermanentlyInvulnerable(kind!=3); getAttribute(Attributes.SCALE).setBaseValue(kind==3?2.0:Math.min(1.6,AdventureCatalog.scale(role,0))); setCustomName(Component.literal(label)); setCustomNameVisible(kind!=3); }
    void yellowClock(int phase, int cast, int age, int ticks) { entityData.set(PHASE,phase); entityData.set(CAST,cast); entityData.set(CAST_AGE,age); entityData.set(TRANSITION,ticks); }
    void soulboundClock(int cast, int age) { entityData.set(CAST,cast); entityData.set(CAST_AGE,age); }
    public AdventureBossEntity(EntityType<? extends AdventureBossEntity> type, Level level){super(type,level);setPersistenceRequired();}
    public static AttributeSupplier.Builder attributes(){return Mob.createMobAttributes().add(Attributes.MAX_HEALTH,140).add(Attributes.MOVEMENT_SPEED,.24).add(Attributes.ATTACK_DAMAGE,4).add(Attributes.FOLLOW_RANGE,48).add(Attributes.KNOCKBACK_RESISTANCE,.8);}
    @Override protected void defineSynchedData(SynchedEntityData.Builder b){super.defineSynchedData(b);b.define(SOULBOUND,0);b.define(ROLE,7);b.define(PHASE,0);b.define(AGE,0);b.define(CAST_AGE,0);b.define(CAST,0);b.define(TRANSITION,0);b.define(TRAINING,false);b.define(RESIDENT,-1);b.define(TIMELINE,0);b.define(TIMELINE_OWNER,"");}
    /**
     * Falls back to this entity's own UUID when no owner string was stored.
     */
    public UUID timelineOwner(){String raw=entityData.get(TIMELINE_OWNER);return raw.isEmpty()?getUUID():UUID.fromString(raw);}
    public int timelineKind(){return entityData.get(TIMELINE);}
    /**
     * configure validates the role, so it gets at least 1, and the raw role is written afterward.
     * Kinds up to 6 get fixed health: kind 6 gets 320, and kind 3 gets 160+3*12=196. Kinds above 6
     * are invulnerable and show their name.
     */
    void configureTimeline(int kind,int role,UUID owner,Vec3 at,String label){configure(Math.max(1,role),owner,at,false,1);entityData.set(ROLE,role);entityData.set(TIMELINE_OWNER,owner.toString());entityData.set(TIMELINE,kind);entityData.set(AGE,10_000);setNoAi(true);setNoGravity(true);setPermanentlyInvulnerable(kind>6);getAttribute(Attributes.SCALE).setBaseValue(kind==6?2.5:kind<=6?1.7:Math.min(1.2,AdventureCatalog.scale(role,0)));if(kind<=6){getAttribute(Attributes.MAX_HEALTH).setBaseValue(kind==6?320:160+kind*12);setHealth(getMaxHealth());}setCustomName(Component.literal(label));setCustomNameVisible(kind>6);}
    /**
     * Splits one age into 160-tick casts. For example, age 330 gives cast 2 at cast age 10.
     */
    void timelineClock(int age){entityData.set(AGE,age);entityData.set(CAST_AGE,age%160);entityData.set(CAST,age/160);}
    /**
     * Calls the base damage directly and so skips this class's hurtServer dispatch.
     */
    boolean timelineDamage(ServerLevel level,DamageSource source,float amount){return super.hurtServer(level,source,amount);}
    public boolean resident(){return entityData.get(RESIDENT)>=0;}
    public int residentId(){return entityData.get(RESIDENT);}
    /**
     * Uses an all-zero owner UUID and fixed invulnerability. The scale is capped at 1.15.
     */
    void configureResident(ExplorationCatalog.Resident resident,Vec3 at){configure(resident.role(),new UUID(0,0),at,false,1);entityData.set(RESIDENT,resident.id());entityData.set(AGE,10_000);setNoAi(true);setNoGravity(true);setPermanentlyInvulnerable(true);getAttribute(Attributes.SCALE).setBaseValue(Math.min(1.15,AdventureCatalog.scale(resident.role(),0)));setCustomName(Component.literal(resident.name()+" — Talk"));setCustomNameVisible(true);}
    public int role(){return entityData.get(ROLE);}
    public int phase(){return entityData.get(PHASE);}
    public int arrivalAge(){return entityData.get(AGE);}
    public int attackAge(){return entityData.get(CAST_AGE);}
    public int attackIndex(){return entityData.get(CAST);}
    public int transitionTicks(){return entityData.get(TRANSITION);}
    public boolean training(){return entityData.get(TRAINING);}
    public int attackDuration(){return NpcAttacks.period(role(),phase());}
    @Override public void checkDespawn(){}    public Vec3 anchor(){return anchor;}
    /**
     * Throws for roles the catalog rejects. Health scales by 60% per extra player, so 3 players
     * give 2.2 times the catalog health. The boss faces yaw 180, and roles 10, 22 and 35 float.
     */
    void configure(int role,UUID owner,Vec3 at,boolean training,int players){if(!AdventureCatalog.valid(role))throw new IllegalArgumentException("Invalid boss role");this.owner=owner;anchor=at;entityData.set(ROLE,role);entityData.set(TRAINING,training);setPos(at);setYRot(180);yBodyRot=180;yHeadRot=180;float hp=AdventureCatalog.health(role)*(1+.6f*Math.max(0,players-1));getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);setHealth(hp);getAttribute(Attributes.SCALE).setBaseValue(AdventureCatalog.scale(role,0));setCustomName(Component.literal(training?"Training Echo — "+AdventureCatalog.name(role):AdventureCatalog.name(role)));setCustomNameVisible(false);setNoGravity(role==10||role==22||role==35);if(training)setGlowingTag(true);}
    @Override public void tick(){
        super.tick();
        // Only the server runs the logic, and only for a living boss that has not finished.
        if(!(level() instanceof ServerLevel level)||!isAlive()||finished)return;
        if(soulboundKind()>=5){YellowEncounters.tickActor(this);return;}
        if(soulboundKind()>0){SoulboundActors.tickActor(this);return;}
        // Timeline actors stay in place. Kinds above 6, except 90, turn to face a player within 10
        // blocks.
        if(timelineKind()>0){setDeltaMovement(Vec3.ZERO);if(timelineKind()!=90&&timelineKind()>6){Player p=level.getNearestPlayer(this,10);if(p!=null)getLookControl().setLookAt(p);}return;}
        // A resident is snapped back once it drifts more than 0.1 blocks from its anchor, which is
        // a squared distance of 0.01. Yaw comes from atan2(-dx, dz), so a player straight along +z
        // gives yaw 0.
        if(resident()){if(position().distanceToSqr(anchor)>.01)setPos(anchor);setDeltaMovement(Vec3.ZERO);Player p=level.getNearestPlayer(this,8);if(p!=null){double x=p.getX()-getX(),z=p.getZ()-getZ();float yaw=(float)Math.toDegrees(Math.atan2(-x,z));setYRot(yaw);yBodyRot=yaw;yHeadRot=yaw;}return;}
        AdventureBattles.Battle battle0=AdventureBattles.of(this);
        // While the entrance plays, the clocks stay frozen until the owner's client reports it has
        // loaded.
        if(battle0!=null&&arrivalAge()<EntranceSpec.of(role()).duration&&!battle0.owner.connection.hasClientLoaded()){getNavigation().stop();return;}
        entityData.set(AGE,arrivalAge()+1);
        if(transitionTicks()>0)entityData.set(TRANSITION,transitionTicks()-1);
        if(role()==47&&transitionTicks()>0)FanForms.transitionSound(level,blockPosition(),phase(),transitionTicks());
        if(FanRouteSequence.supports(role())&&transitionTicks()>0)FanForms.routeSound(level,blockPosition(),role(),phase(),transitionTicks());
        // With no battle found, the boss is removed only after 40 ticks of arrival age.
        AdventureBattles.Battle battle=AdventureBattles.of(this); if(battle==null){if(arrivalAge()>40)discard();return;}
        // The entrance scene is created lazily, kept in step with the arrival age, and discarded
        // once the entrance is over.
        if(arrivalAge()<EntranceSpec.of(role()).duration){if(entrance==null)entrance=new EntranceEffects.Scene(this);entrance.age=arrivalAge();entrance.update();}else if(entrance!=null){entrance.discard();entrance=null;}
        if(attacks==null)attacks=new NpcAttacks(this,level);
        // Attacks pause during the entrance, during a phase transition and while a soul battle
        // holds this boss. Nothing advances here.
        if(arrivalAge()<EntranceSpec.of(role()).duration||transitionTicks()>0||SoulBattles.forBoss(getUUID())){getNavigation().stop();if(attacks!=null)attacks.pause();return;}
        if(CombatArenas.holdsNpcClock(this,battle)){getNavigation().stop();attacks.pause();return;}
        // The cast age runs from 1 to period-1 and then wraps to 1, which moves on to the next
        // cast. With a period of 60, tick 60 becomes age 1 of the next cast.
        int age=attackAge()+1;if(age>=NpcAttacks.period(role(),phase())){age=1;entityData.set(CAST,attackIndex()+1);}
        entityData.set(CAST_AGE,age);
        // Role 51's blocked-hit count resets at the start of every cast.
        if(age==1)fanShieldCharges=0;
        attacks.tick(battle);
    }
    int fanShieldCharges;
    @Override public boolean hurtServer(ServerLevel level,DamageSource source,float amount){
        if(soulboundKind()>=5)return YellowEncounters.hurt(this,level,source,amount);
        if(soulboundKind()>0)return SoulboundActors.hurt(this,level,source,amount);
        if(timelineKind()>0)return CampaignBattles.hurt(this,level,source,amount);
        if(resident())return false;
        // Only ServerPlayer attackers who are participants in this boss's battle can deal damage.
        if(finished||!(source.getEntity() instanceof ServerPlayer attacker)||!AdventureBattles.participant(this,attacker))return false;
        if(training()){
            AdventureTraining.hit(attacker,this);
            // A training echo is refilled once it falls below 30% health, and each hit is capped
            // at 8.
            if(getHealth()<getMaxHealth()*.3)setHealth(getMaxHealth());
            return super.hurtServer(level,source,Math.min(amount,8));
        }
        if(arrivalAge()<EntranceSpec.of(role()).duration||transitionTicks()>0||SoulBattles.forBoss(getUUID()))return false;
        // Role 35 counters instead of taking damage during the first ticks of each cast, while the
        // cast age is below 9.
        if(role()==35&&attackAge()<9){if(attacks!=null)attacks.counter(attacker);return false;}
        // The angle is taken after the decrement, so the dodges land at 1.5π, then 0.75π, then 0
        // around the anchor, 9 blocks out. The hit is cancelled even when the target spot is
        // blocked.
        if(role()==2&&phase()>0&&dodges>0){dodges--;double angle=dodges*Math.PI*.75;Vec3 to=anchor.add(Math.cos(angle)*9,0,Math.sin(angle)*9);if(level.noBlockCollision(this,getBoundingBox().move(to.subtract(position())))){setPos(to);setDeltaMovement(Vec3.ZERO);}return false;}
        // Role 51 blocks up to 4 hits in casts where the index mod 4 is 1, at cast ages 8–40. A
        // hit is blocked when the attacker stands in front of it on the horizontal plane, meaning
        // the dot product of the two directions is above 0.2.
        if(role()==51&&attackIndex()%4==1&&attackAge()>=8&&attackAge()<=40&&fanShieldCharges<4&&source.getEntity() instanceof ServerPlayer hitBy){Vec3 inbound=hitBy.position().subtract(position()).multiply(1,0,1).normalize();if(inbound.dot(getLookAngle().multiply(1,0,1).normalize())>.2){fanShieldCharges++;return false;}}
        // The per-hit cap is 1 for role 2 after phase 0. It is 40 while a soulbound battle is
        // applying damage, and 14 otherwise.
        boolean hurt=super.hurtServer(level,source,Math.min(amount,phase()>0&&role()==2?1:SoulboundBattles.forBoss(this)!=null&&SoulboundBattles.forBoss(this).applyingDamage?40:14));
        // Roles 48 and up that have phases switch to phase 1 when they drop below half health.
        // They switch without dying, then restart the cast clock and play the transition.
        if(hurt&&isAlive()&&role()>=48&&AdventureCatalog.maxPhase(role())>0&&phase()==0&&getHealth()<getMaxHealth()*0.5f){entityData.set(PHASE,1);entityData.set(TRANSITION,FanRouteSequence.duration(role()));setCustomName(Component.literal(FanKit.of(role()).label+" — "+FanKit.of(role()).phaseLabel(1)));entityData.set(CAST_AGE,0);if(attacks!=null)attacks.phaseBurst();}
        if(hurt&&isAlive())AdventureBattles.damaged(this,attacker);
        return hurt;
    }
    @Override public void die(DamageSource source){
        // Soulbound actors always die for real. Only kind 3 reports the death to its battle.
        if(soulboundKind()>0){if(soulboundKind()==3)SoulboundBattles.bossDied(this);finished=true;super.die(source);return;}
        if(timelineKind()>0){if(!finished)CampaignBattles.finish(this,false);super.die(source);return;}
        // A training echo refills its health and skips the base death, so it stays alive.
        if(training()){setHealth(getMaxHealth());return;}
        if(!finished&&phase()<AdventureCatalog.maxPhase(role())&&AdventureCatalog.transforms(role())){
            // The transition length is 30 ticks unless role 47 or a fan route sets its own. Role 2
            // comes back with 1 health. Role 47 uses its catalog health times 1.10 for phase 1 and
            // 1.25 after that. Other roles get 1.25 times their current maximum. Base death is
            // skipped, so the boss survives into the next phase.
            int next=phase()+1;entityData.set(PHASE,next);entityData.set(TRANSITION,role()==47?LastBreathSequence.duration(next):FanRouteSequence.supports(role())?FanRouteSequence.duration(role()):30);entityData.set(CAST_AGE,0);float hp=role()==2?1:role()==47?AdventureCatalog.health(47)*(next==1?1.10f:1.25f):getMaxHealth()*1.25f;getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);setHealth(hp);getAttribute(Attributes.SCALE).setBaseValue(AdventureCatalog.scale(role(),next));damageCooldownTime=30;
            setCustomName(Component.literal(role()==47?"Last Breath Sans — Phase "+(next+1):role()==5?"Undyne the Undying":role()==9?"Mettaton EX":role()==11?"Asriel — Final Form":role()==3?"Rainbow Flowery":"Sans — Last Stand"));
            if(attacks!=null)attacks.phaseBurst();return;
        }
        // The finished flag makes sure the battle is reported finished only once.
        if(!finished){finished=true;AdventureBattles.finish(this,false);}
        super.die(source);
    }
    /**
     * Every mode handles the click, so the result is always SUCCESS.
     */
    @Override protected InteractionResult mobInteract(Player player,InteractionHand hand){if(player instanceof ServerPlayer sp){if(soulboundKind()>=5)YellowEncounters.interact(this,sp);else if(soulboundKind()>0)SoulboundActors.interact(this,sp);else if(timelineKind()>6)SaveResetCampaign.openTalk(sp,this);else if(timelineKind()>0)CampaignBattles.mercy(sp);else if(resident())AdventureTalk.open(sp,this);else AdventureBattles.interact(this,sp);}return InteractionResult.SUCCESS;}
    void clearVisuals(){if(entrance!=null){entrance.discard();entrance=null;}if(attacks!=null)attacks.clear();}
    /**
     * When the boss is removed without finishing on the server, its battle is told the boss is
     * gone.
     */
    @Override public void remove(Entity.RemovalReason reason){YellowEncounters.removed(this);SoulboundActors.removed(this);clearVisuals();super.remove(reason);if(level() instanceof ServerLevel&&!finished){if(timelineKind()>0)CampaignBattles.orphan(this);else AdventureBattles.orphan(this);}}
    @Override protected void addAdditionalSaveData(ValueOutput out){super.addAdditionalSaveData(out);out.putInt("UndertaleRole",role());out.putInt("UndertalePhase",phase());if(owner!=null)out.putString("UndertaleOwner",owner.toString());}
    /**
     * The role is restored before the phase so the phase can be clamped to that role's maximum. An
     * owner string that fails to parse leaves the owner unchanged.
     */
    @Override protected void readAdditionalSaveData(ValueInput in){super.readAdditionalSaveData(in);entityData.set(ROLE,Math.clamp(in.getIntOr("UndertaleRole",7),1,71));entityData.set(PHASE,Math.clamp(in.getIntOr("UndertalePhase",0),0,AdventureCatalog.maxPhase(role())));try{owner=UUID.fromString(in.getStringOr("UndertaleOwner",""));}catch(IllegalArgumentException ignored){}}
}
