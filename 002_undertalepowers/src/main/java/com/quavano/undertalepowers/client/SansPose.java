/*
 * Stores a pose as twenty float angles and offsets, and builds each ability's arm pose from a
 * table of keyframe clips. sample picks the clip by ability index and finds the two keyframes
 * around progress. It eases the fraction between them and blends the first ten fields. The result
 * goes through FullBodyPose.apply with the ability and progress. An unknown ability, or a progress
 * outside the open range 0 to 1, yields REST before that step.
 */
package com.quavano.undertalepowers.client;

/** Sans pose; the short constructor leaves the full-body fields at zero. */
public record SansPose(
	float armX, float armY, float armZ, float otherX, float otherZ, float bodyY, float headZ, float shiftX,
	float leanZ, float weight, float bodyX, float bodyZ, float headX, float rootY, float rootZ,
	float legX, float otherLegX, float legZ, float otherLegZ, float stance
) {
	public SansPose(float ax, float ay, float az, float ox, float oz, float by, float hz, float sx, float lz, float w) {
		this(ax, ay, az, ox, oz, by, hz, sx, lz, w, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}
	public static final SansPose REST = new SansPose(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	private record Key(float time, SansPose pose) {}
	/**
	 * Every keyframe built here gets weight 1, so weight blends from 0 at a REST key up to 1 at an
	 * authored key.
	 */
	private static Key key(
		float t, float ax, float ay, float az, float ox, float oz, float by, float hz, float sx, float lz
	) { return new Key(t, new SansPose(ax, ay, az, ox, oz, by, hz, sx, lz, 1f)); }
	/**
	 * Indexed by ability, seven clips. Each starts with REST at time 0 and ends with REST at time
	 * 1, and key times rise strictly, so the segment length divided by below is always positive.
	 */
	private static final Key[][] CLIPS = {
		{ new Key(0, REST), key(.18f, -1.3f, -.3f, .65f, -.15f, -.12f, -.12f, .07f, 0, 0),
			key(.26f, -2.05f, -.25f, .4f, -.15f, -.12f, -.16f, .07f, 0, 0),
			key(.34f, -1.5f, -.15f, .14f, -.2f, -.12f, .1f, -.06f, 0, 0),
			key(.73f, -1.4f, -.1f, .18f, -.15f, -.12f, .04f, 0, 0, 0), new Key(1, REST) },
		{ new Key(0, REST), key(.2f, -.7f, .5f, 1.1f, -.18f, -.12f, -.28f, .08f, 0, 0),
			key(.42f, -1.4f, -.65f, .18f, -.18f, -.12f, .3f, -.07f, 0, 0),
			key(.64f, -1.1f, -.75f, .08f, -.18f, -.12f, .2f, 0, 0, 0), new Key(1, REST) },
		{ new Key(0, REST), key(.25f, -1.75f, -.15f, .6f, -.18f, -.12f, -.12f, .1f, 0, 0),
			key(.55f, -1.75f, -.15f, .6f, -.18f, -.12f, -.12f, .1f, 0, 0),
			key(.66f, -.65f, -.15f, .24f, -.18f, -.12f, .16f, -.04f, 0, 0), new Key(1, REST) },
		{ new Key(0, REST), key(.16f, -.35f, -.25f, .55f, -.18f, -.12f, -.12f, .06f, 0, 0),
			key(.4f, -2.3f, -.2f, .24f, -.18f, -.12f, .1f, -.06f, 0, 0),
			key(.65f, -2.2f, -.2f, .24f, -.18f, -.12f, .05f, 0, 0, 0), new Key(1, REST) },
		{ new Key(0, REST), key(.25f, -.45f, .12f, 1.05f, -.45f, -1.05f, -.08f, .12f, 0, 0),
			key(.65f, -.35f, .1f, .95f, -.35f, -.95f, .08f, .1f, 0, 0), new Key(1, REST) },
		{ new Key(0, REST), key(.18f, -.8f, -.5f, .3f, -.7f, -.3f, -.25f, .14f, 0, -.06f),
			key(.4f, -.25f, .1f, .3f, -.25f, -.3f, .22f, -.1f, 0, .04f),
			key(.65f, -.15f, 0, .12f, -.15f, -.12f, 0, .06f, 0, 0), new Key(1, REST) },
		{ new Key(0, REST), key(.2f, -.18f, 0, .14f, -.18f, -.14f, -.12f, -.1f, 2.2f, -.2f),
			key(.58f, -.18f, 0, .14f, -.18f, -.14f, -.12f, -.1f, 2.2f, -.2f), new Key(1, REST) }
	};
	public static SansPose sample(int ability, float progress) {
		return FullBodyPose.apply(sampleArms(ability, progress), 2, ability, progress);
	}
	private static SansPose sampleArms(int ability, float progress) {
		// Progress of exactly 0 or 1, or NaN, returns REST directly; those endpoints are REST keys
		// anyway.
		if (ability < 0 || ability >= CLIPS.length || !Float.isFinite(progress) || progress <= 0 || progress >= 1)
			return REST;
		Key[] clip = CLIPS[ability];
		// Takes the first key at or after progress. Since progress is below 1 and every clip ends
		// at time 1, the loop returns before the fallback below.
		for (int i = 1; i < clip.length; i++) if (progress <= clip[i].time) {
			Key a = clip[i - 1], b = clip[i];
			float t = (progress - a.time) / (b.time - a.time);
			// Smoothstep easing: t = 0.5 stays 0.5, t = 0.25 becomes 0.15625. Example: ability 0
			// at progress 0.22 lies between keys 0.18 and 0.26, so t = 0.5 and armX = -1.3 +
			// (-2.05 + 1.3) * 0.5 = -1.675.
			t = t * t * (3 - 2 * t);
			SansPose x = a.pose, y = b.pose;
			// Only the ten arm and upper-body fields are blended; the short constructor zeroes the
			// full-body fields.
			return new SansPose(
				lerp(x.armX, y.armX, t), lerp(x.armY, y.armY, t), lerp(x.armZ, y.armZ, t),
				lerp(x.otherX, y.otherX, t), lerp(x.otherZ, y.otherZ, t), lerp(x.bodyY, y.bodyY, t),
				lerp(x.headZ, y.headZ, t), lerp(x.shiftX, y.shiftX, t), lerp(x.leanZ, y.leanZ, t),
				lerp(x.weight, y.weight, t)
			);
		}
		return REST;
	}
	public static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
