/*
 * Shifts and rotates the first-person main-hand arm and its item by a pose from
 * CharacterAnimations, converted through FirstPersonPose. Each submitArmWithItem call is wrapped
 * in a push at its head and a pop at its return. As a result the transform touches only that one
 * arm, and the pose stack stays balanced.
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.CharacterAnimations;
import com.quavano.undertalepowers.client.FirstPersonPose;
import com.quavano.undertalepowers.client.SansPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class SansFirstPersonMixin {
    @Inject(method = "submitArmWithItem", at = @At("HEAD"))
    private void undertalePowers$begin(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState handsState,
                                       float partialTick, float anchor, InteractionHand hand, float swing,
                                       ItemStack stack, float equip, PoseStack poses, SubmitNodeCollector collector,
                                       int light, CallbackInfo callback) {
        // The push comes before every early return so the RETURN hook's pop always has a matching
        // push, off-hand calls included; pushing only after the checks would pop a frame this hook
        // never added.
        poses.pushPose();
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the main hand is moved, and only while CharacterAnimations.allowed accepts the
        // player's alive, sleeping, spectator, elytra-flying, swimming and passenger flags.
        if (player == null || hand != InteractionHand.MAIN_HAND || !CharacterAnimations.allowed(player.isAlive(),
                player.isSleeping(), player.isSpectator(), player.isFallFlying(), player.isVisuallySwimming(),
                player.isPassenger())) return;
        SansPose pose = CharacterAnimations.pose(player.getGameProfile().name(), partialTick);
        // A zero or negative weight means no pose is active, so the arm stays where vanilla puts
        // it.
        if (pose.weight() <= 0F) return;
        // The flag tells FirstPersonPose whether the main arm is the left one.
        FirstPersonPose view = FirstPersonPose.of(pose, player.getMainArm() == HumanoidArm.LEFT);
        poses.translate(view.x(), view.y(), view.z());
        // The rotations apply after the translation in X, Y, Z order; changing that order changes
        // the resulting orientation.
        poses.rotate(Axis.XP.rotation(view.pitch()));
        poses.rotate(Axis.YP.rotation(view.yaw()));
        poses.rotate(Axis.ZP.rotation(view.roll()));
    }

    @Inject(method = "submitArmWithItem", at = @At("RETURN"))
    private void undertalePowers$end(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState handsState,
                                     float partialTick, float anchor, InteractionHand hand, float swing,
                                     ItemStack stack, float equip, PoseStack poses, SubmitNodeCollector collector,
                                     int light, CallbackInfo callback) {
        poses.popPose();
    }
}
