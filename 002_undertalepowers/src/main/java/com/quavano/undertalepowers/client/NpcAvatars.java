/*
 * Mirrors each boss entity onto a client-only RemotePlayer with the same UUID and entity id, so
 * the boss can be drawn as a player. avatar creates or refreshes that proxy each time it is called
 * and pushes phase changes to the per-role visual registries. pose, motion and apply look the boss
 * up by the proxy's profile name to choose entrance, transition or attack poses. Both maps are
 * dropped whenever the client level changes, and tick prunes proxies whose boss was removed.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureBossEntity;
import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.EntranceSpec;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Client-side player proxies so the rebuilt bosses can use the player renderer. */
public final class NpcAvatars {
    /**
     * Pairs a boss with its proxy. phase, soul and tick start at -1 so the first avatar call
     * always pushes visual state and steps the walk animation.
     */
    private static final class Avatar {
        final AdventureBossEntity boss;
        final RemotePlayer player;
        int phase = -1, soul = -1, tick = -1;
        Avatar(AdventureBossEntity boss) {
            this.boss = boss;
            // The profile name comes from the entity id and is the key used by NAMES and by every
            // visual registry.
            player = new RemotePlayer(Minecraft.getInstance().level,
                new GameProfile(boss.getUUID(), "~ut" + Integer.toHexString(boss.getId())));
            player.setId(boss.getId());
        }
    }

    private static final Map<Integer, Avatar> ENTITIES = new HashMap<>();
    private static final Map<String, Avatar> NAMES = new HashMap<>();
    /**
     * Level the maps belong to, compared by identity.
     */
    private static Object world;

    private NpcAvatars() {
    }

    public static int role(String name) {
        Avatar avatar = NAMES.get(name);
        // Unknown names report role 0.
        return avatar == null ? 0 : avatar.boss.role();
    }

    public static boolean contains(String name) {
        return NAMES.containsKey(name);
    }

    public static float entranceAge(String name, float partial) {
        Avatar avatar = NAMES.get(name);
        if (avatar == null) {
            return -1.0F;
        }
        float age = avatar.boss.arrivalAge() + partial;
        // Returns -1 once the entrance has finished or when the name is unknown.
        return age < EntranceSpec.of(avatar.boss.role()).duration ? age : -1.0F;
    }

    public static RemotePlayer avatar(AdventureBossEntity boss) {
        var minecraft = Minecraft.getInstance();
        // Avatars from another level are dropped before any lookup, so an old id cannot match.
        if (world != minecraft.level) {
            clear();
            world = minecraft.level;
        }

        Avatar avatar = ENTITIES.get(boss.getId());
        // An id now held by a different boss object gets a fresh proxy; since the name comes from
        // the id, the put below also replaces the old name entry.
        if (avatar == null || avatar.boss != boss) {
            avatar = new Avatar(boss);
            ENTITIES.put(boss.getId(), avatar);
            NAMES.put(avatar.player.getGameProfile().name(), avatar);
        }

        RemotePlayer p = avatar.player;
        // Both current and previous positions and rotations are copied so the renderer
        // interpolates the proxy exactly as it would the boss.
        p.setPos(boss.position());
        p.xo = boss.xo;
        p.yo = boss.yo;
        p.zo = boss.zo;
        p.xOld = boss.xOld;
        p.yOld = boss.yOld;
        p.zOld = boss.zOld;
        p.setYRot(boss.getYRot());
        p.setXRot(boss.getXRot());
        p.yRotO = boss.yRotO;
        p.xRotO = boss.xRotO;
        p.yBodyRot = boss.yBodyRot;
        p.yBodyRotO = boss.yBodyRotO;
        p.yHeadRot = boss.yHeadRot;
        p.yHeadRotO = boss.yHeadRotO;
        p.setOnGround(boss.onGround());
        p.setDeltaMovement(boss.getDeltaMovement());

        // Copy the boss's walk animation once per boss tick.
        if (avatar.tick != boss.tickCount) {
            // avatar can run several times per boss tick, and the tick check stops the animation
            // from advancing more than once.
            p.walkAnimation.update(boss.walkAnimation.speed(), 0.4F, 1.0F);
            avatar.tick = boss.tickCount;
        }
        p.tickCount = boss.tickCount;
        p.hurtTime = boss.hurtTime;
        p.deathTime = boss.deathTime;
        // Max health is set before health because setHealth clamps to the current maximum.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(boss.getMaxHealth());
        p.setHealth(boss.getHealth());
        p.getAttribute(Attributes.SCALE).setBaseValue(boss.getScale());
        // floorMod keeps the soul index in 0..5 even for a negative attack index.
        int soul = Math.floorMod(boss.attackIndex(), 6);
        // Registries are updated only when phase or soul changes, not on every call.
        if (avatar.phase != boss.phase() || avatar.soul != soul) {
            String name = p.getGameProfile().name();
            avatar.phase = boss.phase();
            avatar.soul = soul;
            switch (boss.role()) {
                case 2 -> SansLifeVisuals.set(name, boss.phase());
                case 3 -> FloweryVisuals.set(name, boss.phase(), boss.transitionTicks());
                case 5 -> UndyneVisuals.set(name, boss.phase(), boss.transitionTicks());
                case 9, 11, 12 -> MonsterVisuals.set(name, boss.role(), boss.phase(), boss.transitionTicks(), soul);
                default -> {
                }
            }
        }
        return p;
    }

    public static SansPose pose(String name, float partial) {
        Avatar avatar = NAMES.get(name);
        if (avatar == null) {
            // Null tells the caller that this name belongs to no boss proxy.
            return null;
        }
        AdventureBossEntity boss = avatar.boss;
        int role = boss.role();
        float arrival = boss.arrivalAge() + partial;
        EntranceSpec spec = EntranceSpec.of(role);
        if (arrival < spec.duration) {
            return EntrancePose.sample(role, arrival / spec.duration);
        }
        if (boss.transitionTicks() > 0) {
            // During a phase transition the entrance pose is sampled by ticks left: 31 ticks
            // samples 0, and 1 tick samples about 0.97.
            return EntrancePose.sample(role, 1.0F - boss.transitionTicks() / 31.0F);
        }

        // Attack progress is elapsed attack ticks over the attack's duration, clamped to 0..1, and
        // the modulo picks a pose within each role's set.
        float age = Math.clamp((boss.attackAge() + partial) / boss.attackDuration(), 0.0F, 1.0F);
        int attack = boss.attackIndex();
        return switch (role) {
            case 1 -> CharaPose.sample(attack % 3, age);
            case 2 -> SansPose.sample(attack % 7, age);
            case 3 -> FloweryPose.sample(attack % 8, age);
            case 4 -> AsgorePose.sample(attack % 7, age);
            case 5 -> UndynePose.sample(attack % 7, age);
            default -> {
                var kit = BossKit.ofRole(role);
                // Roles without a kit fall back to the resting pose.
                yield kit == null ? SansPose.REST : BossPose.sample(role, attack % kit.count(), age);
            }
        };
    }

    public static EntranceMath.Motion motion(String name, float partial) {
        Avatar avatar = NAMES.get(name);
        if (avatar == null) {
            return EntranceMath.Motion.REST;
        }
        AdventureBossEntity boss = avatar.boss;
        float arrival = boss.arrivalAge() + partial;
        if (arrival < EntranceSpec.of(boss.role()).duration) {
            return EntranceMath.motion(boss.role(), arrival);
        }
        // After its entrance, role 16 keeps a neck motion driven by attack progress, while the
        // other roles get no added motion.
        if (boss.role() == 16) {
            float age = Math.clamp((boss.attackAge() + partial) / boss.attackDuration(), 0.0F, 1.0F);
            return new EntranceMath.Motion(0.0F, 0, 0, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F,
                EncounterMotion.neck(age));
        }
        return EntranceMath.Motion.REST;
    }

    public static MonsterRig.Frame apply(MonsterRig.Frame frame, String name, float partial) {
        if (frame == null) {
            return null;
        }
        // The motion is layered on the model frame: scale multiplies, yaw is converted from
        // radians and added, side and lift add, forward is subtracted from depth, and the stretch
        // values replace the frame's own.
        EntranceMath.Motion motion = motion(name, partial);
        return new MonsterRig.Frame(frame.parts(), frame.hands(),
            frame.scale() * motion.scale(), frame.yaw() + (float) Math.toDegrees(motion.yaw()),
            frame.shift() + motion.side(), frame.lean(), frame.crouch(),
            frame.lift() + motion.lift(), frame.depth() - motion.forward(),
            frame.torsoX(), frame.torsoY(), frame.torsoZ(), frame.waist(),
            motion.stretchY(), motion.stretchXZ());
    }

    /** Drops avatars and their visual state once the boss entity is removed. */
    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // A level change wipes everything and skips pruning for this tick.
        if (world != level) {
            clear();
            world = level;
            return;
        }

        // Removed avatars are gathered first so that ENTITIES is not changed while its values are
        // being streamed.
        List<Avatar> removed = ENTITIES.values().stream()
            .filter(avatar -> avatar.boss.isRemoved())
            .toList();
        for (Avatar avatar : removed) {
            String name = avatar.player.getGameProfile().name();
            ENTITIES.remove(avatar.boss.getId());
            NAMES.remove(name);
            SansLifeVisuals.remove(name);
            FloweryVisuals.remove(name);
            UndyneVisuals.remove(name);
            // Role 0 clears the name from every MonsterVisuals map.
            MonsterVisuals.removeUnlessRole(name, 0);
        }
    }

    public static void clear() {
        ENTITIES.clear();
        NAMES.clear();
        // Nulling world makes the next avatar or tick call take up the current level.
        world = null;
    }
}
