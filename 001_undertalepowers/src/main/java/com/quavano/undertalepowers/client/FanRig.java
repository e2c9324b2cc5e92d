/*
 * Builds one MonsterRig.Frame per render call that swaps the player avatar for a jointed fan-boss
 * body chosen by role. capture first reads the role's kit, the visual phase and the remaining
 * transition ticks. NPC names take these from NpcAvatars and all other names from FanVisuals.
 * During a transition it overrides the pose and the joint angles, then lays out the parts; roles
 * 48 and 49 branch to knight instead. Every piece goes into a shared parts list through add, fixed
 * rewrites the last part added, and held moves a real held item into the hands list. frame copies
 * both lists into the finished frame.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossAbilities;
import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.FanRouteSequence;
import com.quavano.undertalepowers.LastBreathSequence;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Composite fan-boss avatars: humanoid silhouette, articulation and signature props. */
final class FanRig {
    private FanRig() {
    }

    /**
     * Returns null when the role has no kit or the avatar is spectating, riding, gliding, swimming
     * or sleeping. Otherwise it returns a frame built from the interpolated pose.
     */
    static MonsterRig.Frame capture(AbstractClientPlayer player, AvatarRenderState state,
            float partialTicks, int role) {
        FanKit kit = FanKit.of(role);
        if (kit == null || state.isSpectator || state.isPassenger || state.isFallFlying
                || state.isVisuallySwimming || player.isSleeping()) {
            return null;
        }
        String name = player.getGameProfile().name();
        int phase = FanVisuals.phase(name);
        SansPose pose = ((SansRenderState) state).undertalePowers$getPose();
        boolean npc = NpcAvatars.contains(name);
        // A count of zero means no transition is playing.
        int remaining = npc ? NpcAvatars.transitionRemaining(name)
                : FanVisuals.remaining(name);
        FanMotion.Articulation joints = joints(name, role, partialTicks);
        // transitionAge is the number of ticks since the transition began: duration minus
        // remaining plus the partial tick. With a 60-tick duration, 45 remaining and a partial
        // tick of 0.5, it is 15.5. The value -1 marks that no transition is playing. Role 47 uses
        // the phase-dependent LastBreathSequence length.
        float transitionAge = remaining > 0
                ? (role == 47
                ? LastBreathSequence.duration(phase)
                : FanRouteSequence.duration(role)) - remaining + partialTicks : -1.0F;
        if (remaining > 0) {
            // spatial is the transition progress clamped to 0..1. With the same numbers it is 1 −
            // 44.5/60 ≈ 0.258.
            float spatial = Math.clamp(1.0F - (remaining - partialTicks)
                            / (role == 47
                            ? LastBreathSequence.duration(phase)
                            : (float) FanRouteSequence.duration(role)),
                    0.0F, 1.0F);
            // The transition pose replaces the sampled pose, so any cast pose is ignored while a
            // transition plays.
            pose = FanMotion.transition(role, phase, spatial);
        }
        // During a role 47 transition, the ability joints are replaced by values driven by the
        // moment's brace, collapse, hands and rise curves.
        if (role == 47 && remaining > 0) {
            LastBreathSequence.Moment moment =
                    LastBreathSequence.moment(phase, transitionAge);
            joints = new FanMotion.Articulation(
                    0.2F + 0.9F * moment.brace(),
                    0.3F + 0.8F * moment.collapse(), 0.2F * moment.brace(),
                    -0.1F * moment.hands(), 0.0F, 0.1F * moment.rise());
        }
        // This block runs after the role 47 block, so when both apply the route-driven joints are
        // the ones kept.
        if (FanRouteSequence.supports(role) && remaining > 0) {
            FanRouteSequence.Moment moment = FanRouteSequence.moment(role, phase, transitionAge);
            joints = new FanMotion.Articulation(
                    0.25F + 0.9F * moment.gather(),
                    0.2F + 0.8F * moment.gather(), 0.2F * moment.burst(),
                    -0.2F * moment.burst(),
                    0.6F * moment.gather() + 0.3F * moment.burst(), 0.2F * moment.fold());
        }
        // knight looks up the name, countdown and phase again itself, but it uses the pose and
        // joints already overridden above.
        if (role == 48 || role == 49) {
            return knight(player, state, pose, role, phase, joints, partialTicks);
        }
        boolean sans = role == 47;
        boolean papyrus = role == 51;
        boolean left = player.getMainArm() == HumanoidArm.LEFT;
        float ticks = state.ageInTicks;
        // cast is the pose weight that blends each posed limb angle. At zero the arms keep only
        // the walk swing.
        float cast = pose.weight();
        // walk swings between −1 and 1, scaled by walk speed capped at 1. idle is a vertical bob
        // of at most 0.008.
        float walk = (float) Math.sin(state.walkAnimationPos * 0.65F)
                * Math.min(1.0F, state.walkAnimationSpeed);
        float idle = (float) Math.sin(ticks * 0.055D) * 0.008F;

        // Anchor heights and half-widths differ per silhouette: papyrus is tallest, sans shortest,
        // and the other roles fall in between.
        float shoulderY = papyrus ? 1.45F : sans ? 1.05F : 1.21F;
        float eyeY = papyrus ? 1.83F : sans ? 1.35F : 1.48F;
        float waistY = papyrus ? 1.10F : sans ? 0.78F : 0.90F;
        float hipY = papyrus ? 0.84F : sans ? 0.51F : 0.57F;
        float torsoX = papyrus ? 0.36F : sans ? 0.37F : 0.30F;
        float torsoZ = papyrus ? 0.32F : 0.23F;
        float legX = papyrus ? 0.40F : 0.25F;
        // During a transition the model set shown follows the sequence's visiblePhase at the
        // current age rather than the target phase, so the models swap partway through.
        int visiblePhase = sans && remaining > 0
                ? LastBreathSequence.visiblePhase(phase, transitionAge)
                : FanRouteSequence.supports(role) && remaining > 0
                ? FanRouteSequence.visiblePhase(role, phase, transitionAge)
                : phase;
        // Part names follow the pattern fanrig_<kit key>_<phase>_<part>, for example "_body" or
        // "_head_blink".
        String model = "fanrig_" + kit.key() + "_" + visiblePhase;
        List<MonsterRig.Part> parts = new ArrayList<>();
        List<MonsterRig.Hand> hands = new ArrayList<>();
        // Blink wins over cast; the cast face shows once the pose weight exceeds 0.20.
        String face = LivingMotion.blink(role, ticks, player.getId()) ? "_blink"
                : cast > 0.20D ? "_cast" : "";
        if (sans && remaining > 0) {
            LastBreathSequence.Moment m =
                    LastBreathSequence.moment(phase, transitionAge);
            // Once the Last Breath collapse curve passes 0.5, the eyes are forced shut.
            if (m.collapse() > 0.5F) {
                face = "_blink";
            }
        }

        add(parts, player, model + "_body", 0, waistY + idle, 0, 0, 0, 0, 1, false);
        // Head pitch and yaw convert the render state's degrees to radians with the sign flipped.
        // Sans in phase 2 adds a small roll jitter.
        add(parts, player, model + "_head" + face, 0, eyeY + idle, 0,
                -state.xRot * Mth.PI / 180.0F - pose.headX(),
                -state.yRot * Mth.PI / 180.0F,
                pose.headZ() + (sans && phase == 2 ? (float) Math.sin(ticks * 0.27D) * 0.018F : 0), 1.0F, false);
        // Cape pitch adds a slow sway, a forward lift that grows with walk speed, and the cloth
        // joint.
        add(parts, player, model + "_cape", 0, waistY + idle, 0.10F,
                0.07F + (float) Math.sin(ticks * 0.07D) * 0.035F
                        + state.walkAnimationSpeed * 0.09F + joints.cloth(),
                0, pose.bodyZ() * 0.18F, 1, false);
        if (sans) {
            add(parts, player, model + "_hood", 0, 1.09F + idle, 0.085F, 0.04F, 0, 0, 1, false);
        }
        if (papyrus) {
            add(parts, player, model + "_scarf", 0, 1.47F + idle, 0,
                    joints.cloth() * 0.70F, 0, pose.bodyZ() * 0.12F, 1, false);
        }

        // side −1 is the left side and +1 the right. main marks the player's main arm, so for
        // left-handed players the posed arm is the left one.
        for (int side : new int[]{-1, 1}) {
            boolean main = left ? side < 0 : side > 0;
            String suffix = side > 0 ? "right" : "left";
            float posed = main ? pose.armX() : pose.otherX();
            float lift = main ? -pose.armY() : 0.0F;
            float outward = main ? pose.armZ() : -pose.otherZ();
            // Arm pitch blends the posed angle by cast and adds a walk swing that is opposite on
            // each side. The lift term applies only to the main arm.
            float ax = -posed * cast + walk * side * 0.36F;
            float ay = lift * side * cast;
            float az = outward * side * cast;
            float elbow = main ? joints.elbow() : joints.otherElbow();
            // Sans rests his hands in his pockets. The pocket term is full at cast 0 and gone at
            // cast 1, adding up to 0.78 of elbow bend.
            if (sans) {
                float pocket = 1.0F - cast;
                ax += 0.14F * pocket;
                az -= side * 0.15F * pocket;
                elbow += 0.78F * pocket;
                // Outside a transition, in any phase above 0, the off arm is pinned in a fixed
                // hanging pose that ignores the cast blend.
                if (phase > 0 && !main && remaining == 0) {
                    ax = 0.78F;
                    az = -side * 0.30F;
                    elbow = 1.05F;
                }
            }
            add(parts, player, model + "_upperarm_" + suffix, side * torsoX, shoulderY + idle, 0, ax, ay, az, 1, false);
            // The forearm hangs from the same shoulder origin and angles, with torsoZ passed as
            // the segment length and elbow as the bend.
            MonsterRig.joint(parts, player, model + "_forearm_" + suffix, side * torsoX, shoulderY + idle, 0,
                    ax, ay, az, 1, false, torsoZ, elbow);
            // Legs swing opposite per side, with a shorter stride for sans. The shin bends only
            // when the thigh swings forward (leg > 0), by 0.04 plus 0.48 per radian.
            float leg = walk * side * (sans ? 0.32F : 0.49F) - (side > 0 ? pose.legX() : pose.otherLegX()) * cast;
            add(parts, player, model + "_thigh", side * (papyrus ? 0.14F : sans ? 0.17F : 0.145F),
                    hipY + idle, 0, leg, 0, side * 0.025F, 1, false);
            MonsterRig.joint(parts, player, model + "_shin", side * (papyrus ? 0.14F : sans ? 0.17F : 0.145F),
                    hipY + idle, 0, leg, 0, side * 0.025F, 1, false, legX, 0.04F + Math.max(0, leg) * 0.48F);

            // A real held item takes that hand, so the signature props below are skipped for that
            // side.
            if (held(player, state, hands, side, torsoX, shoulderY + idle, ax, ay, az, torsoZ, elbow)) {
                continue;
            }
            // Sans in phase 1 holds a bone in the main hand. It is hidden for the first 24 ticks
            // of a transition and drawn at 1.35 instead of 1.05 while the transition lasts.
            if (main && sans && phase == 1 && (remaining == 0 || transitionAge > 24.0F)) {
                // palm gives the hand position relative to the shoulder from the arm angles, the
                // elbow bend and the segment length.
                LivingMotion.Point contact = LivingMotion.palm(side, ax, ay, az, elbow, torsoZ);
                add(parts, player, "fan_bone_white", side * torsoX + contact.x(),
                        shoulderY + idle + contact.y(), contact.z(), ax - Mth.HALF_PI, ay, az,
                        remaining > 0 ? 1.35F : 1.05F, false);
            }
            // The other humanoid roles hold a blue bone (papyrus) or a red knife (the rest),
            // turned a quarter turn from the arm pitch.
            if (main && !sans) {
                String prop = papyrus ? "bone_blue" : "knife_red";
                LivingMotion.Point contact = LivingMotion.palm(side, ax, ay, az, elbow, torsoZ);
                add(parts, player, "fan_" + prop, side * torsoX + contact.x(),
                        shoulderY + idle + contact.y(), contact.z(),
                        ax + (papyrus ? -Mth.HALF_PI : Mth.HALF_PI), ay,
                        az + (main ? joints.wrist() : joints.otherWrist()), papyrus ? 1.60F : 0.70F, papyrus);
            }
        }
        // The slash effect shows only for transition ages from 5 up to, but not including, 14.
        if (sans && phase == 1 && remaining > 0
                && transitionAge >= 5.0F && transitionAge < 14.0F) {
            add(parts, player, "fan_transition_slash", 0, 1.03F, -0.36F,
                    0, 0, 0, 0.85F, true);
        }
        // m is also computed when no transition plays, with an age of -1. Its values are read only
        // when remaining > 0.
        if (sans && phase == 2) {
            LastBreathSequence.Moment m =
                    LastBreathSequence.moment(phase, transitionAge);
            float presence = remaining > 0 ? m.gaster() : 1.0F;
            // The figure hovers about 2 blocks up and sinks by up to 0.40 as presence fades. It
            // follows the pose root offset, converted from sixteenths.
            float ghostY = 2.0F + (float) Math.sin(ticks * 0.055D) * 0.035F
                    - (1.0F - presence) * 0.40F - pose.rootY() / 16.0F;
            String ghast = "fanrig_lastbreath_2";
            if (presence > 0.0F) {
                // Presence is passed as the scale, so the figure grows in as the sequence brings
                // it in.
                fixed(parts, player, ghast + "_gaster_body", 0, ghostY, 0.42F,
                        0, 0, 0, presence, true);
                fixed(parts, player, ghast + "_gaster_head", 0, ghostY + 0.51F, 0.41F,
                        0.025F * (float) Math.sin(ticks * 0.04D), 0,
                        0.035F * (float) Math.sin(ticks * 0.045D), presence, true);
                for (int side : new int[]{-1, 1}) {
                    float posed = remaining > 0 ? m.hands() * 0.55F : 0.0F;
                    fixed(parts, player, ghast + "_gaster_arm",
                            side * 0.34F, ghostY + 0.05F, 0.40F,
                            -0.15F - posed, 0, -side * 0.12F, presence, true);
                }
            }
            if (remaining > 0 && m.hands() > 0.0F) {
                float hand = m.hands();
                // The rift and the two hands scale with the hands curve. The hands rise from 0.25
                // toward 1.05 and draw inward as rise grows.
                fixed(parts, player, "fan_void_rift", 0, 1.25F - pose.rootY() / 16.0F, 0.64F,
                        0, 0, 0, hand, true);
                for (int side : new int[]{-1, 1}) {
                    fixed(parts, player, "fan_hand_white",
                            side * (0.65F - 0.20F * m.rise()),
                            0.25F + hand * 0.80F - pose.rootY() / 16.0F, -0.10F,
                            -0.25F, 0, -side * 0.30F, hand * 0.70F, true);
                }
            }
            float eyes = remaining > 0 ? m.eye() : 1.0F;
            if (eyes > 0.0F) {
                // The eye alternates blue and orange every 12 ticks of a 24-tick cycle, sitting at
                // x −0.13 and scaled by eyes.
                String eye = ticks % 24.0F < 12.0F ? "fan_eye_blue" : "fan_eye_orange";
                add(parts, player, eye, -0.13F, eyeY + 0.045F, -0.314F,
                        0, 0, 0, 0.07F * eyes, true);
            }
        }
        // Role 50 transitions add route effects on top of the body.
        if (role == 50 && remaining > 0) {
            RouteFanEffects.add(parts, player, role, phase, transitionAge);
        }
        // Sans in phase 1 or 2 has 0.10 subtracted from body pitch through wounded; there is no
        // hover.
        return frame(parts, hands, state, pose, waistY, left,
                sans && phase > 0 ? 0.10F : 0.0F, 0.0F);
    }

    /**
     * Builds the knight silhouettes for roles 48 and 49. Blades, veils and echo copies take the
     * place of the humanoid props. Role 49 passes true as the final add flag for the body, cape
     * and limbs, and role 48 passes false.
     */
    private static MonsterRig.Frame knight(AbstractClientPlayer player, AvatarRenderState state,
            SansPose pose, int role, int phase, FanMotion.Articulation joints,
            float partialTicks) {
        String name = player.getGameProfile().name();
        boolean npc = NpcAvatars.contains(name);
        int remaining = npc ? NpcAvatars.transitionRemaining(name)
                : FanVisuals.remaining(name);
        // Only the route sequence is consulted here, because knights never take the role 47 path.
        float routeAge = remaining > 0
                ? FanRouteSequence.duration(role) - remaining + partialTicks : -1.0F;
        int visiblePhase = remaining > 0 ? FanRouteSequence.visiblePhase(role, phase, routeAge) : phase;
        // FanKit.of(role) is non-null here because capture already returned early on a null kit.
        String model = "fanrig_" + FanKit.of(role).key() + "_" + visiblePhase;
        float ticks = state.ageInTicks;
        float cast = pose.weight();
        // This idle bob is larger (0.055) and moves the body, head, arms and veils together.
        float idle = 0.055F * (float) Math.sin(ticks * 0.05F);
        float body = 1.05F;
        float eye = 1.59F;
        boolean left = player.getMainArm() == HumanoidArm.LEFT;
        List<MonsterRig.Part> parts = new ArrayList<>();
        List<MonsterRig.Hand> hands = new ArrayList<>();
        String face = LivingMotion.blink(role, ticks, player.getId()) ? "_blink" : cast > 0.20D ? "_cast" : "";
        add(parts, player, model + "_body", 0, body + idle, 0,
                pose.bodyX() * 0.12F, 0, 0, 1, role == 49);
        add(parts, player, model + "_head" + face, 0, eye + idle, -0.02F,
                -state.xRot * Mth.PI / 240.0F - pose.headX(), -state.yRot * Mth.PI / 240.0F, pose.headZ(),
                1, true);
        // The jaw opens with the jaw joint plus a slow wobble. It follows the head yaw but only
        // half the head roll.
        add(parts, player, model + "_jaw", 0, eye + idle - 0.12F, 0.03F,
                -0.10F - joints.jaw() * 0.65F - 0.025F * (float) Math.sin(ticks * 0.08D), -state.yRot * Mth.PI / 240.0F,
                pose.headZ() * 0.5F, 1, true);
        add(parts, player, model + "_cape", 0, body + idle, 0.13F,
                0.07F + 0.06F * (float) Math.sin(ticks * 0.055D) + joints.cloth(), 0, pose.bodyZ() * 0.25F, 1,
                role == 49);
        for (int side : new int[]{-1, 1}) {
            boolean main = left ? side < 0 : side > 0;
            String suffix = side > 0 ? "right" : "left";
            float posed = main ? pose.armX() : pose.otherX();
            // Knight arms rest slightly forward and outward and take only 75% of the posed pitch
            // and 60% of the posed spread.
            float ax = 0.12F - posed * cast * 0.75F;
            float ay = main ? -pose.armY() * side * cast : 0;
            float az = -side * (0.12F + cast * 0.20F)
                    + (main ? pose.armZ() : -pose.otherZ()) * side * cast * 0.60F;
            float shoulder = 1.27F + idle;
            float elbow = main ? joints.elbow() : joints.otherElbow();
            float armLength = 0.48F;
            add(parts, player, model + "_upperarm_" + suffix, side * armLength, shoulder, 0,
                    ax, ay, az, 1, role == 49);
            MonsterRig.joint(parts, player, model + "_forearm_" + suffix, side * armLength, shoulder, 0,
                    ax, ay, az, 1, role == 49, 0.26F, elbow);
            // With no held item, each hand gets a blade. The main blade is larger and set higher,
            // the off-hand blade lower, and cast adds up to 0.16 to the scale.
            if (!held(player, state, hands, side, armLength, shoulder, ax, ay, az, 0.26F, elbow)) {
                LivingMotion.Point blade = LivingMotion.palm(side, ax, ay, az, elbow, 0.26F);
                add(parts, player, role == 48 ? "fan_knight_blade_violet" : "fan_knight_blade_kaizo",
                        side * armLength + blade.x(), shoulder + blade.y() + (main ? 0.04F : -0.13F), blade.z(),
                        ax * 0.22F, -Mth.HALF_PI + side * 0.05F + ay, az * 0.18F + (main ? joints.wrist() : joints.otherWrist()),
                        (main ? 1.45F : 1.12F) + cast * 0.16F, true);
            }
            // Three veil strips per side fan outward, each one further back and angled more as
            // cast rises.
            for (int i = 0; i < 3; i++) {
                add(parts, player, model + "_veil_" + i, side * (0.10F + i * 0.11F), body + idle,
                        0.11F + i * 0.05F, 0.02F + (float) Math.sin(ticks * 0.045D + i) * 0.045F,
                        side * (0.07F + cast * 0.20F), -side * (0.05F + cast * (0.18F + i * 0.08F)), 1,
                        role == 49);
            }
        }
        // Echo copies trail behind the head: 3 normally or 5 past phase 0. Each sits 0.19 further
        // back and is 0.045 smaller.
        for (int i = 0; i < (phase > 0 ? 5 : 3); i++) {
            add(parts, player, model + "_echo", 0.025F * (float) Math.sin(ticks * 0.08D + i),
                    eye + idle + 0.015F * (float) Math.cos(ticks * 0.07D + i),
                    0.20F + i * 0.19F, 0.015F * (float) Math.sin(ticks * 0.09D + i),
                    0.018F * (float) Math.sin(ticks * 0.06D + i), 0.018F * (float) Math.sin(ticks * 0.10D + i),
                    1.0F - i * 0.045F, true);
        }
        if (remaining > 0) {
            RouteFanEffects.add(parts, player, role, phase, routeAge);
        }
        // Knights get no wounded tilt but hover 0.07 higher.
        return frame(parts, hands, state, pose, body, left, 0.0F, 0.07F);
    }

    /**
     * Joint angles come from the active ability and its progress, read from NpcAvatars for NPC
     * names and from BossAnimations otherwise. capture may replace them during a transition.
     */
    private static FanMotion.Articulation joints(String name, int role, float partial) {
        boolean npc = NpcAvatars.contains(name);
        int ability = npc ? NpcAvatars.castAbility(name) : BossAnimations.activeAbility(name, role);
        float progress = npc ? NpcAvatars.castProgress(name, partial)
                : BossAnimations.progress(name, role, partial);
        return FanMotion.joints(role, ability, progress);
    }

    /**
     * Returns false for an empty hand or a control item, which leaves the hand free for props.
     * Otherwise it resolves the item model for the matching third-person hand and records it with
     * the arm angles, with x mirrored by side.
     */
    private static boolean held(AbstractClientPlayer player, AvatarRenderState state, List<MonsterRig.Hand> hands,
            int side, float x, float y, float ax, float ay, float az, float armLength, float elbow) {
        ItemStack held = side > 0 ? state.rightHandItemStack : state.leftHandItemStack;
        if (held == null || held.isEmpty() || BossAbilities.isControl(held)) {
            return false;
        }
        ItemStackRenderState item = new ItemStackRenderState();
        ItemDisplayContext context = side > 0 ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        Minecraft.getInstance().getItemModelResolver().updateForLiving(item, held, context, player);
        hands.add(new MonsterRig.Hand(item, side * x, y, 0.0F, ax, ay, az, side < 0, armLength, elbow));
        return true;
    }

    /**
     * The pose's shift and root offsets are in sixteenths and are divided by 16. Crouching becomes
     * 1 or 0. Body yaw is negated for left-handed players so that poses mirror.
     */
    private static MonsterRig.Frame frame(List<MonsterRig.Part> parts, List<MonsterRig.Hand> hands, AvatarRenderState state,
            SansPose pose, float waist, boolean left, float wounded, float hover) {
        return new MonsterRig.Frame(List.copyOf(parts), List.copyOf(hands), state.scale, state.bodyRot,
                -pose.shiftX() / 16.0F, pose.leanZ(), state.isCrouching ? 1.0F : 0.0F,
                pose.rootY() / 16.0F + hover, pose.rootZ() / 16.0F,
                -pose.bodyX() - wounded, -pose.bodyY() * (left ? -1 : 1), pose.bodyZ(), waist);
    }

    /**
     * Adds a part, then replaces it with a copy whose field after lit is forced to false; all
     * other fields are kept.
     */
    private static void fixed(List<MonsterRig.Part> parts, AbstractClientPlayer player, String model,
            float x, float y, float z, float pitch, float yaw, float roll, float scale, boolean self) {
        add(parts, player, model, x, y, z, pitch, yaw, roll, scale, self);
        int index = parts.size() - 1;
        MonsterRig.Part part = parts.get(index);
        parts.set(index, new MonsterRig.Part(part.item(), part.model(), part.x(), part.y(), part.z(),
                part.rx(), part.ry(), part.rz(), part.scale(), part.lit(), false, part.pivot(), part.bend()));
    }

    private static void add(List<MonsterRig.Part> parts, AbstractClientPlayer player, String model, float x, float y, float z,
            float pitch, float yaw, float roll, float scale, boolean self) {
        MonsterRig.add(parts, player, model, x, y, z, pitch, yaw, roll, scale, self);
    }

}
