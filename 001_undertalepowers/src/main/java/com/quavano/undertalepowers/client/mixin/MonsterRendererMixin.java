/*
 * Replaces the living-entity model pass for player avatars that carry a MonsterRig frame, and
 * widens their culling box so the larger monster shapes are not culled early. The submit hook
 * reads the rig through the MonsterRenderState interface implemented by the render state. The
 * culling hook picks its sizes from UndertalePowersClient.role for the player's profile name.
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

    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"), cancellable = true)
    private void undertalePowers$monster(S state, PoseStack poses, SubmitNodeCollector collector,
                                         CameraRenderState camera, CallbackInfo callback) {
        // Only avatar states are handled; every other living entity renders through the unchanged
        // vanilla path.
        if (!(state instanceof AvatarRenderState avatar)) return;
        MonsterRig.Frame rig = ((MonsterRenderState) state).undertalePowers$getRig();
        // Without a rig frame the normal player model is drawn.
        if (rig == null) return;
        // An invisible player still gets the rig if its state appears glowing.
        if (!state.isInvisible || state.appearsGlowing()) rig.submit(avatar, poses, collector);
        // Runs the EntityRenderer base submit and then cancels, so the LivingEntityRenderer body
        // model is skipped while the base-class part of submit still happens.
        super.submit(state, poses, collector, camera);
        callback.cancel();
    }

    @Inject(method = "getBoundingBoxForCulling(Lnet/minecraft/world/entity/LivingEntity;F)Lnet/minecraft/world/phys/AABB;",
            at = @At("RETURN"), cancellable = true)
    private void undertalePowers$wholeMonster(T entity, float partialTick, CallbackInfoReturnable<AABB> result) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        String name = player.getGameProfile().name();
        int role = UndertalePowersClient.role(name);
        // Roles outside 1 to 71 keep the vanilla box.
        if (role < 1 || role > 71) return;
        // Because && binds before ||, role 12 always gets 1.5 but role 11 gets it only when
        // MonsterVisuals.second(name) holds; for example role 30 at scale 1 gives side 1.8, so the
        // box grows 1.8 blocks at both ends of the X axis.
        float side = role >= 26 ? 1.8F : role == 12 || role == 11 && MonsterVisuals.second(name) ? 1.5F : role == 9 ? 1.35F : role >= 13 && role <= 19 ? 1.2F : role == 8 ? 0.9F : 0.6F;
        float top = role >= 47 ? 1.1F : role == 16 ? 1.65F : 0.6F;
        float forward = role == 69 ? 5.4F : role == 48 || role == 49 ? 2.4F : 0.6F;
        // inflate grows both ends of each axis by the given amount, and every amount scales with
        // the player, so a scale of 2 doubles all three.
        result.setReturnValue(result.getReturnValue().inflate(player.getScale() * side, player.getScale() * top,
                player.getScale() * forward));
    }
}
