/*
 * Renders an adventure boss by borrowing the render state of the NPC avatar that NpcAvatars
 * supplies for it. extractRenderState hands that avatar to the normal entity dispatcher and takes
 * the monster rig frame from the resulting state. submit then has the rig draw with that avatar
 * state before the base renderer's own output.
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

/** Draws adventure bosses through a player avatar and its monster rig. */
public final class AdventureBossRenderer
	extends EntityRenderer<AdventureBossEntity, AdventureBossRenderer.State> {
	/**
	 * Per-frame snapshot carrying the avatar's render state and the rig frame taken from it.
	 */
	public static final class State extends EntityRenderState {
		public AvatarRenderState avatar;
		public MonsterRig.Frame rig;
	}

	public AdventureBossRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.5f;
	}

	@Override public State createRenderState() { return new State(); }

	@Override
	public void extractRenderState(AdventureBossEntity boss, State state, float delta) {
		super.extractRenderState(boss, state, delta);
		RemotePlayer avatar = NpcAvatars.avatar(boss);
		// Whatever renderer the dispatcher picks for the avatar fills the state, which is then
		// cast to the avatar state type.
		state.avatar = (AvatarRenderState) Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(avatar, delta);
		// The avatar state also implements MonsterRenderState, which exposes the rig frame.
		state.rig = ((MonsterRenderState) state.avatar).undertalePowers$getRig();
	}

	@Override
	public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
		// Without a rig only the base renderer's output is drawn.
		if (state.rig != null) state.rig.submit(state.avatar, poses, collector);
		super.submit(state, poses, collector, camera);
	}

	@Override
	protected AABB getBoundingBoxForCulling(AdventureBossEntity boss) {
		// Inflate adds on every side, so at scale 1 the culling box grows by 2 blocks on each
		// horizontal side and 1.6 vertically.
		return boss.getBoundingBox().inflate(boss.getScale() * 2f, boss.getScale() * 1.6D, boss.getScale() * 2f);
	}
}
