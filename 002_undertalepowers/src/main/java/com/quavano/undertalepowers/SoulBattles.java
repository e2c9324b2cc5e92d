/*
 * Runs soul trials on the server, at most one per player, keyed by player UUID in a shared map.
 * begin validates the player, anchors them against knockback and sends the first state. Client
 * button packets then feed input, and each server tick advances every trial: its heart steps, that
 * age's bullets are tested, and the player is hurt on a hit. A trial ends when it times out, when
 * soul 5 scores six shots, or through cancel when a precondition fails. Each of these ends removes
 * the anchor and sends a closing payload, and while a trial runs only boss damage and generic
 * kills reach the player.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.SoulBattlePayload;
import com.quavano.undertalepowers.network.SoulInputPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.Vec3;

public final class SoulBattles {
    private SoulBattles() {}

    /**
     * Id of the +1 knockback resistance modifier that is held for the length of a trial.
     */
    private static final Identifier ANCHORED = Identifier.fromNamespaceAndPath("undertale_powers", "soul_trial_anchor");
    private static final Map<UUID, Trial> ACTIVE = new HashMap<>();
    /**
     * Increments once per trial and travels in every payload, identifying the trial.
     */
    private static long serial;

    public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }

    static boolean forBoss(UUID id) { return ACTIVE.values().stream().anyMatch(t -> t.boss.getUUID().equals(id)); }

    static boolean begin(ServerPlayer p, AdventureBossEntity boss, int soul, int duration) {
        // Refuses players whose client cannot receive the trial payload; beginInternal skips this
        // check.
        if (!ServerPlayNetworking.canSend(p, SoulBattlePayload.TYPE)) return false;
        return beginInternal(p, boss, soul, duration);
    }

    static boolean beginInternal(ServerPlayer p, AdventureBossEntity boss, int soul, int duration) {
        if (soul < 0 || soul > 5 || !AdventureBattles.participant(boss, p)) return false;
        // Ends any earlier trial and the other listed modes before the new trial starts.
        cancel(p);
        Teamwork.cancelFor(p.getUUID());
        CombatArenas.cancel(p);
        CharacterEntrances.cancel(p);
        p.stopUsingItem();
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        // Duration is clamped to 40..240 ticks, so a request of 300 becomes 240.
        Trial t = new Trial(p, boss, soul, Math.clamp(duration, 40, 240), ++serial);
        ACTIVE.put(p.getUUID(), t);
        t.send(false);
        return true;
    }

    static boolean input(ServerPlayer p, int flags) {
        Trial t = ACTIVE.get(p.getUUID());
        if (t == null || flags < 0 || flags > 63) return false;
        // Flee goes straight to the battle and leaves the stored flags untouched.
        if ((flags & SoulBattleMath.FLEE) != 0) {
            AdventureBattles.flee(p);
            return true;
        }
        t.flags = flags;
        // Stamped so that tick can release the buttons once packets stop arriving.
        t.lastInput = p.level().getGameTime();
        return true;
    }

    static void cancel(ServerPlayer p) {
        Trial t = ACTIVE.remove(p.getUUID());
        if (t != null) {
            t.restore();
            t.send(true);
        }
        // Runs even when no trial was found.
        p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE).removeModifier(ANCHORED);
    }

    static void cancelBoss(UUID id) {
        // Iterates over a copy because cancel removes entries from ACTIVE.
        for (Trial t : List.copyOf(ACTIVE.values())) if (t.boss.getUUID().equals(id)) cancel(t.p);
    }

    private static void clear() {
        for (Trial t : List.copyOf(ACTIVE.values())) cancel(t.p);
        ACTIVE.clear();
    }

    static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(SoulBattlePayload.TYPE, SoulBattlePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SoulInputPayload.TYPE, SoulInputPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(SoulInputPayload.TYPE, (payload, context) -> input(context.player(), payload.buttons()));
        // A player in a trial takes only generic-kill damage and damage whose source entity is the
        // boss; non-players are unaffected.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer p)) return true;
            Trial t = ACTIVE.get(p.getUUID());
            return t == null || source.is(DamageTypes.GENERIC_KILL) || source.getEntity() == t.boss;
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> cancel(p));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Iterates over a copy because tick can remove its own trial; each trial runs only on
            // the server its player is on.
            for (Trial t : List.copyOf(ACTIVE.values())) if (t.p.level().getServer() == server) t.tick();
        });
        ServerLifecycleEvents.SERVER_STARTING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
    }

    static final class Trial {
        final ServerPlayer p;
        final AdventureBossEntity boss;
        final int soul, duration, seed;
        final long serial;
        final RoleState.Entry entry;
        final Vec3 start;
        SoulBattleMath.Heart heart = SoulBattleMath.Heart.START;
        int age, flags, hits;
        long lastInput;
        /**
         * The bullet aim point, copied from the heart every 40 ticks.
         */
        float focusX = .5F, focusY = .75F;

        Trial(ServerPlayer p, AdventureBossEntity b, int soul, int duration, long serial) {
            this.p = p;
            this.boss = b;
            this.soul = soul;
            this.duration = duration;
            this.serial = serial;
            // Seed for bullet pattern variation, fixed from the boss role and its current attack.
            this.seed = b.role() * 31 + b.attackIndex();
            // Snapshot of the player's role entry; tick cancels once it no longer equals the
            // current entry.
            this.entry = RoleState.get(p.level().getServer()).entry(p.getUUID());
            this.start = p.position();
            this.lastInput = p.level().getGameTime();
            // Knockback resistance of +1 keeps hits from pushing the player past the 3-block leash
            // that tick checks.
            p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE)
                .addTransientModifier(new AttributeModifier(ANCHORED, 1, AttributeModifier.Operation.ADD_VALUE));
            p.setDeltaMovement(Vec3.ZERO);
        }

        void restore() { p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE).removeModifier(ANCHORED); }

        void send(boolean close) {
            // A closing payload carries role 0.
            if (ServerPlayNetworking.canSend(p, SoulBattlePayload.TYPE))
                ServerPlayNetworking.send(p, new SoulBattlePayload(serial, close ? 0 : boss.role(), soul, age, duration, seed,
                    heart.x(), heart.y(), heart.shield(), heart.invulnerable(), heart.shots(), heart.fireAge(), focusX, focusY));
        }

        void tick() {
            RoleState.Entry e = RoleState.get(p.level().getServer()).entry(p.getUUID());
            // A horizontalDistanceSqr above 9 means the player is more than 3 blocks from the
            // start position.
            if (!p.isAlive() || p.isSpectator() || !boss.isAlive() || p.level() != boss.level() || !AdventureBattles.participant(boss, p)
                || p.position().subtract(start).horizontalDistanceSqr() > 9 || !Objects.equals(entry, e)) {
                cancel(p);
                return;
            }
            // If no input packet arrives for more than 8 ticks, all buttons are released.
            if (p.level().getGameTime() - lastInput > 8) flags = 0;
            // Focus is resampled at ages 0, 40, 80 and so on, matching the 40-tick cycle of soul
            // 0's aimed bullets.
            if (age % 40 == 0) { focusX = heart.x(); focusY = heart.y(); }
            // The heart moves before the bullets for the same age are tested.
            heart = SoulBattleMath.step(soul, age, heart, flags);
            for (SoulBattleMath.Bullet bullet : SoulBattleMath.bullets(soul, age, seed, focusX, focusY)) {
                if (!SoulBattleMath.harmful(soul, heart, bullet)) continue;
                // The break allows at most one hit per tick, and struck's 15 ticks of
                // invulnerability also cover the following ticks.
                heart = SoulBattleMath.struck(heart);
                hits++;
                // Zeroing the vanilla hurt cooldown lets this hit land even right after another
                // hit.
                p.damageCooldownTime = 0;
                // Damage is 7% of max health clamped to 2..8, so max health 20 gives 2, 60 gives
                // 4.2 and 200 gives 8.
                p.hurtServer(p.level(), p.level().damageSources().mobAttack(boss), Math.max(2F, Math.min(8F, p.getMaxHealth() * .07F)));
                AdventureBattles.Battle b = AdventureBattles.of(boss);
                if (b != null) b.wasHit(p);
                break;
            }
            // age is incremented before the test, so a duration of 40 plays ages 0 through 39.
            if (++age >= duration || soul == 5 && heart.shots() >= 6) {
                // Removes the entry only if this trial is still the one mapped to the player.
                ACTIVE.remove(p.getUUID(), this);
                restore();
                send(true);
                AdventureBattles.Battle b = AdventureBattles.of(boss);
                // Reports whether the trial ended without a hit.
                if (b != null) b.soulFinished(p, hits == 0);
                return;
            }
            // State is sent to the client every second tick.
            if (age % 2 == 0) send(false);
        }
    }
}
