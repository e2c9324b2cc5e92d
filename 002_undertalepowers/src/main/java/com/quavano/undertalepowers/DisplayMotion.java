package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

/** Applies a display transform interpolated over one tick, starting immediately. */
public final class DisplayMotion {
	private DisplayMotion() {
	}

	/**
	 * The 1-tick duration and zero delay make the new transform start blending at once.
	 */
	public static void animate(DisplayAnimationAccess display, Transformation transform) {
		display.undertalePowers$transformDuration(1);
		display.undertalePowers$transform(transform);
		display.undertalePowers$transformDelay(0);
	}
}
