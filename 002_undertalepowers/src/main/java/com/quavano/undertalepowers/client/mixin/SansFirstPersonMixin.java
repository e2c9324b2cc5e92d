/*
 * Wraps first-person arm-and-item rendering in a matching push and pop of the pose stack. This
 * lets a character animation move the main hand without affecting later drawing. The pose comes
 * from CharacterAnimations under the same allowed checks the third-person path uses.
 * FirstPersonPose.of converts it, with handedness, into a translation and three rotations that are
 * applied before the vanilla arm is drawn.
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.CharacterAnimations;
import com.quavano.undertalepowers.client.FirstPersonPose;
import com.quavano.undertalepowers.client.SansPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class SansFirstPersonMixin {
    @Inject(method = "submitArmWithItem",
            at = @At("HEAD"))
    private void undertalePowers$begin(AbstractClientPlayer player, float partialTick,
                                       float pitch, InteractionHand hand, float progress,
                                       ItemStack stack, float equip, PoseStack poses,
                                       SubmitNodeCollector collector, int light,
                                       CallbackInfo ci) {
        // The push happens before any early return, so the pop at RETURN always has a matching
        // entry, even when nothing is applied.
        poses.pushPose();
        // The off hand is never moved.
        if (hand != InteractionHand.MAIN_HAND || !CharacterAnimations.allowed(
                player.isAlive(), player.isSleeping(), player.isSpectator(),
                player.isFallFlying(), player.isVisuallySwimming(),
                player.isPassenger())) return;
        SansPose pose = CharacterAnimations.pose(player.getGameProfile().name(), partialTick);
        // A pose with no weight leaves the pushed matrix as an identity copy, so vanilla rendering
        // is unchanged.
        if (pose.weight() <= 0f) return;
        FirstPersonPose view = FirstPersonPose.of(pose, player.getMainArm() == HumanoidArm.LEFT);
        // Translation comes first, then pitch, yaw and roll in that order. Because each mulPose
        // composes onto the current matrix, reordering these steps changes the result.
        poses.translate(view.x(), view.y(), view.z());
        poses.mulPose(Axis.XP.rotation(view.pitch()));
        poses.mulPose(Axis.YP.rotation(view.yaw()));
        poses.mulPose(Axis.ZP.rotation(view.roll()));
    }

    @Inject(method = "submitArmWithItem", at = @At("RETURN"))
    private void undertalePowers$end(AbstractClientPlayer player, float partialTick,
                                     float pitch, InteractionHand hand, float progress,
                                     ItemStack stack, float equip, PoseStack poses,
                                     SubmitNodeCollector collector, int light,
                                     CallbackInfo ci) {
        // Undoes the push from undertalePowers$begin on every normal return, including calls that
        // applied no pose.
        poses.popPose();
    }
}
