/*
 * Builds, on each call, a list of posed model parts and held-item hands that draw a monster in
 * place of a player, and packs them into a MonsterRig.Frame. capture reads the render state, the
 * SansPose stored on it, idle motion from EncounterMotion and ability progress from
 * BossAnimations. From these it derives head angles, walk phase and an attack weight, then picks a
 * hand-built layout by monster number, with humanoid as the fallback. Every part goes through add,
 * shape, attached or drip, which all append to one shared list in order; capture returns null for
 * states it does not pose.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossAbilities;
import com.quavano.undertalepowers.BossKit;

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

public final class EncounterRig {
    private EncounterRig() {
    }

    private static float sin(float value) {
        return (float)Math.sin(value);
    }

    /**
     * Uses one uniform scale. Model names ending in "_stand" are passed upper=false; for all
     * others, shape combines true with the upper flag that MonsterRig.add set.
     */
    private static void add(List<MonsterRig.Part> parts, AbstractClientPlayer player, String model, float x, float y, float z, float xRot, float yRot, float zRot,
            float scale) {
        shape(parts, player, model, x, y, z, xRot, yRot, zRot, scale, scale, scale, !model.endsWith("_stand"));
    }

    // Adds a part, then replaces it with a copy carrying per-axis scale ratios relative to the horizontal scale.
    private static void shape(List<MonsterRig.Part> parts, AbstractClientPlayer player, String model, float x, float y, float z, float xRot, float yRot, float zRot,
            float horizontal, float vertical, float depth, boolean upper) {
        // This relies on MonsterRig.add appending exactly one part at the end of the list, because
        // removeLast takes that part back to reuse its item and lit flag. horizontal must be
        // non-zero, or the ratios below become infinite or NaN. With the drip sizes, for example,
        // the vertical ratio is 1.6/0.65 ≈ 2.46 and the depth ratio is 0.7/0.65 ≈ 1.08.
        MonsterRig.add(parts, player, model, x, y, z, xRot, yRot, zRot, horizontal, false);
        MonsterRig.Part old = parts.removeLast();
        parts.add(new MonsterRig.Part(old.item(), model, x, y, z, xRot, yRot, zRot, horizontal, old.lit(), upper && old.upper(),
                0.0F, 0.0F, vertical / horizontal, depth / horizontal));
    }

    /**
     * Places a child part at a point given in the parent's local frame. The local offset is
     * rotated by the parent angles in Z, X, Y order and then added to the anchor, and the child
     * angles are added to the parent angles. Example: with parent yaw π/2 and local (0, 0, -0.2),
     * rotateY gives an offset of (-0.2, 0, 0).
     */
    private static void attached(List<MonsterRig.Part> parts, AbstractClientPlayer player, String model, float x, float y, float z, float parentX, float parentY,
            float parentZ, float localX, float localY, float localZ, float xRot, float yRot, float zRot, float scale) {
        Vector3f offset = new Vector3f(localX, localY, localZ).rotateZ(parentZ).rotateX(parentX).rotateY(parentY);
        add(parts, player, model, x + offset.x, y + offset.y, z + offset.z, parentX + xRot, parentY + yRot, parentZ + zRot, scale);
    }

    /**
     * EncounterMotion.drip supplies each drop's vertical offset and size from age and index. The
     * drop is stretched 1.6 tall against 0.65 wide and 0.7 deep, and passed upper=true.
     */
    private static void drip(List<MonsterRig.Part> parts, AbstractClientPlayer player, String prefix, float x, float y, float z, float age, int index) {
        EncounterMotion.Drop motion = EncounterMotion.drip(age, index);
        shape(parts, player, prefix + "_drip", x, y + motion.offset(), z, 0.0F, 0.0F, 0.0F, motion.size() * 0.65F, motion.size() * 1.6F, motion.size() * 0.7F,
                true);
    }

    public static MonsterRig.Frame capture(AbstractClientPlayer player, AvatarRenderState render, float partial, int monster) {
        // Returns no frame while spectating, riding, gliding, swimming or sleeping.
        if (render.isSpectator || render.isPassenger || render.isFallFlying || render.isVisuallySwimming || player.isSleeping()) {
            return null;
        }
        String username = player.getGameProfile().name();
        String key = monster == 9 ? "mettatonneo" : BossKit.ofRole(monster).key();
        String model = "monster_" + key;
        // Requires the render state to also implement SansRenderState; otherwise the cast throws
        // ClassCastException.
        SansPose pose = ((SansRenderState)render).undertalePowers$getPose();
        float age = render.ageInTicks;
        float attack = pose.weight();
        // Phase is the walk position scaled by 0.7. Speed is capped at 1, so step stays within
        // [-1, 1].
        float phase = render.walkAnimationPos * 0.7F;
        float speed = Math.min(1.0F, render.walkAnimationSpeed);
        float step = sin(phase) * speed;
        // Idle motion is seeded with the entity id, so that players using the same monster do not
        // move in sync.
        EncounterMotion.Rest rest = EncounterMotion.rest(monster, age, player.getId());
        float lift = rest.lift();
        float breathe = rest.breath();
        // Look angles are clamped, negated and converted to radians. An xRot of 90 clamps to 65
        // and gives about -1.134 rad.
        float pitch = -Math.clamp(render.xRot, -65.0F, 65.0F) * (float)Math.PI / 180.0F;
        float yaw = -Math.clamp(render.yRot, -75.0F, 75.0F) * (float)Math.PI / 180.0F;
        float side = ((SansRenderState)render).undertalePowers$isLeftHanded() ? -1.0F : 1.0F;
        // A negative slot means no active ability. Otherwise, ability converts the progress
        // fraction into time along that slot's duration, and release is derived from it.
        int slot = BossAnimations.activeAbility(username, monster);
        float ability = 0.0F;
        float progress = BossAnimations.progress(username, monster, partial);
        if (slot >= 0) {
            ability = progress * BossKit.ofRole(monster).duration(slot);
        }
        float release = slot < 0 ? 0.0F : EncounterMotion.release(monster, slot, ability);
        // The head mixes 55% of look pitch, the pose head angle and the idle pitch. Attack damps
        // the idle part, so at attack 1 only 35% of it remains.
        float headX = pitch * 0.55F - pose.headX() + rest.headPitch() * (1.0F - attack * 0.65F);
        float headY = yaw * 0.6F + rest.headYaw() * (1.0F - attack * 0.7F);
        float tilt = pose.headZ() * side + rest.headRoll() * (1.0F - attack * 0.6F);
        // A blink takes priority over the cast face, and the cast face needs an attack weight
        // above 0.2.
        String face = LivingMotion.blink(monster, age, player.getId()) ? "_blink" : attack > 0.2F ? "_cast" : "";
        List<MonsterRig.Part> parts = new ArrayList<>();
        List<MonsterRig.Hand> hands = new ArrayList<>();

        if (monster == 13) {
            add(parts, player, model + "_stand", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
            shape(parts, player, model + "_body", 0.0F, 0.99F + lift, 0.0F, rest.pitch(),
                    0.07F * sin(age * 0.1F) + attack * 0.15F * sin(ability * 0.35F), rest.roll(), 1.0F, breathe, 1.0F, true);
            // Both mouth halves hang from the body pivot at 0.99 and share the body's pitch and
            // roll. The lower half drops and pushes forward as mouth grows, within 0.02 to 0.14
            // when jaw stays in [0, 1].
            attached(parts, player, model + "_mouth_upper", 0.0F, 0.99F, 0.0F, rest.pitch(), 0.0F, rest.roll(), 0.0F, -0.08F, -0.2F, 0.0F, 0.0F, 0.0F, 1.0F);
            float mouth = 0.02F + 0.12F * EncounterMotion.jaw(monster, age, attack, release);
            attached(parts, player, model + "_mouth_lower", 0.0F, 0.99F, 0.0F, rest.pitch(), 0.0F, rest.roll(), 0.0F, -0.15F - mouth, -0.205F,
                    -mouth * 0.4F, 0.0F, 0.0F, 1.0F);
            add(parts, player, model + "_head" + face, 0.025F * sin(age * 0.07F), 1.62F + lift, 0.0F, headX, headY, tilt, 1.0F);
        } else if (monster == 20) {
            shape(parts, player, model + "_body", 0.0F, 0.53F + lift, 0.08F, 0.0F, 0.0F, 0.025F * sin(age * 0.08F), 1.0F, breathe, 1.0F, true);
            // right is -1 or 1 to mirror each pair. Front and back paws are π out of phase, and
            // the side sign reverses the swing so the two sides alternate.
            for (int right : new int[]{-1, 1}) {
                for (int front = 0; front < 2; front++) {
                    float paw = sin(phase + (front == 0 ? 0.0F : (float)Math.PI)) * right * speed * 0.65F;
                    add(parts, player, model + "_paw", right * 0.2F, 0.26F, front == 0 ? -0.22F : 0.36F, paw - attack * 0.14F, 0.0F, right * attack * 0.06F, 1.0F);
                }
            }
            add(parts, player, model + "_head" + face, 0.0F, 0.88F + lift, -0.42F, headX, headY, tilt, 1.0F);
            add(parts, player, model + "_tail", 0.0F, 0.64F, 0.42F, -0.1F, 0.0F, rest.tail() + attack * 0.15F * sin(ability * 0.3F), 1.0F);
        } else if (monster == 21) {
            shape(parts, player, model + "_body", 0.0F, 0.94F + lift, 0.03F, 0.0F, 0.025F * sin(age * 0.09F), rest.roll(), 1.0F, breathe,
                    1.0F - 0.012F * sin(age * 0.11F), true);
            // Six paws are spaced 0.23 apart and centred on x=0: index 0 sits at -0.575 and index
            // 5 at 0.575. Each has its own walk phase offset of 0.85 per index.
            for (int index = 0; index < 6; index++) {
                float x = (index - 2.5F) * 0.23F;
                float pace = sin(phase + index * 0.85F) * speed * 0.28F;
                add(parts, player, model + "_paw", x, 0.38F + 0.02F * sin(age * 0.14F + index), -0.12F, pace - attack * 0.14F, 0.0F,
                        0.025F * sin(age * 0.11F + index), 1.0F);
            }
            float y = 1.51F + lift;
            add(parts, player, model + "_head" + face, 0.0F, y, -0.08F, headX, headY, tilt, 1.0F);
            // The opening breathes around 0.68 and widens with attack and release; the scale is
            // clamped to at least 0.35.
            float opening = 0.68F + 0.25F * sin(age * 0.15F) + attack * 0.2F * release;
            attached(parts, player, model + "_orifice", 0.0F, y, -0.08F, headX, headY, tilt, 0.0F, -0.025F, -0.266F, 0.0F, 0.0F, 0.0F,
                    Math.max(0.35F, opening));
            for (int index = 0; index < 5; index++) {
                // Five drops sit at x = -0.07 to 0.07 in steps of 0.035, just below the head.
                drip(parts, player, model, (index - 2) * 0.035F, y - 0.18F, -0.35F, age, index);
            }
            add(parts, player, model + "_tail", 0.0F, 1.0F, 0.3F, 0.0F, 0.0F, rest.tail() * 0.3F, 1.0F);
        } else if (monster == 22) {
            shape(parts, player, model + "_body", 0.0F, 1.14F + lift, 0.0F, 0.0F, rest.turn(), rest.roll(), 1.0F, breathe, 1.0F, true);
            for (int index = 0; index < 6; index++) {
                // Six faces are set 60° apart on an ellipse centred at y 1.16, with radius 0.38
                // across and 0.43 up, and the whole ring rocks slowly by up to 0.12 rad.
                float angle = index * (float)Math.PI / 3.0F + 0.12F * sin(age * 0.045F);
                float x = (float)Math.cos(angle) * 0.38F;
                float y = 1.16F + (float)Math.sin(angle) * 0.43F;
                // Multiplying a fast sine by a slow sine makes the jitter fade in and out, peaking
                // at 0.015.
                float flicker = 0.015F * sin(age * 0.43F + index) * sin(age * 0.013F + index);
                add(parts, player, model + "_face_" + index + face, x + flicker, y + lift + 0.018F * sin(age * 0.09F + index),
                        -0.14F - 0.025F * sin(age * 0.07F + index), headX * 0.4F, headY * 0.4F,
                        0.08F * sin(age * 0.06F + index) + attack * 0.06F * sin(ability * 0.35F + index), 1.0F);
            }
            for (int index = 0; index < 2; index++) {
                // Two bones share one position and are mirrored by a roll of ±0.4 with a shared
                // wobble.
                add(parts, player, model + "_bone", 0.0F, 0.72F + lift, -0.06F, 0.0F, 0.0F, (index == 0 ? 0.4F : -0.4F) + 0.05F * sin(age * 0.06F), 1.0F);
            }
            for (int index = 0; index < 4; index++) {
                add(parts, player, model + "_tendril", (index - 1.5F) * 0.12F, 0.66F + lift, 0.04F, 0.12F * sin(age * 0.08F + index), 0.0F,
                        0.08F * sin(age * 0.06F + index), 1.0F);
            }
        } else if (monster == 23) {
            shape(parts, player, model + "_body", 0.0F, 1.1F + lift, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, breathe, 1.0F, true);
            float y = 1.69F + lift;
            float jaw = 0.025F + 0.15F * EncounterMotion.jaw(monster, age, attack, release);
            add(parts, player, model + "_head" + face, 0.0F, y, 0.0F, headX, headY, tilt, 1.0F);
            attached(parts, player, model + "_jaw_upper", 0.0F, y, 0.0F, headX, headY, tilt, 0.0F, 0.08F + jaw, -0.21F, -jaw * 0.3F, 0.0F, 0.0F, 1.0F);
            attached(parts, player, model + "_jaw_lower", 0.0F, y, 0.0F, headX, headY, tilt, 0.0F, -0.08F - jaw, -0.21F, jaw * 0.3F, 0.0F, 0.0F, 1.0F);
            attached(parts, player, model + "_beak", 0.0F, y, 0.0F, headX, headY, tilt, 0.0F, -0.2F, -0.01F, 0.08F * sin(age * 0.09F), 0.0F, 0.0F, 1.0F);
            for (int right : new int[]{-1, 1}) {
                // The left wing is turned by π to mirror the right. Both then open by the entrance
                // wing motion, and attack and release widen the roll.
                add(parts, player, model + "_wing", right * 0.08F, 1.15F + lift, 0.03F, 0.0F,
                        (right < 0 ? (float)Math.PI : 0.0F) + right * EntranceVisuals.motion(player.getGameProfile().name(), partial).wing() * 1.25F,
                        right * (0.13F + 0.13F * sin(age * 0.1F) + attack * 0.24F * release), 1.0F);
                LivingMotion.Step walk = LivingMotion.step(monster, right, phase, speed, player.isSprinting(), !player.onGround(),
                        (float)player.getDeltaMovement().y, attack);
                // The leg on the handed side follows the primary pose leg, and the other leg
                // follows otherLegX. Both the walk swing and the pose are halved.
                float leg = walk.swing() * 0.5F - (right == side ? pose.legX() : pose.otherLegX()) * 0.5F;
                add(parts, player, model + "_leg", right * 0.17F, 0.92F, 0.03F, leg, 0.0F, right * 0.1F, 1.0F);
                // The shin gets the leg's root and angles along with 0.47 and a bend value. The
                // bend starts at -0.18 and deepens with knee and attack.
                MonsterRig.joint(parts, player, model + "_shin", right * 0.17F, 0.92F, 0.03F, leg, 0.0F, right * 0.1F, 1.0F, false, 0.47F,
                        -0.18F - walk.knee() * 0.7F - attack * 0.1F);
            }
        } else if (monster == 24) {
            shape(parts, player, model + "_body", 0.0F, 0.62F + lift, 0.06F, 0.0F, 0.0F, rest.roll(), 1.0F, breathe, 1.0F, true);
            float jaw = EncounterMotion.jaw(monster, age, attack, release);
            float y = 1.25F + lift;
            // As jaw rises, the upper jaw moves up and back while the lower jaw moves down and
            // forward. Both follow only 40% of the head yaw and tilt.
            add(parts, player, model + "_jaw_upper", 0.0F, y + 0.07F + jaw * 0.12F, -0.12F, -0.08F - jaw * 0.25F, headY * 0.4F, tilt * 0.4F, 1.0F);
            add(parts, player, model + "_jaw_lower", 0.0F, y - 0.13F - jaw * 0.14F, -0.12F, 0.08F + jaw * 0.3F, headY * 0.4F, tilt * 0.4F, 1.0F);
            add(parts, player, model + "_eyes", 0.0F, y + 0.24F + jaw * 0.07F, -0.12F, headX * 0.3F, headY * 0.4F, tilt * 0.5F, 1.0F);
            // The arm raises by up to 0.55 rad when attack and release are both full, plus a small
            // idle sway.
            float throwing = -0.15F - 0.55F * release * attack + 0.08F * sin(age * 0.07F);
            add(parts, player, model + "_arm", 0.46F, 0.99F + lift, 0.03F, throwing, 0.0F, -0.25F - 0.15F * attack, 1.0F);
            MonsterRig.joint(parts, player, model + "_hand", 0.46F, 0.99F + lift, 0.03F, throwing, 0.0F, -0.25F - 0.15F * attack, 1.0F,
                    false, 0.3F, 0.35F + 0.35F * attack * release);
            for (int index = 0; index < 3; index++) {
                add(parts, player, model + "_tendril", -0.39F - index * 0.05F, 0.62F + lift, 0.03F + index * 0.12F,
                        0.08F * sin(age * 0.07F + index), 0.0F, 0.12F + 0.06F * sin(age * 0.05F + index), 1.0F);
            }
            for (int index = 0; index < 4; index++) {
                drip(parts, player, model, -0.3F + index * 0.2F, 0.47F, -0.19F, age, index);
            }
        } else if (monster == 25) {
            shape(parts, player, model + "_body", 0.0F, 0.75F + lift, 0.0F, rest.pitch(), 0.0F, rest.roll(), 1.0F, breathe, 1.0F, true);
            float y = 1.35F + lift;
            add(parts, player, model + "_head" + face, 0.0F, y, 0.0F, headX * 0.6F, headY * 0.6F, tilt * 0.6F, 1.0F);
            attached(parts, player, model + "_crest", 0.0F, y, 0.0F, headX * 0.6F, headY * 0.6F, tilt * 0.6F, 0.0F, 0.27F, 0.01F,
                    0.025F * sin(age * 0.05F), 0.0F, 0.04F * sin(age * 0.06F), 1.0F);
            for (int right : new int[]{-1, 1}) {
                // Only the right wing gets the vertical bob and the extra vertical stretch of
                // about 1.16; the left keeps ratio 1.
                float vein = right > 0 ? 0.035F * sin(age * 0.045F) : 0.0F;
                shape(parts, player, model + "_wing", right * 0.37F, 0.89F + lift + vein, 0.04F, 0.04F * sin(age * 0.06F), 0.0F,
                        right * (0.13F + attack * 0.22F * release), 1.0F,
                        right > 0 ? 1.16F + 0.05F * sin(age * 0.045F) : 1.0F, 1.0F, true);
                add(parts, player, model + "_tendril", right * 0.22F, 0.49F, 0.03F,
                        0.07F * sin(age * 0.05F + right) + step * right * 0.1F, 0.0F, right * 0.07F, 1.0F);
            }
            for (int index = 0; index < 4; index++) {
                drip(parts, player, model, 0.1F + index * 0.08F, 0.37F, -0.11F, age, index);
            }
        } else {
            // Every monster number not matched above, including 9, falls back to the shared
            // humanoid layout.
            humanoid(parts, hands, player, render, monster, model, pose, rest, age, phase, speed, lift, breathe, headX, headY, tilt, side, slot, progress, face);
        }

        // Idle sway, pitch, turn and roll on the root fade to 35% at full attack, the same damping
        // used for the head.
        float pose_weight = 1.0F - attack * 0.65F;
        // Pose shift and root offsets are divided by 16 to turn model pixel units into block
        // units. The crouch flag is passed as 1 or 0, and the last value is 0.75 for monster
        // numbers 20 and up, otherwise 1.03.
        return new MonsterRig.Frame(List.copyOf(parts), List.copyOf(hands), render.scale, render.bodyRot,
                -pose.shiftX() * side / 16.0F + rest.sway() * pose_weight, pose.leanZ() * side, render.isCrouching ? 1.0F : 0.0F, pose.rootY() / 16.0F,
                pose.rootZ() / 16.0F, -pose.bodyX() + rest.pitch() * pose_weight, -pose.bodyY() * side + rest.turn() * pose_weight,
                pose.bodyZ() * side + rest.roll() * pose_weight, monster >= 20 ? 0.75F : 1.03F);
    }

    /**
     * Builds a two-armed, two-legged body whose dimensions are picked per monster number. Each
     * side's arm, leg, weapon or held item is posed from the same shoulder chain, so items stay
     * attached to the hand.
     */
    private static void humanoid(List<MonsterRig.Part> parts, List<MonsterRig.Hand> hands, AbstractClientPlayer player, AvatarRenderState render, int monster,
            String model, SansPose pose, EncounterMotion.Rest rest, float age, float phase, float speed, float lift, float breathe, float headX, float headY,
            float tilt, float side, int slot, float progress, String face) {
        boolean neo = monster == 9;
        boolean mew = monster == 14;
        boolean denko = monster == 19;
        boolean hat = monster == 17 || monster == 18;
        // In each chain the first matching flag wins, with neo checked first, so one monster gets
        // exactly one set of offsets.
        float chestY = neo ? 1.2F : mew ? 1.03F : denko ? 1.02F : hat ? 1.09F : 1.01F;
        float headY2 = neo ? 1.88F : mew ? 1.64F : denko ? 1.63F : hat ? 1.79F : 1.63F;
        float armY = neo ? 1.55F : denko ? 1.39F : hat ? 1.43F : 1.3F;
        float legY = neo ? 0.73F : 0.61F;
        float armX = neo ? 0.4F : denko ? 0.59F : monster == 15 ? 0.42F : hat ? 0.3F : 0.31F;
        float attack = pose.weight();
        // Only monster 16 in slot 0 stretches the neck from ability progress. Monsters 16 and 19
        // also add the entrance neck, sampled at a fixed partial of 0.5.
        float neck = monster == 16 && slot == 0 ? EncounterMotion.neck(progress) : 0.0F;
        if (monster == 16 || monster == 19) {
            neck += EntranceVisuals.motion(player.getGameProfile().name(), 0.5F).neck();
        }
        shape(parts, player, model + "_body", 0.0F, chestY + lift, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, breathe, 1.0F, true);
        float headScale = denko ? 0.55F : 1.0F;
        // The head rises by the neck value, and monster 19's head is drawn at 0.55 scale.
        add(parts, player, model + "_head" + face, 0.0F, headY2 + lift + neck, denko ? -0.02F : 0.0F, headX, headY, tilt, headScale);
        if (monster >= 15 && monster <= 18) {
            for (int right : new int[]{-1, 1}) {
                attached(parts, player, model + "_ear", 0.0F, headY2 + lift + neck, 0.0F, headX, headY, tilt, right * 0.265F, 0.035F, 0.025F,
                        0.06F * sin(age * 0.1F + right), 0.0F,
                        right * (0.05F + 0.06F * sin(age * 0.08F + right) + attack * 0.08F), 1.0F);
            }
        }
        if (monster == 16) {
            // Seven segments, each neck/7 tall, stack up from 1.37 with a vertical ratio of
            // height/0.18, floored at 0.03. Example: a neck of 0.7 gives 0.1 per segment and a
            // ratio of about 0.556; a neck of 0 collapses all seven at 1.37.
            for (int index = 0; index < 7; index++) {
                float height = neck / 7.0F;
                shape(parts, player, model + "_neck", 0.0F, 1.37F + lift + index * height, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F,
                        Math.max(0.03F, height / 0.18F), 1.0F, true);
            }
        }
        if (denko) {
            // The collar is turned a quarter turn about X.
            add(parts, player, model + "_collar", 0.0F, 1.45F + lift, 0.0F, (float)Math.PI / 2.0F, 0.0F, 0.0F, 1.0F);
        }
        for (int right : new int[]{-1, 1}) {
            boolean primary = right == side;
            String name = right < 0 ? "left" : "right";
            // The pose arm angle scales with attack, walking adds a swing that opposes between
            // sides, and a small idle wave is added on top.
            float upper = -(primary ? pose.armX() : pose.otherX()) * attack + right * sin(phase) * speed * 0.45F + 0.04F * sin(age * 0.07F + right);
            float turn = primary ? -pose.armY() * side * attack : 0.0F;
            // The idle outward spread, 0.6 for neo, 0.12 for mew and 0.065 otherwise, fades out as
            // attack rises.
            float fold = (primary ? pose.armZ() : pose.otherZ()) * side * attack + right * (neo ? 0.6F : mew ? 0.12F : 0.065F) * (1.0F - attack);
            // At zero attack, monster 15 overrides the whole upper-arm pitch with a fixed 0.18.
            if (monster == 15 && attack == 0.0F) {
                upper = 0.18F;
            }
            // The forearm bend runs from 0.18 at rest to 0.73 at full attack, plus a wobble of
            // ±0.065.
            float forearm = 0.18F + attack * 0.55F + 0.065F * sin(age * 0.09F + right);
            add(parts, player, model + "_upperarm_" + name, right * armX, armY + lift, 0.0F, upper, turn, fold, 1.0F);
            // The right forearm of neo is replaced by the cannon model but keeps the same joint.
            MonsterRig.joint(parts, player, neo && right > 0 ? model + "_cannon" : model + "_forearm_" + name,
                    right * armX, armY + lift, 0.0F, upper, turn, fold, 1.0F, false, 0.27F, forearm);
            LivingMotion.Step walk = LivingMotion.step(monster, right, phase, speed, player.isSprinting(), !player.onGround(),
                    (float)player.getDeltaMovement().y, attack);
            float thighX = walk.swing() - (primary ? pose.legX() : pose.otherLegX());
            // Crouching bends the knee by a further 0.35 and raises the hip by 0.12.
            float knee = walk.knee() + (render.isCrouching ? 0.35F : 0.0F);
            float hipY = legY + (render.isCrouching ? 0.12F : 0.0F);
            add(parts, player, model + "_thigh", right * (denko ? 0.25F : 0.15F), hipY, 0.0F, thighX, 0.0F, right * pose.stance() * 0.025F, 1.0F);
            MonsterRig.joint(parts, player, model + "_shin", right * (denko ? 0.25F : 0.15F), hipY, 0.0F, thighX, 0.0F, right * pose.stance() * 0.025F,
                    1.0F, false, 0.27F, -knee);

            ItemStack held = right < 0 ? render.leftHandItemStack : render.rightHandItemStack;
            boolean special = held != null && BossAbilities.isControl(held);
            // Monsters 15 to 19 draw their own weapon when the hand is empty or holds a control
            // item, instead of rendering the held stack.
            boolean animated = monster >= 15 && monster <= 19 && (held == null || held.isEmpty() || special);
            // Monsters 15 and 16 draw on both sides; the others draw only on the handed side.
            if (animated && (monster == 15 || primary || monster == 16)) {
                LivingMotion.Point hand = LivingMotion.palm(right, upper, turn, fold, forearm, 0.27F);
                // The rotations are composed in the same Y, X, Z, X order as the arm chain, so the
                // weapon matches the hand's orientation.
                Quaternionf rotation = new Quaternionf().rotateY(turn).rotateX(upper).rotateZ(fold).rotateX(forearm);
                Vector3f bladeOffset = new Vector3f();
                // Applies to monster 15 on both hands and to monster 16 on its primary hand only.
                // The weapon is tilted one radian outward and then shifted 0.22 along its rotated
                // up axis.
                if (monster == 15 || monster == 16 && primary) {
                    rotation.rotateZ(-right * 1.0F);
                    bladeOffset.set(0.0F, 0.22F, 0.0F).rotate(rotation);
                }
                // The composed rotation is turned back into YXZ Euler angles because add takes
                // separate angles.
                Vector3f euler = rotation.getEulerAnglesYXZ(new Vector3f());
                String weapon = monster == 16 && !primary ? model + "_shield" : model + "_weapon";
                add(parts, player, weapon, right * armX + hand.x() + bladeOffset.x,
                        armY + lift + hand.y() + bladeOffset.y, hand.z() + bladeOffset.z, euler.x, euler.y, euler.z, 1.0F);
                // Monster 19's primary hand carries a second head at 0.34 scale, placed 0.88 above
                // the palm in the weapon's frame.
                if (denko && primary) {
                    attached(parts, player, model + "_head", right * armX + hand.x(), armY + lift + hand.y(), hand.z(),
                            euler.x, euler.y, euler.z, 0.0F, 0.88F, 0.0F, 0.0F, 0.0F, 0.0F, 0.34F);
                }
            }

            // Held stacks are drawn when not animated. Neo's right hand skips a control item,
            // since that side carries the cannon.
            if (held != null && !held.isEmpty() && !animated && (!neo || right <= 0 || !special)) {
                ItemStackRenderState state = new ItemStackRenderState();
                Minecraft.getInstance().getItemModelResolver().updateForLiving(state, held,
                        right < 0 ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, player);
                // The hand record carries the full arm chain, so the item is positioned at the end
                // of the forearm.
                hands.add(new MonsterRig.Hand(state, right * armX, armY + lift, 0.0F, upper, turn, fold, right < 0, 0.27F, forearm));
            }

            if (neo) {
                // Each pass of the side loop adds one wing, turned by π on the left, and opened by
                // the entrance wing motion at a fixed partial of 0.5.
                add(parts, player, model + "_wing", 0.0F, 1.42F + lift, 0.14F, 0.0F,
                        (right < 0 ? (float)Math.PI : 0.0F) + right * EntranceVisuals.motion(player.getGameProfile().name(), 0.5F).wing() * 1.25F,
                        right * (0.1F + 0.06F * sin(age * 0.08F)), 1.0F);
            }
        }

        if (neo) {
            // The core pulses in scale by up to ±8%.
            add(parts, player, model + "_core", 0.0F, 0.89F + lift, -0.2F, 0.0F, 0.0F, 0.0F, 1.0F + 0.08F * sin(age * 0.09F));
        }
        if (mew) {
            // The skirt flares with the absolute walk swing, so it rises on both strides, and
            // counter-rolls against 40% of the body roll.
            add(parts, player, model + "_skirt", 0.0F, 0.77F + lift, 0.0F, 0.03F + Math.abs(sin(phase) * speed) * 0.08F, 0.0F, -pose.bodyZ() * 0.4F + 0.045F * sin(age * 0.07F), 1.0F);
            for (int right : new int[]{-1, 1}) {
                attached(parts, player, model + "_hair", 0.0F, headY2 + lift, 0.0F, headX, headY, tilt, right * 0.28F, 0.02F, 0.08F,
                        0.1F * sin(age * 0.09F + right) + attack * 0.08F, 0.0F, right * 0.06F * sin(age * 0.075F + right), 1.0F);
            }
        }
        // Monsters 14 to 19 get a tail whose idle swing is damped to 60% at full attack.
        if (monster >= 14 && monster <= 19) {
            add(parts, player, model + "_tail", 0.0F, hat ? 0.71F : mew ? 0.76F : 0.7F, 0.15F, -0.15F, 0.0F, rest.tail() * (1.0F - attack * 0.4F), 1.0F);
        }
    }

}
