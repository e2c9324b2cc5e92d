/*
 * Runs server-side spear attacks for players who pass the Undyne check, with one State per player
 * UUID in a static map. start checks the request and installs a Cast. Each tick call advances
 * every cast by one step, and on fixed ages a cast spawns flying spears (Orb) or rising ground
 * spears (Ground) as item display entities. Orbs and grounds are moved, scaled and tested for hits
 * on each tick, and victim sets keep a target from being hurt twice by the same spear or volley. A
 * state and its displays are thrown away when the owner leaves, dies, spectates, changes level,
 * fails the Undyne check or gets a new role generation, or when the state has nothing left to
 * animate.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class UndyneAttacks {
	/**
	 * Entries are created by start and removed by clear, clearAll, or tick once a state is invalid
	 * or empty.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	private UndyneAttacks() {
	}

	/**
	 * level and generation are captured at creation so that tick can spot a level change or a new
	 * role generation and discard the whole state.
	 */
	private static final class State {
		final ServerLevel level;
		final String generation;
		final List<Orb> orbs = new ArrayList<>();
		final List<Ground> grounds = new ArrayList<>();
		Cast cast;

		State(ServerPlayer player) {
			this.level = player.level();
			this.generation = RoleState.get(player.level().getServer()).entry(player.getUUID()).generation();
		}

		/**
		 * Removes the display entities but leaves the lists filled; callers drop the state from
		 * STATES themselves.
		 */
		void discard() {
			if (cast != null)
				cast.discard();
			orbs.forEach(orb -> orb.display.discard());
			grounds.forEach(ground -> ground.display.discard());
		}
	}

	/**
	 * One running ability: aim and target are fixed when it starts, age counts ticks since start,
	 * and produced counts spears actually spawned during the cast.
	 */
	private static final class Cast {
		final int ability;
		final Vec3 aim;
		final Vec3 target;
		final Set<UUID> victims = new HashSet<>();
		final List<Display.ItemDisplay> props = new ArrayList<>();
		int age;
		int produced;

		/**
		 * Ability 3 holds a shield at chest height 0.85 ahead; other abilities hold a blue spear
		 * 0.45 right of and 0.55 ahead of the eye. target, up to 16 blocks away, anchors abilities
		 * 4, 5 and 6.
		 */
		Cast(ServerPlayer player, int ability) {
			this.ability = ability;
			this.aim = player.getLookAngle().normalize();
			this.target = AttackGeometry.areaCenter(player, 16.0D);
			Vec3 start = ability == 3 ? player.position().add(0.0D, 1.05D, 0.0D).add(aim.scale(0.85D))
					: player.getEyePosition().add(basisRight(aim).scale(0.45D)).add(aim.scale(0.55D));
			// display returns null when the world rejects the entity, which is why props entries
			// are null-checked wherever they are used.
			props.add(display(player, ability == 3 ? "undyne_shield" : "undyne_spear_blue", start, aim, 0.90F));
		}

		void discard() {
			props.forEach(display -> {
				if (display != null)
					display.discard();
			});
		}
	}

	/**
	 * Position is recomputed from origin on each tick instead of being accumulated: distance
	 * equals age times the direction vector, so velocity 0.9 at age 10 puts the spear 9 blocks
	 * out. victims may be shared by every spear of one volley.
	 */
	private static final class Orb {
		final Display.ItemDisplay display;
		final Vec3 origin;
		final Vec3 direction;
		final int life;
		final float damage;
		final float size;
		final boolean reverse;
		final Set<UUID> victims;
		int age;

		Orb(Display.ItemDisplay display, Vec3 origin, Vec3 direction, int delay, int life,
				float damage, float size, boolean reverse, Set<UUID> victims) {
			this.display = display;
			this.origin = origin;
			this.direction = direction;
			this.life = life;
			this.damage = damage;
			this.size = size;
			this.reverse = reverse;
			this.victims = victims;
		}

		/**
		 * Reverse spears take their travelled distance from UndyneAttackMath.reverseDistance(age)
		 * instead of the plain age.
		 */
		Vec3 next() {
			double distance = reverse ? UndyneAttackMath.reverseDistance(age) : age;
			return origin.add(direction.scale(distance));
		}
	}

	/**
	 * A spear rising from a fixed surface point, with its own victim set, so each ground spear in
	 * a row can hit the same target once.
	 */
	private static final class Ground {
		final Display.ItemDisplay display;
		final Vec3 surface;
		final Set<UUID> victims = new HashSet<>();
		int age;

		Ground(Display.ItemDisplay display, Vec3 surface) {
			this.display = display;
			this.surface = surface;
		}
	}

	/**
	 * Returns false with no change when the player fails the Undyne check, is dead, spectating,
	 * sleeping or riding, or asks for an index outside 0 to available minus one. A running cast is
	 * refused with an action-bar message, and ability 2 needs ground 3 blocks ahead. Existing orbs
	 * and grounds are kept, so a new cast may begin while older spears still fly.
	 */
	public static boolean start(ServerPlayer player, int ability) {
		if (!UndertalePowers.isUndyne(player) || !player.isAlive() || player.isSpectator() || player.isSleeping()
				|| player.isPassenger() || ability < 0 || ability >= UndyneAbilities.available(player))
			return false;
		State state = STATES.get(player.getUUID());
		if (state != null && state.level != player.level()) {
			clear(player.getUUID());
			state = null;
		}
		if (state != null && state.cast != null) {
			player.sendSystemMessage(Component.literal("Finish the current attack first."), true);
			return false;
		}
		if (ability == 2 && AttackGeometry.surface(player, player.position().add(horizontal(player).scale(3.0D)),
				2.0D, 0.22D) == null) {
			player.sendSystemMessage(Component.literal("No clear ground for rising spears. Leave two blocks of space above the ground."), true);
			return false;
		}
		if (state == null) {
			state = new State(player);
			STATES.put(player.getUUID(), state);
		}
		state.cast = new Cast(player, ability);
		sound(player, SoundEvents.TRIDENT_RETURN, 0.6F, 0.8F);
		return true;
	}

	public static void tick(MinecraftServer server) {
		// Iterating a copy lets clear or removal run mid-loop; entries replaced or removed since
		// the copy was taken are skipped.
		for (Map.Entry<UUID, State> current : Map.copyOf(STATES).entrySet()) {
			State state = current.getValue();
			if (STATES.get(current.getKey()) != state)
				continue;
			ServerPlayer player = server.getPlayerList().getPlayer(current.getKey());
			RoleState.Entry role = player == null ? null : RoleState.get(server).entry(player.getUUID());
			if (player == null || !player.isAlive() || player.isSpectator() || !UndertalePowers.isUndyne(player)
					|| state.level != player.level() || role == null || !state.generation.equals(role.generation())) {
				state.discard();
				STATES.remove(current.getKey(), state);
				continue;
			}
			if (state.cast != null)
				tickCast(player, state);
			// Checked again so that a state removed or replaced while its cast ran is not ticked
			// further.
			if (STATES.get(current.getKey()) != state)
				continue;
			tickOrbs(player, state);
			tickGrounds(player, state);
			if (state.cast == null && state.orbs.isEmpty() && state.grounds.isEmpty())
				STATES.remove(current.getKey(), state);
		}
	}

	public static void clear(UUID player) {
		State state = STATES.remove(player);
		if (state != null)
			state.discard();
	}

	public static void clearAll() {
		STATES.values().forEach(State::discard);
		STATES.clear();
	}

	/**
	 * True only while a shield cast is at least 4 ticks old and the damage has an entity source
	 * other than the player; generic kill damage is never blocked. The direct entity, such as a
	 * projectile, is preferred over its owner, and its horizontal direction is judged against the
	 * look by UndyneAttackMath.frontBlock.
	 */
	public static boolean guardBlocks(ServerPlayer player, DamageSource source) {
		State state = STATES.get(player.getUUID());
		if (!UndertalePowers.isUndyne(player) || !player.isAlive() || player.isSpectator() || state == null
				|| state.level != player.level() || state.cast == null
				|| state.cast.ability != 3 || state.cast.age < 4 || source.is(DamageTypes.GENERIC_KILL))
			return false;
		Entity attacker = source.getDirectEntity();
		if (attacker == null)
			attacker = source.getEntity();
		if (attacker == null || attacker == player)
			return false;
		Vec3 direction = attacker.position().subtract(player.position());
		Vec3 look = player.getLookAngle();
		return UndyneAttackMath.frontBlock(direction.x, direction.z, look.x, look.z);
	}

	private static void tickCast(ServerPlayer player, State state) {
		Cast cast = state.cast;
		// age is raised first, so the first tick of a cast sees age 1.
		int age = ++cast.age;
		// Sleeping or riding ends the cast at once, without the blocked report below.
		if (player.isSleeping() || player.isPassenger()) {
			cast.discard();
			state.cast = null;
			return;
		}
		Vec3 look = player.getLookAngle().normalize();
		Vec3 origin = player.position().add(0.0D, 1.05D, 0.0D);
		// Props follow the current look every tick, as do spawns, except the area spawns centred
		// on cast.target.
		for (Display.ItemDisplay display : cast.props) {
			if (display == null)
				continue;
			display.setPos(cast.ability == 3 ? origin.add(look.scale(0.85D))
					: player.getEyePosition().add(basisRight(look).scale(0.45D)).add(look.scale(0.55D)));
			display.setYRot(yaw(look));
			display.setXRot((float) -Math.toDegrees(Math.asin(Math.clamp(look.y, -1.0D, 1.0D))));
		}
		switch (cast.ability) {
			case 0 -> {
				if (age == 7) {
					spawn(player, state, player.getEyePosition().add(look.scale(0.80D)), look.scale(0.90D),
							0, 32, 10.0F, 0.85F, false, new HashSet<>());
					sound(player, SoundEvents.TRIDENT_THROW.value(), 0.90F, 1.15F);
				}
			}
			case 1 -> {
				// Three volleys of five spears from -22 to +22 degrees in 11 degree steps; the
				// five spears of one volley share a victim set.
				if (age == 7 || age == 17 || age == 27) {
					Set<UUID> victims = new HashSet<>();
					for (int index = 0; index < 5; index++) {
						double angle = Math.toRadians(-22 + index * 11);
						Vec3 direction = fan(look, angle);
						spawn(player, state, player.getEyePosition().add(look.scale(0.80D)), direction.scale(0.62D),
								0, 38, 7.0F, 0.70F, false, victims);
					}
					sound(player, SoundEvents.TRIDENT_THROW.value(), 0.80F, 1.35F);
				}
			}
			case 2 -> {
				if (age == 8 || age == 18 || age == 28) {
					Vec3 forward = horizontal(player);
					Vec3 right = basisRight(forward);
					for (int offset = -1; offset <= 1; offset++)
						ground(player, state, player.position().add(forward.scale(3.0D + (age - 8) * 0.30D))
								.add(right.scale(offset * 1.2D)));
					sound(player, SoundEvents.TRIDENT_HIT_GROUND, 0.7F, 1.1F);
				}
			}
			case 3 -> {
				if (age % 4 == 0)
					ring(player, origin.add(look.scale(0.85D)), 0x72FFAA, 0.70D, 12);
			}
			case 4 -> {
				if (age <= 9 && age % 3 == 0)
					ring(player, cast.target, 0x73F0FF, 5.0D, 12);
				if (age == 10 || age == 28) {
					Set<UUID> victims = new HashSet<>();
					// index runs 1 to 5, so five of six points on a 5-block circle are used, and
					// the wave at age 28 is turned 0.5 radians. Moving inward at 0.24 for 28
					// ticks, a spear travels 6.72 and passes the centre.
					for (int index = 1; index < 6; index++) {
						double angle = (Math.PI * 2.0D * index / 6.0D) + (age == 28 ? 0.5D : 0.0D);
						Vec3 horizontal = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
						spawn(player, state, cast.target.add(horizontal.scale(5.0D)), horizontal.scale(-0.24D),
								0, 28, 10.0F, 0.90F, false, victims);
					}
					sound(player, SoundEvents.TRIDENT_THROW.value(), 0.90F, 0.75F);
				}
			}
			case 5 -> {
				if (age == 8 || age == 22) {
					Set<UUID> victims = new HashSet<>();
					for (int index = 0; index < 3; index++) {
						// Spears at -30, 0 and +30 degrees sit 3.5 out from the target and fly
						// outward; as reverse spears they deal no damage before age 9.
						Vec3 direction = fan(horizontal(player), Math.toRadians((index - 1) * 30));
						spawn(player, state, cast.target.add(direction.scale(3.5D)), direction.scale(0.42D),
								0, 40, 10.0F, 0.80F, true, victims);
					}
					sound(player, SoundEvents.TRIDENT_RETURN, 0.9F, 1.4F);
				}
			}
			case 6 -> {
				if (age == 10 || age == 20 || age == 30 || age == 40) {
					// age / 10 - 1 gives 0 to 3, so the four waves start 6 blocks out on the +X,
					// +Z, -X and -Z sides in turn, each five spears 0.9 apart.
					double angle = ((age / 10 - 1) * Math.PI) / 2.0D;
					Vec3 inward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
					Vec3 right = basisRight(inward);
					Set<UUID> victims = new HashSet<>();
					for (int offset = -2; offset <= 2; offset++)
						spawn(player, state, cast.target.add(inward.scale(6.0D)).add(right.scale(offset * 0.90D)),
								inward.scale(-0.55D), 0, 30, 9.0F, 0.75F, false, victims);
					sound(player, SoundEvents.TRIDENT_THROW.value(), 0.90F, 1.6F);
				}
			}
		}
		// A cast that spawned nothing is reported to UndyneAbilities.blocked, except the shield,
		// which never spawns spears.
		if (age >= UndyneAttackMath.DURATIONS[cast.ability]) {
			if (cast.produced == 0 && cast.ability != 3)
				UndyneAbilities.blocked(player, cast.ability);
			cast.discard();
			state.cast = null;
		}
	}

	private static void ground(ServerPlayer player, State state, Vec3 around) {
		// Ground spears are capped at 18 per player; points with no surface are skipped silently.
		if (state.grounds.size() >= 18)
			return;
		Vec3 surface = AttackGeometry.surface(player, around, 2.0D, 0.22D);
		if (surface == null)
			return;
		// The display starts 1.55 below the surface and is raised by tickGrounds.
		Display.ItemDisplay display = display(player, "undyne_ground_spear",
				surface.add(0.0D, -1.55D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 1.0F);
		if (display != null) {
			state.grounds.add(new Ground(display, surface));
			if (state.cast != null)
				state.cast.produced++;
		}
	}

	private static void tickGrounds(ServerPlayer player, State state) {
		Iterator<Ground> iterator = state.grounds.iterator();
		while (iterator.hasNext()) {
			Ground ground = iterator.next();
			ground.age++;
			// Each ground spear lasts 38 ticks, or ends earlier if its display was removed.
			if (ground.age > 38 || ground.display.isRemoved()) {
				ground.display.discard();
				iterator.remove();
				continue;
			}
			double amount = UndyneAttackMath.groundAmount(ground.age);
			// amount 1 puts the display at surface plus 0.50; amount 0 leaves it 1.55 below.
			ground.display.setPos(ground.surface.add(0.0D, -1.55D + 2.05D * amount, 0.0D));
			if (ground.age <= 6 && ground.age % 2 == 0)
				ring(player, ground.surface.add(0.0D, 0.05D, 0.0D), 0x65E7FF, 0.30D, 6);
			// Under 3 percent the spear is still underground and cannot hit.
			if (amount <= 0.03D)
				continue;
			double top = Math.max(0.0D, -0.05D + 2.05D * amount);
			// The hit column is 0.48 wide and reaches top; a target also needs a clear block line
			// from the tip, capped 1 above the surface, to its centre.
			List<LivingEntity> inside = state.level.getEntitiesOfClass(LivingEntity.class,
					new AABB(ground.surface.add(-0.24D, 0.0D, -0.24D), ground.surface.add(0.24D, top, 0.24D)));
			for (LivingEntity target : inside) {
				Vec3 center = target.getBoundingBox().getCenter();
				Vec3 tip = ground.surface.add(0.0D, Math.min(top, 1.0D), 0.0D);
				if (!canHit(player, target) || ground.victims.contains(target.getUUID())
						|| clipped(player, tip, center).distanceToSqr(center) >= 0.01D)
					continue;
				ground.victims.add(target.getUUID());
				// Deals 10 in undying form, otherwise 8.
				target.hurtServer(player.level(), player.level().damageSources().indirectMagic(player, player),
						UndyneForms.undying(player) ? 10.0F : 8.0F);
			}
		}
	}

	/**
	 * Refuses when 80 orbs exist, the area is unloaded, blocks stand between the eye and origin,
	 * or the origin box touches blocks. Squared distance 0.01 means the clip may fall short by at
	 * most 0.1 blocks.
	 */
	private static void spawn(ServerPlayer player, State state, Vec3 origin, Vec3 velocity, int delay, int life,
			float damage, float size, boolean reverse, Set<UUID> victims) {
		if (state.orbs.size() >= 80 || !loaded(state.level, new AABB(origin, origin).inflate(0.40D)))
			return;
		if (clipped(player, player.getEyePosition(), origin).distanceToSqr(origin) > 0.01D)
			return;
		if (!state.level.noBlockCollision(player, new AABB(origin, origin).inflate(0.26D)))
			return;
		// Starts at 35 percent of size; tickOrbs rescales it from the next tick.
		Display.ItemDisplay display = display(player, reverse ? "undyne_spear_yellow" : "undyne_spear_blue",
				origin, velocity.normalize(), size * 0.35F);
		if (display != null) {
			state.orbs.add(new Orb(display, origin, velocity, delay, life,
					damage * (UndyneForms.undying(player) ? 1.25F : 1.0F), size, reverse, victims));
			if (state.cast != null)
				state.cast.produced++;
		}
	}

	private static void tickOrbs(ServerPlayer player, State state) {
		Iterator<Orb> iterator = state.orbs.iterator();
		while (iterator.hasNext()) {
			Orb orb = iterator.next();
			if (orb.display.isRemoved()) {
				iterator.remove();
				continue;
			}
			Vec3 current = orb.display.position();
			orb.age++;
			Vec3 intended = orb.next();
			// The move is clipped against blocks; a clip short by more than about 0.03 blocks
			// (squared 0.001) marks the orb blocked, and it ends after this tick's hit check.
			Vec3 next = clipped(player, current, intended);
			if (!loaded(state.level, new AABB(current, next).inflate(0.40D))) {
				orb.display.discard();
				iterator.remove();
				continue;
			}
			if (orb.reverse && orb.age == 9) {
				orb.display.setYRot(yaw(orb.direction.scale(-1.0D)));
				sound(player, SoundEvents.TRIDENT_RETURN, 0.40F, 1.7F);
			}
			boolean blocked = next.distanceToSqr(intended) > 0.001D;
			boolean hit = (!orb.reverse || orb.age >= 9)
					&& hit(player, current, next, 0.26D, orb.damage, orb.victims);
			orb.display.setPos(next);
			// Grows over the first 3 ticks and shrinks over the last 5: with life 32, age 1 gives
			// 0.33 and age 30 gives 0.4, clamped to 0.1 through 1.
			float scale = (float) Math.clamp(Math.min(orb.age / 3.0D, (orb.life - orb.age) / 5.0D), 0.1D, 1.0D);
			scale(orb.display, orb.size * scale);
			if (orb.age % 2 == 0)
				dust(player, next, orb.reverse ? 0xFFE86E : 0x65DAFF, 0.80F);
			if (blocked || hit || orb.age >= orb.life) {
				orb.display.discard();
				iterator.remove();
			}
		}
	}

	/**
	 * Each candidate's box is inflated by radius and tested against the segment; a segment that
	 * starts inside counts, with from as the contact point. The contact also needs a clear block
	 * line to the target centre. Returns true if any target was damaged.
	 */
	private static boolean hit(ServerPlayer player, Vec3 from, Vec3 to, double radius, float damage,
			Set<UUID> victims) {
		boolean any = false;
		for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
				new AABB(from, to).inflate(radius))) {
			if (!canHit(player, target) || victims.contains(target.getUUID()))
				continue;
			AABB box = target.getBoundingBox().inflate(radius);
			Optional<Vec3> clip = box.clip(from, to);
			if (clip.isEmpty() && !box.contains(from))
				continue;
			Vec3 point = clip.orElse(from);
			Vec3 center = target.getBoundingBox().getCenter();
			if (clipped(player, point, center).distanceToSqr(center) > 0.01D)
				continue;
			victims.add(target.getUUID());
			any = true;
			target.hurtServer(player.level(), player.level().damageSources().indirectMagic(player, player), damage);
		}
		return any;
	}

	/**
	 * Excludes the caster, dead targets, spectators, allies, players when PvP is off or
	 * canHarmPlayer refuses, and anything immune to the indirect magic source that all spear
	 * damage uses.
	 */
	private static boolean canHit(ServerPlayer player, LivingEntity target) {
		if (target == player || !target.isAlive() || target.isSpectator() || player.isAlliedTo(target)
				|| target instanceof Player other && (!player.level().isPvpAllowed() || !player.canHarmPlayer(other)))
			return false;
		return !target.isInvulnerableTo(player.level(),
				player.level().damageSources().indirectMagic(player, player));
	}

	/**
	 * Builds a knowledge book display whose ITEM_MODEL points at the named undertale_powers model,
	 * sets interpolation, brightness and view range through the mixin accessor, and returns null
	 * if addFreshEntity rejects it.
	 */
	private static Display.ItemDisplay display(ServerPlayer player, String model, Vec3 position, Vec3 direction,
			float scale) {
		Display.ItemDisplay display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, player.level());
		display.addTag("undertale_timed_visual");
		ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
		stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers", model));
		display.getSlot(0).set(stack);
		display.setPos(position);
		display.setYRot(yaw(direction));
		display.setXRot((float) -Math.toDegrees(Math.asin(Math.clamp(direction.y, -1.0D, 1.0D))));
		DisplayAnimationAccess access = (DisplayAnimationAccess) display;
		access.undertalePowers$interpolation(1);
		access.undertalePowers$brightness(Brightness.FULL_BRIGHT);
		access.undertalePowers$viewRange(2.0F);
		scale(display, scale);
		return player.level().addFreshEntity(display) ? display : null;
	}

	private static void scale(Display.ItemDisplay display, float scale) {
		DisplayMotion.animate((DisplayAnimationAccess) display,
				new Transformation(null, null, new Vector3f(scale), null));
	}

	private static float yaw(Vec3 direction) {
		// Yaw 0 faces +Z; direction (1, 0, 0) gives atan2(-1, 0), which is -90 degrees.
		return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
	}

	private static Vec3 horizontal(ServerPlayer player) {
		// Uses yaw alone, ignoring pitch; yaw 0 gives (0, 0, 1).
		double yaw = Math.toRadians(player.getYRot());
		return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
	}

	private static Vec3 basisRight(Vec3 direction) {
		// Crossing with world up gives a horizontal perpendicular, such as (-1, 0, 0) for (0, 0,
		// 1); near-vertical directions use +Z, since crossing with up would be near zero.
		Vec3 helper = Math.abs(direction.y) > 0.95D
				? new Vec3(0.0D, 0.0D, 1.0D)
				: new Vec3(0.0D, 1.0D, 0.0D);
		return direction.cross(helper).normalize();
	}

	private static Vec3 fan(Vec3 look, double angle) {
		// Turns look toward basisRight by angle as cos times look plus sin times right; angle 0
		// returns look itself.
		return look.scale(Math.cos(angle))
				.add(basisRight(look).scale(Math.sin(angle)))
				.normalize();
	}

	private static Vec3 clipped(ServerPlayer player, Vec3 from, Vec3 to) {
		return AttackGeometry.clip(player, from, to);
	}

	private static boolean loaded(ServerLevel level, AABB bounds) {
		return AttackGeometry.loaded(level, bounds);
	}

	private static void ring(ServerPlayer player, Vec3 center, int color, double radius, int points) {
		// With 12 points, the dust sits every 30 degrees around the circle.
		if (!loaded(player.level(), new AABB(center, center).inflate(radius, 0.01D, radius)))
			return;
		for (int index = 0; index < points; index++) {
			double angle = (Math.PI * 2.0D * index) / points;
			dust(player, center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius), color, 0.9F);
		}
	}

	private static void dust(ServerPlayer player, Vec3 point, int color, float size) {
		// One particle per call, with a small random spread and zero speed.
		player.level().sendParticles(new DustParticleOptions(color, size), point.x, point.y, point.z, 1,
				0.015D, 0.015D, 0.015D, 0.0D);
	}

	private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS,
				volume, pitch);
	}
}
