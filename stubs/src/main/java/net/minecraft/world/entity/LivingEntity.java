// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, effects, attributes and hands as plain state.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final List<Map.Entry<Holder<Attribute>, Identifier>> equipmentModifiers = new ArrayList<>();
    private float health;
    private float absorption;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private boolean dead;
    private boolean swinging;
    private InteractionHand swingingArm;
    private boolean sleeping;
    private boolean fallFlying;
    private boolean blocking;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public int damageCooldownTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier.Builder defaults = type == null ? null : FabricDefaultAttributeRegistry.get(type);
        if (defaults != null) defaults.build().applyTo(this);
        this.health = getMaxHealth();
    }

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (damageCooldownTime > 0) damageCooldownTime--;
        detectEquipmentUpdates();
        tickEffects();
        if (isDeadOrDying() && ++deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return new AttributeSupplier.Builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.MAX_ABSORPTION).add(Attributes.SCALE)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.FALL_DAMAGE_MULTIPLIER);
    }

    // Attributes

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Creates an instance at the attribute's default for any attribute asked for, so this
        // never returns null, while Minecraft gives null for an attribute the entity type lacks.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    float sizeScale() { return getScale(); }

    public double getEffectiveGravity() {
        // Fixed at 0.08 here, while Minecraft reads the gravity attribute and lowers it to 0.01
        // under slow falling while falling.
        return isNoGravity() ? 0.0 : 0.08;
    }

    // Applies the attribute modifiers of the items in hand, replacing the ones applied before.
    protected void detectEquipmentUpdates() {
        for (Map.Entry<Holder<Attribute>, Identifier> applied : equipmentModifiers) {
            getAttribute(applied.getKey()).removeModifier(applied.getValue());
        }
        equipmentModifiers.clear();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.isEmpty()) continue;
            ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
                if (!fits(entry.slot(), hand)) continue;
                AttributeInstance instance = getAttribute(entry.attribute());
                if (instance.hasModifier(entry.modifier().id())) continue;
                instance.addTransientModifier(entry.modifier());
                equipmentModifiers.add(Map.entry(entry.attribute(), entry.modifier().id()));
            }
        }
    }

    private static boolean fits(EquipmentSlotGroup slot, InteractionHand hand) {
        return switch (slot) {
            case ANY, HAND -> true;
            case MAINHAND -> hand == InteractionHand.MAIN_HAND;
            case OFFHAND -> hand == InteractionHand.OFF_HAND;
            default -> false;
        };
    }

    // Health

    public float getHealth() { return health; }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (amount > 0 && getHealth() > 0) setHealth(getHealth() + amount);
    }

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.max(0.0F, Math.min(amount, (float) getAttributeValue(Attributes.MAX_ABSORPTION)));
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    // Damage runs through Fabric's damage and death events, as the real game's hooks do.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // During the cooldown every hit is refused here, whereas Minecraft still lets a hit
        // stronger than the last one deal the difference.
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0 || damageCooldownTime > 10) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float base = amount;
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        // Only resistance and absorption reduce the damage, unlike Minecraft, which also applies
        // armor and protection enchantments.
        if (resistance != null) amount *= Math.max(0.0F, 1.0F - 0.2F * (resistance.getAmplifier() + 1));
        float soaked = Math.min(absorption, amount);
        absorption -= soaked;
        amount -= soaked;
        damageCooldownTime = 20;
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            attacker.lastHurtMob = this;
        }
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) {
            if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) die(source);
        } else {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, amount, false);
        }
        return true;
    }

    /**
     * Only sets the flag and zeroes health: no loot drops and Fabric's AFTER_DEATH event is not
     * fired, unlike the game.
     */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        setHealth(0.0F);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    // Effects

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), new MobEffectInstance(effect));
            absorptionCap();
            return true;
        }
        boolean changed = old.update(effect);
        absorptionCap();
        return changed;
    }

    // As Minecraft's absorption effect does: while it lasts, each level raises the absorption cap by 4.
    private void absorptionCap() {
        Identifier id = Identifier.withDefaultNamespace("effect.absorption");
        AttributeInstance cap = getAttribute(Attributes.MAX_ABSORPTION);
        MobEffectInstance effect = activeEffects.get(MobEffects.ABSORPTION);
        cap.removeModifier(id);
        // Only the cap is raised; unlike Minecraft, gaining the effect does not fill absorption up
        // to 4 per level, so the current amount is merely clamped.
        if (effect != null) cap.addTransientModifier(new AttributeModifier(id, 4.0 * (effect.getAmplifier() + 1), AttributeModifier.Operation.ADD_VALUE));
        setAbsorptionAmount(absorption);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        return addEffect(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        boolean removed = activeEffects.remove(effect) != null;
        if (removed) absorptionCap();
        return removed;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        boolean ended = false;
        while (it.hasNext()) {
            if (!it.next().tick()) { it.remove(); ended = true; }
        }
        if (ended) absorptionCap();
    }

    @Override
    public boolean isInvisible() { return super.isInvisible() || hasEffect(MobEffects.INVISIBILITY); }

    @Override
    public boolean isCurrentlyGlowing() { return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING); }

    // Hands and poses

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands[hand.ordinal()];
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    /**
     * Always RIGHT here, while in the game a player can choose the left arm.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSwingingEntity) {
        swinging = true;
        swingingArm = hand;
    }

    public void stopUsingItem() { blocking = false; }

    public boolean isBlocking() { return blocking; }

    public boolean isSleeping() { return sleeping; }

    public boolean isFallFlying() { return fallFlying; }

    public boolean isVisuallySwimming() { return false; }

    /**
     * No 128-block distance limit applies here, unlike Minecraft, which returns false beyond it.
     */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
}
