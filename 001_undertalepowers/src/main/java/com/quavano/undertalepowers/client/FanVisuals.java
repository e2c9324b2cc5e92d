/*
 * Keeps a client-side map from lowercased player name to role, phase and remaining transition
 * ticks. set checks its input before storing. tick counts every entry down by one. phase and
 * remaining return 0 for unknown names.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.FanRouteSequence;
import com.quavano.undertalepowers.LastBreathSequence;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Visual phase and remaining transition ticks of fan-boss forms, keyed by player name. */
public final class FanVisuals {
	private record Form(int role, int phase, int ticks) {
	}

	private static final Map<String, Form> FORMS = new HashMap<>();

	private FanVisuals() {
	}

	private static String key(String name) {
		return name == null ? "" : name.toLowerCase(Locale.ROOT);
	}

	public static void set(String name, int role, int phase, int ticks) {
		FanKit kit = FanKit.of(role);
		if (kit == null) {
			return;
		}
		// Rejects phases above the kit's maximum, as well as tick counts longer than the role's
		// sequence, or longer than 72 for roles without one.
		if (phase < 0 || phase > kit.maxPhase() || ticks < 0
				|| ticks > (role == 47
						? LastBreathSequence.duration(phase)
						: FanRouteSequence.supports(role)
						? FanRouteSequence.duration(role) : 72)) {
			return;
		}
		FORMS.put(key(name), new Form(role, phase, ticks));
	}

	public static int phase(String name) {
		Form f = FORMS.get(key(name));
		return f == null ? 0 : f.phase;
	}


	public static int remaining(String name) {
		Form f = FORMS.get(key(name));
		return f == null ? 0 : f.ticks;
	}

	public static void tick() {
		// An entry stays at zero ticks until it is removed.
		FORMS.replaceAll((name, form) -> new Form(
				form.role, form.phase, Math.max(0, form.ticks - 1)));
	}

	public static void removeUnlessRole(String name, int role) {
		Form f = FORMS.get(key(name));
		if (f != null && f.role != role) {
			FORMS.remove(key(name));
		}
	}

	public static void clear() {
			FORMS.clear();
	}
}
