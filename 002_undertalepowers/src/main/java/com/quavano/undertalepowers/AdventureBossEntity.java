/*
 * Runs the server-side boss mob of an adventure battle. configure sets its role, owner, anchor and
 * party-scaled health once after spawning. tick then advances the arrival age, the phase-change
 * countdown and the attack cycle, all kept in synced entity data so clients see them, and hands
 * each tick to NpcAttacks. hurtServer filters and caps damage by role. die either turns a
 * transforming role into its second phase or ends the battle through AdventureBattles.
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
     * Synced fields: role id, phase (0 or 1), ticks since arrival, ticks into the current attack,
     * attack counter, remaining phase-change ticks, and whether this is a training copy.
     */
    private static final EntityDataAccessor<Integer> ROLE=SynchedEntityData.defineId(AdventureBossEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE=SynchedEntityData.defineId(AdventureBossEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE=SynchedEntityData.defineId(AdventureBossEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAST_AGE=SynchedEntityData.defineId(AdventureBossEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAST=SynchedEntityData.defineId(AdventureBossEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TRANSITION=SynchedEntityData.defineId(AdventureBossEntity.class,EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> TRAINING=SynchedEntityData.defineId(AdventureBossEntity.class,EntityDataSerializers.BOOLEAN);
    /**
     * Server-only state that is not synced. finished stops further ticks, damage and a second
     * battle finish, and dodges counts the teleports left to role 2 in phase 1.
     */
    UUID owner; Vec3 anchor=Vec3.ZERO; boolean finished; int heartTrials; int dodges=3; NpcAttacks attacks; EntranceEffects.Scene entrance;
    /**
     * Persistence is required so normal mob despawning skips this boss; checkDespawn is also
     * emptied below.
     */
    public AdventureBossEntity(EntityType<? extends AdventureBossEntity> type,Level level){super(type,level);setPersistenceRequired();}
    public static AttributeSupplier.Builder attributes(){return Mob.createMobAttributes().add(Attributes.MAX_HEALTH,140.0).add(Attributes.MOVEMENT_SPEED,0.24).add(Attributes.ATTACK_DAMAGE,4.0).add(Attributes.FOLLOW_RANGE,48.0).add(Attributes.KNOCKBACK_RESISTANCE,0.8);}
    /**
     * Default role 7 is what the entity reports until configure or a load sets another.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b){super.defineSynchedData(b);b.define(ROLE,7);b.define(PHASE,0);b.define(AGE,0);b.define(CAST_AGE,0);b.define(CAST,0);b.define(TRANSITION,0);b.define(TRAINING,false);}
    public int role(){return entityData.get(ROLE);} public int phase(){return entityData.get(PHASE);} public int arrivalAge(){return entityData.get(AGE);} public int attackAge(){return entityData.get(CAST_AGE);} public int attackIndex(){return entityData.get(CAST);} public int transitionTicks(){return entityData.get(TRANSITION);} public boolean training(){return entityData.get(TRAINING);} public int attackDuration(){return NpcAttacks.period(role(),phase());} @Override public void checkDespawn(){}
    public Vec3 anchor(){return anchor;}

    /**
     * Must run once on the server after construction. It rejects roles outside 1 to 36, places the
     * mob at side facing yaw 180, and adds 60% health per extra player: role 7 with 3 players gets
     * 140 × (1 + 0.6 × 2) = 308.
     */
    void configure(int role,UUID owner,Vec3 side,boolean training,int players){
        if(!AdventureCatalog.valid(role)) throw new IllegalArgumentException("Invalid boss role");
        this.owner=owner; anchor=side; entityData.set(ROLE,role); entityData.set(TRAINING,training); setPos(side.x,side.y,side.z); setYRot(180); yBodyRot=180; yHeadRot=180;
        float health=AdventureCatalog.health(role)*(1+.6f*Math.max(0,players-1));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(health); setHealth(health);
        getAttribute(Attributes.SCALE).setBaseValue(AdventureCatalog.scale(role,0));
        setCustomName(Component.literal(training?"Training Echo — "+AdventureCatalog.name(role):AdventureCatalog.name(role)));
        // Roles 10, 22 and 35 float, and training copies glow.
        setCustomNameVisible(false); setNoGravity(role==10||role==22||role==35); if(training) setGlowingTag(true);
    }
    /**
     * Only the server runs this logic, and a dead or finished boss does nothing more.
     */
    @Override public void tick(){super.tick(); if(!(level() instanceof ServerLevel p)||!isAlive()||finished) return;
        // While the owner's client is still loading, the entrance is held: the return comes before
        // AGE is bumped, so the intro waits for the player.
        AdventureBattles.Battle ownerBattle=AdventureBattles.of(this); if(ownerBattle!=null&&arrivalAge()<EntranceSpec.of(role()).duration&&!ownerBattle.owner.connection.hasClientLoaded()){getNavigation().stop();return;}
        entityData.set(AGE,arrivalAge()+1); if(transitionTicks()>0)entityData.set(TRANSITION,transitionTicks()-1);
        // A boss whose battle no longer exists removes itself once arrival age passes 40.
        AdventureBattles.Battle battle=AdventureBattles.of(this); if(battle==null){if(arrivalAge()>40)discard();return;}
        // The entrance scene follows arrival age during the entrance and is discarded once the
        // entrance ends.
        if(arrivalAge()<EntranceSpec.of(role()).duration){if(entrance==null)entrance=new EntranceEffects.Scene(this);entrance.age=arrivalAge();entrance.update();}else if(entrance!=null){entrance.discard();entrance=null;}
        if(attacks==null)attacks=new NpcAttacks(this,p);
        // Entrance, phase change and a linked soul battle freeze movement and pause attacks, so
        // the attack clock below does not run.
        if(arrivalAge()<EntranceSpec.of(role()).duration||transitionTicks()>0||SoulBattles.forBoss(getUUID())){getNavigation().stop();if(attacks!=null)attacks.pause();return;}
        // Attack clock: CAST_AGE counts from 1 up to period − 1, then wraps to 1 and bumps CAST.
        // With period 60 the age goes 58, 59, then 1 with the next attack index.
        int age=attackAge()+1,period=NpcAttacks.period(role(),phase()); if(age>=period){age=1;entityData.set(CAST,attackIndex()+1);} entityData.set(CAST_AGE,age); attacks.tick(battle);
    }
    /**
     * Only damage from a player taking part in the battle counts; returning false means the hit is
     * ignored.
     */
    @Override public boolean hurtServer(ServerLevel level,DamageSource source,float amount){
        if(finished||!(source.getEntity() instanceof ServerPlayer p)||!AdventureBattles.participant(this,p))return false;
        // Training copies report each hit, refill to full once below 30% of max health, and take
        // at most 8 per hit, so they keep going.
        if(training()){AdventureTraining.hit(p,this);if(getHealth()<getMaxHealth()*.3)setHealth(getMaxHealth());return super.hurtServer(level,source,Math.min(amount,8));}
        if(arrivalAge()<EntranceSpec.of(role()).duration||transitionTicks()>0||SoulBattles.forBoss(getUUID()))return false;
        // Role 35 counters any hit that lands in the first 9 ticks of an attack cycle instead of
        // taking it.
        if(role()==35&&attackAge()<9){if(attacks!=null)attacks.counter(p);return false;}
        // Role 2 in phase 1 spends up to three dodges. Each one steps to a point 9 blocks from the
        // anchor at angle dodges × 0.75π, and only if that spot is free of blocks. With 3 dodges
        // left it drops to 2 and aims for angle 1.5π, which is anchor + (0, 0, −9).
        if(role()==2&&phase()>0&&dodges>0){dodges--;double angle=dodges*Math.PI*.75;Vec3 to=anchor.add(Math.cos(angle)*9,0,Math.sin(angle)*9);if(level.noBlockCollision(this,getBoundingBox().move(to.subtract(position())))){setPos(to);setDeltaMovement(Vec3.ZERO);}return false;}
        // Hits are capped at 14, or at 1 for role 2 in phase 1, whose max health is then 1; hits
        // the boss survives are reported to the battle.
        boolean hit=super.hurtServer(level,source,Math.min(amount,phase()>0&&role()==2?1:14));if(hit&&isAlive())AdventureBattles.damaged(this,p);return hit;
    }
    /**
     * Training copies refuse to die by refilling their health.
     */
    @Override public void die(DamageSource source){if(training()){setHealth(getMaxHealth());return;}
        // Finished, already transformed or non-transforming bosses die for real, and the battle is
        // finished only the first time.
        if(finished||phase()!=0||!AdventureCatalog.transforms(role())){if(!finished){finished=true;AdventureBattles.finish(this,false);}super.die(source);return;}
        // Transforming roles revive into phase 1 with a 30-tick transition that blocks attacks and
        // damage, a fresh attack clock, 1.25× max health (1 for role 2), the phase-1 scale and a
        // new name. The name falls through to the last option for role 2, the only other
        // transforming role.
        entityData.set(PHASE,1);entityData.set(TRANSITION,30);entityData.set(CAST_AGE,0);float h=role()==2?1:getMaxHealth()*1.25f;getAttribute(Attributes.MAX_HEALTH).setBaseValue(h);setHealth(h);getAttribute(Attributes.SCALE).setBaseValue(AdventureCatalog.scale(role(),1));invulnerableTime=30;setCustomName(Component.literal(role()==5?"Undyne the Undying":role()==9?"Mettaton EX":role()==11?"Asriel — Final Form":role()==3?"Rainbow Flowery":"Sans — Last Stand"));if(attacks!=null)attacks.phaseBurst();
    }
    /**
     * Any player interaction is passed to the battle logic and always reported as handled.
     */
    @Override protected InteractionResult mobInteract(Player player,InteractionHand hand){if(player instanceof ServerPlayer p)AdventureBattles.interact(this,p);return InteractionResult.SUCCESS;}
    /**
     * Tears down the entrance scene and the attack visuals; nulling entrance lets a later call
     * skip it.
     */
    void clearVisuals(){if(entrance!=null){entrance.discard();entrance=null;}if(attacks!=null)attacks.clear();}
    /**
     * Visuals are cleared first; a server-side removal before the battle finished tells
     * AdventureBattles the boss is gone.
     */
    @Override public void remove(Entity.RemovalReason reason){clearVisuals();super.remove(reason);if(level() instanceof ServerLevel&&!finished)AdventureBattles.orphan(this);}
        /**
         * Only role, phase and owner are written; anchor, training and the timers start fresh on
         * load.
         */
        @Override protected void addAdditionalSaveData(ValueOutput out){super.addAdditionalSaveData(out);out.putInt("UndertaleRole",role());out.putInt("UndertalePhase",phase());if(owner!=null)out.putString("UndertaleOwner",owner.toString());}
        /**
         * Loaded role and phase are clamped to 1–36 and 0–1, and an owner string that
         * UUID.fromString rejects leaves owner unchanged.
         */
        @Override protected void readAdditionalSaveData(ValueInput in){super.readAdditionalSaveData(in);entityData.set(ROLE,Math.clamp(in.getIntOr("UndertaleRole",7),1,36));entityData.set(PHASE,Math.clamp(in.getIntOr("UndertalePhase",0),0,1));try{owner=UUID.fromString(in.getStringOr("UndertaleOwner",""));}catch(IllegalArgumentException ignored){}}
}
