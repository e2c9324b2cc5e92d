/*
 * Draws an AdventureBossEntity by borrowing a player avatar. extractRenderState builds the
 * avatar's render state, keeps the avatar's own renderer and picks a pose rig. submit passes that
 * avatar state to the rig, or to the avatar renderer when there is no rig, and then to the base
 * renderer. Some soulbound kinds null all three fields, so only the base submission runs for them.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

/** Renders the boss through a player avatar, optionally posed by a monster or campaign rig. */
public final class AdventureBossRenderer extends EntityRenderer<AdventureBossEntity, AdventureBossRenderer.State> {
    /**
     * Carries one frame's data from extractRenderState to submit; all three fields are null when
     * the boss kind is skipped.
     */
    public static final class State extends EntityRenderState {
        public AvatarRenderState avatar;
        public MonsterRig.Frame rig;
        public EntityRenderer vanilla;
    }

    public AdventureBossRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.5F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(AdventureBossEntity boss, State state, float partial) {
        super.extractRenderState(boss, state, partial);
        // Soulbound kind 3 and kinds 5 and up clear every field, so submit takes neither the rig
        // path nor the vanilla path.
        if (boss.soulboundKind() == 3 || boss.soulboundKind() >= 5) {
            state.avatar = null;
            state.rig = null;
            state.vanilla = null;
            return;
        }
        RemotePlayer avatar = NpcAvatars.avatar(boss);
        state.avatar = (AvatarRenderState) Minecraft.getInstance().getEntityRenderDispatcher()
                .extractEntity(avatar, partial);
        state.vanilla = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(avatar);
        // Timeline kinds 1 to 6 capture a campaign rig from the boss and avatar; any other kind
        // reads the rig off the avatar state, which relies on that state also implementing
        // MonsterRenderState or the cast throws.
        state.rig = boss.timelineKind() > 0 && boss.timelineKind() <= 6
                ? CampaignRig.capture(boss, avatar, partial)
                : ((MonsterRenderState) state.avatar).undertalePowers$getRig();
    }

    @Override
    public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        // A rig takes precedence over the vanilla renderer, and super.submit runs whichever branch
        // is taken.
        if (state.rig != null) {
            state.rig.submit(state.avatar, poses, collector);
        } else if (state.vanilla != null) {
            state.vanilla.submit(state.avatar, poses, collector, camera);
        }
        super.submit(state, poses, collector, camera);
    }

    @Override
    protected AABB getBoundingBoxForCulling(AdventureBossEntity boss, float partial) {
        // The culling box grows by twice the scale sideways and 1.6 times it vertically, e.g.
        // scale 1 adds 2 blocks per side and 1.6 above and below, so a posed avatar larger than
        // the hitbox is not culled early.
        return boss.getBoundingBox().inflate(boss.getScale() * 2.0F, boss.getScale() * 1.6D, boss.getScale() * 2.0F);
    }
}
