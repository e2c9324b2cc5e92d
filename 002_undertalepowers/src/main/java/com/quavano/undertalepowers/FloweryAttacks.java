/*
 * Runs a player's timed flower-themed attack moves on the server. start checks the request and
 * stores one active Cast in a per-player State. tick, meant to run once per server tick, then
 * advances that cast, its projectiles ("shots"), glue pools and short-lived echo visuals. Every
 * visual is an item display entity held in the State's lists, so clear, clearAll and State.discard
 * can remove them. Hits go through canHit plus block-clipped sight lines, and dashes move the
 * player only through steps that safeStep accepts. STATES is shared static state, and tick
 * re-checks after each step that the map still holds the same State before going on.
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

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FloweryAttacks {
	/**
	 * Every display entity created by display() carries this tag.
	 */
	private static final String VISUAL_TAG = "undertale_timed_visual";
	/**
	 * Seven RGB colors. petalColor maps a color back to its index to pick the petal model, and
	 * case 2 indexes this array with age % 7, so that code relies on there being exactly seven
	 * entries.
	 */
	private static final int[] COLORS = {0xFF747E, 0xFFB260, 0xFFE67C, 0x92EDA8, 0x7EDDEB, 0x9C9AF1, 0xE6A0F1};
	/**
	 * One State per player UUID. tick removes an entry once it is invalid or has nothing left to
	 * run.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	private FloweryAttacks() {
	}

	/**
	 * Returns true only when a new Cast was installed. Shots and pools left from earlier casts
	 * stay in the State and keep ticking alongside it.
	 */
	public static boolean start(ServerPlayer player, int ability) {
		if (!FloweryAbilities.unlocked(player, ability)) {
			return false;
		}
		if (!player.isAlive() || player.isSpectator()) {
			return false;
		}
		State state = STATES.get(player.getUUID());
		// A state created in another level is thrown away, with all its displays, before the
		// checks go on.
		if (state != null && state.level != player.level()) {
			clear(player.getUUID());
			state = null;
		}
		if (state != null && state.cast != null) {
			player.sendSystemMessage(Component.literal("Finish the current move before starting another."), true);
			return false;
		}
		// Ability 7 runs the same target search again in the Cast constructor, so the cast starts
		// with at least one marked target unless something changed in between.
		if (ability == 7 && jaronaTargets(player).isEmpty()) {
			player.sendSystemMessage(Component.literal("Jarona-999 needs an enemy within 2 blocks and a clear line of sight."), true);
			return false;
		}
		// A zero delta makes safeStep check the current spot only: no collision, no fluid or
		// hazard, and solid safe ground underfoot.
		if ((ability == 0 || ability == 1 || ability == 5) && !safeStep(player, Vec3.ZERO)) {
			player.sendSystemMessage(Component.literal("Stand on clear, solid ground to charge."), true);
			return false;
		}
		if (state == null) {
			state = new State(player);
			STATES.put(player.getUUID(), state);
		}
		state.cast = new Cast(player, ability);
		sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.4F);
		return true;
	}

	public static void tick(MinecraftServer server) {
		// Iterating a copy lets clear() or STATES.remove run during the loop without breaking the
		// iteration.
		for (Map.Entry<UUID, State> entry : Map.copyOf(STATES).entrySet()) {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			State state = entry.getValue();
			// Skips entries that were removed or replaced after the copy was taken.
			if (STATES.get(entry.getKey()) != state) {
				continue;
			}
			// A missing role entry, or a generation different from the one captured when the State
			// was made, discards everything the player had running.
			RoleState.Entry role = player == null ? null : RoleState.get(server).entry(player.getUUID());
			if (player == null || !player.isAlive() || player.isSpectator() || !UndertalePowers.isFlowery(player)
				|| state.level != player.level() || role == null || !state.generation.equals(role.generation())) {
				state.discard();
				STATES.remove(entry.getKey(), state);
				continue;
			}
			if (state.cast != null) {
				tickCast(player, state);
			}
			// tickCast can deal damage, so the state may have been removed or replaced meanwhile.
			// The same check follows tickShots.
			if (STATES.get(entry.getKey()) != state) {
				continue;
			}
			tickShots(player, state);
			if (STATES.get(entry.getKey()) != state) {
				continue;
			}
			tickPools(player, state);
			// Echoes live six ticks and narrow along X as they age. With bodyScale 1, tick 0 gives
			// 0.9 and tick 3 gives 0.9 × (1 − 3/7) ≈ 0.51.
			state.echoes.removeIf(echo -> {
				Display.ItemDisplay display = echo.display;
				if (display.tickCount >= 6 || display.isRemoved()) {
					display.discard();
					return true;
				}
				float expansion = 0.9F * (1.0F - display.tickCount / 7.0F) * echo.bodyScale;
				scale(display, expansion, 0.9F * echo.bodyScale, 0.6F * echo.bodyScale, 0.0F);
				return false;
			});
			// Drops the entry once no cast, shot, pool or echo remains.
			if (state.cast == null && state.shots.isEmpty() && state.pools.isEmpty() && state.echoes.isEmpty()) {
				STATES.remove(entry.getKey(), state);
			}
		}
	}

	/**
	 * Removes the player's state and discards every display it owns. Does nothing if the player
	 * has none.
	 */
	public static void clear(UUID owner) {
		State state = STATES.remove(owner);
		if (state != null) {
			state.discard();
		}
	}

	public static void clearAll() {
		STATES.values().forEach(State::discard);
		STATES.clear();
	}

	/**
	 * age is incremented before use, so the first tick of a cast sees age 1. Riding or sleeping
	 * cancels the cast outright.
	 */
	private static void tickCast(ServerPlayer player, State state) {
		Cast cast = state.cast;
		int age = ++cast.age;
		if (player.isPassenger() || player.isSleeping()) {
			cast.discard();
			state.cast = null;
			return;
		}
		float bodyScale = player.getScale();
		Vec3 center = player.position().add(0, 1.1D * bodyScale, 0);
		// The floating focus follows the player. Once its spot is blocked it is discarded, and
		// because the field is final it is not created again for this cast.
		if (cast.focus != null && !cast.focus.isRemoved()) {
			Vec3 focus = focusPosition(player, age);
			if (clearFocus(player, focus)) {
				cast.focus.setPos(focus);
				cast.focus.setYRot(player.getYRot() + age * 9.0F);
				scale(cast.focus, 0.45F * bodyScale, 0.45F * bodyScale, 0.45F * bodyScale, age * 0.06F);
			} else {
				cast.focus.discard();
			}
		}
		// Cast length in ticks. The cast ends at the bottom of the tick in which age reaches this
		// value, and ability 4 falls into the default of 32.
		int duration = switch (cast.ability) {
			case 0 -> 112;
			case 1 -> 18;
			case 2, 5, 6 -> 30;
			case 3 -> 16;
			case 7 -> 72;
			default -> 32;
		};
		switch (cast.ability) {
			case 0 -> {
				// Phase timing comes from FloweryAttackMath. Clearing victims at phase 1 lets
				// targets hit by earlier dashes count again, since dash() skips UUIDs already in
				// the set.
				int phase = FloweryAttackMath.jaronaPhase(age);
				if (phase == 1) {
					cast.victims.clear();
				}
				// The dash direction is locked to the horizontal view at phase 9, so turning
				// during the dash does not steer it.
				if (phase == 9) {
					cast.direction = horizontal(player);
				}
				if (phase == 7) {
					sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.75F, 1.6F);
				}
				if (phase <= 9) {
					ring(player, center, phase >= 7 ? 0xFFFFFF : 0xFFE478, (0.30D + phase * 0.055D) * bodyScale, age, 8);
				}
				if (FloweryAttackMath.jaronaDashing(age)) {
					Display.ItemDisplay echo = display(player, "flowery_jarona_echo",
						player.position().add(0.0D, 0.45D * bodyScale, 0.0D), cast.direction, 0.9F * bodyScale);
					if (echo != null) {
						state.echoes.add(new Echo(echo, bodyScale));
					}
					dash(player, cast, 2.6D, 4.0F, 0x69CDFF);
					if (phase == 10) {
						sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.35F);
					}
				}
			}
			case 1 -> {
				// Ability 1 draws rings on ages 1–4, locks its direction at age 5, then dashes on
				// ages 5–16. victims is never cleared here, so each target takes at most one hit
				// per cast.
				if (age <= 4) {
					ring(player, center, 0xFFF1A4, (0.30D + age * 0.15D) * bodyScale, age, 10);
				}
				if (age == 5) {
					cast.direction = horizontal(player);
					sound(player, SoundEvents.ENDERMAN_TELEPORT, 0.8F, 1.5F);
				}
				if (age >= 5 && age <= 16) {
					// The color cycles every two ticks. For example, age 9 gives index 4, which is
					// 0x7EDDEB.
					dash(player, cast, 1.15D, 10.0F, COLORS[(age / 2) % COLORS.length]);
				}
			}
			case 2 -> {
				if (age < 9) {
					ring(player, center.add(cast.direction.scale(0.7D * bodyScale)), COLORS[age % 7], (0.30D + age * 0.06D) * bodyScale, age, 12);
				}
				// Three volleys of seven petals. Each volley has its own victims set shared by its
				// petals, so a target takes at most one petal per volley. The pitch rises from
				// 1.025 at age 9 to 1.325 at age 21.
				if (age == 9 || age == 15 || age == 21) {
					Vec3 base = player.getLookAngle().normalize();
					Set<UUID> victims = new HashSet<>();
					for (int index = 0; index < 7; index++) {
						Vec3 direction = fanDirection(base, FloweryAttackMath.fanAngle(index, 7, 48.0D));
						spawn(player, state, Kind.PETAL, player.getEyePosition().add(base.scale(0.65D * bodyScale)),
							direction.scale(0.60D), COLORS[index], 25, 6.0F, 0.75F, victims);
					}
					sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.8F + age * 0.025F);
				}
			}
			case 3 -> {
				ring(player, center, 0xBAF484, (0.25D + age * 0.018D) * bodyScale, age, 7);
				if (age == 6) {
					// The pool is created on the sixth tick while the ring keeps widening until
					// the cast ends.
					createPool(player, state);
				}
			}
			case 4 -> {
				if (age < 7) {
					ring(player, center, 0x74E4ED, 0.50D * bodyScale, age, 10);
				}
				if (age == 7 || age == 15 || age == 23) {
					Vec3 base = player.getLookAngle().normalize();
					Vec3 side = basisRight(base);
					Set<UUID> victims = new HashSet<>();
					// Five parallel knives spread 0.9 blocks apart along the right-hand axis of
					// the look direction, all sharing one victims set per volley.
					for (int index = -2; index <= 2; index++) {
						spawn(player, state, Kind.KNIFE,
							player.getEyePosition().add(base.scale(0.8D * bodyScale)).add(side.scale(index * 0.9D)),
							base.scale(0.70D), 0x80E6FF, 32, 8.0F, 0.80F, victims);
					}
					sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.5F);
				}
			}
			case 5 -> {
				if (age <= 7) {
					ring(player, center, age >= 6 ? 0xFFFFFF : 0xFFAA57, (0.35D + age * 0.06D) * bodyScale, age, 8);
				}
				// Ability 5 dashes on ages 8–10 in the direction locked at age 8, then fires five
				// gloves at age 12.
				if (age == 8) {
					cast.direction = horizontal(player);
				}
				if (age >= 8 && age <= 10) {
					dash(player, cast, 1.4D, 9.0F, 0xFFAE60);
				}
				if (age == 12) {
					Vec3 base = player.getLookAngle().normalize();
					Set<UUID> victims = new HashSet<>();
					for (int index = 0; index < 5; index++) {
						Vec3 direction = fanDirection(base, FloweryAttackMath.fanAngle(index, 5, 36.0D));
						spawn(player, state, Kind.GLOVE, player.getEyePosition().add(base.scale(0.7D * bodyScale)),
							direction.scale(0.75D), 0xFF994A, 26, 10.0F, 0.75F, victims);
					}
					sound(player, SoundEvents.PLAYER_ATTACK_STRONG, 0.9F, 0.7F);
				}
			}
			case 6 -> {
				if (age < 8) {
					ring(player, center, age % 2 == 0 ? 0x729BFF : 0xFFE275, 0.55D * bodyScale, age, 10);
				}
				if (age == 8) {
					Vec3 direction = player.getLookAngle().normalize();
					// The flower shot does no damage itself. When it ends, tickShots turns it into
					// a butterfly burst.
					spawn(player, state, Kind.FLOWER, player.getEyePosition().add(direction.scale(0.7D * bodyScale)),
						direction.scale(0.7D), 0x729BFF, 12, 0.0F, 0.95F, new HashSet<>());
				}
			}
			case 7 -> {
				if (age < 12) {
					ring(player, center, age >= 8 ? 0xFFFFFF : 0xFFE478, 0.3D + age * 0.045D, age, 12);
				}
				if (age == 8) {
					sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.8F);
				}
				// Strikes land on even ages from 12 to 58, which makes 24 strikes.
				if (age >= 12 && age <= 58 && age % 2 == 0) {
					// Strike index runs from 0 at age 12 to 23 at age 58.
					int strike = (age - 12) / 2;
					for (JaronaTarget marked : cast.barrage) {
						Entity targeted = player.level().getEntity(marked.id);
						LivingEntity liveTarget = targeted instanceof LivingEntity living ? living : null;
						// If the target is gone or dead, the point recorded at cast start is used.
						// The visuals still play there, but the damage step below needs a live
						// target.
						Vec3 point = liveTarget != null && liveTarget.isAlive()
							? liveTarget.getBoundingBox().getCenter() : marked.point;
						// A living target that moved out of reach or sight is skipped this strike
						if (liveTarget != null && liveTarget.isAlive()
							&& !(canHit(player, liveTarget)
								&& player.position().distanceToSqr(liveTarget.position()) <= 4.0D
								&& clipped(player, player.getEyePosition(), point).distanceToSqr(point) <= 0.01D)) {
							continue;
						}
						// Each strike turns the offset by 2.399963 radians so the numbers spread
						// around the target. The height cycles through 0.10, 0.28, 0.46 and 0.64.
						// For example, strike 0 sits at (0.52, 0.10, 0).
						double swirl = strike * 2.399963D;
						Vec3 numberOffset = new Vec3(Math.cos(swirl) * 0.52D, 0.10D + (strike % 4) * 0.18D, Math.sin(swirl) * 0.52D);
						Display.ItemDisplay number = display(player, marked.immune ? "flowery_000" : "flowery_999",
							point.add(numberOffset), horizontal(player), 0.60F);
						if (number != null) {
							state.echoes.add(new Echo(number, 0.6F));
						}
						Vec3 strikerPosition = player.position().add(Math.cos(swirl) * 0.28D, 0.45D * bodyScale,
							Math.sin(swirl) * 0.28D);
						Display.ItemDisplay striker = display(player, "flowery_jarona_echo", strikerPosition,
							point.subtract(strikerPosition).normalize(), 0.9F * bodyScale);
						if (striker != null) {
							state.echoes.add(new Echo(striker, bodyScale));
						}
						dust(player, point.add(numberOffset), marked.immune ? 0xB9D9E9 : 0x69CDFF, 0.8F, 3);
						// Immune targets only get the "000" visual. Resetting damageCooldownTime
						// lets each strike land even though strikes come every two ticks.
						if (!marked.immune && liveTarget != null && canHit(player, liveTarget)) {
							liveTarget.damageCooldownTime = 0;
							liveTarget.hurtServer(player.level(), player.level().damageSources().indirectMagic(player, player), 999.0F);
							// After damage, handling stops if the player's State is no longer
							// registered.
							if (STATES.get(player.getUUID()) != state) {
								return;
							}
						}
					}
					sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55F, 1.3F + (strike % 4) * 0.16F);
				}
			}
			default -> {
			}
		}
		if (age >= duration) {
			cast.discard();
			state.cast = null;
		}
	}

	/**
	 * Tries steps of 0.2 blocks up to maximum and keeps the longest prefix that safeStep accepts.
	 * The 1e-3 slack absorbs floating-point drift, so a maximum of 2.6 still allows the 2.6 step.
	 * A maximum of 1.15 allows at most 1.0, since 1.2 exceeds it.
	 */
	private static void dash(ServerPlayer player, Cast cast, double maximum, float damage, int color) {
		Vec3 start = player.position();
		Vec3 movement = Vec3.ZERO;
		for (double distance = 0.2D; distance <= maximum + 1.0E-3D; distance += 0.2D) {
			Vec3 attempted = cast.direction.scale(distance);
			if (!safeStep(player, attempted)) {
				break;
			}
			movement = attempted;
		}
		// If no step was safe the player stays put, but the hit sweep and dust below still run
		// from the current spot.
		if (movement.lengthSqr() > 0) {
			Vec3 destination = start.add(movement);
			player.teleportTo(destination.x, destination.y, destination.z);
			// Clearing velocity and fall distance keeps the teleport from causing fall damage;
			// syncVelocity makes the server send the new motion to the client.
			player.setDeltaMovement(Vec3.ZERO);
			player.resetFallDistance();
			player.setOnGround(true);
			player.syncVelocity = true;
		}
		float bodyScale = player.getScale();
		Vec3 startMiddle = start.add(0, 0.9D * bodyScale, 0);
		// The hit segment reaches 0.8 blocks past the landing point along the dash direction and
		// is cut short at the first block.
		Vec3 endMiddle = player.position().add(0, 0.9D * bodyScale, 0).add(cast.direction.scale(0.8D));
		hitSegment(player, startMiddle, clipped(player, startMiddle, endMiddle), 0.7D, damage, 0.25D, cast.victims);
		// Five dust samples per block moved, with at least 2 steps. A 2.6-block dash gives 13
		// steps and 14 samples.
		int steps = Math.max(2, (int) (start.distanceTo(player.position()) * 5.0D));
		for (int index = 0; index <= steps; index++) {
			Vec3 sample = start.add(movement.scale(index / (double) steps));
			dust(player, sample.add(0, 0.3D * bodyScale, 0), color, 0.9F * bodyScale, 1);
			dust(player, sample.add(0, 1.3D * bodyScale, 0), color, 1.2F * bodyScale, 1);
		}
	}

	/**
	 * Holds everything one player has running. level and generation are fixed when the State is
	 * created and are what tick checks for validity.
	 */
	private static final class State {
		final ServerLevel level;
		final String generation;
		Cast cast;
		final List<Shot> shots = new ArrayList<>();
		final List<Pool> pools = new ArrayList<>();
		final List<Echo> echoes = new ArrayList<>();

		State(ServerPlayer player) {
			this.level = player.level();
			this.generation = RoleState.get(player.level().getServer()).entry(player.getUUID()).generation();
		}

		/**
		 * Removes every display the state owns. The lists are left as they are because every
		 * caller also drops this State from STATES.
		 */
		void discard() {
			if (cast != null) {
				cast.discard();
			}
			shots.forEach(shot -> shot.display.discard());
			pools.forEach(pool -> pool.display.discard());
			echoes.forEach(echo -> echo.display.discard());
		}
	}

	/**
	 * One active move. victims persists across all dash() calls of the cast, and focus is null for
	 * ability 0 or when its spot was blocked at start.
	 */
	private static final class Cast {
		final int ability;
		final Set<UUID> victims = new HashSet<>();
		final Display.ItemDisplay focus;
		final List<JaronaTarget> barrage = new ArrayList<>();
		Vec3 direction;
		int age;

		Cast(ServerPlayer player, int ability) {
			this.ability = ability;
			direction = player.getLookAngle().normalize();
			Vec3 focus = focusPosition(player, 0);
			this.focus = ability != 0 && clearFocus(player, focus)
				? display(player, "flowery_flower", focus, direction, 0.45F * player.getScale()) : null;
			// For ability 7, targets are fixed here. Each one's immunity is decided once through
			// JaronaImmunity using a random float, and immune players are told in chat.
			if (ability == 7) {
				JaronaImmunity immunity = JaronaImmunity.get(player.level().getServer());
				for (LivingEntity target : jaronaTargets(player)) {
					boolean immune = immunity.resolve(target.getUUID(), player.getRandom().nextFloat());
					barrage.add(new JaronaTarget(target.getUUID(), target.getBoundingBox().getCenter(), immune));
					if (immune && target instanceof ServerPlayer victim) {
						victim.sendSystemMessage(Component.literal("000 | You are permanently immune to Jarona-999 in this world.").withStyle(ChatFormatting.AQUA));
					}
				}
			}
		}

		void discard() {
			if (focus != null) {
				focus.discard();
			}
		}
	}

	/**
	 * A marked target, its bounding-box center at cast start, and whether it is immune.
	 */
	private record JaronaTarget(UUID id, Vec3 point, boolean immune) {
	}

	// Hittable enemies within 2 blocks that are in clear line of sight
	private static List<LivingEntity> jaronaTargets(ServerPlayer player) {
		// The box query is only a prefilter. The real limits are the squared feet distance ≤ 4 (2
		// blocks) and a clipped sight line ending within 0.1 blocks of the target's center.
		return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(2.0D),
			target -> canHit(player, target) && player.position().distanceToSqr(target.position()) <= 4.0D
				&& clipped(player, player.getEyePosition(), target.getBoundingBox().getCenter())
					.distanceToSqr(target.getBoundingBox().getCenter()) < 0.01D);
	}

	/**
	 * bodyScale is kept so the shrink in tick matches the size the echo was spawned at.
	 */
	private record Echo(Display.ItemDisplay display, float bodyScale) {
	}

	/**
	 * BUTTERFLY shots are created only by flower bursts in tickShots, never by spawn().
	 */
	private enum Kind {
		PETAL, KNIFE, GLOVE, FLOWER, BUTTERFLY
	}

	/**
	 * velocity is the move per tick in blocks. victims may be shared by several shots of one
	 * volley, so a target is hit at most once by that volley.
	 */
	private static final class Shot {
		final Kind kind;
		final Display.ItemDisplay display;
		final Vec3 velocity;
		final int color;
		final int lifetime;
		final float damage;
		final float size;
		final Set<UUID> victims;
		int age;

		Shot(
			Kind kind,
			Display.ItemDisplay display,
			Vec3 velocity,
			int color,
			int lifetime,
			float damage,
			float size,
			Set<UUID> victims
		) {
			this.kind = kind;
			this.display = display;
			this.velocity = velocity;
			this.color = color;
			this.lifetime = lifetime;
			this.damage = damage;
			this.size = size;
			this.victims = victims;
		}
	}

	private static final class Pool {
		final Vec3 center;
		final Display.ItemDisplay display;
		int age;

		Pool(Vec3 center, Display.ItemDisplay display) {
			this.center = center;
			this.display = display;
		}
	}

	private static void spawn(
		ServerPlayer player,
		State state,
		Kind kind,
		Vec3 position,
		Vec3 velocity,
		int color,
		int lifetime,
		float damage,
		float size,
		Set<UUID> victims
	) {
		// Shots are capped at 64 per state. The spawn point must be loaded and in clear sight of
		// the eyes, or the shot is dropped without notice.
		if (state.shots.size() >= 64 || !loaded(state.level, new AABB(position, position).inflate(0.4D))
			|| clipped(player, player.getEyePosition(), position).distanceToSqr(position) > 0.01D) {
			return;
		}
		String model = switch (kind) {
			case PETAL -> "flowery_petal_" + petalColor(color);
			case KNIFE -> "flowery_knife";
			case GLOVE -> "flowery_glove";
			case FLOWER -> "flowery_flower";
			case BUTTERFLY -> "flowery_butterfly";
		};
		Display.ItemDisplay display = display(player, model, position, velocity.normalize(), size);
		if (display != null) {
			state.shots.add(new Shot(kind, display, velocity, color, lifetime, damage, size, victims));
		}
	}

	// Index of the color in COLORS, used to pick the petal model
	private static int petalColor(int color) {
		for (int index = 0; index < COLORS.length; index++) {
			if (COLORS[index] == color) {
				return index;
			}
		}
		// A color not found in COLORS falls back to the first petal model.
		return 0;
	}

	/**
	 * Bursts are only collected during the loop and spawned after it, because adding to
	 * state.shots while its iterator is live would throw ConcurrentModificationException.
	 */
	private static void tickShots(ServerPlayer player, State state) {
		List<Vec3> bursts = new ArrayList<>();
		Iterator<Shot> shots = state.shots.iterator();
		while (shots.hasNext()) {
			Shot shot = shots.next();
			if (shot.display.isRemoved()) {
				shots.remove();
				continue;
			}
			Vec3 start = shot.display.position();
			// Shots fly in a straight line with no gravity or drag.
			Vec3 intended = start.add(shot.velocity);
			shot.age++;
			Vec3 end = clipped(player, start, intended);
			if (!loaded(state.level, new AABB(start, end).inflate(0.4D))) {
				shot.display.discard();
				shots.remove();
				continue;
			}
			// A block hit means the clip cut the move short by more than about 0.03 blocks, the
			// square root of 1e-3.
			boolean blockHit = end.distanceToSqr(intended) > 1.0E-3D;
			// Flowers only test for contact and deal no damage. Knives use a 0.25 radius and the
			// rest 0.4. Push is 0.65 for gloves, 0.2 for petals and 0.08 for knives and
			// butterflies.
			boolean hit = shot.kind == Kind.FLOWER
				? touchesTarget(player, start, end, 0.4D)
				: hitSegment(player, start, end, shot.kind == Kind.KNIFE ? 0.25D : 0.4D, shot.damage,
					shot.kind == Kind.GLOVE ? 0.65D : shot.kind == Kind.PETAL ? 0.2D : 0.08D, shot.victims);
			shot.display.setPos(end);
			float envelope = (float) FloweryAttackMath.petalEnvelope(shot.age, shot.lifetime);
			// Butterfly width flaps between 0.3 and 1.0 of full size.
			float flutter = shot.kind == Kind.BUTTERFLY ? (float) (0.65D + 0.35D * Math.cos(shot.age * 1.3D)) : 1.0F;
			float spin = shot.kind == Kind.PETAL || shot.kind == Kind.KNIFE ? shot.age * 0.28F : 0.0F;
			scale(shot.display, shot.size * envelope * flutter, shot.size * envelope, shot.size * envelope, spin);
			if ((shot.age & 1) == 0) {
				dust(player, end, shot.color, 0.7F, 1);
			}
			// A shot ends on a block, on a hit or at its lifetime. For a knife, a single struck
			// target ends it.
			if (blockHit || hit || shot.age >= shot.lifetime) {
				if (shot.kind == Kind.FLOWER) {
					// The burst center is pulled back 0.12 blocks against the travel direction,
					// off the surface that stopped the flower.
					bursts.add(end.subtract(shot.velocity.normalize().scale(0.12D)));
				}
				shot.display.discard();
				shots.remove();
			}
		}
		for (Vec3 center : bursts) {
			ring(player, center, 0xFFE372, 0.85D, 0, 16);
			state.level.playSound(null, center.x, center.y, center.z, SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.9F, 1.4F);
			Set<UUID> hit = new HashSet<>();
			// Twelve butterflies at 30° steps, each with a small vertical wave of
			// sin(2·angle)·0.18 before normalizing, flying at 0.55 blocks per tick. They share one
			// hit set per burst.
			for (int index = 0; index < 12; index++) {
				double angle = 2.0D * Math.PI * index / 12.0D;
				Vec3 velocity = new Vec3(Math.cos(angle), Math.sin(angle * 2.0D) * 0.18D, Math.sin(angle)).normalize().scale(0.55D);
				Display.ItemDisplay display = display(player, "flowery_butterfly", center, velocity.normalize(), 0.70F);
				// The display is spawned before the cap is checked, so a butterfly over the
				// 64-shot limit is discarded at once.
				if (display != null && state.shots.size() < 64) {
					state.shots.add(new Shot(Kind.BUTTERFLY, display, velocity, index % 2 == 0 ? 0xFFE276 : 0x79A4FF, 22, 9.0F, 0.70F, hit));
				} else if (display != null) {
					display.discard();
				}
			}
		}
	}

	/**
	 * Places a glue pool on the ground near the aim point, within 10 blocks, as found by
	 * AttackGeometry. At most two pools exist per player, and the oldest is discarded first.
	 */
	private static void createPool(ServerPlayer player, State state) {
		Vec3 target = AttackGeometry.aimPoint(player, 10.0D);
		Vec3 surface = AttackGeometry.surface(player, target, 0.0D, 0.1D);
		if (surface == null) {
			player.sendSystemMessage(Component.literal("No clear ground for Glue."), true);
			return;
		}
		// Lifts the flat pool model 0.035 blocks above the found surface.
		surface = surface.add(0, 0.035D, 0);
		Display.ItemDisplay display = display(player, "flowery_glue_pool", surface, new Vec3(0, 0, 1), 1.0F);
		if (display == null) {
			return;
		}
		scale(display, 6.5F, 1.0F, 6.5F, 0.0F);
		if (state.pools.size() >= 2) {
			state.pools.remove(0).display.discard();
		}
		state.pools.add(new Pool(surface, display));
		sound(player, SoundEvents.SLIME_BLOCK_PLACE, 0.9F, 0.8F);
	}

	/**
	 * Pools last 160 ticks and vanish early if their area unloads or the display is removed.
	 */
	private static void tickPools(ServerPlayer player, State state) {
		Iterator<Pool> pools = state.pools.iterator();
		while (pools.hasNext()) {
			Pool pool = pools.next();
			pool.age++;
			if (pool.age >= 160 || pool.display.isRemoved()
				|| !loaded(state.level, new AABB(pool.center, pool.center.add(0, 1.4D, 0)).inflate(3.5D, 0.0D, 3.5D))) {
				pool.display.discard();
				pools.remove();
				continue;
			}
			// Growth ramps up over 8 ticks and down over the last 12, with a floor of 0.05. Age 4
			// gives 0.5, size is full from age 8 to 148, and age 154 gives 0.5 again.
			float opening = (float) Math.clamp(pool.age / 8.0D, 0.05D, 1.0D);
			float closing = (float) Math.clamp((160 - pool.age) / 12.0D, 0.05D, 1.0D);
			float growth = Math.min(opening, closing);
			scale(pool.display, 6.5F * growth, 1.0F, 6.5F * growth, 0.0F);
			// Particles and slowness run only every fifth tick.
			if (pool.age % 5 != 0) {
				continue;
			}
			ring(player, pool.center.add(0, 0.08D, 0), 0xC5F599, 3.1D * growth, pool.age, 12);
			for (LivingEntity target : state.level.getEntitiesOfClass(LivingEntity.class,
				new AABB(pool.center, pool.center).inflate(3.25D, 1.4D, 3.25D))) {
				Vec3 targetPoint = target.position().add(0, 0.2D, 0);
				// 10.5625 is 3.25², so the catch radius shrinks with growth. The target must also
				// be within 1.2 blocks vertically and visible from 0.2 blocks above the pool
				// center.
				boolean within = canHit(player, target) && Math.abs(target.getY() - pool.center.y) < 1.2D
					&& new Vec3(targetPoint.x - pool.center.x, 0, targetPoint.z - pool.center.z).lengthSqr() <= 10.5625D * growth * growth
					&& clipped(player, pool.center.add(0, 0.2D, 0), targetPoint).distanceToSqr(targetPoint) < 0.01D;
				if (within) {
					// Slowness III for 15 ticks, renewed every 5 ticks, so it holds only while the
					// target stays in the pool.
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 2, false, true, true));
				}
			}
		}
	}

	/**
	 * Rejects the caster, dead targets, spectators and allies. Players are rejected when PvP is
	 * off or the caster may not harm them. Also rejects any target immune to the indirect-magic
	 * source that every attack here uses.
	 */
	private static boolean canHit(ServerPlayer player, LivingEntity target) {
		if (target == player || !target.isAlive() || target.isSpectator() || Allies.friendly(player, target)) {
			return false;
		}
		if (target instanceof Player victim && (!player.level().isPvpAllowed() || !player.canHarmPlayer(victim))) {
			return false;
		}
		return !target.isInvulnerableTo(player.level(), player.level().damageSources().indirectMagic(player, player));
	}

	/**
	 * True when the segment passes within radius of a hittable target and there is a clear line
	 * from the entry point, or from start if it begins inside the box, to the target's center.
	 * Deals no damage and records no victims.
	 */
	private static boolean touchesTarget(ServerPlayer player, Vec3 start, Vec3 end, double radius) {
		for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius))) {
			if (!canHit(player, target)) {
				continue;
			}
			AABB box = target.getBoundingBox().inflate(radius);
			Optional<Vec3> hit = box.clip(start, end);
			if (hit.isEmpty() && !box.contains(start)) {
				continue;
			}
			Vec3 point = target.getBoundingBox().getCenter();
			if (clipped(player, hit.orElse(start), point).distanceToSqr(point) < 0.01D) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each target is hit at most once per victims set. It is recorded as a victim even when
	 * hurtServer returns false, but it is only pushed when damage actually applied and push is
	 * positive.
	 */
	private static boolean hitSegment(
		ServerPlayer player,
		Vec3 start,
		Vec3 end,
		double radius,
		float damage,
		double push,
		Set<UUID> victims
	) {
		boolean struck = false;
		for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius))) {
			if (!canHit(player, target) || victims.contains(target.getUUID())) {
				continue;
			}
			Optional<Vec3> hit = target.getBoundingBox().inflate(radius).clip(start, end);
			if (hit.isEmpty() && !target.getBoundingBox().inflate(radius).contains(start)) {
				continue;
			}
			Vec3 point = hit.orElse(start);
			Vec3 targetPoint = target.getBoundingBox().getCenter();
			if (clipped(player, point, targetPoint).distanceToSqr(targetPoint) > 0.01D) {
				continue;
			}
			victims.add(target.getUUID());
			struck = true;
			// The push follows the segment's horizontal direction with a fixed 0.08 upward lift.
			if (target.hurtServer(player.level(), player.level().damageSources().indirectMagic(player, player), damage) && push > 0) {
				Vec3 direction = end.subtract(start).normalize();
				target.push(direction.x * push, 0.08D, direction.z * push);
				target.syncVelocity = true;
			}
		}
		return struck;
	}

	/**
	 * A point 0.7 × scale ahead of the player at chest height, bobbing ±0.18 × scale with age.
	 */
	private static Vec3 focusPosition(ServerPlayer player, int age) {
		double bodyScale = player.getScale();
		double bob = 0.18D * Math.sin(age * 0.35D);
		return player.position().add(0, (1.1D + bob) * bodyScale, 0)
			.add(horizontal(player).scale(0.7D * bodyScale));
	}

	/**
	 * The focus spot must be loaded, visible from the eyes and free of block collision within 0.32
	 * × scale.
	 */
	private static boolean clearFocus(ServerPlayer player, Vec3 point) {
		AABB box = new AABB(point, point).inflate(0.32D * player.getScale());
		return loaded(player.level(), box)
			&& clipped(player, player.getEyePosition(), point).distanceToSqr(point) < 0.01D
			&& player.level().noBlockCollision(player, box);
	}

	/**
	 * Item displays show a knowledge book whose item-model component points at the given
	 * undertale_powers model. Returns null if the level refuses the entity, and every caller
	 * checks for that.
	 */
	private static Display.ItemDisplay display(ServerPlayer player, String model, Vec3 position, Vec3 direction, float size) {
		Display.ItemDisplay display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, player.level());
		display.addTag(VISUAL_TAG);
		ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
		stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers", model));
		display.getSlot(0).set(stack);
		display.setPos(position);
		// Yaw from atan2(−x, z) matches Minecraft's yaw convention: (0,0,1) gives 0° and (−1,0,0)
		// gives 90°. The clamp keeps asin defined when a normalized y drifts just past ±1.
		display.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
		display.setXRot((float) (-Math.toDegrees(Math.asin(Math.clamp(direction.y, -1.0D, 1.0D)))));
		DisplayAnimationAccess access = (DisplayAnimationAccess) display;
		// Through the mixin accessor, sets a 1-tick interpolation, full brightness and view range
		// 2.0.
		access.undertalePowers$interpolation(1);
		access.undertalePowers$brightness(Brightness.FULL_BRIGHT);
		access.undertalePowers$viewRange(2.0F);
		scale(display, size, size, size, 0.0F);
		return player.level().addFreshEntity(display) ? display : null;
	}

	/**
	 * Builds a transformation with only scale and a Z rotation of spin radians. A zero spin passes
	 * null for the rotation.
	 */
	private static void scale(Display.ItemDisplay display, float x, float y, float z, float spin) {
		DisplayMotion.animate((DisplayAnimationAccess) display, new Transformation(null,
			spin == 0.0F ? null : new Quaternionf().rotationZ(spin), new Vector3f(x, y, z), null));
	}

	private static Vec3 clipped(ServerPlayer player, Vec3 start, Vec3 end) {
		return AttackGeometry.clip(player, start, end);
	}

	private static Vec3 horizontal(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		Vec3 direction = new Vec3(look.x, 0.0D, look.z);
		// If the view is nearly straight up or down, the flattened look vector is too short, so
		// the yaw angle is used instead. Yaw 0 gives (0,0,1).
		if (direction.lengthSqr() < 1.0E-3D) {
			double yaw = Math.toRadians(player.getYRot());
			return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
		}
		return direction.normalize();
	}

	private static Vec3 basisRight(Vec3 forward) {
		// Near-vertical forwards use Z as "up" so the cross product never collapses to zero.
		// Forward (0,0,1) gives (−1,0,0).
		Vec3 up = Math.abs(forward.y) > 0.95D ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
		return forward.cross(up).normalize();
	}

	/**
	 * Turns forward toward its right-hand axis by angle, taken in radians by cos and sin.
	 */
	private static Vec3 fanDirection(Vec3 forward, double angle) {
		return forward.scale(Math.cos(angle))
			.add(basisRight(forward).scale(Math.sin(angle)))
			.normalize();
	}

	/**
	 * Places count evenly spaced dust points on a circle, turned 0.11 radians per age step, with a
	 * ±0.06 vertical wobble.
	 */
	private static void ring(ServerPlayer player, Vec3 center, int color, double radius, int age, int count) {
		for (int index = 0; index < count; index++) {
			double angle = 2.0D * Math.PI * index / count + age * 0.11D;
			Vec3 point = center.add(Math.cos(angle) * radius, 0.06D * Math.sin(angle * 2.0D), Math.sin(angle) * radius);
			dust(player, point, color, 0.85F, 1);
		}
	}

	private static void dust(ServerPlayer player, Vec3 position, int color, float size, int count) {
		player.level().sendParticles(new DustParticleOptions(color, size),
			position.x, position.y, position.z, count, 0.02D, 0.025D, 0.02D, 0.0D);
	}

	/**
	 * With a null player the sound is sent to everyone nearby, including the caster.
	 */
	private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
	}

	// True if moving by delta sweeps through no obstacle, fluid or hazard and ends on safe, solid ground
	private static boolean safeStep(ServerPlayer player, Vec3 delta) {
		ServerLevel level = player.level();
		AABB current = player.getBoundingBox();
		AABB placed = current.move(delta);
		AABB swept = current.minmax(placed);
		// The 1e-5 inflation makes boxes that just touch the swept area count as in range.
		if (!loaded(level, swept.inflate(1.0E-5D)) || !level.noCollision(player, placed)) {
			return false;
		}
		PurpleLineMath.Box movingBox = new PurpleLineMath.Box(current.minX, current.minY, current.minZ,
			current.maxX, current.maxY, current.maxZ);
		// Each collision box in the swept area is tested against the moving box's path, so a thin
		// wall between start and end blocks the step even when the destination is free.
		for (VoxelShape shape : level.getCollisions(player, swept.inflate(1.0E-5D))) {
			for (AABB localBox : shape.toAabbs()) {
				PurpleLineMath.Box obstacle = new PurpleLineMath.Box(localBox.minX, localBox.minY, localBox.minZ,
					localBox.maxX, localBox.maxY, localBox.maxZ);
				if (PurpleLineMath.intersectsSweep(movingBox, delta.x, delta.y, delta.z, obstacle)) {
					return false;
				}
			}
		}
		// Any fluid or hazard block whose cell the path crosses also blocks the step.
		for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(swept.minX, swept.minY, swept.minZ),
			BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ))) {
			BlockState block = level.getBlockState(position);
			if ((!block.getFluidState().isEmpty() || dangerous(block)) && PurpleLineMath.intersectsSweep(
				movingBox, delta.x, delta.y, delta.z,
				new PurpleLineMath.Box(position.getX(), position.getY(), position.getZ(),
					position.getX() + 1, position.getY() + 1, position.getZ() + 1))) {
				return false;
			}
		}
		// A slab 0.125 blocks thick under the destination, inset 0.03 on each side so blocks
		// merely touching an edge do not count as support. It must hit at least one solid
		// collision.
		AABB floor = new AABB(placed.minX + 0.03D, placed.minY - 0.125D, placed.minZ + 0.03D,
			placed.maxX - 0.03D, placed.minY, placed.maxZ - 0.03D);
		if (!loaded(level, floor) || level.noBlockCollision(player, floor)) {
			return false;
		}
		for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(floor.minX, floor.minY, floor.minZ),
			BlockPos.containing(floor.maxX, floor.maxY - 1.0E-6D, floor.maxZ))) {
			BlockState support = level.getBlockState(position);
			if (!support.getFluidState().isEmpty() || dangerous(support)) {
				return false;
			}
		}
		return true;
	}

	private static boolean loaded(ServerLevel level, AABB box) {
		return AttackGeometry.loaded(level, box);
	}

	private static boolean dangerous(BlockState state) {
		// Because && binds tighter than ||, the LIT condition applies only to the two campfires.
		// Every other listed block counts as dangerous in any state.
		return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CACTUS)
			|| state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE)
			|| state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.POWDER_SNOW)
			|| state.is(Blocks.LAVA_CAULDRON) || state.is(Blocks.POINTED_DRIPSTONE)
			|| (state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE))
			&& Boolean.TRUE.equals(state.getValue(BlockStateProperties.LIT));
	}
}
