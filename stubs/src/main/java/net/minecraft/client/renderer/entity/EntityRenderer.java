// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: extracts a render state and submits it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * extractRenderState copies the entity's current position with no interpolation by partialTick and
 * never sets lightCoords, which stays at full brightness. Minecraft lerps the position and reads
 * the light level at the entity.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRendererProvider.Context context;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.context = context;
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.id = entity.getId();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        state.isDiscrete = entity.isShiftKeyDown();
        state.outlineColor = entity.isCurrentlyGlowing() ? 0xFFFFFFFF : EntityRenderState.NO_OUTLINE;
    }

    // The base submission draws nothing of its own (no name tags or shadows in this stand-in).
    public void submit(S state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBox();
    }

    public float shadowRadius() {
        return shadowRadius;
    }
}
