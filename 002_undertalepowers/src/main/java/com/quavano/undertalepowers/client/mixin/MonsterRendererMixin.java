/*
 * Hooks the living-entity renderer so that players whose render state carries a monster rig are
 * drawn as that rig. It also widens the culling box of players with a role from 1 to 36. The rig
 * is read through the MonsterRenderState cast of the state, and the role comes from
 * UndertalePowersClient.role().
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.MonsterRenderState;
import com.quavano.undertalepowers.client.MonsterRig;
import com.quavano.undertalepowers.client.MonsterVisuals;
import com.quavano.undertalepowers.client.UndertalePowersClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class MonsterRendererMixin<T extends LivingEntity, S extends LivingEntityRenderState>
		extends EntityRenderer<T, S> {
	protected MonsterRendererMixin(EntityRendererProvider.Context context) {
		super(context);
	}

	@Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("HEAD"), cancellable = true)
	private void undertalePowers$monster(S state, PoseStack poses, SubmitNodeCollector collector,
			CameraRenderState camera, CallbackInfo ci) {
		// Only avatar render states reach the MonsterRenderState cast; every other state returns
		// here and renders as usual.
		if (!(state instanceof AvatarRenderState avatar)) {
			return;
		}
		MonsterRig.Frame rig = ((MonsterRenderState) state).undertalePowers$getRig();
		// Returning without cancel() leaves the normal living-entity rendering in place.
		if (rig == null)
			return;
		// draw the monster rig instead of the player model, keeping the base entity rendering
		if (!state.isInvisible || state.appearsGlowing())
			rig.submit(avatar, poses, collector);
		// super goes straight to EntityRenderer.submit, bypassing the living-entity body, and
		// cancel() stops that body from running after this hook.
		super.submit(state, poses, collector, camera);
		ci.cancel();
	}

	@Inject(method = "getBoundingBoxForCulling(Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/phys/AABB;", at = @At("RETURN"), cancellable = true)
	private void undertalePowers$wholeMonster(T entity, CallbackInfoReturnable<AABB> cir) {
		if (!(entity instanceof AbstractClientPlayer player))
			return;
		String name = player.getGameProfile().name();
		int role = UndertalePowersClient.role(name);
		if (role < 1 || role > 36)
			return;
		// widen the culling box so larger monster forms are not cut off
		float width = role >= 26 ? 1.8f
				: role == 12 || (role == 11 && MonsterVisuals.second(name)) ? 1.5f
						: role == 9 ? 1.35f : role >= 13 && role <= 19 ? 1.2f : role == 8 ? 0.9f : 0.6f;
		// inflate grows each axis on both sides. Role 16 at scale 1 gains 1.2 per x side from the
		// 13 to 19 band, 1.65 per y side and a fixed 0.6 per z side. Role 11 gets 1.5 only while
		// MonsterVisuals.second reports true.
		cir.setReturnValue(cir.getReturnValue().inflate(
				player.getScale() * width,
				player.getScale() * (role == 16 ? 1.65f : 0.6f),
				player.getScale() * 0.6));
	}
}
