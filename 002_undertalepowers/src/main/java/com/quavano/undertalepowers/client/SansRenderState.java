package com.quavano.undertalepowers.client;

/** Client-only render-state bridge for the player pose. */
public interface SansRenderState {
	/**
	 * The $-prefixed names keep these apart from the implementing class's own members.
	 */
	SansPose undertalePowers$getPose();
	void undertalePowers$setPose(SansPose pose, boolean main);
	boolean undertalePowers$isLeftHanded();
}
