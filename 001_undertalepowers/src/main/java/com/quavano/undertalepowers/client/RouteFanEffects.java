/*
 * Adds transition-effect parts around a player, driven by the gather and burst weights
 * FanRouteSequence.moment gives for a role, target and age. Roles 48 and 49 get a spinning star
 * and a ring of eight or six pieces; any other role gets target-specific props plus six red souls.
 * Each part passes through put(), which skips near-invisible ones and prefixes the model name.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.FanRouteSequence;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

final class RouteFanEffects {
	private RouteFanEffects() {
	}

	static void add(List<MonsterRig.Part> parts, AbstractClientPlayer p, int role, int target, float age) {
		// A negative age adds no parts.
		if (age < 0f) {
			return;
		}
		FanRouteSequence.Moment m = FanRouteSequence.moment(role, target, age);
		// Target 1 spins one way and every other target the opposite way.
		float sign = target == 1 ? 1f : -1f;
		if (role == 48) {
			put(parts, p, "star_purple", 0f, 1.35f, -0.72f, 0f, 0f, age * 0.04f * sign,
					0.8f * m.gather() + 0.3f * m.burst());
			for (int i = 0; i < 8; i++) {
				// Eight shards 45° apart; as burst goes from 0 to 1 the radius grows from 0.25 to
				// 1.45.
				double a = i * Math.PI / 4.0 + sign * age * 0.025;
				float r = 0.25f + 1.2f * m.burst();
				put(parts, p, "shard_purple", (float) Math.cos(a) * r, 1.35f + (float) Math.sin(a) * r,
						-0.65f, 0f, 0f, (float) a, m.burst() * 0.45f);
			}
		} else if (role == 49) {
			put(parts, p, "star_white", 0f, 1.55f, -0.6f, 0f, 0f, sign * age * 0.025f,
					0.8f * m.gather());
			for (int i = 0; i < 6; i++) {
				double a = i * Math.PI / 3.0 + sign * age * 0.02;
				float r = 0.5f + 0.8f * m.burst();
				put(parts, p, "knight_blade_kaizo", (float) Math.cos(a) * r, 1.2f + (float) Math.sin(a) * r,
						-0.45f, 0f, (float) a, (float) a, 0.85f * m.burst());
			}
		} else {
			if (target == 0) {
				put(parts, p, "contract", 0f, 1.12f, -0.72f, 0f, 0f, 0.08f, 0.9f * m.gather());
				put(parts, p, "transition_slash", 0f, 1.1f, -0.8f, 0f, 0f, 0f, m.burst());
			} else {
				// The spare button only shows during the first 36 ticks.
				if (age < 36f) {
					put(parts, p, "spare_button", 0f, 1.15f, -0.78f, 0f, 0f, 0f, 0.8f * m.gather());
				}
				put(parts, p, "spare_left", 0.65f * m.burst(), 1.1f - 0.35f * m.burst(), -0.75f,
						0f, 0f, -0.35f * m.burst(), m.burst() * 0.7f);
				put(parts, p, "spare_right", -0.65f * m.burst(), 1.1f - 0.35f * m.burst(), -0.75f,
						0f, 0f, 0.35f * m.burst(), m.burst() * 0.7f);
			}
			for (int i = 0; i < 6; i++) {
				double a = i * Math.PI / 3.0;
				put(parts, p, "soul_red", (float) Math.cos(a) * m.burst(), 1.05f + (float) Math.sin(a) * m.burst(),
						-0.6f, 0f, 0f, (float) a, m.burst() * 0.25f);
			}
		}
	}

	private static void put(List<MonsterRig.Part> parts, AbstractClientPlayer p, String model,
			float x, float y, float z, float rx, float ry, float rz, float scale) {
		// Parts with scale at or below 0.001 are skipped, and spare_ models are turned by π about
		// the vertical axis.
		if (scale > 0.001) {
			MonsterRig.add(parts, p, "fan_" + model, x, y, z, rx,
					ry + (model.startsWith("spare_") ? (float) Math.PI : 0f), rz, scale, true);
		}
	}
}
