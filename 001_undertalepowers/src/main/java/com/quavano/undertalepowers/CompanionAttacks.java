/*
 * Runs companion abilities as server-side scenes that tick once per server tick. Each Scene picks
 * its behaviour from its role number (37 to 46) and ability index, and tracks targets, placed
 * blocks and sleeping mobs. Mobs put to sleep share one lease per level and UUID in a static
 * table, so a mob wakes only when its last owning scene releases it. initialize() registers damage
 * hooks that look through the live scenes to cancel, absorb or redirect incoming damage and to
 * build charge from the owner's hits. It also registers a stopping hook that restores every mob
 * still asleep.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class CompanionAttacks {
	private CompanionAttacks() {
	}

	/**
	 * Leases are keyed by level as well as UUID, so the same UUID in two levels gets two separate
	 * leases.
	 */
	private record SleepKey(ServerLevel level, UUID entity) {
	}

	/**
	 * One shared sleep lease for a mob: the AI flag it had before any scene slept it, plus the
	 * scenes that currently hold it.
	 */
	private static final class Sleep {
		final Mob mob;
		final boolean original;
		final Set<Scene> owners = new HashSet<>();

		Sleep(Mob m) {
			mob = m;
			// The lease is built only once per key through computeIfAbsent, so this captures the
			// flag from before the first scene disabled AI.
			original = m.isNoAi();
		}

		void restore() {
			// The old flag goes back only if the mob is alive and still has AI off; a mob whose AI
			// something else switched back on is left alone.
			if (mob.isAlive() && mob.isNoAi())
				mob.setNoAi(original);
		}
	}

	/**
	 * Shared across every scene and level; entries are removed in Scene.discard when the owner set
	 * empties, and all are cleared when the server stops.
	 */
	private static final Map<SleepKey, Sleep> SLEEP = new HashMap<>();
	// Guards against re-entering the damage hook while redirecting reduced damage.
	private static boolean reducing;

	/**
	 * Rotates a direction from one orthonormal forward basis to another.
	 */
	static Vec3 turn(Vec3 v, Vec3 from, Vec3 to) {
		Vec3 r = BossAttacks.basisRight(from), nr = BossAttacks.basisRight(to);
		return to.scale(v.dot(from)).add(nr.scale(v.dot(r)))
				.add(nr.cross(to).normalize().scale(v.dot(r.cross(from).normalize())));
	}

	static void initialize() {
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
			// Puts each mob's earlier AI flag back before the table is emptied, so no lease is
			// dropped while its mob still has AI off.
			SLEEP.values().forEach(Sleep::restore);
			SLEEP.clear();
		});
		// Returning false from this Fabric hook cancels the damage; the first matching scene
		// decides, and true lets the damage through.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			// While reducing is set, the halved damage re-sent below passes straight through
			// instead of being halved again.
			if (reducing || amount <= 0)
				return true;
			Entity src = source.getEntity();
			// Only damage credited to a living entity is considered; environmental damage is never
			// changed here.
			if (!(src instanceof LivingEntity attacker))
				return true;
			for (DistinctAttacks.Node n : BossAttacks.scenes()) {
				// Scenes younger than 8 ticks are skipped, so none of these reactions can fire in
				// a scene's first 8 ticks.
				if (!(n instanceof Scene s) || !s.valid() || s.age < 8)
					continue;
				if (entity == s.p && BossAttacks.canHit(s.p, attacker)) {
					// Cancels one lethal hit per scene, meaning one at least as large as health
					// plus absorption. Example: 4 health and 2 absorption against a 6-damage hit
					// gives 6 ≥ 6, so the owner is left on 1 health with no absorption, and
					// triggered starts the healing in frisk ability 3.
					if (s.role == 37 && s.ability == 3 && !s.triggered
							&& amount >= entity.getHealth() + entity.getAbsorptionAmount()) {
						s.triggered = true;
						entity.setHealth(1);
						entity.setAbsorptionAmount(0);
						s.charge = 1;
						return false;
					}
					// Parries only during ages 12 to 19 and only when the attacker passes front();
					// the owner is spared once, and triggered shows the marker in kris ability 1.
					if (s.role == 38 && s.ability == 1 && s.age >= 12 && s.age < 20 && !s.triggered && s.front(attacker)) {
						s.triggered = true;
						s.charge = 1;
						return false;
					}
					// The first hit of any kind is swallowed; triggered then lets seam ability 2
					// end once it is past age 20.
					if (s.role == 45 && s.ability == 2 && !s.triggered) {
						s.triggered = true;
						s.charge = 1;
						return false;
					}
					// Absorbs up to two hits before age 44, counted in stored.
					if (s.role == 46 && s.ability == 3 && s.age < 44 && s.stored < 2) {
						s.stored++;
						return false;
					}
				}
				// Shields the owner or an explicit ally standing within 4 blocks of origin
				// (squared distance under 16) who has a clear line from one block above origin to
				// their eyes. The hit is re-applied at half strength and the original is
				// cancelled, so 10 damage becomes 5.
				if (s.role == 40 && s.ability == 3 && entity instanceof ServerPlayer ally
						&& ally.level() == s.p.level() && (ally == s.p || Allies.explicit(s.p, ally))
						&& BossAttacks.canHit(s.p, attacker) && ally.distanceToSqr(s.origin) < 16
						&& s.clear(s.origin.add(0, 1, 0), ally.getEyePosition())) {
					reducing = true;
					try {
						// The reduced hit keeps the original damage source, so the attacker is
						// still credited.
						ally.hurtServer(ally.level(), source, amount * 0.5f);
					} finally {
						reducing = false;
					}
					return false;
				}
			}
			return true;
		});
		// Builds charge for role 43 ability 3 scenes when their owner lands damage that was taken
		// and not blocked.
		ServerLivingEntityEvents.AFTER_DAMAGE
				.register((entity, source, base, taken, blocked) -> {
					if (blocked || taken <= 0 || !(source.getEntity() instanceof ServerPlayer p))
						return;
					for (DistinctAttacks.Node n : BossAttacks.scenes())
						if (n instanceof Scene s && s.valid() && s.p == p && s.role == 43 && s.ability == 3
								&& s.age - s.lastEcho >= 10) {
							s.lastEcho = s.age;
							s.charge = Math.min(3, s.charge + 1);
						}
				});
	}

	/**
	 * Server-tick state for one companion scene.
	 */
	static final class Scene extends DistinctAttacks.Node {
		/**
		 * Copied from the state's kit at construction and fixed for the scene's life; update()
		 * dispatches on it.
		 */
		final int role;
		final CompanionKit kit;
		/**
		 * Points placed by lancer ability 3 (kegs) and rouxls ability 1 (stakes); rouxls ability 3
		 * may rotate them in place.
		 */
		final List<Vec3> anchors = new ArrayList<>();
		/**
		 * marks holds entities this scene tagged, which other scenes read through owned();
		 * sleeping holds the mobs this scene owns a lease on.
		 */
		final Set<UUID> marks = new HashSet<>(), sleeping = new HashSet<>();
		/**
		 * Every block this scene placed, with the state it placed, so discard can remove them;
		 * capped at 24 entries by put().
		 */
		final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		/**
		 * field starts at center; exit and exitDirection stay null until portals() sets them at
		 * age 10.
		 */
		Vec3 field, exit, exitDirection, boardRight;
		/**
		 * Health snapshot taken by frisk ability 2 on the first of its two casts.
		 */
		float savedHealth;
		/**
		 * score counts wall bounces for lancer ability 1.
		 */
		int score, round;

		Scene(ServerPlayer p, BossAttacks.State s, BossAttacks.Cast c) {
			super(p, s, c);
			role = s.kit.role;
			kit = CompanionKit.of(role);
			field = center;
			boardRight = right;
			// For these roles field is dropped onto the surface found below center, 0.02 above it;
			// if no surface is found it stays at center.
			if (role == 40 || role == 41 || role == 43 || role == 44) {
				Vec3 floor = AttackGeometry.surface(p, center, 0, 0.22);
				if (floor != null)
					field = new Vec3(center.x, floor.y + 0.02, center.z);
			}
			// Lifetime chosen per role and ability; for example role 37 ability 1 falls through to
			// 120, and role 40 ability 0 to 50.
			life = switch (role) {
				case 37 -> ability == 3 ? 72 : ability == 0 || ability == 2 ? 200 : 120;
				case 38 -> ability == 2 ? 100 : 60;
				case 39 -> 110;
				case 40 -> ability == 1 ? 200 : ability == 2 ? 140 : ability == 3 ? 100 : 50;
				case 41 -> ability == 0 ? 180 : ability == 1 ? 200 : 80;
				case 42 -> ability == 0 ? 120 : ability == 3 ? 160 : 75;
				case 43 -> ability == 3 ? 180 : 85;
				case 44 -> ability == 0 ? 180 : ability == 1 ? 160 : 90;
				case 45 -> ability == 1 ? 180 : ability == 2 ? 120 : 80;
				case 46 -> ability == 1 ? 180 : 70;
				default -> 110;
			};
			// Role 43 abilities 1 and 2 take over the charge of every live ability-3 scene of the
			// same role, capped at 3, and discard those scenes. Two old scenes each holding 2 give
			// min(3, 2) then min(3, 4), so 3.
			if (role == 43 && (ability == 1 || ability == 2)) {
				for (Scene old : owned(3)) {
					charge = Math.min(3, charge + old.charge);
					old.discard();
				}
			}
		}

		/**
		 * Other live scenes of this role with ability a in the same state, excluding this one; it
		 * returns a fresh list, so callers may discard entries while looping over it.
		 */
		List<Scene> owned(int a) {
			return state.scenes.stream()
					.filter(n -> n instanceof Scene s && s != this && !s.dead && s.role == role && s.ability == a)
					.map(n -> (Scene) n).toList();
		}

		/**
		 * True when the entity lies within roughly 70 degrees of the owner's view, since the
		 * cosine must exceed 0.35.
		 */
		boolean front(LivingEntity e) {
			return e.position().subtract(p.position()).normalize().dot(p.getLookAngle()) > 0.35;
		}

		@Override
		Quaternionf itemRotation() {
			// A half turn about the Y axis.
			return new Quaternionf().rotationY((float) Math.PI);
		}

		/**
		 * Every companion asset name gets the "comp_" prefix here.
		 */
		void model(String key, Vec3 at, float size) {
			art("comp_" + key, at, size);
		}

		void model(String key, Vec3 at, Vec3 dir, float x, float y, float z, float spin) {
			art("comp_" + key, at, dir, x, y, z, spin);
		}

		@Override
		void line(Vec3 a, Vec3 b, String color, float width) {
			// The ray is cut at the first obstruction reported by BossAttacks.clipped, and rays
			// under 0.02 long are not drawn.
			Vec3 end = BossAttacks.clipped(p, a, b), delta = end.subtract(a);
			if (delta.length() < .02)
				return;
			// Drawn as a model stretched along the ray direction, with its Z scale equal to the
			// clipped length.
			model("ray_" + color, a, delta.normalize(), width, width, (float) delta.length(), 0);
		}

		List<LivingEntity> foes() {
			// Candidates within 12 blocks of a point one block above the owner's feet.
			return near(p.position().add(0, 1, 0), 12);
		}

		void sleep(LivingEntity e) {
			// A boss is never slept: if it is the boss of the owner's battle, mercy is granted
			// instead, and any other boss is ignored.
			if (e instanceof AdventureBossEntity boss) {
				AdventureBattles.Battle battle = AdventureBattles.of(p);
				if (battle != null && battle.boss == boss)
					AdventureBattles.mercy(p);
				return;
			}
			if (e instanceof Mob m) {
				SleepKey k = new SleepKey(state.level, m.getUUID());
				// One lease per level and mob; this scene joins its owners, so the mob stays
				// asleep until every owning scene has released it.
				Sleep lease = SLEEP.computeIfAbsent(k, x -> new Sleep(m));
				lease.owners.add(this);
				sleeping.add(m.getUUID());
				// The target is cleared here and again on every update(), since mobs with AI off
				// may still hold an old target.
				m.setTarget(null);
				m.setNoAi(true);
				m.setDeltaMovement(Vec3.ZERO);
			} else if (e instanceof ServerPlayer player) {
				slow(e, 40, 2);
				AbilityDisruption.silence(player, 40);
			}
		}

		void put(BlockPos pos, BlockState block) {
			// Skips positions past the 24-block cap, in unloaded areas, outside the world border,
			// or already holding a block.
			if (blocks.size() >= 24 || !BossAttacks.loaded(state.level, new AABB(pos))
					|| !state.level.getBlockState(pos).isAir() || !state.level.getWorldBorder().isWithinBounds(pos))
				return;
			// Never places a block into a living entity's space.
			if (!state.level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty())
				return;
			blocks.put(pos, block);
			// Flag 3 updates neighbours and sends the change to clients.
			state.level.setBlock(pos, block, 3);
		}

		@Override
		void discard() {
			// Releases this scene's leases, restoring a mob only when no other scene still owns
			// it.
			for (UUID id : sleeping) {
				SleepKey key = new SleepKey(state.level, id);
				Sleep lease = SLEEP.get(key);
				if (lease != null) {
					lease.owners.remove(this);
					if (lease.owners.isEmpty()) {
						lease.restore();
						SLEEP.remove(key);
					}
				}
			}
			sleeping.clear();
			blocks.forEach((pos, block) -> {
				// Only blocks still holding the placed state are cleared, so blocks changed since
				// placement are left.
				if (state.level.getBlockState(pos).equals(block))
					state.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			});
			blocks.clear();
			// The parent discard runs last, after the leases and blocks are cleaned up.
			super.discard();
		}

		boolean blink(Vec3 to) {
			Vec3 delta = to.subtract(p.position());
			// Teleports over 16 blocks are refused outright.
			if (delta.length() > 16)
				return false;
			// The owner's box is swept in steps of at most 0.2 blocks; a 5-block jump checks 25
			// boxes, and the first unloaded or colliding box cancels the move without moving the
			// owner.
			int steps = Math.max(1, (int) Math.ceil(delta.length() / .2));
			for (int i = 1; i <= steps; i++) {
				AABB box = p.getBoundingBox().move(delta.scale(i / (double) steps));
				if (!BossAttacks.loaded(state.level, box) || !state.level.noBlockCollision(p, box))
					return false;
			}
			p.teleportTo(to.x, to.y, to.z);
			// Fall distance is reset so a blink cannot turn into fall damage.
			p.fallDistance = 0;
			return true;
		}

		void slide(LivingEntity e, Vec3 direction, double length) {
			Vec3 step = direction.normalize().scale(.15);
			// Moves in 0.15-block steps, at most 50 steps (7.5 blocks), stopping at the first
			// blocked step. A length of 0.25 gives ceil(1.67) = 2 steps, so 0.3 blocks.
			for (int i = 0; i < Math.min(50, (int) Math.ceil(length / .15)); i++) {
				AABB box = e.getBoundingBox().move(step);
				if (!BossAttacks.loaded(state.level, box) || !state.level.noBlockCollision(e, box))
					break;
				Vec3 at = e.position().add(step);
				e.teleportTo(at.x, at.y, at.z);
				e.fallDistance = 0;
			}
		}

		void arc(float damage, double reach, Set<UUID> victims) {
			// The look direction is flattened to the horizontal plane before it is compared.
			Vec3 dir = p.getLookAngle().multiply(1, 0, 1).normalize();
			// Hits every target within reach whose center, seen from the eyes, is at least
			// slightly in front (dot above -0.1); the victims set stops repeat hits within one
			// call.
			for (LivingEntity e : near(p.position().add(0, 1, 0), reach))
				if (e.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize().dot(dir) > -.1)
					hurt(e, damage, victims);
		}

		void chill(LivingEntity e) {
			// The mark is read by noelle ability 3 through owned(0) and owned(2) to decide on its
			// larger damage.
			marks.add(e.getUUID());
			slow(e, 80, 2);
		}

		void mark(Vec3 at, double radius, String color) {
			circle(at.add(0, .05, 0), radius, color, -1);
		}

		@Override
		void update() {
			// Sleeping mobs lose their target every tick while this scene holds them.
			for (UUID id : sleeping)
				if (state.level.getEntity(id) instanceof Mob m)
					m.setTarget(null);
			// Roles without a case do nothing each tick.
			switch (role) {
				case 37 -> frisk();
				case 38 -> kris();
				case 39 -> susie();
				case 40 -> ralsei();
				case 41 -> noelle();
				case 42 -> lancer();
				case 43 -> berdly();
				case 44 -> rouxls();
				case 45 -> seam();
				case 46 -> gaster();
			}
		}

		void frisk() {
			switch (ability) {
				case 0 -> {
					model("act", p.getEyePosition().add(aim.scale(.8)), .75f);
					// At age 12 foes are marked, weakened and slowed; only the boss of the owner's
					// own battle counts as defended.
					if (age == 12)
						for (LivingEntity e : foes()) {
							marks.add(e.getUUID());
							e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1), p);
							slow(e, 50, 0);
							if (e instanceof AdventureBossEntity boss) {
								AdventureBattles.Battle battle = AdventureBattles.of(p);
								if (battle != null && battle.boss == boss)
									battle.defended(p);
							}
						}
					for (UUID id : marks)
						if (state.level.getEntity(id) instanceof LivingEntity e)
							model("tired", e.getBoundingBox().getCenter().add(0, 1, 0), .4f);
				}
				case 1 -> {
					model("spare", p.getEyePosition().add(aim.scale(.8)), .85f);
					// At age 12 a foe is slept if it has at most 30% of max health (6 of 20), or
					// if a live ability-0 scene of this role marked it.
					if (age == 12)
						for (LivingEntity e : foes())
							if (e.getHealth() <= e.getMaxHealth() * .3f
									|| owned(0).stream().anyMatch(n -> n.marks.contains(e.getUUID())))
								sleep(e);
					for (UUID id : sleeping)
						if (state.level.getEntity(id) instanceof LivingEntity e)
							model("sleep", e.position().add(0, e.getBbHeight() + .3, 0), .6f);
				}
				case 2 -> {
					if (age == 12) {
						// The first cast stores health; a second cast returns to the newest stored
						// cast.
						List<Scene> saved = owned(2);
						if (!saved.isEmpty()) {
							Scene old = saved.getLast();
							if (blink(old.origin)) {
								// Health becomes max(current, min(saved, current + 6)), capped at
								// max. Saved 18 and current 8 give 14, and health never falls
								// below current.
								p.setHealth(Math.min(p.getMaxHealth(), Math.max(p.getHealth(),
										Math.min(old.savedHealth, p.getHealth() + 6))));
								old.discard();
							}
							// The second cast always ends here, even when the blink fails and the
							// older save stays live.
							dead = true;
						} else {
							savedHealth = p.getHealth();
							triggered = true;
						}
					}
					model("save", origin.add(0, .5 + Math.sin(age * .08) * .15, 0), .8f);
					mark(origin, 1, "gold");
				}
				case 3 -> {
					model("soul_red", p.position().add(0, 1.25, 0), .65f + .08f * (float) Math.sin(age * .3));
					// triggered is set by the lethal-hit hook; after it the owner heals 0.5 every
					// 10 ticks.
					if (triggered) {
						model("save", p.position().add(0, 2, 0), 1.2f);
						if (age % 10 == 0)
							p.heal(.5f);
					}
				}
			}
		}

		void kris() {
			switch (ability) {
				case 0 -> {
					// Sweeps from -1.3 to 1.3 radians over each 12-tick cycle; age 6 gives 0,
					// straight ahead.
					float a = age % 12 / 12f * 2.6f - 1.3f;
					Vec3 end = p.getEyePosition().add(p.getLookAngle().yRot(a).scale(2));
					model("sword", end, aim, 1.4f, 1.4f, 1.4f, a);
					// Each of the three swings gets a fresh victim set, so one target can be hit
					// by all three.
					if (age == 12 || age == 24 || age == 36)
						arc(5, 3.2, new HashSet<>());
					if (age > 42)
						dead = true;
				}
				case 1 -> {
					model("shield", p.getEyePosition().add(p.getLookAngle().scale(.8)), 1.1f);
					// During ages 12 to 19, projectiles captured near a point one block ahead of
					// the eyes are fired back at their attacker's center.
					if (age >= 12 && age < 20)
						for (BossAttacks.Captured caught : BossAttacks.capture(p,
								p.getEyePosition().add(p.getLookAngle()), 1.8, 3))
							shoot(caught.model(), p.getEyePosition(), caught.attacker().getBoundingBox().getCenter(), 7,
									.65f);
					if (triggered)
						model("save", p.getEyePosition().add(aim), .6f);
				}
				case 2 -> {
					// The owner is held at origin while the soul is steered.
					moveOwner(origin);
					Vec3 wanted = BossAttacks.clipped(p, p.getEyePosition(),
							p.getEyePosition().add(p.getLookAngle().scale(10)));
					// The soul eases 30% of the way each tick toward the look point, up to 10
					// blocks out and clipped at obstructions.
					position = position.lerp(wanted, .3);
					model("soul_red", position, .65f);
					line(p.position().add(0, 1.2, 0), position, "red", .045f);
					// Every 8 ticks, buttons in the 3×3×3 cube around the soul are pressed if
					// within sqrt(2) and in clear view of the eyes.
					if (age % 8 == 0)
						for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(position).offset(-1, -1, -1),
								BlockPos.containing(position).offset(1, 1, 1))) {
							BlockState block = state.level.getBlockState(at);
							if (block.getBlock() instanceof ButtonBlock button && Vec3.atCenterOf(at).distanceToSqr(position) < 2
									&& clear(p.getEyePosition(), Vec3.atCenterOf(at)))
								button.press(block, state.level, at.immutable(), p);
						}
				}
				case 3 -> {
					// phase goes from 0 to 1 over ages 8 to 32, moving the two swords from ±1.6 to
					// ∓1.6 so they cross.
					float phase = Math.clamp((age - 8) / 24f, 0, 1);
					for (int side : new int[] { -1, 1 })
						model("sword", p.getEyePosition().add(forward.scale(1.4))
								.add(right.scale(side * (1.6 - phase * 3.2))), aim, 1.5f, 1.5f, 1.5f, side * phase * 2);
					// Teamwork means an explicit ally in the same level within 8 blocks who holds
					// role 39; it raises the swings from 7 to 10 damage.
					boolean teamwork = state.level.getServer().getPlayerList().getPlayers().stream()
							.anyMatch(a -> a != p && a.level() == p.level() && a.distanceTo(p) < 8
									&& Allies.explicit(p, a)
									&& RoleState.get(state.level.getServer()).role(a.getUUID()) == 39);
					if (age == 16 || age == 30)
						arc(teamwork ? 10 : 7, 4, new HashSet<>());
					if (age > 44)
						dead = true;
				}
			}
		}

		void susie() {
			switch (ability) {
				case 0 -> {
					if (age < 16) {
						model("axe", p.getEyePosition().add(right.scale(.6)), 1.5f);
						return;
					}
					// After age 16 the projectile advances 0.65 + 0.035 per tick of age beyond 16,
					// so 1.0 per tick at age 26.
					Vec3 next = position.add(aim.scale(.65 + (age - 16) * .035));
					next = BossAttacks.clipped(p, position, next);
					model("buster", next, aim, 2, 2, 2, age * 0.15f);
					beamHit(position, next, .8, 12, 0, hits);
					// A clipped step under 0.05 means the projectile has hit a wall, so the scene
					// ends.
					if (next.distanceTo(position) < .05)
						dead = true;
					position = next;
					if (age > 42)
						dead = true;
				}
				case 1 -> {
					model("axe", p.getEyePosition().add(0, .5, 0), aim, 2, 2, 2, -age * .06f);
					for (int i = 0; i < 6; i++) {
						// Six strike points lie 2 to 8 blocks ahead, each striking 5 ticks after
						// the one before it, from age 20 to 45.
						Vec3 at = origin.add(forward.scale(2 + i * 1.2));
						int strike = 20 + i * 5;
						if (age < strike)
							mark(at, .8, "gold");
						if (age >= strike && age < strike + 7)
							model("crack", at, .8f);
						if (age == strike)
							area(at.add(0, 1, 0), 1.6, 7, new HashSet<>());
					}
					if (age > 57)
						dead = true;
				}
				case 2 -> leap(3.1, 6, 14, "axe");
				case 3 -> {
					model("fangs", p.getEyePosition().add(aim.scale(1.1)), 1.2f);
					// At age 16 only the first target that hurt() accepts is bitten and heals the
					// owner 4; the labelled break stops the search there.
					search: if (age == 16)
						for (LivingEntity e : near(p.getEyePosition().add(aim), 2))
							if (hurt(e, 9, hits)) {
								p.heal(4);
								break search;
							}
					if (age > 30)
						dead = true;
				}
			}
		}

		void leap(double height, double distance, float damage, String prop) {
			// t runs from 0 to 1 over ages 8 to 34, and the sine arc reaches full height at t =
			// 0.5, halfway along the distance.
			double t = Math.clamp((age - 8) / 26.0, 0, 1);
			Vec3 at = origin.add(forward.scale(distance * t)).add(0, Math.sin(t * Math.PI) * height, 0);
			if (age >= 8 && age <= 34) {
				moveOwner(at);
				p.fallDistance = 0;
			}
			model(prop, p.position().add(0, .5, 0), 1.4f);
			if (age >= 34) {
				// The landing ring grows 0.3 per tick from age 34, capped at radius 5; damage
				// lands once, at age 36.
				double r = Math.min(5, (age - 34) * .3);
				mark(p.position(), r, "gold");
				if (age == 36)
					area(p.position().add(0, 1, 0), 4.5, damage, hits);
				if (age > 52)
					dead = true;
			}
		}

		void ralsei() {
			switch (ability) {
				case 0 -> {
					model("heal", p.getEyePosition().add(aim.scale(.7)), .9f);
					if (age == 18) {
						// Starts with the owner and switches only to an explicit ally within 8
						// blocks, in clear view, missing strictly more health, so ties keep the
						// earlier choice.
						ServerPlayer chosen = p;
						for (ServerPlayer a : state.level.getServer().getPlayerList().getPlayers())
							if (a.level() == state.level && a != p && Allies.explicit(p, a) && a.distanceTo(p) < 8
									&& clear(p.getEyePosition(), a.getEyePosition())
									&& a.getMaxHealth() - a.getHealth() > chosen.getMaxHealth() - chosen.getHealth())
								chosen = a;
						chosen.heal(6);
						position = chosen.position().add(0, 1, 0);
					}
					if (age > 18)
						model("heal", position, .7f);
				}
				case 1 -> {
					mark(field, 4, "green");
					// Five notes spaced 1.26 radians apart circle 3 blocks from field.
					for (int i = 0; i < 5; i++)
						model("note", field.add(Math.cos(i * 1.26 + age * .04) * 3, 1 + Math.sin(age * .08 + i) * .3,
								Math.sin(i * 1.26 + age * .04) * 3), .6f);
					// Everything within 4.5 blocks at ages 12 and 28 is marked for ralsei ability
					// 2 and slowed.
					if (age == 12 || age == 28)
						for (LivingEntity e : near(field.add(0, 1, 0), 4.5)) {
							marks.add(e.getUUID());
							slow(e, 100, 1);
						}
				}
				case 2 -> {
					model("pacify", p.getEyePosition().add(aim), .8f);
					// At age 12 only foes marked by a live ability-1 scene of this role are slept.
					if (age == 12)
						for (LivingEntity e : foes())
							if (owned(1).stream().anyMatch(n -> n.marks.contains(e.getUUID())))
								sleep(e);
					for (UUID id : sleeping)
						if (state.level.getEntity(id) instanceof LivingEntity e)
							model("sleep", e.position().add(0, e.getBbHeight() + .2, 0), .7f);
				}
				case 3 -> {
					mark(origin, 4, "green");
					for (int i = 0; i < 8; i++) {
						double a = i * Math.PI / 4 + age * .018;
						model("scarf", origin.add(Math.cos(a) * 3.7, 1 + Math.sin(a * 2) * .3, Math.sin(a) * 3.7), .8f);
					}
					// stored rises by one for each capture this tick.
					for (BossAttacks.Captured caught : BossAttacks.capture(p, origin.add(0, 1, 0), 4, 4))
						stored++;
				}
			}
		}

		void noelle() {
			switch (ability) {
				case 0 -> {
					Vec3 at = lockPoint();
					// The ice drops 0.13 per tick until it lands at age 14, when it strikes and
					// chills everything within 2 blocks.
					model("ice", at.add(0, Math.max(0, 14 - age) * .13, 0), 1.3f);
					if (age == 14)
						for (LivingEntity e : near(at, 2)) {
							hurt(e, 7, hits);
							chill(e);
						}
					for (UUID id : marks)
						if (state.level.getEntity(id) instanceof LivingEntity e)
							model("snowflake", e.getBoundingBox().getCenter().add(0, 1, 0), .45f);
				}
				case 1 -> {
					// Packs ice under a lane 3 wide and 6 long, 18 blocks, which fits within
					// put()'s cap of 24.
					if (age == 12)
						for (int step = 1; step <= 6; step++)
							for (int lane = -1; lane <= 1; lane++) {
								Vec3 at = origin.add(forward.scale(step)).add(right.scale(lane));
								put(BlockPos.containing(at).below(), Blocks.PACKED_ICE.defaultBlockState());
							}
					model("snowflake", p.getEyePosition().add(aim), .7f);
				}
				case 2 -> {
					Vec3 at = field.add(0, 1, 0);
					mark(field, 3, "cyan");
					for (int i = 0; i < 8; i++) {
						double a = i * Math.PI / 4;
						model("ice", field.add(Math.cos(a) * 2.5, age < 36 ? .1 : Math.min(3, (age - 36) * .3),
								Math.sin(a) * 2.5), aim, .8f, age < 36 ? .4f : 3, .8f, 0);
					}
					// Fresh victim sets let both the 12-damage strike at age 36 and the 8-damage
					// strike at 48 land on the same target.
					if (age == 36 || age == 48)
						for (LivingEntity e : near(at, 3.5)) {
							hurt(e, age == 36 ? 12 : 8, new HashSet<>());
							chill(e);
						}
					if (age > 64)
						dead = true;
				}
				case 3 -> {
					for (int i = 0; i < 8; i++)
						model("snowflake", p.position().add(Math.cos(i * Math.PI / 4) * 3, 1, Math.sin(i * Math.PI / 4) * 3),
								.8f);
					// Foes within 6 blocks take 15 if marked by a live ability-0 or ability-2
					// scene and 4 otherwise; those scenes are then discarded, spending their
					// marks.
					if (age == 14) {
						for (LivingEntity e : foes()) {
							boolean frozen = owned(0).stream().anyMatch(n -> n.marks.contains(e.getUUID()))
									|| owned(2).stream().anyMatch(n -> n.marks.contains(e.getUUID()));
							if (e.distanceTo(p) < 6)
								hurt(e, frozen ? 15 : 4, hits);
						}
						for (Scene n : owned(0))
							n.discard();
						for (Scene n : owned(2))
							n.discard();
					}
					if (age > 34)
						dead = true;
				}
			}
		}

		void lancer() {
			switch (ability) {
				case 0 -> {
					// From age 10 the owner rides 0.36 blocks per tick along the horizontal look,
					// and each target is struck and pushed at most once through hits.
					if (age >= 10) {
						Vec3 steer = BossAttacks.horizontal(p);
						moveOwner(p.position().add(steer.scale(.36)));
						for (LivingEntity e : near(p.position().add(0, .7, 0), 1.6))
							if (hurt(e, 6, hits))
								push(e, steer.scale(.7).add(0, .2, 0));
					}
					model("bicycle", p.position().add(0, .15, 0), BossAttacks.horizontal(p), 1.3f, 1.3f, 1.3f, 0);
				}
				case 1 -> {
					if (age == 10) {
						position = p.getEyePosition();
						velocity = aim.scale(.65);
					}
					if (age >= 10) {
						Vec3 next = position.add(velocity);
						// On an obstruction the velocity is turned 90 degrees about Y, its
						// vertical part made non-negative and its speed cut to 90%. (0.65, 0, 0)
						// becomes (0, 0, 0.585).
						if (!clear(position, next)) {
							velocity = new Vec3(-velocity.z, Math.abs(velocity.y), velocity.x).scale(.9);
							score++;
							next = BossAttacks.clipped(p, position, position.add(velocity));
						}
						for (int i = -1; i <= 1; i++) {
							Vec3 at = next.add(right.scale(i * .9)).add(0, Math.abs(Math.sin((age + i * 4) * .22)) * .5, 0);
							model("spade", at, .7f);
							beamHit(at.subtract(velocity), at, .45, 6, 0, hits);
						}
						position = next;
						// The spades end after 3 bounces or at age 55.
						if (score >= 3 || age > 55)
							dead = true;
					}
				}
				case 2 -> leap(2.5, 7, 10, "bicycle");
				case 3 -> {
					if (age == 10) {
						for (int i = -1; i <= 1; i++)
							anchors.add(origin.add(forward.scale(2)).add(right.scale(i * 2)));
					}
					for (int i = 0; i < anchors.size(); i++) {
						Vec3 at = anchors.get(i);
						// The inherited chill map doubles as keg storage, under UUIDs built from a
						// slot number and the keg index: slot 0 holds the tick the keg burst, slot
						// 1 the tick its fuse lit.
						if (!chill.containsKey(new UUID(0, i))) {
							model("keg", at.add(0, .3, 0), .8f);
							// After age 20 the fuse lights on the first tick something stands
							// within 1.6 blocks, and the keg is only checked on ticks when it is
							// occupied.
							if (age > 20 && !near(at.add(0, 1, 0), 1.6).isEmpty()) {
								mark(at, 2, "red");
								int fuse = chill.getOrDefault(new UUID(1, i), age);
								chill.putIfAbsent(new UUID(1, i), fuse);
								// A keg bursts 10 ticks after its fuse lit if it is occupied then;
								// a fuse lit at 25 bursts at 35.
								if (age - fuse >= 10) {
									area(at.add(0, 1, 0), 2.5, 9, new HashSet<>());
									chill.put(new UUID(0, i), age);
								}
							}
						}
					}
				}
			}
		}

		void berdly() {
			switch (ability) {
				case 0 -> {
					// Carries the owner 7 blocks forward with a 1.8-block hop over ages 8 to 48.
					double t = Math.clamp((age - 8) / 40.0, 0, 1);
					if (age >= 8 && age <= 48) {
						moveOwner(origin.add(forward.scale(t * 7))
								.add(0, Math.sin(t * Math.PI) * 1.8, 0));
						p.fallDistance = 0;
					}
					for (int i = 0; i < 3; i++)
						model("wind", p.position().add(right.scale(i - 1)).add(0, .2, 0), 1);
					for (LivingEntity e : near(p.position().add(0, 1, 0), 2.5))
						push(e, forward.scale(.12));
				}
				case 1 -> {
					for (int i = 0; i < 7; i++) {
						double a = age * .2 + i * .9;
						model("wind", field.add(Math.cos(a) * 1.8, .3 + i * .4, Math.sin(a) * 1.8), .9f);
					}
					// From age 12 to 49, entities within 4 blocks are drawn toward field with a
					// slight lift.
					if (age >= 12 && age < 50)
						for (LivingEntity e : near(field.add(0, 1, 0), 4))
							push(e, field.subtract(e.position()).normalize().scale(.06).add(0, .035, 0));
					// Each pulse deals 5 plus the charge taken over from ability-3 scenes.
					if (age == 24 || age == 38 || age == 52)
						area(field.add(0, 1, 0), 3, 5 + charge, new HashSet<>());
				}
				case 2 -> {
					if (age >= 12 && age < 32)
						moveOwner(p.position().add(forward.scale(.27)));
					Vec3 at = p.getEyePosition().add(forward.scale(1.2));
					model("halberd", at, forward, 1.5f, 1.5f, 1.5f, age * .5f);
					// Each swing deals 6 plus 2 per charge, so 12 at full charge.
					if (age == 16 || age == 30)
						arc(6 + charge * 2, 3, new HashSet<>());
					if (age > 40)
						dead = true;
				}
				case 3 -> {
					for (int i = 0; i < 3; i++) {
						double a = age * .08 + i * Math.PI * 2 / 3;
						model("book", p.position().add(Math.cos(a) * 1.4, 1.4, Math.sin(a) * 1.4), .75f);
					}
					List<BossAttacks.Captured> caught = BossAttacks.capture(p, p.getEyePosition(), 2, 3);
					// Every projectile captured near the eyes adds a charge, capped at 3; the
					// damage hook adds charge as well.
					charge = Math.min(3, charge + caught.size());
					if (charge > 0)
						model("smart", p.position().add(0, 2.3, 0), .6f + charge * .1f);
				}
			}
		}

		void rouxls() {
			switch (ability) {
				case 0 -> {
					// Builds two walls 3 blocks tall, 2 blocks to each side of a point 4 ahead, 6
					// blocks in all.
					if (age == 12)
						for (int side : new int[] { -2, 2 })
							for (int y = 0; y < 3; y++)
								put(BlockPos.containing(origin.add(forward.scale(4)).add(right.scale(side))).above(y),
										Blocks.CONCRETE.blue().defaultBlockState());
					model("puzzle", p.getEyePosition().add(aim), .8f);
				}
				case 1 -> {
					if (age == 10) {
						anchors.add(field.add(right.scale(-3)));
						anchors.add(field.add(right.scale(3)));
					}
					for (Vec3 at : anchors)
						model("stake", at.add(0, .5, 0), 1);
					// The beam arms at age 20 and then hurts, at most once each through hits,
					// anything within 0.7 of the segment between the stakes, slowing those it
					// hurts.
					if (anchors.size() == 2) {
						line(anchors.get(0).add(0, .6, 0), anchors.get(1).add(0, .6, 0), age < 20 ? "gold" : "blue", .12f);
						if (age > 20)
							for (LivingEntity e : near(field.add(0, 1, 0), 5))
								if (AdventureEffects.distanceSegment(e.getBoundingBox().getCenter(),
										anchors.get(0).add(0, .7, 0), anchors.get(1).add(0, .7, 0)) < .7
										&& hurt(e, 7, hits))
									slow(e, 50, 2);
					}
				}
				case 2 -> {
					// Tile index advances every 16 ticks from age 8 and holds at 2.
					int current = Math.min(2, Math.max(0, (age - 8) / 16));
					// The owner's UUID shifts which tile is safe; Java's % can be negative, so
					// floorMod keeps it in 0 to 2. An offset of -1 with current 0 makes tile 2
					// safe.
					int safe = Math.floorMod(current + (int) (p.getUUID().getLeastSignificantBits() % 3), 3);
					for (int i = 0; i < 3; i++)
						model(i == safe ? "safe_tile" : "puzzle", field.add(boardRight.scale((i - 1) * 2.5)).add(0, .1, 0),
								1.8f);
					// One check per board step: ages 22, 38 and 54 fall on indexes 0, 1 and 2.
					if (age == 22 || age == 38 || age == 54)
						for (LivingEntity e : near(field.add(0, 1, 0), 5)) {
							boolean solved = e.position().subtract(field.add(boardRight.scale((safe - 1) * 2.5)))
									.horizontalDistanceSqr() < 1.5;
							// chill here counts each entity's solved checks.
							int old = chill.getOrDefault(e.getUUID(), 0);
							chill.put(e.getUUID(), old + (solved ? 1 : 0));
							if (!solved) {
								hurt(e, 7, new HashSet<>());
								slow(e, 25, 1);
							}
						}
					// Only entities that solved all three checks are healed 3 and given
					// resistance.
					if (age == 58)
						for (LivingEntity e : near(field.add(0, 1, 0), 6))
							if (chill.getOrDefault(e.getUUID(), 0) == 3) {
								e.heal(3);
								e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 0), p);
							}
					if (age > 70)
						dead = true;
				}
				case 3 -> {
					if (age == 12) {
						// Rotates the stakes and board of this role's live ability-1 and ability-2
						// scenes a quarter turn about their own field.
						for (int a : new int[] { 1, 2 })
							for (Scene old : owned(a)) {
								for (int i = 0; i < old.anchors.size(); i++)
									old.anchors.set(i, old.field.add(old.anchors.get(i).subtract(old.field).yRot(1.5707964f)));
								old.boardRight = old.boardRight.yRot(1.5707964f);
							}
						// Then side-steps 2 blocks, to the left when sneaking.
						blink(origin.add(right.scale(p.isShiftKeyDown() ? -2 : 2)));
					}
					model("puzzle", p.position().add(0, 1.8, 0), 1);
				}
			}
		}

		void seam() {
			switch (ability) {
				case 0 -> {
					Vec3 at = lockPoint();
					model("button", at, .7f);
					line(p.getEyePosition(), at, "gold", .09f);
					if (age == 12)
						for (LivingEntity e : locked())
							hurt(e, 3, hits);
					// Locked targets are dragged toward a point 2 blocks ahead of the owner during
					// ages 14 to 33.
					if (age >= 14 && age < 34)
						for (LivingEntity e : locked())
							slide(e, p.position().add(forward.scale(2)).subtract(e.position()), .25);
					if (age > 42)
						dead = true;
				}
				case 1 -> portals(false);
				case 2 -> {
					model("decoy", origin.add(0, .8, 0), 1.2f);
					// The owner blinks 2 blocks back from the decoy; if the blink is blocked the
					// owner stays put.
					if (age == 12)
						blink(origin.subtract(forward.scale(2)));
					// triggered comes from the damage hook cancelling the first hit.
					if (triggered) {
						for (int i = 0; i < 5; i++)
							model("button", origin.add(Math.sin(i) * .8, 1 + i * .1, Math.cos(i) * .8), .4f);
						if (age > 20)
							dead = true;
					}
				}
				case 3 -> {
					// The anchor is fixed once, at age 1.
					if (age == 1)
						field = lockPoint();
					model("button", field, .8f);
					for (LivingEntity e : locked()) {
						line(field, e.getBoundingBox().getCenter(), "gold", .08f);
						// Locked targets are pulled toward the anchor during ages 30 to 49, then
						// hit for 8 at age 50.
						if (age >= 30 && age < 50)
							slide(e, field.add(0, -e.getBbHeight() / 2f, 0).subtract(e.position()), .35);
						if (age == 50)
							hurt(e, 8, hits);
					}
					if (age > 58)
						dead = true;
				}
			}
		}

		void portals(boolean green) {
			// At age 10 the entry is placed 2.5 blocks and the exit 9 blocks along the aim, each
			// clipped at obstructions; the exit faces the owner's right.
			if (age == 10) {
				field = BossAttacks.clipped(p, p.getEyePosition(), p.getEyePosition().add(aim.scale(2.5)));
				exit = BossAttacks.clipped(p, p.getEyePosition(), p.getEyePosition().add(aim.scale(9)));
				exitDirection = right;
			}
			// exit stays null before age 10, so nothing is drawn or moved earlier.
			if (exit == null)
				return;
			String asset = green ? "portal_green" : "portal_gold";
			model(asset, field, aim, 1.4f, 1.4f, 1.4f, age * .02f);
			model(asset, exit, exitDirection, 1.4f, 1.4f, 1.4f, -age * .02f);
			// Only the owner's arrows within 1.1 of the entry are moved, and tridents are
			// excluded.
			for (AbstractArrow arrow : state.level.getEntitiesOfClass(AbstractArrow.class,
					new AABB(field, field).inflate(1.1)))
				if (arrow.getOwner() == p && !(arrow instanceof ThrownTrident)) {
					Vec3 v = arrow.getDeltaMovement();
					// Only arrows heading into the entry, along aim, are sent through.
					if (v.dot(aim) <= 0)
						continue;
					arrow.teleportTo(exit.x, exit.y, exit.z);
					// The velocity is turned from the entry facing to the exit facing, keeping its
					// speed.
					arrow.setDeltaMovement(rotate(v, aim, exitDirection));
					// Forces the new velocity to be sent to clients.
					arrow.syncVelocity = true;
				}
			BossAttacks.portalProjectiles(p, field, aim, exit, exitDirection, 1.1);
		}

		Vec3 rotate(Vec3 v, Vec3 from, Vec3 to) {
			return CompanionAttacks.turn(v, from, to);
		}

		List<Vec3[]> refract(Vec3 from, Vec3 direction, double length) {
			// Without a gate the beam is one segment, clipped at the first obstruction.
			Vec3 straight = BossAttacks.clipped(p, from, from.add(direction.scale(length)));
			for (DistinctAttacks.Node n : state.scenes) {
				if (n instanceof Scene gate && gate != this && !gate.dead && gate.ability == 1
						&& (gate.role == 45 || gate.role == 46) && gate.exit != null) {
					// Gates the beam meets nearly edge-on or from behind (dot under 0.1) are
					// skipped.
					double d = direction.dot(gate.aim);
					if (d < .1)
						continue;
					// t is the distance along the beam to the gate's plane; it must fall before
					// the clipped end of the straight path.
					double t = gate.field.subtract(from).dot(gate.aim) / d;
					if (t <= 0 || t >= from.distanceTo(straight))
						continue;
					Vec3 hit = from.add(direction.scale(t));
					// The crossing must lie within sqrt(1.6), about 1.26 blocks, of the entry.
					if (hit.distanceToSqr(gate.field) > 1.6)
						continue;
					// The beam leaves 0.2 past the exit and keeps only the length left over: a
					// gate 5 blocks along a 26-block beam leaves 21.
					Vec3 out = gate.exit.add(gate.exitDirection.scale(.2));
					Vec3 turned = rotate(direction, gate.aim, gate.exitDirection).normalize();
					// Only the first matching gate is used, so a beam is split into at most two
					// segments.
					return List.of(new Vec3[] { from, hit }, new Vec3[] { out,
							BossAttacks.clipped(p, out, out.add(turned.scale(length - t))) });
				}
			}
			return Collections.singletonList(new Vec3[] { from, straight });
		}

		void gaster() {
			switch (ability) {
				case 0 -> {
					// The skull sinks 0.045 per tick from its start until age 20, clipped so it
					// stays reachable from the eyes.
					Vec3 head = BossAttacks.clipped(p, p.getEyePosition(),
							p.position().add(0, 2.65 + Math.max(0, 20 - age) * .045, 0).add(aim.scale(.85)));
					Vec3 direction = field.subtract(head).normalize();
					// The jaw opens over ages 16 to 24.
					float mouth = Math.clamp((age - 16) / 8f, 0, 1);
					model("gaster_skull", head, direction, 1.65f, 1.65f, 1.65f, 0);
					model("gaster_jaw", head.add(0, -.18 - mouth * .28, 0)
							.add(direction.scale(.1 + mouth * .15)), direction.add(0, -mouth * .45, 0).normalize(),
							1.65f, 1.65f, 1.65f, 0);
					for (int i = 0; i < 7; i++) {
						double a = i * Math.PI * 2 / 7 + age * .025;
						model("hand_green", head.add(Math.cos(a) * 1.45, Math.sin(a) * .7, 0),
								aim, .65f, .65f, .65f, (float) a);
					}
					Vec3 muzzle = head.add(direction.scale(1));
					List<Vec3[]> beams = refract(muzzle, direction, 26);
					// One set is shared by both segments, so a target is hit at most once per
					// volley.
					Set<UUID> touched = new HashSet<>();
					for (Vec3[] segment : beams) {
						Vec3 delta = segment[1].subtract(segment[0]);
						if (delta.length() < .02)
							continue;
						model(age < 24 ? "ray_hint" : "ray_green", segment[0], delta.normalize(),
								age < 24 ? .05f : 1.1f, age < 24 ? .05f : 1.1f, (float) delta.length(), 0);
						if (age == 24 || age == 36)
							BossAttacks.hit(p, segment[0], segment[1], .55, 12, 0, touched);
					}
					if (age < 24)
						model("soul_green", muzzle, .3f + age * .015f);
					if (age > 44)
						dead = true;
				}
				case 1 -> portals(true);
				case 2 -> {
					Vec3 at = lockPoint();
					for (int i = 0; i < 7; i++) {
						double a = i * Math.PI * 2 / 7;
						// The hands close in by 0.12 per tick after age 24, down to radius 0.5.
						double radius = age < 24 ? 2.5 : Math.max(.5, 2.5 - (age - 24) * .12);
						model("hand_green", at.add(Math.cos(a) * radius, Math.sin(a) * radius * .7, 0),
								aim, .8f, .8f, .8f, (float) a);
					}
					// During ages 24 to 39, everything within 3 blocks is drawn toward the point
					// and lifted every 8 ticks.
					if (age >= 24 && age < 40)
						for (LivingEntity e : near(at, 3)) {
							slide(e, at.subtract(e.getBoundingBox().getCenter()), .15);
							if (age % 8 == 0)
								push(e, new Vec3(0, .1, 0));
						}
					if (age == 32 || age == 44)
						area(at, 2.6, 7, new HashSet<>());
					if (age > 56)
						dead = true;
				}
				case 3 -> {
					for (int i = 0; i < 7; i++) {
						double a = i * Math.PI * 2 / 7 + age * .08;
						model("shard", p.position().add(Math.cos(a) * 1.2, 1 + Math.sin(a) * .8, Math.sin(a) * .6), .6f);
					}
					// Projectiles captured near the eyes are fired back at their attacker's eyes.
					for (BossAttacks.Captured caught : BossAttacks.capture(p, p.getEyePosition(), 1.7, 2))
						shoot(caught.model(), p.getEyePosition(), caught.attacker().getEyePosition(), 6, .5f);
				}
			}
		}
	}
}
