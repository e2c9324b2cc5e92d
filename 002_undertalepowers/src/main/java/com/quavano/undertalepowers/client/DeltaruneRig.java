/*
 * Builds the named model parts and held-item hands that reshape a player into a role's character
 * for one render frame. capture reads the render state and the cast pose stored on it, adds idle
 * motion from DeltaruneMotion.rest and walking from LivingMotion, and places the body, head, limbs
 * and role-specific extras such as capes, tails, wings and proxy weapons. Each part goes through
 * MonsterRig.add or MonsterRig.joint with a position, Euler rotation, scale and glow flag. The
 * result is an unmodifiable MonsterRig.Frame, or null for states the rig does not draw, so callers
 * must handle null.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossAbilities;
import com.quavano.undertalepowers.DeltaruneKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Deltarune character silhouette layered over the shared named-part rig. */
final class DeltaruneRig {
    private static float sin(float a) { return (float) Math.sin(a); }
    /**
     * Shorthand that forwards every argument to MonsterRig.add unchanged.
     */
    private static void add(List<MonsterRig.Part> parts, AbstractClientPlayer p, String name, float x, float y, float z, float rx, float ry, float rz, float scale, boolean glow) {
        MonsterRig.add(parts, p, name, x, y, z, rx, ry, rz, scale, glow);
    }

    static MonsterRig.Frame capture(AbstractClientPlayer p, AvatarRenderState state, float partial, int role) {
        // Spectating, riding, elytra flight, swimming and sleeping all give null instead of a
        // frame, as do roles without a DeltaruneKit.
        if (state.isSpectator || state.isPassenger || state.isFallFlying || state.isVisuallySwimming || p.isSleeping()) return null;
        DeltaruneKit kit = DeltaruneKit.of(role);
        if (kit == null) return null;
        // Prefix for every role-specific part name, e.g. the body part is K + "_body".
        String K = "monster_" + kit.key();
        float age = state.ageInTicks;
        // Walk speed is capped at 1 so that arm and leg swing never exceed their full amplitude.
        float walk = Math.min(1f, state.walkAnimationSpeed);
        float swing = state.walkAnimationPos * 0.7f;
        // The cast pose comes from the render state; its weight c blends each limb between idle
        // and cast below.
        SansPose pose = ((SansRenderState) state).undertalePowers$getPose();
        EncounterMotion.Rest rest = DeltaruneMotion.rest(role, age, p.getId());
        float c = pose.weight();
        float bob = rest.lift();
        // main is -1 for left-handed players and mirrors the active arm's y and z, the lean and
        // the sideways shift.
        float main = ((SansRenderState) state).undertalePowers$isLeftHanded() ? -1 : 1;
        // Per-role anchor heights; role 27 sits lowest, with shoulders at 1.2 and hips at .52.
        float torsoY = role == 26 ? 1.00f : role == 33 ? 1.00f : role == 35 ? 0.95f : role == 27 ? 0.90f : 1.03f;
        float headY = role == 27 ? 1.58f : role == 31 ? 1.73f : role == 33 ? 1.73f : role == 32 ? 1.68f : 1.65f;
        float shoulderY = role == 27 ? 1.2f : 1.42f;
        float hipY = role == 27 ? .52f : .68f;
        float shoulderX = role == 26 ? .47f : role == 29 ? .43f : role == 33 ? .44f : role == 32 ? .36f : .3f;
        // Pitch is clamped to ±65 degrees and yaw to ±75 before conversion to radians, e.g. xRot
        // 90 becomes -65 * π/180 ≈ -1.13 before the pose and rest offsets.
        float head = -Math.clamp(state.xRot, -65, 65) * (float) Math.PI / 180f - pose.headX() + rest.headPitch();
        float yaw = -Math.clamp(state.yRot, -75, 75) * (float) Math.PI / 180f + rest.headYaw();
        float roll = pose.headZ() * main + rest.headRoll();
        // A blink takes precedence over the cast face, which shows once the cast weight passes
        // 0.2.
        String face = LivingMotion.blink(role, age, p.getId()) ? "_blink" : c > .2f ? "_cast" : "";

        List<MonsterRig.Part> parts = new ArrayList<>();
        List<MonsterRig.Hand> hands = new ArrayList<>();
        add(parts, p, K + "_body", 0, torsoY + bob, 0, rest.pitch(), rest.turn(), rest.roll(), 1, false);
        // Role 27's head rides a spring that stills as c nears 1: at c = 1 it sits at .07, and
        // dr_spring, drawn .35 below the head, scales to 1 + 2 * .07 = 1.14.
        float spring = role == 27 ? .07f + .06f * sin(age * .19f) * (1 - c) : 0;
        add(parts, p, K + "_head" + face, 0, headY + bob + spring, 0, head, yaw, roll, 1, false);
        if (role == 27) add(parts, p, "dr_spring", 0, headY - .35f + bob, 0, 0, 0, 0, 1 + spring * 2, false);
        if (role == 26 || role == 27 || role == 31 || role == 32 || role == 35) {
            add(parts, p, K + "_cape", 0, torsoY + .18f + bob, .15f, .04f + walk * .15f, 0,
                    rest.tail() * .12f + pose.bodyZ() * .25f, 1, false);
        }
        // Role 35 gets a tail in place of the loop below, so it has no arms, legs, held items or
        // proxy weapons.
        if (role == 35) {
            add(parts, p, K + "_tail", 0, .66f + bob, .02f, rest.tail() * .3f, 0, pose.bodyZ() + rest.roll(), 1, false);
        } else {
            // Runs once per side, -1 for left then 1 for right; the side equal to main is the
            // active one and takes the pose's main-arm values.
            for (int side : new int[]{-1, 1}) {
                boolean active = side == main;
                String hand = side < 0 ? "left" : "right";
                // Arm pitch blends the cast pose by c with walking swing and a small idle drift;
                // at c = 0 only the swing and drift remain.
                float x = -(active ? pose.armX() : pose.otherX()) * c + side * sin(swing) * walk * .5f + .045f * sin(age * .08f + side);
                float y = active ? -pose.armY() * main * c : 0;
                // At rest the arms splay sideways by role, .45 for role 30, .3 for role 29 and .07
                // otherwise, and this fades as c rises.
                float z = (active ? pose.armZ() : pose.otherZ()) * main * c + side * (role == 30 ? .45f : role == 29 ? .3f : .07f) * (1 - c);
                // The elbow bends from about .16 at rest to about .76 at full cast.
                float elbow = .16f + .6f * c + .06f * sin(age * .1f + side);
                float px = side * shoulderX, py = shoulderY + bob;
                add(parts, p, K + "_upperarm_" + hand, px, py, 0, x, y, z, 1, false);
                // The forearm shares the shoulder pivot and arm angles and takes the elbow and
                // .27, the same pair later passed to LivingMotion.palm and MonsterRig.Hand.
                MonsterRig.joint(parts, p, K + "_forearm_" + hand, px, py, 0, x, y, z, 1, false, .27f, elbow);

                LivingMotion.Step step = LivingMotion.step(role, side, swing, walk, p.isSprinting(), !p.onGround(), (float) p.getDeltaMovement().y, c);
                // The pose's leg values are taken off the walking swing: legX for the active side,
                // otherLegX for the other.
                float legSwing = step.swing() - (active ? pose.legX() : pose.otherLegX());
                // Crouching adds .35 to the knee bend, and the shin receives that bend negated.
                float kneeBend = step.knee() + (state.isCrouching ? .35f : 0);
                add(parts, p, K + "_thigh", side * (role == 26 ? .24f : .16f), hipY, 0, legSwing, 0, side * pose.stance() * .04f, 1, false);
                MonsterRig.joint(parts, p, K + "_shin", side * (role == 26 ? .24f : .16f), hipY, 0,
                        legSwing, 0, side * pose.stance() * .04f, 1, false, .27f, -kneeBend);

                ItemStack held = side < 0 ? state.leftHandItemStack : state.rightHandItemStack;
                // An empty hand or a control item counts as a proxy, so the role's own weapon is
                // drawn; any other item is rendered as itself.
                boolean proxy = held == null || held.isEmpty() || BossAbilities.isControl(held);
                LivingMotion.Point g = LivingMotion.palm(side, x, y, z, elbow, .27f);
                if (proxy) {
                    String weapon = role == 27 ? "scythe" : role == 28 ? "wineglass" : role == 29 ? "mech_fist"
                            : role == 30 ? "bigshot" : role == 31 ? "microphone" : role == 32 ? "void_sword"
                            : role == 33 ? "titan_palm" : role == 34 ? "hammer" : role == 36 ? "pink_staff" : null;
                    // Only the active hand carries the weapon, except roles 29 and 33, which draw
                    // one in both hands; role 26 maps to no weapon and draws none.
                    if (weapon != null && (active || role == 29 || role == 33)) {
                        // Composes shoulder yaw, pitch and roll with the elbow bend, then reads
                        // the result back as YXZ Euler angles so the weapon follows the forearm's
                        // orientation.
                        Quaternionf q = new Quaternionf().rotateY(y).rotateX(x).rotateZ(z).rotateX(elbow);
                        Vector3f euler = q.getEulerAnglesYXZ(new Vector3f());
                        // The weapon sits at the palm point g relative to the shoulder; role 30's
                        // weapon glows, and roles 29 and 34 are scaled to 1.25 and 1.2.
                        add(parts, p, "dr_" + weapon, px + g.x(), py + g.y(), g.z(),
                                euler.x, euler.y, euler.z, role == 29 ? 1.25f : role == 34 ? 1.2f : 1, role == 30);
                    }
                } else {
                    ItemStackRenderState item = new ItemStackRenderState();
                    // Resolves the held item's third-person model for the matching hand, then
                    // stores it with the shoulder pivot, arm angles and elbow for drawing later.
                    Minecraft.getInstance().getItemModelResolver().updateForLiving(item, held,
                            side < 0 ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, p);
                    hands.add(new MonsterRig.Hand(item, px, py, 0, x, y, z, side < 0, .27f, elbow));
                }
                if (role == 30 || role == 33) {
                    // The left wing is turned by π to mirror the right, and both open by the wing
                    // value from EntranceVisuals.motion.
                    add(parts, p, K + "_wing", side * .08f, torsoY + .33f + bob, .13f, 0,
                            (side < 0 ? (float) Math.PI : 0) + side * EntranceVisuals.motion(p.getGameProfile().name(), partial).wing() * 1.25f,
                            side * (.08f + rest.tail() * .2f), role == 33 ? 1.05f : 1, role == 30);
                }
                if (role == 30) {
                    // Role 30 adds two glowing wires per side, the second .2 further out and .12
                    // lower than the first.
                    for (int i = 0; i < 2; i++) add(parts, p, "dr_wire", side * (.2f + i * .2f), shoulderY + bob - i * .12f, .06f, 0, 0, side * (.04f + sin(age * .06f + i) * .04f), 1.4f, true);
                }
            }
        }
        if (role == 27 || role == 36) {
            add(parts, p, K + "_tail", 0, .72f + bob, .16f, -.15f, 0,
                    rest.tail() + c * .12f * sin(age * .25f), 1, false);
        }
        if (role == 36) add(parts, p, K + "_skirt", 0, .77f + bob, 0, .04f + walk * .09f, 0,
                -pose.bodyZ() * .35f + rest.roll(), 1, false);
        // Both lists are made unmodifiable with List.copyOf. Pose shift, lift and depth are
        // divided by 16, crouch is passed as 1 or 0, and torsoY is given again as the last value.
        return new MonsterRig.Frame(List.copyOf(parts), List.copyOf(hands), state.scale, state.bodyRot,
                -pose.shiftX() * main / 16 + rest.sway(), pose.leanZ() * main, state.isCrouching ? 1 : 0,
                pose.rootY() / 16, pose.rootZ() / 16, -pose.bodyX(), -pose.bodyY() * main, pose.bodyZ() * main, torsoY);
    }
}
