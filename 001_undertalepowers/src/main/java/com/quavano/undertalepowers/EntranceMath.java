/*
 * Computes the pose offsets for a role's entrance animation as a pure function of role and age,
 * with no stored state. motion reads a duration and an impact time from EntranceSpec. It derives
 * shared progress curves from them and blends them with the smooth, interval and pulse easing
 * helpers into an immutable Motion. Ages outside the spec's range, and roles with no case, produce
 * neutral values.
 */
package com.quavano.undertalepowers;

public final class EntranceMath {
	/**
	 * The neutral values are zero for lift, side, forward, yaw, wing and neck, and one for scale
	 * and both stretches, as REST shows.
	 */
	public record Motion(float lift, float side, float forward, float yaw, float scale,
		float stretchY, float stretchXZ, float wing, float neck) {
		public static final Motion REST = new Motion(0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F);
	}

	private EntranceMath() {
	}

	/**
	 * Smoothstep on the clamped input, computed as 3t² − 2t³. Inputs below 0 give 0 and inputs
	 * above 1 give 1. For example, 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5 gives 0.5.
	 */
	public static float smooth(float value) {
		float clamped = Math.clamp(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	/**
	 * Eased progress of age through the window from start to end. It is 0 before start and 1 after
	 * end. For example, interval(23, 17, 29) has raw progress 0.5 and returns 0.5. Callers always
	 * pass end greater than start.
	 */
	public static float interval(float age, float start, float end) {
		return smooth((age - start) / (end - start));
	}

	/**
	 * Squared triangular bump: 1 at centre, falling to 0 at halfWidth away, and 0 beyond that. For
	 * example, pulse(33, 38, 10) = (1 − 5/10)² = 0.25.
	 */
	public static float pulse(float age, float centre, float halfWidth) {
		return (float) Math.pow(Math.max(0.0F, 1.0F - Math.abs(age - centre) / halfWidth), 2.0);
	}

	/**
	 * Each role switch case overwrites only the channels it animates. The two switches cover
	 * disjoint roles (1 to 36, and 47 to 51), so at most one case applies.
	 */
	public static Motion motion(int role, float age) {
		EntranceSpec spec = EntranceSpec.of(role);
		// Rejects NaN and infinite ages, negative ages, and ages at or past the end. All of these,
		// and a role with no spec, return the shared REST instance.
		if (spec == null || !Float.isFinite(age) || age < 0.0F || age >= spec.duration) {
			return Motion.REST;
		}

		// Fades out over the last 14 ticks of the entrance
		float appear = 1.0F - interval(age, spec.duration - 14, spec.duration);
		// Linear progress from 0 to 1 over the whole entrance.
		float timeline = age / spec.duration;
		// Eases from 0 at age 4 to 1 at the spec's impact plus 8.
		float reveal = interval(age, 4.0F, spec.impact + 8);
		// A single arch that is 0 at the start and end and 1 at the halfway point, used for sway
		// that settles by itself.
		float sine = (float) Math.sin(Math.PI * timeline);
		// Defaults equal REST, so a role with a spec but no case returns a neutral Motion.
		float lift = 0.0F;
		float side = 0.0F;
		float forward = 0.0F;
		float yaw = 0.0F;
		float scale = 1.0F;
		float stretchY = 1.0F;
		float stretchXZ = 1.0F;
		float wing = 0.0F;
		float neck = 0.0F;

		switch (role) {
			case 1 -> {
				scale = 0.25F + 0.75F * interval(age, 3.0F, 25.0F);
				yaw = 0.12F * sine;
			}
			case 2 -> {
				side = 0.8F * (1.0F - interval(age, 8.0F, 26.0F));
				scale = 0.72F + 0.28F * interval(age, 6.0F, 22.0F);
			}
			case 3 -> {
				float fall = Math.clamp((age - 8.0F) / 22.0F, 0.0F, 1.0F);
				// Quadratic fall from 3 to 0 between ages 8 and 30. For example, at age 19, fall
				// is 0.5 and lift is 3 × (1 − 0.25) = 2.25. A small bounce peaks at age 35.
				lift = 3.0F * (1.0F - fall * fall) + 0.16F * pulse(age, 35.0F, 7.0F);
				stretchY = 1.0F - 0.14F * pulse(age, 31.0F, 6.0F);
			}
			case 4 -> {
				float windup = interval(age, 17.0F, 29.0F);
				float strike = interval(age, 29.0F, 40.0F);
				float recover = interval(age, 49.0F, 77.0F);
				forward = -0.25F * (1.0F - reveal) + 0.17F * pulse(age, 38.0F, 10.0F);
				// The yaw terms combine so the strike settles back to rest: −0.24 after windup,
				// then −0.24 + 0.58 = 0.34 after the strike, then 0.34 − 0.34 = 0 after recovery
				// at age 77.
				yaw = -0.24F * windup + 0.58F * strike - 0.34F * recover;
				lift = 0.045F * pulse(age, 40.0F, 8.0F);
			}
			case 5 -> {
				float press = interval(age, 13.0F, 39.0F);
				// The descent is not linear: the sin(π·press) arch peaks at mid-press. At press
				// 0.5, lift is 1.225 + 0.75 = 1.975.
				lift = 2.45F * (1.0F - press)
					+ 0.75F * (float) Math.sin(Math.PI * press)
					+ 0.1F * pulse(age, 44.0F, 8.0F);
				forward = -0.7F * (1.0F - interval(age, 13.0F, 39.0F));
				yaw = -0.16F * (1.0F - press);
				stretchY = 1.0F - 0.22F * pulse(age, 41.0F, 8.0F);
			}
			case 6 -> {
				lift = 0.65F * (1.0F - interval(age, 8.0F, 31.0F));
				forward = -0.75F * (1.0F - interval(age, 6.0F, 30.0F));
				yaw = 0.18F * sine;
			}
			case 7 -> {
				forward = -0.4F * (1.0F - interval(age, 8.0F, 32.0F));
				scale = 0.88F + 0.12F * reveal;
			}
			case 8 -> {
				lift = 1.6F * (1.0F - interval(age, 2.0F, 30.0F));
				// The wobble is multiplied by appear so it fades to zero over the final 14 ticks.
				// Cases 10, 12, 13, 20, 22 and 30 do the same.
				yaw = 0.16F * (float) Math.sin(age * 0.14) * appear;
			}
			case 9 -> {
				lift = 0.9F * (1.0F - interval(age, 6.0F, 38.0F));
				wing = 1.0F - interval(age, 15.0F, 40.0F);
				scale = 0.6F + 0.4F * reveal;
			}
			case 10 -> {
				lift = -1.15F * (1.0F - interval(age, 2.0F, 34.0F));
				// Starts squashed at 0.3 height and stretches to full height by age 34, while the
				// lift rises from −1.15 to 0.
				stretchY = 0.3F + 0.7F * interval(age, 3.0F, 34.0F);
				yaw = 0.1F * (float) Math.sin(age * 0.11) * appear;
			}
			case 11 -> {
				lift = 0.75F * (1.0F - interval(age, 5.0F, 38.0F));
				scale = 0.45F + 0.55F * interval(age, 4.0F, 34.0F);
				yaw = 0.14F * sine;
			}
			case 12 -> {
				scale = 0.05F + 0.95F * interval(age, 4.0F, 56.0F);
				stretchY = 0.7F + 0.3F * interval(age, 15.0F, 62.0F);
				yaw = 0.025F * (float) Math.sin(age * 0.6) * appear;
			}
			case 13 -> {
				side = 0.4F * (float) Math.sin(age * 0.17) * (1.0F - interval(age, 8.0F, 48.0F));
				yaw = 0.24F * (float) Math.sin(age * 0.17) * appear;
				lift = 0.35F * (1.0F - reveal);
			}
			case 14 -> {
				float arrival = interval(age, 5.0F, 35.0F);
				lift = 0.65F * (float) Math.sin(Math.PI * arrival);
				side = 0.3F * (float) Math.sin(Math.PI * 2.0 * timeline) * appear;
				// Yaw grows from 0 to 2π between ages 7 and 36, so it ends one whole turn from
				// where it began.
				yaw = (float) (Math.PI * 2.0) * interval(age, 7.0F, 36.0F);
			}
			case 15 -> {
				side = 0.12F * pulse(age, 26.0F, 9.0F);
				yaw = 0.07F * pulse(age, 30.0F, 10.0F);
			}
			case 16 -> {
				neck = 1.05F * (float) Math.sin(Math.PI * interval(age, 6.0F, 56.0F));
				lift = 0.04F * pulse(age, 31.0F, 12.0F);
			}
			case 17 -> {
				yaw = 0.35F * sine;
				forward = -0.22F * (1.0F - reveal);
			}
			case 18 -> {
				yaw = -0.42F * sine;
				side = 0.18F * (float) Math.sin(Math.PI * timeline);
			}
			case 19 -> {
				lift = 1.0F * (1.0F - interval(age, 3.0F, 31.0F));
				stretchY = 1.0F - 0.13F * pulse(age, 33.0F, 8.0F);
				neck = 0.22F * pulse(age, 47.0F, 17.0F);
			}
			case 20 -> {
				float orbit = interval(age, 9.0F, 46.0F);
				side = 0.55F * (float) Math.sin(orbit * Math.PI * 2.0);
				// Forward traces 1 − cos over one orbit. It is 0 at both ends and peaks at 0.84
				// halfway, as side swings through a full sine.
				forward = 0.42F * (1.0F - (float) Math.cos(orbit * Math.PI * 2.0));
				yaw = (float) (Math.PI * 2.0) * orbit;
				lift = 0.09F * Math.abs((float) Math.sin(age * 0.6)) * appear;
			}
			case 21 -> {
				lift = -0.32F * (1.0F - reveal);
				// Begins flat and wide (stretchY 0.15, stretchXZ 1.25) and ends at normal
				// proportions once reveal reaches 1.
				stretchY = 0.15F + 0.85F * interval(age, 5.0F, 45.0F);
				stretchXZ = 1.25F - 0.25F * reveal;
			}
			case 22 -> {
				scale = 0.12F + 0.88F * interval(age, 5.0F, 39.0F);
				side = 0.035F * (float) Math.sin(age * 2.2) * appear;
				yaw = 0.22F * (float) Math.sin(age * 0.38) * appear;
			}
			case 23 -> {
				scale = 0.5F + 0.5F * reveal;
				lift = 0.9F * (1.0F - interval(age, 5.0F, 37.0F));
				wing = 1.0F - interval(age, 10.0F, 40.0F);
			}
			case 24 -> {
				stretchY = 0.18F + 0.82F * interval(age, 4.0F, 37.0F);
				stretchXZ = 1.12F - 0.12F * reveal;
				lift = -0.28F * (1.0F - reveal);
			}
			case 25 -> {
				scale = 0.72F + 0.28F * reveal;
				lift = -0.25F * (1.0F - reveal);
				stretchY = 0.75F + 0.25F * interval(age, 8.0F, 42.0F);
				yaw = 0.08F * sine;
			}
			case 26 -> {
				lift = -0.7F * (1.0F - interval(age, 6.0F, 35.0F));
				scale = 0.55F + 0.45F * interval(age, 6.0F, 35.0F);
				stretchY = 1.0F - 0.06F * pulse(age, 36.0F, 7.0F);
			}
			case 27 -> {
				float bloom = interval(age, 13.0F, 31.0F);
				scale = 0.08F + 0.92F * interval(age, 12.0F, 26.0F);
				lift = 1.2F * (float) Math.sin(Math.PI * interval(age, 13.0F, 44.0F));
				// Yaw sweeps 4π, twice the full-turn cases, between ages 13 and 31.
				yaw = (float) (Math.PI * 4.0) * bloom;
			}
			case 28 -> {
				forward = -0.65F * (1.0F - interval(age, 6.0F, 33.0F));
				side = 0.35F * (1.0F - interval(age, 8.0F, 39.0F));
				yaw = 0.18F * sine;
			}
			case 29 -> {
				scale = 0.08F + 0.92F * interval(age, 7.0F, 43.0F);
				stretchY = 1.0F - 0.1F * pulse(age, 45.0F, 9.0F);
				yaw = 0.07F * sine;
			}
			case 30 -> {
				lift = 1.6F * (1.0F - interval(age, 5.0F, 41.0F));
				wing = 1.0F - interval(age, 14.0F, 42.0F);
				yaw = 0.15F * (float) Math.sin(age * 0.15) * appear;
			}
			case 31 -> {
				scale = 0.65F + 0.35F * interval(age, 8.0F, 34.0F);
				forward = -0.28F * (1.0F - reveal);
				yaw = 0.3F * (float) Math.sin(Math.PI * interval(age, 9.0F, 45.0F));
			}
			case 32 -> {
				lift = 1.5F * (1.0F - interval(age, 8.0F, 35.0F));
				scale = 0.35F + 0.65F * interval(age, 5.0F, 31.0F);
				stretchY = 1.0F - 0.12F * pulse(age, 37.0F, 9.0F);
			}
			case 33 -> {
				scale = 0.05F + 0.95F * interval(age, 4.0F, 52.0F);
				wing = 1.0F - interval(age, 23.0F, 56.0F);
				stretchY = 0.75F + 0.25F * interval(age, 12.0F, 52.0F);
				lift = 0.04F * pulse(age, 54.0F, 12.0F);
			}
			case 34 -> {
				forward = -0.3F * (1.0F - interval(age, 9.0F, 36.0F));
				lift = 0.09F * pulse(age, 35.0F, 7.0F);
				yaw = -0.13F * sine;
			}
			case 35 -> {
				// The inverse of case 21: it begins very thin (stretchXZ 0.06) and tall (stretchY
				// 1.4), then relaxes to 1 in both.
				stretchXZ = 0.06F + 0.94F * interval(age, 5.0F, 37.0F);
				stretchY = 1.4F - 0.4F * interval(age, 8.0F, 40.0F);
				yaw = 0.5F * (1.0F - interval(age, 5.0F, 46.0F));
				lift = 0.17F * (float) Math.sin(Math.PI * timeline);
			}
			case 36 -> {
				scale = 0.35F + 0.65F * interval(age, 7.0F, 31.0F);
				lift = 0.7F * (float) Math.sin(Math.PI * interval(age, 5.0F, 38.0F));
				yaw = (float) (Math.PI * 2.0) * interval(age, 9.0F, 40.0F);
			}
			// Roles that belong only to the second switch fall through here and keep their
			// defaults.
			default -> {
			}
		}

		switch (role) {
			case 47 -> {
				// Several cases here drive offsets by 1 − reveal, so they reach zero exactly when
				// reveal completes at impact plus 8.
				side = 0.6F * (1.0F - reveal);
				forward = -0.2F * (1.0F - reveal);
				scale = 0.86F + 0.14F * reveal;
				yaw = 0.12F * sine;
				stretchY = 1.0F - 0.08F * pulse(age, 33.0F, 8.0F);
			}
			case 48 -> {
				lift = 1.1F * (1.0F - reveal);
				scale = 0.12F + 0.88F * interval(age, 6.0F, 35.0F);
				yaw = 0.32F * (1.0F - reveal);
				stretchY = 0.6F + 0.4F * reveal;
			}
			case 49 -> {
				side = 1.3F * (1.0F - reveal);
				forward = -0.8F * (1.0F - reveal);
				lift = 0.5F * (float) Math.sin(Math.PI * interval(age, 8.0F, 32.0F));
				yaw = (float) (Math.PI * 2.0) * interval(age, 7.0F, 29.0F);
			}
			case 50 -> {
				scale = 0.5F + 0.5F * reveal;
				side = 0.2F * (float) Math.sin(Math.PI * reveal);
				forward = -0.4F * (1.0F - reveal);
				yaw = 0.27F * sine;
			}
			case 51 -> {
				lift = 0.4F * (1.0F - reveal);
				side = -0.7F * (1.0F - reveal);
				scale = 0.78F + 0.22F * reveal;
				yaw = -0.18F * sine;
				stretchY = 1.0F - 0.07F * pulse(age, 35.0F, 8.0F);
			}
			default -> {
			}
		}

		// A new Motion is built on every call that passes the guard, even when all values are
		// neutral.
		return new Motion(lift, side, forward, yaw, scale, stretchY, stretchXZ, wing, neck);
	}
}
