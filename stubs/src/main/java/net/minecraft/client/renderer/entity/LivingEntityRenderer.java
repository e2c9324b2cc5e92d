// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: poses a living entity's model and
// submits it (MonsterRendererMixin hooks submit and getBoundingBoxForCulling).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Only the base model is submitted. There are no render layers, so armor and held items never
 * reach the collector, and there is no death tilt or sleeping rotation, all of which Minecraft's
 * renderer adds.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M>
        extends EntityRenderer<T, S> {
    protected final M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    // Lets the model take its pose from the state before it is submitted.
    protected void setupModel(S state) {
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        // The head yaw is taken from the current rotations with no interpolation or wrapping,
        // while Minecraft lerps with partialTick and wraps the difference to -180..180.
        state.yRot = entity.yHeadRot - entity.yBodyRot;
        state.xRot = entity.getXRot();
        state.scale = entity.getScale();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.walkAnimationSpeed = entity.walkAnimation.speed();
        state.walkAnimationPos = entity.walkAnimation.position();
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
    }

    @Override
    public void submit(S state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        poses.pushPose();
        poses.scale(state.scale, state.scale, state.scale);
        poses.rotate(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        poses.scale(-1.0F, -1.0F, 1.0F);
        poses.translate(0.0F, -1.501F, 0.0F);
        setupModel(state);
        // An invisible entity is always skipped here, while Minecraft can still draw it
        // translucent for a viewer who may see it.
        if (!state.isInvisible) {
            collector.submitModel(poses, model, state, getTextureLocation(state), state.lightCoords,
                    getOverlayCoords(state, 0.0F));
        }
        poses.popPose();
        super.submit(state, poses, collector, camera);
    }

    // Packs the overlay texture coordinates: u is the white flash, v picks the red hurt tint.
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        int u = (int) (Math.max(0.0F, Math.min(1.0F, whiteOverlayProgress)) * 15.0F);
        int v = state.hasRedOverlay ? 3 : 10;
        return u | v << 16;
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return super.getBoundingBoxForCulling(entity, partialTick);
    }
}
