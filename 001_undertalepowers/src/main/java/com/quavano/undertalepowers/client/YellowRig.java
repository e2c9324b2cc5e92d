/*
 * Builds one render frame for a player drawn as a rigged monster, or returns null for poses it
 * does not cover: spectator, passenger, elytra flight, swimming and sleeping. Animation inputs
 * from the render state, plus per-name values from YellowClient, go into YellowModel.frame. The
 * parts it returns are converted to MonsterRig parts. Held items in either hand become MonsterRig
 * hands anchored to a forearm part. The result is a MonsterRig.Frame holding immutable part and
 * hand lists.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossAbilities;
import com.quavano.undertalepowers.YellowModel;
import com.quavano.undertalepowers.YellowPowers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;

final class YellowRig {

    private YellowRig() {
    }

    /**
     * The role is passed through to YellowModel.frame and also picks the height of the fallback
     * hand pose.
     */
    static MonsterRig.Frame capture(
            AbstractClientPlayer player,
            AvatarRenderState state,
            float partial,
            int role
    ) {
        if (state.isSpectator || state.isPassenger || state.isFallFlying
                || state.isVisuallySwimming || player.isSleeping()) {
            return null;
        }

        String name = player.getGameProfile().name();
        float age = YellowClient.age(name, partial);
        // The walk swing is the sine of the walk cycle scaled by walk speed capped at 1, so it
        // stays within -1..1; a speed of 0.4 swings at most ±0.4, while a speed of 2 is held to
        // ±1.
        float walk = (float) Math.sin(state.walkAnimationPos * 0.65) * Math.min(1.0F, state.walkAnimationSpeed);
        // Pitch and yaw are negated and converted from degrees to radians, so an xRot of 90
        // becomes about -1.571.
        YellowModel.Frame local = YellowModel.frame(
                role,
                YellowClient.ability(name),
                YellowClient.phase(name),
                age,
                state.ageInTicks,
                walk,
                -state.xRot * (float) Math.PI / 180.0F,
                -state.yRot * (float) Math.PI / 180.0F,
                YellowClient.entrance(name));

        List<MonsterRig.Part> parts = new ArrayList<>();
        List<MonsterRig.Hand> hands = new ArrayList<>();
        // Only right-hand items that are not control items of either powers class count as held;
        // model parts whose key ends in "_weapon" are then skipped so the real item takes their
        // place.
        boolean held = !state.rightHandItemStack.isEmpty()
                && !YellowPowers.isControl(state.rightHandItemStack)
                && !BossAbilities.isControl(state.rightHandItemStack);
        for (YellowModel.Part part : local.parts()) {
            if (held && part.key().endsWith("_weapon")) {
                continue;
            }
            MonsterRig.add(parts, player, part.key(), part.x(), part.y(), part.z(),
                    part.rx(), part.ry(), part.rz(), part.sx(), part.glow());
            // Replaces the last entry, the one MonsterRig.add was just called to append, with a
            // copy whose flag after lit is false and whose y and z scales are stored as ratios of
            // the x scale; sx 0.5, sy 1.0 and sz 0.25 give 2.0 and 0.5.
            MonsterRig.Part old = parts.removeLast();
            parts.add(new MonsterRig.Part(
                    old.item(), old.model(), old.x(), old.y(), old.z(),
                    old.rx(), old.ry(), old.rz(), old.scale(), old.lit(), false,
                    0.0F, 0.0F, part.sy() / part.sx(), part.sz() / part.sx()));
        }
        if (held) {
            ItemStackRenderState renderState = new ItemStackRenderState();
            Minecraft.getInstance().getItemModelResolver()
                    .updateForLiving(renderState, state.rightHandItemStack,
                            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, player);
            // The right hand attaches to the first forearm part on the positive x side; without
            // one, a fixed pose is used, raised when role is 69.
            var joint = local.parts().stream()
                    .filter(part -> part.key().contains("_forearm")
                            && part.x() > 0.0F)
                    .findFirst();
            if (joint.isPresent()) {
                var part = joint.get();
                hands.add(new MonsterRig.Hand(renderState, part.x(), part.y(), part.z(),
                        part.rx(), part.ry(), part.rz(), false, 0.25F, 0.0F));
            } else {
                hands.add(new MonsterRig.Hand(renderState, 0.35F,
                        role == 69 ? 1.1F : 0.8F, -0.3F,
                        -0.8F, 0.0F, 0.0F, false, 0.12F, 0.0F));
            }
        }
        if (!state.leftHandItemStack.isEmpty()
                && !YellowPowers.isControl(state.leftHandItemStack)
                && !BossAbilities.isControl(state.leftHandItemStack)) {
            ItemStackRenderState item = new ItemStackRenderState();
            Minecraft.getInstance().getItemModelResolver()
                    .updateForLiving(item, state.leftHandItemStack,
                            ItemDisplayContext.THIRD_PERSON_LEFT_HAND, player);
            // Mirrors the right-hand case: the first forearm part with negative x is used, and the
            // hand flag is set to true.
            var left = local.parts().stream()
                    .filter(part -> part.key().contains("_forearm") && part.x() < 0.0F)
                    .findFirst();
            if (left.isPresent()) {
                var part = left.get();
                hands.add(new MonsterRig.Hand(item, part.x(), part.y(), part.z(),
                        part.rx(), part.ry(), part.rz(), true, 0.25F, 0.0F));
            } else {
                hands.add(new MonsterRig.Hand(item, -0.35F,
                        role == 69 ? 1.1F : 0.8F, -0.3F,
                        -0.8F, 0.0F, 0.0F, true, 0.12F, 0.0F));
            }
        }
        // The lists are copied so the frame does not see later changes to them; vanilla crouching
        // adds 1 to the model's own crouch amount.
        return new MonsterRig.Frame(List.copyOf(parts), List.copyOf(hands),
                state.scale, state.bodyRot, 0.0F, local.lean(),
                (state.isCrouching ? 1 : 0) + local.crouch(),
                local.lift(), 0.0F, 0.0F, local.twist(), 0.0F, 1.0F);
    }
}
