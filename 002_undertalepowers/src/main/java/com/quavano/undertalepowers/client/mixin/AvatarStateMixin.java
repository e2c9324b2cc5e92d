/*
 * Adds fields to AvatarRenderState so it carries the mod's pose, handedness and monster rig frame
 * between render-state extraction and model setup. AvatarAnimationMixin writes these fields, and
 * SansPlayerModelMixin reads the pose and handedness.
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.MonsterRenderState;
import com.quavano.undertalepowers.client.MonsterRig;
import com.quavano.undertalepowers.client.SansPose;
import com.quavano.undertalepowers.client.SansRenderState;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public abstract class AvatarStateMixin implements SansRenderState, MonsterRenderState {
    @Unique private MonsterRig.Frame rig;
    /**
     * Starting at REST means getPose never returns null, even before the first setPose.
     */
    @Unique private SansPose pose = SansPose.REST;
    @Unique private boolean leftHanded;

    @Override
    public MonsterRig.Frame undertalePowers$getRig() { return rig; }

    @Override
    public void undertalePowers$setRig(MonsterRig.Frame frame) { rig = frame; }

    @Override
    public SansPose undertalePowers$getPose() { return pose; }

    @Override
    public boolean undertalePowers$isLeftHanded() { return leftHanded; }

    @Override
    public void undertalePowers$setPose(SansPose pose, boolean leftHanded) {
        this.pose = pose;
        this.leftHanded = leftHanded;
    }
}
