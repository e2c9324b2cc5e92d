/*
 * Draws one frame of a FanPerformance session for abilities 0–3: bone walls, blasters, gravity
 * slams and a glyph volley. Each pattern turns session.age into a local tick measured from a
 * wave's fire time. Before firing it shows telegraphs such as hint rays and small props; after
 * firing it moves the projectiles and registers hit segments through session.hit. session.phase, 0
 * to 2, makes each pattern denser, faster or more damaging.
 */
package com.quavano.undertalepowers;

import java.util.List;

import net.minecraft.world.phys.Vec3;

final class LastBreathAttacks {
	private LastBreathAttacks() {}

	/**
	 * Ability indices other than 0–3 draw nothing.
	 */
	static void draw(FanPerformance session) {
		switch (session.ability) {
			case 0 -> bones(session);
			case 1 -> blasters(session);
			case 2 -> gravity(session);
			case 3 -> verdict(session);
			default -> {
			}
		}
	}

	static void bones(FanPerformance session) {
		// Waves fire at ages 20, 36, 52 and 68, and each is drawn from 10 ticks before to 22 ticks
		// after its fire age. For example, age 30 gives wave 1 a tick of -6, which shows the
		// telegraph.
		for (int wave = 0; wave < 4; wave++) {
			int fire = 20 + wave * 16;
			int tick = session.age - fire;
			if (tick < -10 || tick > 22) {
				continue;
			}

			// In phase 2, odd waves start 6 blocks ahead of the field and travel back toward the
			// owner.
			boolean rising = session.phase == 2 && wave % 2 == 1;
			Vec3 advance = session.forward.scale(rising ? -1.0 : 1.0);
			Vec3 start = rising
				? session.field.add(session.forward.scale(6.0))
				: session.origin.add(session.forward.scale(1.2));
			// Gives a lane from -2 to 2 out of the seven lanes -3..3. For example, wave 3 in phase
			// 2 gives floorMod(5, 5) - 2 = -2. Phase 0 also opens the next lane, which leaves a
			// two-lane gap.
			int openLane = Math.floorMod(wave + session.phase, 5) - 2;
			for (int lane = -3; lane <= 3; lane++) {
				Vec3 floor = start.add(session.right.scale(lane * 1.05));
				if (lane == openLane || session.phase == 0 && lane == openLane + 1) {
					session.prop("tile_hint", session.field.add(session.right.scale(lane * 1.05)), 0.85F);
					continue;
				}

				// Phase 0 bones are all white; later phases cycle white, blue and orange by lane
				// plus wave.
				int kind = session.phase == 0 ? 0 : Math.floorMod(lane + wave, 3);
				String texture = kind == 1 ? "blue" : kind == 2 ? "orange" : "white";
				if (tick < 0) {
					session.ray(floor.add(0.0, 0.08, 0.0), floor.add(advance.scale(15.0)).add(0.0, 0.08, 0.0), "hint", 0.025F);
					session.prop("bone_" + texture, floor, new Vec3(0.0, 1.0, 0.0), 0.45F, 0.45F, 0.2F, 0.0F);
					continue;
				}

				// Growth is a rising ease from tick 0 times a falling one from tick 19. At 0.7
				// blocks per tick, a bone covers about 15.4 blocks by tick 22, which matches the
				// 15-block hint ray.
				float growth = FanPerformance.smooth(tick / 3.0) * (1.0F - FanPerformance.smooth((tick - 19) / 3.0));
				Vec3 center = floor.add(advance.scale(tick * 0.7));
				float height = (session.phase == 2 ? 2.25F : 1.9F) * growth;
				session.prop("bone_" + texture, center, new Vec3(0.0, 1.0, 0.0), 0.85F, 0.85F, height, 0.0F);
				if (tick > 0 && tick < 20) {
					// Two hit segments per bone, active on ticks 1–19: the upright shaft and a
					// chest-height segment spanning the last tick's movement, so fast bones cannot
					// skip past a target. Damage is 6 plus phase.
					session.hit(center, center.add(0.0, height, 0.0), 0.29, 6 + session.phase, kind, wave);
					session.hit(center.add(advance.scale(-0.7)).add(0.0, 0.9, 0.0), center.add(0.0, 0.9, 0.0),
						0.38, 6 + session.phase, kind, wave);
				}

				// Phases 1 and 2 add a downward-hanging bone 3.7 blocks above each floor bone.
				if (session.phase > 0) {
					Vec3 overhang = center.add(0.0, 3.7, 0.0);
					session.prop("bone_" + texture, overhang, new Vec3(0.0, -1.0, 0.0), 0.7F, 0.7F, 1.35F * growth, 0.0F);
					if (tick > 0 && tick < 20) {
						session.hit(overhang, overhang.add(0.0, -1.35 * growth, 0.0), 0.25, 6 + session.phase, kind, wave);
					}
				}
			}
		}
	}

	static void blasters(FanPerformance session) {
		for (int wave = 0; wave < 4; wave++) {
			// Waves fire at 26, 48, 70 and 92. Each locks its target at fire time and draws a
			// blaster on both sides, mounted by the owner in phase 0 and around the field in later
			// phases.
			int fire = 26 + wave * 22;
			Vec3 target = session.lock(wave, fire, session.target);
			for (int side : new int[]{-1, 1}) {
				Vec3 mount;
				if (session.phase == 0) {
					mount = session.owner.add(session.right.scale(side * (1.4 + wave * 0.12)))
						.add(session.forward.scale(0.5)).add(0.0, 2.6, 0.0);
				} else if (session.phase == 1) {
					mount = session.field.add(session.right.scale(side * 4.5))
						.add(session.forward.scale(-2.0)).add(0.0, 2.35, 0.0);
				} else {
					mount = session.field.add(session.radial(wave % 2 * Math.PI / 2.0, side * 4.2))
						.add(0.0, 2.7, 0.0);
				}

				// Sweep ramps from 0 to full over 8 ticks after firing, and its sign flips by side
				// and by wave parity. For example, phase 2, wave 1, side 1, four ticks after
				// firing gives -0.5 × 0.34 = -0.17.
				double sweep = side * (wave % 2 == 0 ? 1 : -1) * Math.clamp((session.age - fire) / 8.0, 0.0, 1.0)
					* (session.phase == 2 ? 0.34 : 0.18);
				session.blaster(mount, target, fire, wave, 1.2F, 9 + session.phase * 2,
					session.phase == 2 ? "cyan" : "white", sweep);
			}
		}
	}

	static void gravity(FanPerformance session) {
		// Slams land on every soul mark, or on the field when there are none.
		List<Vec3> points = session.soulMarks.isEmpty() ? List.of(session.field) : session.soulMarks;
		int index = 0;
		for (Vec3 point : points) {
			double yOffset = LastBreathSequence.lift(session.phase, session.age);
			Vec3 heart = point.add(0.0, 1.2 + yOffset, 0.0);
			session.prop("soul_blue", heart, 0.45F);
			if (session.age >= 10 && session.age <= 84) {
				session.ray(session.owner.add(0.0, 1.25, 0.0), heart, "blue", 0.028F);
			}

			for (int wave = 0; wave < 3; wave++) {
				// Slams fire at 38, 62 and 82 and are drawn within 10 ticks of each. The ring is a
				// hint before firing and blue after.
				int fire = new int[]{38, 62, 82}[wave];
				if (session.age < fire - 10 || session.age > fire + 10) {
					continue;
				}

				session.ring(point, 1.7, session.age < fire ? "hint" : "blue", 6);
				for (int x = -1; x <= 1; x++) {
					// The id index*3+wave keeps each point and wave distinct; for example, the
					// second point's last wave gets id 5.
					session.bone(point.add(session.right.scale(x * 0.72)), new Vec3(0.0, 1.0, 0.0),
						1.75F, x == 0 ? 0 : 1, fire, index * 3 + wave, 8 + session.phase);
				}

				// The slam hits only on its exact fire tick, as one sphere of radius 1.6.
				if (session.age == fire) {
					session.hit(point.add(0.0, 0.9, 0.0), point.add(0.0, 0.9, 0.0),
						1.6, 8 + session.phase, 0, index * 3 + wave);
				}

				session.flash(point.add(0.0, 0.4, 0.0), "white", fire, 1.0F);
			}

			index++;
		}
	}

	/**
	 * Straight interpolation, except in phase 2, where a vertical arc peaks at mid-flight. Its
	 * height and sign come from sin(glyph*1.7)*0.65, so the seven glyphs curve differently.
	 */
	static Vec3 glyphPath(Vec3 start, Vec3 end, double amount, int phase, int glyph) {
		return start.lerp(end, amount).add(0.0, phase == 2
			? Math.sin(amount * Math.PI) * Math.sin(glyph * 1.7) * 0.65 : 0.0, 0.0);
	}

	static void verdict(FanPerformance session) {
		if (session.phase < 2) {
			session.prop("gaster_visage", session.owner.add(session.forward.scale(-0.7)).add(0.0, 2.1, 0.0), 0.9F);
		}

		for (int wave = 0; wave < 4; wave++) {
			// Waves fire at 28, 52, 76 and 100. Seven hands ring the field at radius 4.5, rotated
			// 0.18 radians per wave, and glyphs launch 0, 3 or 6 ticks after the wave fires, by
			// glyph modulo 3.
			int fire = 28 + wave * 24;
			Vec3 target = session.lock(wave, fire, session.target);
			for (int glyph = 0; glyph < 7; glyph++) {
				int offset = fire + glyph % 3 * 3;
				int tick = session.age - offset;
				if (tick < -14 || tick > 16) {
					continue;
				}

				double angle = glyph * Math.PI * 2.0 / 7.0 + wave * 0.18;
				Vec3 source = session.field.add(session.radial(angle, 4.5)).add(0.0, 1.5 + Math.sin(angle) * 0.7, 0.0);
				Vec3 forward = target.subtract(source).normalize();
				float recoil = FanPerformance.window(session.age, offset, 6);
				Vec3 hand = source.subtract(forward.scale(recoil * 0.16));
				session.prop("hand_white", hand, forward, 0.85F, 0.85F, 0.85F, (float) Math.sin(session.age * 0.07 + glyph) * 0.1F);
				if (tick < 0) {
					session.prop("glyph_" + glyph, hand.add(forward.scale(0.3)), forward,
						0.3F + FanPerformance.jaw(session.age, offset) * 0.45F, 0.65F, 0.65F, session.age * 0.03F);
					session.ray(source, target, "hint", 0.023F);
				} else {
					// Each glyph flies over 14 ticks to 3 blocks past its target. The previous and
					// current positions bound both the trail ray and the hit segment, which uses
					// id 8 plus wave.
					Vec3 goal = target.add(forward.scale(3.0));
					Vec3 position = glyphPath(source, goal, Math.clamp(tick / 14.0, 0.0, 1.0), session.phase, glyph);
					Vec3 previous = glyphPath(source, goal, Math.clamp((tick - 1) / 14.0, 0.0, 1.0), session.phase, glyph);
					session.prop("glyph_" + glyph, position, forward, 0.95F, 0.95F, 0.95F, session.age * 0.055F);
					if (tick > 0 && tick <= 14) {
						session.ray(previous, position, "cyan", 0.065F);
						session.hit(previous, position, 0.34, 7 + session.phase, 0, 8 + wave);
					}
				}
			}
		}

		if (session.phase == 2) {
			// Phase 2 finishes with two cyan blasters beside the owner that fire at age 100, using
			// lock slot 15 and id 20.
			for (int side : new int[]{-1, 1}) {
				session.blaster(session.owner.add(session.right.scale(side * 1.8)).add(0.0, 2.5, 0.0),
					session.lock(15, 100, session.target), 100, 20, 1.2F, 10.0F, "cyan", side * 0.14);
			}
		}
	}
}
