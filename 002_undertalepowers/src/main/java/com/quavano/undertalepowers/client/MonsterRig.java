/*
 * Builds a per-frame monster puppet for a player whose role calls for one, and draws it in place
 * of the normal avatar. capture sends roles 9 and 13 and up to other rigs. For the remaining roles
 * it works out each body part's offset, rotation, scale and glow from the render state, the cast
 * pose and idle motion, then passes the Frame through entrance and cosmetic layers. Each part is
 * an item stack whose item model id is the part name, cached in a shared map. Frame.submit later
 * draws every part and held item under one pose stack: whole-body yaw, scale, lean and crouch come
 * first, and torso rotation applies only to upper parts and hands.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.FloweryAbilities;
import com.quavano.undertalepowers.SoulPower;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item-backed boss puppet. */
public final class MonsterRig {
    /**
     * Converts degrees to radians; used only on the clamped head pitch and yaw.
     */
    private static final float DEG = (float) (Math.PI / 180.0);
    /**
     * Template stacks keyed by model name; each distinct name passed to joint adds one entry that
     * is never removed.
     */
    private static final Map<String, ItemStack> MODEL_ITEMS = new HashMap<>();

    private MonsterRig() {
    }

    /**
     * Returns null for any role outside 1 to 12, which captureBody treats as "draw nothing". Roles
     * 5 and 11 pick a variant from the flags, e.g. kind(11, false, false) gives "asriel_first".
     */
    public static String kind(int role, boolean second, boolean undying) {
        return switch (role) {
            case 1 -> "chara";
            case 2 -> "sans";
            case 3 -> "flowery";
            case 4 -> "asgore";
            case 5 -> undying ? "undyne" : "undyne_normal";
            case 6 -> "papyrus";
            case 7 -> "toriel";
            case 8 -> "muffet";
            case 9 -> "mettaton";
            case 10 -> "napstablook";
            case 11 -> second ? "asriel" : "asriel_first";
            case 12 -> "omega";
            default -> null;
        };
    }

    /**
     * Order matters: the body is built first, entrance visuals adjust it by profile name and
     * partial tick, and cosmetics are applied last to that result.
     */
    public static Frame capture(AbstractClientPlayer player, AvatarRenderState state, float partial) {
        Frame monster = captureBody(player, state, partial);
        Frame withEntrance = EntranceVisuals.apply(monster, player.getGameProfile().name(), partial);
        return CosmeticVisuals.decorate(withEntrance, player);
    }

    /**
     * May return null, both from the unknown-kind and state checks below and possibly from the
     * delegated rigs, so callers of capture must handle a null Frame.
     */
    private static Frame captureBody(AbstractClientPlayer player, AvatarRenderState state, float partial) {
        String name = player.getGameProfile().name();
        int role = UndertalePowersClient.role(name);
        // Roles 52 and up go to YellowRig, 47 to 51 to FanRig, 37 to 46 to CompanionRig, 26 to 36
        // to DeltaruneRig and 13 to 25 to EncounterRig. Role 9 also goes to EncounterRig, except
        // in Mettaton EX form with at most 36 remaining.
        if (role >= 52) return YellowRig.capture(player, state, partial, role);
        if (role >= 47) return FanRig.capture(player, state, partial, role);
        if (role >= 37) return CompanionRig.capture(player, state, partial, role);
        if (role >= 26) return DeltaruneRig.capture(player, state, partial, role);
        // Because && binds tighter than ||, the Mettaton EX exception narrows only the role 9
        // case, never the 13 and up range.
        if (role >= 13 || role == 9 && !(MonsterVisuals.mettatonEx(name)
                && MonsterVisuals.remaining(name, 9) <= 36)) {
            return EncounterRig.capture(player, state, partial, role);
        }
        // Role 3 takes its variant from animation state instead of the fixed table, since kind(3,
        // ...) would always give plain "flowery".
        String kind = role == 3 ? floweryKind(name)
                : kind(role, MonsterVisuals.second(name), UndyneVisuals.isUndying(name));
        // Spectators, passengers, gliders, swimmers and sleepers get no monster frame.
        if (kind == null || state.isSpectator || state.isPassenger || state.isFallFlying
                || state.isVisuallySwimming || player.isSleeping()) return null;
        // Kinds without their own Layout entry, such as "napstablook" or "omega", fall back to the
        // default proportions.
        var layout = Layout.of(kind);
        List<Part> parts = new ArrayList<>();
        List<Hand> hands = new ArrayList<>();
        // The render state must also implement SansRenderState, or this cast throws
        // ClassCastException.
        var sans = (SansRenderState) state;
        var pose = sans.undertalePowers$getPose();
        // side mirrors the pose for left-handed players; it multiplies every yaw and roll taken
        // from the pose.
        float side = sans.undertalePowers$isLeftHanded() ? -1 : 1;
        float cast = pose.weight();
        float age = state.ageInTicks;
        // Walk swing is a sine of the walk phase scaled by speed capped at 1, so at speed 0.5 the
        // swing is halved.
        float walk = sin(state.walkAnimationPos * 0.7f) * Math.min(1f, state.walkAnimationSpeed);
        var motion = LivingMotion.rest(role, age, state.walkAnimationSpeed, cast);
        // Airborne outside water and not in creative flight; raises the arms and feeds the leg
        // step.
        boolean jumping = !player.onGround() && !player.isInWater() && !player.getAbilities().flying;
        // Only roles 11 and 12 have a reveal progress; every other role is treated as fully
        // revealed.
        float reveal = role == 11 || role == 12 ? MonsterVisuals.progress(name, role, partial) : 1;
        // The whole figure grows along a smoothstep while revealing: role 11 from half size, role
        // 12 from a quarter. For role 12 at reveal 0.5, smooth gives 0.5, so scale is .25 + .75 *
        // .5 = .625.
        float scale = role == 11 && reveal < 1 ? .5f + .5f * smooth(reveal)
                : role == 12 && reveal < 1 ? .25f + .75f * smooth(reveal) : 1;
        // Omega bobs on its own sine of ±0.025 and holds still while casting; Napstablook floats a
        // further 0.12 up.
        float lift = role == 12 ? sin(age * .09f) * .025f : motion.lift();
        if (role == 12 && cast > 0) lift = 0;
        if (role == 10) lift += .12f;
        // Head pitch is clamped to ±70° and yaw to ±85° before being negated into radians.
        float headX = -Math.clamp(state.xRot, -70, 70) * DEG;
        float headY = -Math.clamp(state.yRot, -85, 85) * DEG;
        float headZ = pose.headZ() * side + motion.headZ();
        float bodyY = -pose.bodyY() * side + motion.bodyY();
        // Role 12 draws its own body inside omega() instead.
        if (role != 12) add(parts, player, "monster_%s_body".formatted(kind), 0, layout.body + lift, 0, 0, 0, 0, 1, false);
        if (role == 12) {
            omega(parts, player, name, pose, age, walk, lift, headX, headY,
                    state.isCrouching ? 1 : 0);
        } else {
        // Face suffix priority is blink, then cast (weight above 0.18), then react, else the plain
        // head.
        String face = LivingMotion.blink(role, age, player.getId()) ? "_blink"
                : cast > .18f ? "_cast" : LivingMotion.react(role, age, player.getId()) ? "_react" : "";
        // Head yaw subtracts 30% of the body yaw, so the head partly counters a torso turn.
        add(parts, player, "monster_%s_head%s".formatted(kind, face), 0, layout.head + lift, 0,
                headX - pose.headX() + motion.headX(),
                headY - bodyY * .3f + motion.headY(), headZ, 1, false);
                // Eye overlays reuse the head's exact transform so they stay locked to it, and
                // they glow.
                if (role == 2 && SansLifeVisuals.isSecondLife(name))
                    add(parts, player, "monster_sans_eye_" + SansLifeVisuals.frame(player.level().getGameTime()),
                            0, layout.head + lift, 0, headX - pose.headX() + motion.headX(),
                            headY - bodyY * .3f + motion.headY(), headZ, 1, true);
                // eyeColor 1 selects blue, and any other positive value selects orange.
                if (role == 4 && AsgoreAnimations.eyeColor(name) > 0)
                    add(parts, player, "monster_asgore_eye_%s".formatted(
                            AsgoreAnimations.eyeColor(name) == 1 ? "blue" : "orange"),
                            0, layout.head + lift, 0, headX - pose.headX() + motion.headX(),
                            headY - bodyY * .3f + motion.headY(), headZ, 1, true);
        // Limbs, props and held items are all built in this loop, so role 10 gets none of them.
        if (role != 10) for (int otherSide : new int[]{-1, 1}) {
            // The primary arm is the one on the player's main-hand side.
            boolean primary = otherSide == side;
            // Sans swings his arms less than half as far as the others (.23 against .5).
            float naturalSwing = otherSide * walk * (role == 2 ? .23f : .5f);
            // cast blends from the natural walk swing toward the pose angle: at 0 only the swing
            // counts, at 1 only the pose.
            float armX = -lerp(naturalSwing,
                    primary ? pose.armX() : pose.otherX(), cast) + (otherSide > 0 ? motion.rightX() : motion.leftX());
            float armY = primary ? -pose.armY() * side * cast : 0;
            // The small outward splay of .035 fades out as cast rises.
            float armZ = (primary ? pose.armZ() : pose.otherZ()) * side * cast
                    + otherSide * .035f * (1 - cast) + (otherSide > 0 ? motion.rightZ() : motion.leftZ());
            if (jumping) {
                // Vertical speed is clamped to ±0.3, so the airborne arm lift ranges from -0.02 to
                // 0.58, scaled down by cast.
                armX += (.28f + (float) Math.clamp(player.getDeltaMovement().y, -.3, .3)) * (1 - cast);
                armZ += otherSide * .15f * (1 - cast);
            }
            // The attack swing applies only to the arm that is attacking, and only while casting
            // is nearly off.
            if (state.attackTime > 0
                    && (state.attackArm == HumanoidArm.RIGHT ? 1 : -1) == otherSide
                    && cast < .1f) {
                // sin(sqrt(t)·π) peaks early: at t = 0.25 it reaches sin(π/2) = 1, and it returns
                // to 0 at t = 1.
                float swing = sin((float) Math.sqrt(state.attackTime) * (float) Math.PI);
                armX += swing * 1.5f;
                armY -= otherSide * swing * .3f;
                armZ += otherSide * swing * .16f;
            }
            float armShoulderX = layout.width;
            float armShoulderY = layout.shoulder + motion.shoulder();
            float elbowBend = LivingMotion.elbow(role, primary, armX, cast, pose.bodyX(), age,
                    otherSide > 0 ? motion.rightElbow() : motion.leftElbow());
            String armSide = otherSide < 0 ? "left" : "right";
            add(parts, player, "monster_%s_upperarm_%s".formatted(kind, armSide),
                    otherSide * armShoulderX, armShoulderY + lift, 0, armX, armY, armZ, 1, false);
            // The forearm shares the upper arm's transform and hinges 0.31 below the shoulder by
            // elbowBend.
            joint(parts, player, "monster_%s_forearm_%s".formatted(kind, armSide),
                    otherSide * armShoulderX, armShoulderY + lift, 0, armX, armY, armZ, 1, false,
                    .31f, elbowBend);
            // A non-negative entrance age selects the entrance props; Asgore and Undyne then use
            // these instead of their idle weapons.
            float entranceAge = EntranceVisuals.age(name, partial);
            if (primary && entranceAge >= 0 && (role == 4 || role == 5)) {
                var hand = LivingMotion.palm(otherSide, armX, armY, armZ, elbowBend);
                if (role == 4) {
                    // The trident pitch is -.5·raise - 1.8·thrust + 2.3·reset; with all three at 1
                    // the sum is 0, so it ends where it started.
                    float raise = EntranceMath.interval(entranceAge, 14, 28);
                    float thrust = EntranceMath.interval(entranceAge, 30, 40);
                    float reset = EntranceMath.interval(entranceAge, 50, 75);
                    add(parts, player, "monster_asgore_trident",
                            otherSide * armShoulderX + hand.x(), armShoulderY + lift + hand.y(), hand.z(),
                            -.5f * raise - 1.8f * thrust + 2.3f * reset, armY, armZ, .92f, false);
                } else {
                    // The spear flips by π·drop over ages 46 to 70, sitting 0.25 above the palm.
                    float drop = EntranceMath.interval(entranceAge, 46, 70);
                    add(parts, player, "spawn_undyne_spear_down",
                            otherSide * armShoulderX + hand.x(),
                            armShoulderY + lift + hand.y() + .25f, hand.z(),
                            (float) Math.PI * drop, 0, otherSide * .06f, .76f, true);
                }
            } else if (primary && cast == 0 && (role == 4 || kind.equals("undyne"))) {
                var hand = LivingMotion.palm(otherSide, armX, armY, armZ, elbowBend);
                add(parts, player, role == 4 ? "monster_asgore_trident" : "monster_undyne_spear",
                        otherSide * armShoulderX + hand.x(),
                        armShoulderY + lift + hand.y() + .28f, hand.z(),
                        -.08f + armX * .12f, armY, otherSide * .1f, 1, role == 5);
            }
            // Muffet gets two extra arm pairs per side, each 0.19 lower, spreading 0.6 and 1.2
            // outward; the spread narrows by up to 35% while casting.
            if (role == 8) {
                for (int tentacle = 1; tentacle <= 2; tentacle++) {
                    float spread = otherSide * (tentacle == 1 ? .6f : 1.2f) * (1 - cast * .35f);
                    float tentacleX = armX * (.8f - tentacle * .12f)
                            + sin(age * (cast > 0 ? .25f : .075f) + tentacle + otherSide) * (.12f + .18f * cast);
                    float tentacleZ = spread + armZ * .5f;
                    float tentacleShoulder = otherSide * (tentacle == 1 ? .24f : .23f);
                    float tentacleShoulderY = layout.shoulder - tentacle * .19f + lift;
                    add(parts, player, "monster_muffet_upperarm_%s".formatted(armSide),
                            tentacleShoulder, tentacleShoulderY, .06f, tentacleX, armY * .7f,
                            tentacleZ, 1, false);
                    joint(parts, player, "monster_muffet_forearm_%s".formatted(armSide),
                            tentacleShoulder, tentacleShoulderY, .06f, tentacleX, armY * .7f,
                            tentacleZ, 1, false, .31f,
                            .55f + .35f * sin(age * .07f + tentacle + otherSide) + cast * .25f);
                }
            }
            var legMotion = LivingMotion.step(role, otherSide, state.walkAnimationPos * .7f,
                    state.walkAnimationSpeed, player.isSprinting(), jumping,
                    (float) player.getDeltaMovement().y, cast);
            float legLength = LivingMotion.kneeLength(kind);
            float bend = legMotion.knee() + (state.isCrouching ? .38f : 0) + cast * .1f;
            // Height lost when the thigh and shin tilt by 0.18 and 0.56 rad. For legLength 0.3 and
            // hip 0.48: .3·(1−cos .18) ≈ .005 and .18·(1−cos .56) ≈ .027, about 0.032 in all.
            float sittingCompression = legLength * (1 - (float) Math.cos(.18)) + (layout.hip - legLength) * (1 - (float) Math.cos(.56));
            // rootY is in sixteenths; only a negative value moves the legs, e.g. rootY −8 raises
            // them by 0.5.
            float legY = layout.hip + (state.isCrouching ? .18f - sittingCompression : 0) - Math.min(0, pose.rootY()) / 16f;
            float legX = legMotion.swing() - (state.isCrouching ? .18f : 0) - (primary ? pose.legX() : pose.otherLegX());
            float legZ = (primary ? pose.legZ() : pose.otherLegZ()) * side + legMotion.roll();
            // Stance widens the feet in sixteenths on top of the layout's foot offset.
            add(parts, player, "monster_%s_thigh".formatted(kind),
                    otherSide * (layout.feet + pose.stance() / 16f), legY, 0,
                    legX, -bodyY * .2f, legZ, 1, false);
            joint(parts, player, "monster_%s_shin".formatted(kind),
                    otherSide * (layout.feet + pose.stance() / 16f), legY, 0,
                    legX, -bodyY * .2f, legZ, 1, false, legLength, -bend);
            // Muffet never shows held items.
            if (role != 8) {
                var held = otherSide < 0 ? state.leftHandItemStack : state.rightHandItemStack;
                // Flowery hides its control items.
                if (held != null && !held.isEmpty() && (role != 3 || !FloweryAbilities.isControl(held))) {
                    var item = new ItemStackRenderState();
                    Minecraft.getInstance().getItemModelResolver().updateForLiving(item, held,
                            otherSide < 0 ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                            player);
                    // The hand keeps the arm's shoulder transform and elbow bend so the held item
                    // follows the forearm.
                    hands.add(new Hand(item, otherSide * armShoulderX, armShoulderY + lift, 0,
                            armX, armY, armZ, otherSide < 0, .31f, elbowBend));
                }
            }
        }
                // Accessories are added after the limbs, each for one role, and each sways on its
                // own sine of age.
                if (role == 3) add(parts, player, "monster_%s_coat".formatted(kind),
                        0, .93f + lift, 0, -0.025f - Math.abs(walk) * 0.11f + pose.bodyX() * .35f,
                        sin(age * 0.06f) * 0.025f, 0, 1, false);
                if (role == 10) add(parts, player, "monster_napstablook_tail", 0, .55f + lift, 0,
                        sin(age * .07f) * .04f + pose.bodyX() * .5f, 0,
                        sin(age * .05f) * .045f - pose.bodyZ() * .6f, 1, false);
                if (role == 6) add(parts, player, "monster_papyrus_scarf", 0, layout.shoulder + lift, .16f,
                        -.05f - Math.abs(walk) * .18f + pose.bodyX() * .4f + sin(age * .12f) * .045f,
                        sin(age * .055f) * .055f, sin(age * .09f) * .035f, 1, false);
                if (role == 7) add(parts, player, "monster_toriel_cape", 0, layout.body + .25f + lift, .18f,
                        -.02f - Math.abs(walk) * .08f + pose.bodyX() * .25f, 0, 0, 1, false);
                if (role == 5) add(parts, player, "monster_%s_hair".formatted(kind), 0,
                        layout.head + .06f + lift, .19f, headX * .55f - .05f - Math.abs(walk) * .12f + sin(age * .1f) * .055f,
                        headY * .6f, sin(age * .08f) * .06f, 1, false);
                // Asriel's wings start swept by 0.9 rad and fold to 0 as the smoothstep of reveal
                // reaches 1.
                if (kind.equals("asriel")) for (int otherSide : new int[]{-1, 1})
                    add(parts, player, "monster_asriel_wing_%s".formatted(otherSide < 0 ? "left" : "right"),
                            otherSide * .27f, 1.24f + lift + .025f * sin(age * .09f), .16f, 0,
                            otherSide * (.9f * (1 - smooth(reveal))
                                    + .12f * sin(age * .09f) + cast * .12f * sin(age * .24f)),
                            otherSide * (.12f + .26f * cast + Math.abs(pose.bodyX()) * .4f), 1, true);
                if (role == 4) add(parts, player, "monster_asgore_cape", 0, .93f + lift, 0,
                        -.02f - Math.abs(walk) * .12f + pose.bodyX() * .35f, 0, 0, 1, false);
            }
        // Orbiting souls: six always for Omega, seven for Asriel only while revealing, spaced
        // evenly at 2π/n and turning 0.025 rad per tick.
        if (role == 12 || kind.equals("asriel") && reveal < 1) {
            for (int i = 0; i < (role == 12 ? 6 : 7); i++) {
                float orbit = age * .025f + i * (float) (Math.PI * 2 / (role == 12 ? 6 : 7));
                // The orbit radius grows with reveal; Asriel at reveal 0 orbits at .8·.35 = .28.
                float radius = (role == 12 ? .95f : .8f) * (reveal < 1 ? .35f + .65f * smooth(reveal) : 1);
                var soul = SoulPower.at(i);
                // Omega shows the soul that matches MonsterVisuals.soul larger (0.16 against 0.1).
                float soulScale = role == 12 ? (soul == MonsterVisuals.soul(name) ? .16f : .1f) : .14f;
                add(parts, player, soul.model(), (float) Math.cos(orbit) * radius,
                        (role == 12 ? .75f : 1.4f) + sin(orbit * 2) * .12f,
                        (float) Math.sin(orbit) * radius, 0, -orbit, 0, soulScale, true);
            }
        }
        // The part and hand lists are copied immutably. Pose shift, root lift and depth convert
        // from sixteenths, and Omega damps lean and torso yaw.
        return new Frame(List.copyOf(parts), List.copyOf(hands), state.scale * scale,
                state.bodyRot, -pose.shiftX() * side / 16f + motion.sway(),
                pose.leanZ() * side * (role == 12 ? .25f : 1), state.isCrouching ? 1 : 0,
                pose.rootY() / 16f, pose.rootZ() / 16f,
                -pose.bodyX() + motion.bodyX(), bodyY * (role == 12 ? .22f : 1),
                pose.bodyZ() * side + motion.bodyZ(), layout.body);
    }

    /**
     * Assembles Omega from a TV head, jaws, vines, arms, weapon tubes with eyes, and leaf vines,
     * all shifted by the same lift.
     */
    private static void omega(List<Part> parts, AbstractClientPlayer player, String name,
            SansPose pose, float age, float walk, float lift,
            float headX, float headY, float crouch) {
        // The soul ordinal picks both the TV face colour and which eye is selected.
        int color = MonsterVisuals.soul(name).ordinal();
        float cast = pose.weight();
        float breath = sin(age * .075f);
        float arms = Math.clamp(Math.abs(pose.bodyX()) * 3, 0, 1);
        // Jaw opening grows with breathing, casting and arm swing; at rest with breath 0 it is
        // .025 + .018 = .043.
        float beak = .025f + .018f * (1 + breath) + cast * .06f + arms * .1f;
        add(parts, player, "monster_omega_body", 0, .93f + lift, 0, 0, 0, 0,
                1 + breath * .004f, false);
        // The TV shows static 2 ticks out of every 19 while casting, plus 1 tick in every 149
        // regardless.
        boolean staticFrame = cast > .05f && Math.floorMod((int) age, 19) < 2
                || Math.floorMod((int) age, 149) == 0;
        String face = LivingMotion.blink(12, age, player.getId()) ? "_blink"
                : cast > .15f || LivingMotion.react(12, age, player.getId()) ? "_grin" : "";
        add(parts, player, staticFrame ? "monster_omega_tv_static"
                : "monster_omega_tv_" + color + face, 0, 1.74f + lift, .06f,
                headX * .08f, headY * .08f, 0, 1, true);
        for (int side : new int[]{-1, 1}) {
            String hand = side < 0 ? "left" : "right";
            add(parts, player, "monster_omega_jaw_" + hand, side * .16f, .96f + lift, -.21f,
                    .012f * breath, 0, side * beak, 1, false);
            add(parts, player, "monster_omega_vine_" + hand, 0, .93f + lift, 0,
                    0, 0, side * (.012f * sin(age * .055f + side) + cast * .018f), 1, false);
            add(parts, player, "monster_omega_arm_" + hand, side * .68f,
                    1.15f + lift + crouch * .06f + .015f * sin(age * .08f + side) * (1 - cast), .04f,
                    .025f * sin(age * .06f + side) + Math.min(.38f,
                            Math.abs(side < 0 ? pose.otherX() : pose.armX()) * .14f * cast),
                    side * (.025f + arms * .06f), side * (.04f + .02f * sin(age * .07f)
                            + Math.abs(side < 0 ? pose.otherZ() : pose.armZ()) * .12f * cast), 1, false);
            // The gun is shown only while ability 6 is active.
            if (BossAnimations.activeAbility(name, 12) == 6)
                add(parts, player, "monster_omega_gun", side * .55f, 1.43f + lift, -.08f,
                        headX * .08f, 0, 0, 1, false);
            for (int weapon = 0; weapon < 3; weapon++) {
                // Left eyes are 0, 2, 4 and right eyes 1, 3, 5; an eye is selected when it equals
                // the soul ordinal.
                int eye = weapon * 2 + (side < 0 ? 0 : 1);
                boolean selected = color == eye;
                float aim = side * (.012f * sin(age * .045f + weapon * .7f) + cast * .015f + arms * .035f);
                // The selected tube glows in short flashes while casting, whenever sin(age·0.65)
                // exceeds 0.75.
                boolean shot = selected && cast > .15f && sin(age * .65f) > .75f;
                add(parts, player, "monster_omega_tube_%s_%d".formatted(hand, weapon), 0, 1.3f + lift, .12f,
                        0, 0, aim, 1, shot);
                if (weapon != 0) {
                    float raw = weapon == 0 ? .42f : weapon == 1 ? .64f : .36f;
                    float top = weapon == 0 ? 1.96f : weapon == 1 ? 1.43f : 1.12f;
                    float localTop = top - 1.3f;
                    // Rotates the eye point (side·raw, localTop) by aim about the tube pivot at
                    // height 1.3, so the eye stays on its tilted tube.
                    float x = side * raw * (float) Math.cos(aim) - localTop * sin(aim);
                    float y = 1.3f + side * raw * sin(aim) + localTop * (float) Math.cos(aim) + lift;
                    float z = weapon == 0 ? -.26f : weapon == 1 ? -.38f : -.37f;
                    float scale = weapon == 0 ? .65f : weapon == 1 ? 1f : .85f;
                    // The third eye is turned a quarter turn outward.
                    float rotation = aim + (weapon == 2 ? side * (float) Math.PI / 2 : 0);
                    add(parts, player, "monster_omega_eye", x, y, z, 0, 0, rotation, scale, false);
                    // Pupils follow the head slightly and sit 0.003 in front of the eye.
                    add(parts, player, selected ? "monster_omega_pupil_" + color : "monster_omega_pupil_neutral",
                            x + headY * .012f, y + headX * .012f, z - .003f, 0, 0, rotation, scale, selected);
                }
            }
            // The two leaf vines per side sit 0.18 higher when crouching and splay further out as
            // the arms swing.
            add(parts, player, "monster_omega_leafvine", side * .32f, .42f + crouch * .18f, .14f,
                    .018f * sin(age * .055f + side) + arms * .1f, 0,
                    side * (.07f + .025f * sin(age * .06f) + arms * .13f), 1, false);
            add(parts, player, "monster_omega_leafvine", side * .19f, .47f + crouch * .18f, .28f,
                    .02f * sin(age * .05f - side) - arms * .08f, side * .12f,
                    -side * (.08f + arms * .1f), .78f, false);
        }
    }

    /**
     * Priority: a transform frame first, then skin phase 1 "ready" or any other positive phase
     * "dash", then the rainbow frame in omega form, else plain.
     */
    private static String floweryKind(String name) {
        int transition = FloweryVisuals.transitionFrame(name);
        if (transition >= 0) return "flowery_transform_" + transition;
        int skin = FloweryAnimations.skinPhase(name);
        if (skin > 0) return "flowery_jarona_" + (skin == 1 ? "ready" : "dash");
        return FloweryVisuals.isOmega(name) ? "flowery_rainbow_" + FloweryVisuals.frameFor(name)
                : "flowery";
    }

    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /**
     * Smoothstep: 0→0, 0.5→0.5, 1→1 with flat ends; the input is not clamped.
     */
    private static float smooth(float value) {
        return value * value * (3 - 2 * value);
    }

    /**
     * Rotations apply yaw, then pitch, then roll; parts, torso and hands all use this order.
     */
    private static void rotate(PoseStack poses, float x, float y, float z) {
        poses.rotate(Axis.YP.rotation(y));
        poses.rotate(Axis.XP.rotation(x));
        poses.rotate(Axis.ZP.rotation(z));
    }

    /**
     * A part with no hinge: pivot 0 and bend 0.
     */
    static void add(List<Part> parts, AbstractClientPlayer player, String model,
            float x, float y, float z, float xr, float yr, float zr, float scale, boolean glow) {
        joint(parts, player, model, x, y, z, xr, yr, zr, scale, glow, 0, 0);
    }

    /**
     * Every part gets a fresh render state built from the cached template, so no two Parts share
     * one.
     */
    static void joint(List<Part> parts, AbstractClientPlayer player, String model,
            float x, float y, float z, float xr, float yr, float zr, float scale, boolean glow,
            float pivotY, float elbowX) {
        // The template is a knowledge book whose item model component points at the part name in
        // the undertale_powers namespace, built once per name.
        var template = MODEL_ITEMS.computeIfAbsent(model, key -> {
            var stack = new ItemStack(Items.KNOWLEDGE_BOOK);
            stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath(
                    "undertale_powers", key));
            return stack;
        });
        var item = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForLiving(item, template,
                ItemDisplayContext.NONE, player);
        // Lower-body parts, tails, leaf vines, the Omega TV and gun, and names starting
        // "omega_soul_" skip torso rotation; everything else turns with the torso.
        boolean upper = !model.endsWith("_leg") && !model.endsWith("_thigh")
                && !model.endsWith("_shin") && !model.endsWith("_tail") && !model.endsWith("_leafvine")
                && !model.contains("monster_omega_tv_") && !model.equals("monster_omega_gun")
                && !model.startsWith("omega_soul_");
        parts.add(new Part(item, model, x, y, z, xr, yr, zr, scale, glow, upper, pivotY, elbowX));
    }

    /**
     * Body, head, shoulder and hip heights, plus shoulder and foot spacing, for each kind.
     */
    private record Layout(float body, float head, float shoulder, float hip, float width, float feet) {
        static Layout of(String kind) {
            // Every flowery variant, including transform frames, shares one layout.
            if (kind.startsWith("flowery"))
                return new Layout(.93f, 1.57f, 1.31f, .56f, .34f, .13f);
            return switch (kind) {
                case "papyrus" -> new Layout(1.15f, 1.85f, 1.52f, .78f, .35f, .14f);
                case "mettaton" -> new Layout(1.13f, 1.79f, 1.52f, .8f, .35f, .13f);
                case "muffet" -> new Layout(.85f, 1.42f, 1.16f, .42f, .28f, .13f);
                case "undyne" -> new Layout(1.09f, 1.76f, 1.48f, .74f, .35f, .14f);
                case "undyne_normal" -> new Layout(1.09f, 1.76f, 1.48f, .74f, .35f, .14f);
                case "asgore" -> new Layout(.93f, 1.54f, 1.31f, .48f, .46f, .19f);
                case "sans" -> new Layout(.72f, 1.25f, 1.02f, .34f, .38f, .17f);
                case "toriel" -> new Layout(1.03f, 1.72f, 1.43f, .48f, .34f, .15f);
                case "chara" -> new Layout(.84f, 1.36f, 1.16f, .46f, .33f, .13f);
                case "asriel" -> new Layout(.93f, 1.62f, 1.31f, .48f, .4f, .16f);
                case "asriel_first" -> new Layout(.81f, 1.38f, 1.15f, .44f, .3f, .13f);
                default -> new Layout(.93f, 1.54f, 1.31f, .48f, .38f, .16f);
            };
        }
    }

    public record Frame(List<Part> parts, List<Hand> hands, float scale, float yaw, float shift,
            float lean, float crouch, float lift, float depth, float torsoX,
            float torsoY, float torsoZ, float waist, float stretchY, float stretchXZ) {
        /**
         * The short form leaves both stretch factors at 1.
         */
        public Frame(List<Part> parts, List<Hand> hands, float scale, float yaw, float shift,
                float lean, float crouch, float lift, float depth,
                float torsoX, float torsoY, float torsoZ, float waist) {
            this(parts, hands, scale, yaw, shift, lean, crouch, lift, depth,
                    torsoX, torsoY, torsoZ, waist, 1, 1);
        }

        /**
         * Turns about the waist height, so upper parts pivot there rather than at the feet.
         */
        private void torso(PoseStack poses) {
            poses.translate(0, waist, 0);
            MonsterRig.rotate(poses, torsoX, torsoY, torsoZ);
            poses.translate(0, -waist, 0);
        }

        /**
         * Whole-body transforms come first, then each part in its own push/pop so transforms don't
         * leak between parts.
         */
        public void submit(AvatarRenderState state, PoseStack poses, SubmitNodeCollector collector) {
            poses.pushPose();
            poses.rotate(Axis.YP.rotationDegrees(180 - yaw));
            poses.scale(scale * stretchXZ, scale * stretchY, scale * stretchXZ);
            // Crouching lowers the figure 0.18 and moves it 0.04 in depth.
            poses.translate(shift, lift - crouch * .18f, depth + crouch * .04f);
            // Lean and crouch tilt pivot around height 0.9.
            poses.translate(0, .9f, 0);
            poses.rotate(Axis.ZP.rotation(lean));
            poses.rotate(Axis.XP.rotation(crouch * .1f));
            poses.translate(0, -.9f, 0);
            // The death topple adds 4.5° per tick, capped at 90° after 20 ticks.
            if (state.deathTime > 0) poses.rotate(Axis.ZP.rotationDegrees(
                    Math.min(90, state.deathTime * 4.5f)));
            // Computed once and shared by all parts.
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0);
            for (var part : parts) {
                poses.pushPose();
                if (part.upper()) torso(poses);
                poses.translate(part.x(), part.y(), part.z());
                MonsterRig.rotate(poses, part.rx(), part.ry(), part.rz());
                // A hinge is both part of its parent and the origin of its child.
                poses.translate(0, -part.pivot(), 0);
                // Parts with pivot 0 and bend 0 end up unchanged by this hinge.
                poses.rotate(Axis.XP.rotation(part.bend()));
                poses.scale(part.scale(), part.scale() * part.scaleYRatio(), part.scale() * part.scaleZRatio());
                // Lit parts use a fixed light value instead of the world light.
                part.item().submit(poses, collector, part.lit() ? 15728880 : state.lightCoords,
                        overlay, state.outlineColor);
                poses.popPose();
            }
            // Held items always take the torso rotation.
            for (var hand : hands) {
                poses.pushPose();
                torso(poses);
                hand.submit(state, poses, collector);
                poses.popPose();
            }
            poses.popPose();
        }
    }

    /**
     * lit marks glowing parts, upper marks parts that follow the torso, and pivot and bend
     * describe the hinge; the short constructor sets both scale ratios to 1.
     */
    public record Part(ItemStackRenderState item, String model, float x, float y, float z,
            float rx, float ry, float rz, float scale, boolean lit, boolean upper,
            float pivot, float bend, float scaleYRatio, float scaleZRatio) {
        public Part(ItemStackRenderState item, String model, float x, float y, float z,
                float rx, float ry, float rz, float scale, boolean lit, boolean upper,
                float pivot, float bend) {
            this(item, model, x, y, z, rx, ry, rz, scale, lit, upper, pivot, bend, 1, 1);
        }
    }

    public record Hand(ItemStackRenderState item, float x, float y, float z,
            float rx, float ry, float rz, boolean left, float elbow, float bend) {
        /**
         * The hand rotates about a point elbow below the shoulder, then moves back, before the
         * item-specific turn and grip offset.
         */
        void submit(AvatarRenderState state, PoseStack poses, SubmitNodeCollector collector) {
            poses.pushPose();
            poses.translate(x, y, z);
            MonsterRig.rotate(poses, rx, ry, rz);
            poses.translate(0, -elbow, 0);
            poses.rotate(Axis.XP.rotation(bend));
            poses.translate(0, elbow, 0);
            // Match vanilla item orientation, then place the grip on the forearm.
            poses.rotate(Axis.XP.rotationDegrees(-90));
            // The grip sits 1/16 toward the item's side, mirrored for the left hand.
            poses.translate(left ? -1 / 16f : 1 / 16f, .125f, -.625f);
            item.submit(poses, collector, state.lightCoords,
                    LivingEntityRenderer.getOverlayCoords(state, 0), state.outlineColor);
            poses.popPose();
        }
    }
}
