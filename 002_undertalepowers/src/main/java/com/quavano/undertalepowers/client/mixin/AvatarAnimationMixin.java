/*
 * After AvatarRenderer fills its render state, stores a pose, handedness and a rig frame on it for
 * the model mixin to read later. The pose is REST unless the avatar is a client player and
 * CharacterAnimations.allowed accepts its alive, sleeping, spectator, fall-flying, swimming and
 * passenger flags. When it does, the pose is looked up by profile name at the partial tick.
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.CharacterAnimations;
import com.quavano.undertalepowers.client.MonsterRenderState;
import com.quavano.undertalepowers.client.MonsterRig;
import com.quavano.undertalepowers.client.SansPose;
import com.quavano.undertalepowers.client.SansRenderState;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class AvatarAnimationMixin {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void undertalePowers$capture(Avatar avatar, AvatarRenderState state,
                                         float partialTick, CallbackInfo ci) {
        // Every extraction writes some pose, so the state never falls back to its field default
        // here.
        SansPose pose = SansPose.REST;
        if (avatar instanceof AbstractClientPlayer player
                && CharacterAnimations.allowed(player.isAlive(), player.isSleeping(),
                state.isSpectator, state.isFallFlying, state.isVisuallySwimming,
                state.isPassenger)) {
            // The profile name is the key for the animation lookup, matching the per-name state
            // kept elsewhere on the client.
            pose = CharacterAnimations.pose(player.getGameProfile().name(), partialTick);
        }
        ((SansRenderState) state).undertalePowers$setPose(pose,
                avatar.getMainArm() == HumanoidArm.LEFT);
        ((MonsterRenderState) state).undertalePowers$setRig(avatar instanceof AbstractClientPlayer player
                ? MonsterRig.capture(player, state, partialTick) : null);
    }
}
