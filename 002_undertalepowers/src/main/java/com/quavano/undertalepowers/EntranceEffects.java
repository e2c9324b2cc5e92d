/*
 * Plays a short role-specific entrance animation built from server-side item display entities, for
 * either a player or an AdventureBossEntity. A Scene takes the actor's position, facing, scale and
 * headroom once when it is built, so later frames stay anchored there. Each update call redraws
 * one frame for the current age: it resets cursor, then the role branch calls model, line and
 * orbit in a fixed order, and each call fills the next pooled display or creates one. Displays
 * left past cursor are shrunk to near zero. valid reports whether the player's role state still
 * matches what was captured, and discard removes every display.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * TAG holds the same text that place adds as a literal tag to every display it creates.
 */
final class EntranceEffects {
	static final String TAG = "undertale_entrance_visual";

	/**
	 * One running entrance; parts is a pool of displays reused across frames, with index i in
	 * models naming the item model currently on parts[i].
	 */
	static final class Scene {
		final ServerPlayer p;
		final LivingEntity actor;
		final ServerLevel level;
		final EntranceSpec spec;

		/**
		 * generation and forms are compared again in valid; serial is only stored.
		 */
		final String generation;
		final int forms;
		final long serial;
		/**
		 * origin is fixed at construction, so the visuals do not follow the actor; forward and
		 * right are horizontal unit vectors taken from its yaw.
		 */
		final Vec3 origin, forward, right;
		/**
		 * clearance is a 0 to 1 headroom fraction that scales vertical lift and sideways offsets,
		 * so cramped spots keep parts near the ground.
		 */
		final float scale, clearance;

		final List<Display.ItemDisplay> parts = new ArrayList<>();
		final List<String> models = new ArrayList<>();

		/**
		 * cursor counts the displays placed so far in the current frame and is the index of the
		 * next pool slot.
		 */
		int age, cursor;
		boolean dead;

		/**
		 * A player scene uses the player as actor and packs the entry's form values into forms.
		 */
		Scene(ServerPlayer p, RoleState.Entry entry, long serial) {
			this(p, p, entry.role(), entry.generation(), forms(entry), serial);
		}

		/**
		 * A boss scene has no player, an empty generation, serial 0, and the boss phase as forms.
		 */
		Scene(AdventureBossEntity boss) {
			this(null, boss, boss.role(), "", boss.phase(), 0);
		}

		private Scene(ServerPlayer p, LivingEntity actor, int role, String generation, int forms, long serial) {
			this.p = p;
			this.actor = actor;
			level = (ServerLevel) actor.level();
			spec = EntranceSpec.of(role);
			this.generation = generation;
			this.forms = forms;
			this.serial = serial;
			origin = actor.position();
			scale = actor.getScale();
			// Yaw 0 faces +Z, so forward is (-sin, 0, cos); for example yaw 90 gives (-1, 0, 0),
			// and facing +Z gives right = (0,0,1) x (0,1,0) = (-1, 0, 0).
			double yaw = Math.toRadians(actor.getYRot());
			forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
			right = forward.cross(new Vec3(0, 1, 0));
			// The ray starts 0.35 scale-units above the top of the bounding box and reaches 3
			// scale-units higher to find a ceiling.
			Vec3 eye = actor.position().add(0, actor.getBbHeight() + 0.35 * scale, 0);
			Vec3 end = eye.add(0, 3.0f * scale, 0);
			BlockHitResult roof = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, actor));
			Vec3 top = roof.getType() == HitResult.Type.MISS ? end : roof.getLocation();
			// Headroom less an 0.08 margin, as a fraction of the 3-unit ray, clamped to 0..1; with
			// scale 1 and a ceiling 1.5 above eye this gives (1.5 - .08) / 3 = 0.473.
			float room = (float) Math.clamp((top.y - eye.y - .08) / (3.0f * scale), 0, 1);
			// If the bounding box pushed 0.8 scale-units to the right, left, front or back hits
			// blocks, room drops to 0 and nothing lifts or swings sideways.
			for (Vec3 dir : new Vec3[]{right, right.scale(-1), forward, forward.scale(-1)})
				if (!level.noBlockCollision(actor, actor.getBoundingBox().move(dir.scale(.8 * scale)))) room = 0;
			clearance = room;
		}

		private static int forms(RoleState.Entry e) {
			// Packs the five form values into two-bit fields at bits 0, 2, 4, 6 and 8; sansLife 1
			// with floweryForm 2 gives 1 | 8 = 9.
			return e.sansLife() | e.floweryForm() << 2 | e.undyneForm() << 4 | e.asrielForm() << 6 | e.mettatonForm() << 8;
		}

		/**
		 * A scene stays valid while it is not discarded, the player is alive, not spectating,
		 * sleeping or riding, is in the same level within 1.5 blocks of origin (2.25 squared), and
		 * role, generation and packed forms are unchanged.
		 */
		boolean valid() {
			RoleState.Entry e = RoleState.get(level.getServer()).entry(p.getUUID());
			return !dead && p.isAlive() && !p.isSpectator() && !p.isSleeping() && !p.isPassenger()
					&& p.level() == level && p.position().distanceToSqr(origin) < 2.25 && e != null
					&& e.role() == spec.role && e.generation().equals(generation) && forms(e) == forms;
		}
		/**
		 * Marks the scene dead so valid fails, and removes every display; the empty pool would
		 * make a later place spawn fresh entities.
		 */
		void discard() {
			dead = true;
			parts.forEach(Entity::discard);
			parts.clear();
			models.clear();
		}

		/**
		 * Maps local units (x to the actor's right, y up, z forward) to world space, multiplied by
		 * scale; with scale 2, at(0.5, 1, 0) is origin + right + (0, 2, 0).
		 */
		Vec3 at(double x, double y, double z) {
			return origin.add(right.scale(x * scale)).add(0, y * scale, 0).add(forward.scale(z * scale));
		}
		/**
		 * Progress of age between the two tick marks, as computed by EntranceMath.interval.
		 */
		float ease(float from, float to) {
			return EntranceMath.interval(age, from, to);
		}
		void model(String name, double x, double y, double z, float size) {
			model(name, x, y, z, size, size, size, 0, 0);
		}
		/**
		 * Sizes are multiplied by the actor's scale; with no rotation given, place turns the
		 * display to the actor's yaw plus yaw and rolls it by roll.
		 */
		void model(String name, double x, double y, double z, float sx, float sy, float sz, float yaw, float roll) {
			place(name, at(x, y, z), sx * scale, sy * scale, sz * scale, yaw, roll, null);
		}
		/**
		 * Stops at 64 displays, in unloaded areas, or when a tiny box at the point hits blocks; a
		 * skipped call leaves cursor unchanged, so later calls this frame take earlier slots and
		 * their model is swapped in by the name check below.
		 */
		void place(String name, Vec3 at, float sx, float sy, float sz, float yaw, float roll, Quaternionf rotation) {
			if (cursor >= 64 || !AttackGeometry.loaded(level, new AABB(at, at).inflate(.1))) return;
			if (!level.noBlockCollision(actor, new AABB(at.add(-.04, .002, -.04), at.add(.04, .06, .04)))) return;
			Display.ItemDisplay display;
			// The pool is exhausted, so a new display is created with both tags, no gravity,
			// one-tick interpolation, full brightness and view range 2.
			if (cursor == parts.size()) {
				display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
				display.addTag("undertale_timed_visual");
				display.addTag("undertale_entrance_visual");
				display.setNoGravity(true);
				DisplayAnimationAccess access = (DisplayAnimationAccess) display;
				access.undertalePowers$interpolation(1);
				access.undertalePowers$brightness(Brightness.FULL_BRIGHT);
				access.undertalePowers$viewRange(2.0f);
				display.setPos(at);
				// If the level refuses the entity, it is neither pooled nor counted, and the next
				// call tries again.
				if (!level.addFreshEntity(display)) return;
				parts.add(display);
				// The empty name never equals a real model, so the check below always sets the
				// item on a new display.
				models.add("");
			} else display = parts.get(cursor);
			// The item stack is rebuilt only when this slot's model name changes, not on every
			// frame.
			if (!models.get(cursor).equals(name)) {
				ItemStack item = new ItemStack(Items.KNOWLEDGE_BOOK);
				item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers", name));
				display.getSlot(0).set(item);
				models.set(cursor, name);
			}
			display.setPos(at);
			// With an explicit rotation from line, yaw is zeroed so the quaternion alone orients
			// the display in world axes; otherwise the display faces the actor's yaw plus yaw and
			// rolls about Z.
			display.setYRot(rotation == null ? actor.getYRot() + yaw : 0);
			display.setXRot(0);
			Quaternionf q = rotation == null ? new Quaternionf().rotationZ(roll) : rotation;
			// Each axis is kept at least 0.001, so fully faded parts shrink to near-invisible
			// rather than zero scale.
			DisplayMotion.animate((DisplayAnimationAccess) display, new Transformation(null, q, new Vector3f(
					Math.max(.001f, sx), Math.max(.001f, sy), Math.max(.001f, sz)), null));
			cursor++;
		}
		/**
		 * Stretches a model from a to b: the rotation turns +Y onto the direction and the Y scale
		 * is the world length, which is not multiplied by scale because the endpoints are already
		 * world points. A straight 2-block upward span gives an identity turn and Y scale 2.
		 */
		void line(String model, Vec3 a, Vec3 b, float width) {
			Vec3 delta = b.subtract(a);
			float length = (float) delta.length();
			// Spans under 0.005 blocks draw nothing and take no slot.
			if (length < .005) return;
			Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0, 1, 0),
					new Vector3f((float) delta.x / length, (float) delta.y / length,
							(float) delta.z / length));
			place(model, a, width * scale, length, width * scale, 0, 0, rotation);
		}
		/**
		 * Places count copies evenly around a circle that turns speed radians per tick; y bobs by
		 * ±0.08 at twice the angular rate, each copy is yawed to its angle and rolls 0.035 rad per
		 * tick. With count 4 at age 0 the angles are 0, π/2, π and 3π/2.
		 */
		void orbit(String name, int count, double radius, double y, float size, float speed) {
			for (int i = 0; i < count; i++) {
				double angle = i * Math.PI * 2 / count + age * speed;
				model(name, Math.cos(angle) * radius, y + Math.sin(angle * 2) * .08, Math.sin(angle) * radius, size,
						size, size, (float) Math.toDegrees(angle), age * .035f);
			}
		}
		/**
		 * Dust particles spread by 0.1, 0.07 and 0.1 blocks, with zero speed.
		 */
		void spark(Vec3 point, int color, float size, int count) {
			level.sendParticles(new DustParticleOptions(color, size), point.x, point.y,
					point.z, count, .1, .07, .1, 0);
		}
		/**
		 * Every frame rebuilds from slot 0, so each branch must keep the same call order tick to
		 * tick for slots to keep their models; reveal runs from tick 4 to impact + 8, and fade
		 * goes to 0 over the final 15 ticks.
		 */
		void update() {
			cursor = 0;
			float reveal = ease(4, spec.impact + 8);
			float fade = 1 - ease(spec.duration - 15, spec.duration);
			float beat = EntranceMath.pulse(age, spec.impact, 10);
			EntranceMath.Motion motion = EntranceMath.motion(spec.role, age);
			// The role's vertical motion is scaled by clearance, so a scene with no room does not
			// lift.
			float y = motion.lift() * clearance;
			// The opening sound plays once at age 1, with pitch 0.7 + (role mod 7) × 0.1; role 9
			// gives 0.9.
			if (age == 1) level.playSound(null, origin.x, origin.y, origin.z, openingSound(), SoundSource.PLAYERS,
					.45f, .7f + spec.role % 7 * .1f);
			// Roles 4 and 5 skip the shared impact sound because their own helpers play one on
			// that tick; role 3 uses pitch 0.6.
			if (age == spec.impact) {
				if (spec.role != 4 && spec.role != 5)
					level.playSound(null, origin.x, origin.y, origin.z, impactSound(), SoundSource.PLAYERS, .6f,
							spec.role == 3 ? .6f : 1f);
				spark(at(0, .18, 0), spec.color, 1f, 10);
			}
			switch (spec.role) {
				case 1 -> {
					model("omega_soul_red", 0, .8 + reveal * .4, .45, .25f * fade);
					model("real_knife", .3, 1.1, .45, .7f * reveal * fade, .7f * reveal * fade, .7f * reveal * fade,
							-35, -.8f + reveal * 1.6f);
					orbit("spawn_red_shard", 5, .75 * (1 - reveal), .9, .09f * fade, .04f);
				}
				case 2 -> {
					// The door shrinks away between ticks 28 and 43.
					float door = (1 - ease(28, 43)) * fade;
					model("spawn_shortcut_door", .7, 0, -.24, .9f * door, 1 * door, .9f * door, 0, -.05f);
					for (int i = 0; i < 3; i++) model("spawn_mote", .5 - i * .22, .2, .12, .14f * fade);
					float sip = EntranceMath.pulse(age, 36, 13);
					// From tick 24 this adds a slot at the end of the branch's calls, so earlier
					// slots keep their models.
					if (age > 23)
						model("spawn_ketchup", -.46, 1 + sip * .35, .28, .65f * fade, .65f * fade, .65f * fade, 0,
								sip * .65f);
				}
				case 3 -> {
					// Before impact + 3 the model widens by up to 80% and flattens by up to 94%,
					// then it is replaced by the flat model.
					float squash = ease(spec.impact - 6, spec.impact + 3);
					if (age <= spec.impact + 3)
						model("spawn_ralsei", 0, .025, .04, .75f * (1 + squash * .8f) * fade,
								.75f * (1 - squash * .94f) * fade, .75f * (1 + squash * .8f) * fade, 0, 0);
					else model("spawn_ralsei_flat", 0, .025, .04, .95f * fade, .95f * fade, .95f * fade, 0, 0);
					if (age >= spec.impact - 1) {
						for (int i = 0; i < 5; i++) {
							double a = i * Math.PI * 2 / 5 + age * .13;
							model("spawn_star", Math.cos(a) * .55, .28 + .1 * Math.sin(a * 2), Math.sin(a) * .4,
									.12f * fade);
						}
					}
				}
				case 4 -> asgore(fade);
				case 5 -> undyne(fade, y);
				case 6 -> {
					for (int i = 0; i < 3; i++) {
						model("spawn_bone_step", 0, .1 + i * .2, -.2 - i * .4, 1.1f * fade);
						model("bone_entity", i == 1 ? -.7 : .7, .3 + i * .2, -.3 - i * .35, .24f * fade,
								.6f * fade, .24f * fade, 0, (i - 1) * .3f);
					}
					orbit("spawn_star", 4, .85, .8, .08f * fade, .045f);
					if (age > spec.impact)
						model("spawn_spaghetti", .6, 1.0, .45, .72f * fade);
				}
				case 7 -> {
					// Nine fireballs on a half arc, angles 0 to π in π/8 steps, reaching 1.8 up
					// and spreading outward as part goes from tick 12 to 42.
					for (int i = 0; i < 9; i++) {
						double a = i * Math.PI / 8;
						float part = ease(12, 42);
						model("toriel_fireball", Math.cos(a) * (1.05 + part * .25), .18 + Math.sin(a) * 1.8, -.35,
								.2f * fade);
					}
					if (age > 18)
						model("spawn_pie", .45, 1.0, .42, .7f * fade);
				}
				case 8 -> {
					// The thread hangs from 2.8 down to the lifted tray height.
					line("spawn_thread", at(0, 2.8, 0), at(0, 1.0 + y, 0), 1);
					for (int i = 0; i < 3; i++)
						model("muffet_spider", (i - 1) * .6, .14, .4, .35f * fade);
					model("spawn_tea_tray", .45, 1.05 + y, .45, .7f * fade);
				}
				case 9 -> {
					model("spawn_stage", 0, .02, 0, 1.3f * fade);
					for (int side : new int[]{-1, 1}) {
						model("dr_spotlight", side * 1.1, .2, -.6, .55f * fade);
						line("spawn_light", at(side * 1.1, .25, -.6), at(0, 1.6 + y, 0), .18f * fade);
					}
					orbit("encore_star_pink", 5, 1.2, 1.3, .1f * fade, .08f);
				}
				case 10 -> {
					for (int i = 0; i < 4; i++)
						model("napstablook_tear_entity", (i - 1.5) * .35, Math.max(.1, 1.7 - (age + i * 9) % 42 * .035),
								.4, .18f * fade);
					model("napstablook_note_entity", .65, .9 + .2 * reveal, .1, .35f * fade, .35f * fade, .35f * fade, 0,
							.1f);
					if (age > 22)
						model("spawn_dapper_hat", 0, 1.55 + y, .08, .75f * ease(23, 35) * fade);
				}
				case 11 -> {
					orbit("spawn_star", 7, 1.1 * (1 - reveal) + .35, 1.15 + y, .18f * fade, .05f);
					model("spawn_star", 0, 1.9 + y, 0, .35f * fade);
				}
				case 12 -> {
					for (int i = 0; i < 8; i++) {
						double a = i * Math.PI / 4;
						model("omega_vine_entity", Math.cos(a) * .7, 0, Math.sin(a) * .7, .35f * reveal * fade,
								.65f * reveal * fade, .35f * reveal * fade, i * 45, 0);
					}
					for (int i = 0; i < 6; i++) {
						double a = i * Math.PI / 3 + age * .045;
						// SoulPower.at supplies a model for each of the six orbiting souls.
						model(SoulPower.at(i).model(), Math.cos(a) * 1.05, 1.0 + Math.sin(a) * .2, Math.sin(a) * 1.05,
								.12f * fade);
					}
					if (age < 55) model("spawn_static_screen", 0, 1.95, .9, .6f * fade);
				}
				case 13 -> {
					// The thread's lower end swings with motion.side, scaled by clearance.
					line("spawn_thread", at(0, 2.6, 0), at(motion.side() * clearance, 1.55 + y, 0), 1);
					orbit("spawn_stuffing", 5, .5 * reveal, .8, .1f * fade, .12f);
					model("spawn_mote", 0, .12, 0, .15f * fade);
				}
				case 14 -> {
					for (int side : new int[]{-1, 1})
						model(side < 0 ? "omega_soul_cyan" : "spawn_heart_pink", side * (.3 + .55 * (1 - reveal)), .9 + y,
								0, .35f * fade, .35f * fade, .35f * fade, 0, side * .3f);
					orbit("spawn_star", 4, .7, .4, .1f * fade, .13f);
				}
				case 15 -> {
					for (int side : new int[]{-1, 1})
						model("monster_doggo_weapon", side * (.7 - .25 * reveal), .65, .1, .8f * fade, .8f * fade,
								.8f * fade, side * 25, side * (.6f - .5f * reveal));
					model("spawn_listen", 0, 1.9, 0, .35f * (1 - reveal) * fade);
				}
				case 16 -> {
					model("spawn_shield", .45, .12 + 1.3 * (1 - reveal), .15, .75f * fade);
					model("bone_entity", -.4, .5, .4, .28f * fade, .7f * fade, .28f * fade, 0, -.4f);
					orbit("spawn_star", 3, .55, 1.6 + motion.neck(), .08f * fade, .06f);
				}
				case 17 -> {
					orbit("exp_axe", 2, .85, .8, .65f * fade, .14f);
					model("spawn_heart_blue", -.35, 1.4, .35, .35f * fade);
					line("spawn_blue_thread", at(-.8, .3, 0), at(.8, 1.3, .2), 1);
				}
				case 18 -> {
					for (int side : new int[]{-1, 1})
						model("exp_axe", side * .65, .9, .1, .65f * fade, .65f * fade, .65f * fade, side * 40,
								-side * age * .08f);
					model("spawn_heart_pink", .35, 1.4, .35, .35f * fade);
					orbit("spawn_petal", 4, .8, .35, .12f * fade, -.07f);
				}
				case 19 -> {
					model("spawn_paw", 0, .015, 0, 2.5f * beat);
					orbit("spawn_stuffing", 6, .7, .15, .13f * beat, .04f);
					model("bone_entity", .7, .3, .3, .3f * fade, .6f * fade, .3f * fade, 0, .2f);
				}
				case 20 -> {
					model("bone_entity", motion.side() * clearance, .48 + y,
							motion.forward() * clearance + .18, .2f * fade, .45f * fade, .2f * fade, 90,
							1.5f);
					for (int i = 0; i < 4; i++) {
						double a = i * Math.PI / 2;
						model("spawn_paw", Math.cos(a) * .6, .025, Math.sin(a) * .6, .24f * fade, .24f * fade,
								.24f * fade, i * 90, 0);
					}
				}
				case 21 -> {
					model("spawn_puddle", 0, .03, 0, 1.4f * fade);
					for (int i = 0; i < 6; i++)
						model("spawn_stuffing", (i - 2.5) * .22, .15 + reveal * .2, .35, .14f * fade);
					orbit("spawn_mote", 4, .7, .6, .09f * fade, .02f);
				}
				case 22 -> {
					for (int i = 0; i < 6; i++)
						if (age >= 3 + i * 4) {
							double a = i * Math.PI / 3 + age * .035;
							model("monster_memoryhead_face_" + i, Math.cos(a) * (1 - reveal) * 1.1, 1.1 + Math.sin(a) * .5,
									-.2, .45f * fade);
						}
					// The static screen shows for 3 ticks out of every 8.
					if (age % 8 < 3) model("spawn_static_screen", 0, 1, .6, .55f * fade);
				}
				case 23 -> {
					orbit("dr_feather", 8, .3 + 1.1 * (1 - reveal), 1.2 + y, .45f * fade, .1f);
					model("spawn_mote", 0, .2, 0, .2f * fade);
				}
				case 24 -> {
					model("spawn_gold_puddle", 0, .025, 0, 1.2f * fade);
					orbit("spawn_tooth", 8, .65, .35 + .55 * reveal, .18f * fade, .025f);
				}
				case 25 -> {
					for (int i = 0; i < 8; i++) {
						double a = i * 2.4;
						// Flakes are 2.4 radians apart and fall on a 65-tick cycle from 2.4,
						// floored at 0.15.
						model("exp_snowflake", Math.cos(a) * .9, Math.max(.15, 2.4 - (age + i * 7) % 65 * .035),
								Math.sin(a) * .9, .3f * fade, .3f * fade, .3f * fade, 0, age * .035f);
					}
					model("spawn_puddle", 0, .03, 0, 1.1f * fade);
				}
				case 26 -> {
					model("dr_spade", 0, 1.1 + y, .4, .6f * fade);
					for (int i = 0; i < 6; i++)
						model("dr_hook", (i - 2.5) * .16, .5 + .15 * Math.sin(age * .1 + i), .45, .22f * fade);
					// Dropping the crown at tick 38 frees the last slot, which is then shrunk as
					// unused.
					if (age < 38)
						model("dr_crown", 0, 2.5 - 1.0 * reveal, 0, .5f * fade);
				}
				case 27 -> {
					model("spawn_jester_box", 0, .02, 0, .9f * fade);
					model("spawn_jester_lid", 0, .45 + reveal * .35, -.2, .9f * fade, .9f * fade, .9f * fade, 0,
							-1.3f * reveal);
					line("spawn_spring", at(0, .4, 0), at(0, .5 + y, 0), .7f * fade);
					String[] cards = {"dr_spade", "dr_heart", "dr_club", "dr_diamond"};
					for (int i = 0; i < 4; i++) {
						double a = i * Math.PI / 2 + age * .09;
						model(cards[i], Math.cos(a) * .9, 1.0 + y * .3, Math.sin(a) * .9, .22f * fade);
					}
				}
				case 28 -> {
					model("dr_acid", 0, .03, 0, 1.5f * fade, .15f * fade, 1.5f * fade, 0, 0);
					for (int i = 0; i < 3; i++)
						model("dr_stepstone", (i - 1) * .5, .08, -.5 + i * .4, .5f * fade);
					model("spawn_lol", .6, 1.7, .15, .55f * fade);
					model("spawn_goblet", -.45, 1.0 + .35 * EntranceMath.pulse(age, 47, 15), .3, .8f * fade);
				}
				case 29 -> {
					for (int side : new int[]{-1, 1}) {
						model("dr_engine", side * (1.3 - .6 * reveal), .65, 0, .8f * fade);
						model("dr_mech_fist", side * (1.0 - .5 * reveal), 1.2, .45, .65f * fade, .65f * fade,
								.65f * fade, side * 30, side * .2f);
					}
					orbit("spawn_light_chip", 5, .8, 1.2, .12f * fade, .06f);
				}
				case 30 -> {
					for (int i = 0; i < 4; i++) {
						double x = (i - 1.5) * .32;
						line("spawn_green_thread", at(x, 3.2, 0), at(x, 1.4 + y, 0), 1);
					}
					model("dr_pipis", .65, .15, .3, .55f * fade);
					model("dr_bigshot", .4, 1.1 + y, .5, .35f * reveal * fade);
				}
				case 31 -> {
					for (int side : new int[]{-1, 1})
						model("spawn_curtain", side * (.38 + reveal * 1.25), .02, -.15, .8f * fade, 1.3f * fade,
								.8f * fade, 0, 0);
					if (age < 35)
						model("spawn_static_screen", 0, 2, .8, .7f * (1 - ease(25, 35)));
					orbit("encore_star_gold", 5, 1.1, .65, .1f * fade, .08f);
				}
				case 32 -> {
					model("spawn_void_frame", 0, .15, -.15, .75f * fade, 1.2f * fade, .75f * fade, 0,
							.03f * (float) Math.sin(age * .3));
					for (int i = 0; i < 3; i++)
						model("dr_void_sword", (i - 1) * .55, .8, .15, .45f * fade, .45f * fade, .45f * fade,
								(i - 1) * 30, (i - 1) * .4f);
				}
				case 33 -> {
					model("dr_titan_eye", 0, 2.0, .9, .5f * fade);
					for (int i = 0; i < 6; i++) {
						double a = i * Math.PI / 3 + age * .03;
						model("dr_lens", Math.cos(a) * 1.1, .7 + Math.sin(a) * .5, Math.sin(a) * .7, .25f * fade);
					}
					orbit("dr_feather", 6, 1.05, 1.3, .45f * fade, .04f);
				}
				case 34 -> {
					model("dr_anvil", 0, .15, .65, .9f * fade);
					model("dr_hammer", .4, 1.6 - reveal * .9, .65, .7f * fade, .7f * fade, .7f * fade, 0,
							-.7f + reveal * 1.4f);
					orbit("spawn_star", 6, .3 + .7 * beat, .6, .12f * fade, .15f);
				}
				case 35 -> {
					model("dr_feather", 0, 1.0, .1, .7f * fade, .7f * fade, .7f * fade, 0, age * .06f);
					for (int i = 0; i < 3; i++) {
						double a = i * Math.PI * 2 / 3 + age * .04;
						model("dr_feather", Math.cos(a) * .7, 1.25 + Math.sin(a) * .25, Math.sin(a) * .7,
								.35f * fade);
					}
					model("spawn_mote", 0, .2, 0, .2f * fade);
				}
				case 36 -> {
					model("spawn_heart_portal", 0, .2, -.15,
							1.1f * fade);
					model("dr_pink_ghost", .9 * (1 - reveal), .5 + y, .2, .65f * fade);
					orbit("dr_cat_bell", 3, .7, .7, .38f * fade, .08f);
				}
			}
			// Costume stars only appear for player scenes, and their orbit speed grows with the
			// style value.
			int costume = p == null ? 0 : AdventureCosmetics.style(p);
			if (costume > 0) orbit("spawn_star", 3, .8, 1.5, .1f * fade, .05f * costume);
			// Small sparks every 5 ticks until 12 ticks after impact.
			if (age % 5 == 0 && age < spec.impact + 12) spark(at(0, .25, 0), spec.color, 0.45f, 1);
			// Shrink displays not used this tick
			for (int i = cursor; i < parts.size(); i++)
				DisplayMotion.animate((DisplayAnimationAccess) parts.get(i),
						new Transformation(null, null, new Vector3f(.001f), null));
		}
		/**
		 * Note-block sounds are registry holders, so value() unwraps them; unlisted roles get the
		 * amethyst chime.
		 */
		private SoundEvent openingSound() {
			return switch (spec.role) {
				case 2 -> SoundEvents.ENDERMAN_TELEPORT;
				case 3, 20 -> SoundEvents.ITEM_PICKUP;
				case 4, 26, 34 -> SoundEvents.BELL_BLOCK;
				case 5 -> SoundEvents.PLAYER_SPLASH;
				case 6, 15, 16, 17, 18, 19 -> SoundEvents.NOTE_BLOCK_PLING.value();
				case 7, 8, 11, 25, 36 -> SoundEvents.NOTE_BLOCK_BELL.value();
				case 9, 27, 28, 29, 30, 31 -> SoundEvents.BEACON_POWER_SELECT;
				case 10, 13, 21, 22, 23, 24, 32, 35 -> SoundEvents.NOTE_BLOCK_BASS.value();
				default -> SoundEvents.AMETHYST_BLOCK_CHIME;
			};
		}
		/**
		 * Roles not listed, including 1, fall back to the strong attack sound.
		 */
		private SoundEvent impactSound() {
			return switch (spec.role) {
				case 2 -> SoundEvents.ENDERMAN_TELEPORT;
				case 3, 21, 24 -> SoundEvents.SLIME_BLOCK_PLACE;
				case 6, 7, 8, 10, 11, 14, 16, 17, 18, 28, 36 -> SoundEvents.NOTE_BLOCK_BELL.value();
				case 19, 29, 34 -> SoundEvents.ANVIL_LAND;
				case 20 -> SoundEvents.ITEM_PICKUP;
				case 22, 32, 35 -> SoundEvents.NOTE_BLOCK_BASS.value();
				case 25 -> SoundEvents.SNOW_BREAK;
				default -> SoundEvents.PLAYER_ATTACK_STRONG;
			};
		}
		/**
		 * Petals fall 0.04 per tick from 2.5, floored at 0.03; the spare button grows in from tick
		 * 2 to 10 and shows until impact, after which two halves and seven fragments fly out as
		 * broken goes from impact to impact + 20.
		 */
		private void asgore(float fade) {
			ease(spec.impact - 7, spec.impact + 1);
			float broken = ease(spec.impact, spec.impact + 20);
			float show = ease(2, 10);
			for (int i = 0; i < 6; i++) {
				double a = i * 2.4;
				model("spawn_petal", Math.cos(a) * 1.15, Math.max(.03, 2.5 - (age + i * 3) * .04),
						Math.sin(a) * 1.0, .12f * fade, .12f * fade, .12f * fade, i * 40, age * .03f);
			}
			if (age < spec.impact) {
				model("spawn_spare_button", 0, .85, 1.25, .72f * show, .72f * show, .72f * show, 0, 0);
			} else {
				float size = .72f * (1 - ease(spec.impact + 19, spec.duration - 12));
				for (int side : new int[]{-1, 1}) {
					// The halves arc up and down: at broken 1 their height is 0.85 + 0 - 0.55 =
					// 0.3, 0.95 out to each side.
					model(side < 0 ? "spawn_spare_left" : "spawn_spare_right", side * broken * .95,
							.85 + Math.sin(broken * Math.PI) * .3 - broken * .55, 1.25 + broken * .2,
							size, size, size, side * broken * 32, side * broken * 1.2f);
				}
				for (int i = 0; i < 7; i++) {
					double a = i * Math.PI * 2 / 7;
					// Fragments shrink to nothing as broken reaches 1 while falling by the square
					// of broken.
					model("spawn_spare_fragment", Math.cos(a) * broken * 1.4,
							.84 + Math.sin(a) * broken * .7 - broken * broken * .6, 1.25 + broken * .3,
							.15f * (1 - broken) * fade, .15f * (1 - broken) * fade,
							.15f * (1 - broken) * fade, i * 35, age * .15f);
				}
			}
			// At impact the button shatters with a glass sound and 24 gold sparks at its position.
			if (age == spec.impact) {
				level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GLASS_BREAK,
						SoundSource.PLAYERS, .85f, .65f);
				spark(at(0, .85, 1.25), 0xFFCC55, 1, 24);
			}
		}
		private void undyne(float fade, float lift) {
			float flight = ease(13, spec.impact);
			float landing = EntranceMath.pulse(age, spec.impact + 2, 12);
			// The cliff fades from tick 38 to 65 and is scaled by clearance; below 0.001 it takes
			// no slot, shifting the later parts down one slot.
			float cliff = (1 - ease(38, 65)) * clearance;
			if (cliff > .001f)
				model("spawn_waterfall_cliff", 0, 0, -.72, 1 * cliff, 1.75f * cliff, 1 * cliff, 0, 0);
			// From one tick before impact, a splash pulses and ten drops spread from radius 0.4 to
			// 1.5 as flight runs from tick 13 to impact, with three drop heights set by i mod 3.
			if (age >= spec.impact - 1) {
				model("spawn_water_splash", 0, .02, .1, 2.2f * landing, .65f * landing, 2.2f * landing, 0, 0);
				for (int i = 0; i < 10; i++) {
					double a = i * Math.PI / 5;
					model("spawn_water_drop", Math.cos(a) * (.4 + flight * 1.1),
							.15 + landing * (.35 + i % 3 * .16), Math.sin(a) * (.4 + flight * 1.1), .17f * fade, .17f * fade, .17f * fade,
							i * 36, (float) a);
				}
			}
			// Impact plays a high-speed splash sound and 20 blue sparks at ground level.
			if (age == spec.impact) {
				level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_SPLASH_HIGH_SPEED,
						SoundSource.PLAYERS, .8f, .8f);
				spark(at(0, .1, 0), 0x89DFF3, 1, 20);
			}
		}
	}
}
