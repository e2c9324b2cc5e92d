/*
 * Pure timing and geometry helpers: a 112-tick attack split into 16-tick phases, fan angles and a
 * fade envelope.
 */
package com.quavano.undertalepowers;

public final class FloweryAttackMath {
	public static final int JARONA_TICKS = 7 * 16;
	public static final int JARONA_CYCLE = 16;

	private FloweryAttackMath() {}

	public static int jaronaPhase(int age) {
		// Phase is 0 outside ages 1 to 112, otherwise 1 to 16; age 17 gives 1.
		return age < 1 || age > JARONA_TICKS ? 0 : ((age - 1) % JARONA_CYCLE) + 1;
	}

	public static boolean jaronaDashing(int age) {
		int phase = jaronaPhase(age);
		return phase >= 10 && phase <= 11;
	}

	public static int jaronaTint(int age) {
		int phase = jaronaPhase(age);
		return jaronaDashing(age) ? 2 : phase >= 7 && phase <= 9 ? 1 : 0;
	}

	static double fanAngle(int index, int count, double totalDegrees) {
		if (count < 2) {
			return 0.0;
		}
		// Count 3 over 90 degrees maps indices to -45, 0 and 45 degrees.
		return Math.toRadians(totalDegrees * ((double) index / (count - 1) - 0.5));
	}

	static double petalEnvelope(int age, int life) {
		// Rises over 3 ticks, falls over the last 4, floored at 0.05.
		return Math.clamp(Math.min(age / 3.0, (life - age) / 4.0), 0.05, 1.0);
	}
}
