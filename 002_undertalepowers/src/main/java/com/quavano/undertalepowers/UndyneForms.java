/*
 * Turns a player's first death into a transition to an undying form instead of letting it happen,
 * then keeps that form's extra health and speed in step each tick. The death hook cancels the
 * death whenever RoleState lets the form advance. It then restores the player, adds the modifiers,
 * tells every client through UndyneFormPayload and opens a 40-tick window during which most damage
 * is refused. The only shared state here is TRANSITION_UNTIL, which maps each player to the server
 * tick at which that window closes. tick and refresh read it to draw the spiralling dust effect,
 * and respawn, forget and clear drop it.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.UndyneFormPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Tracks Undyne's Undying form, which is entered instead of the first death. */
public final class UndyneForms {
	private UndyneForms() {}

	/**
	 * Fixed id for the speed modifier, so hasModifier can see it is already present and it is
	 * added only once.
	 */
	private static final Identifier UNDYING_SPEED = Identifier.fromNamespaceAndPath("undertale_powers", "undyne_undying_speed");
	/**
	 * 40 ticks is two seconds at the standard 20 ticks per second.
	 */
	public static final int TRANSITION_TICKS = 40;
	/**
	 * Dust colours for the particle rings; the array length also sets how many points each ring
	 * has (seven).
	 */
	private static final int[] COLORS = {0x53F794, 0x83FFC6, 0xBEFFDE, 0x49DDD1, 0x87F2ED, 0xC8FFF2, 0x69FFAB};
	/**
	 * Player UUID to the server tick count at which transition immunity ends; held in memory only
	 * and emptied by forget and clear.
	 */
	private static final Map<UUID, Integer> TRANSITION_UNTIL = new HashMap<>();

	private static RoleState state(ServerPlayer player) {
		return RoleState.get(player.level().getServer());
	}
	public static int phase(ServerPlayer player) { return state(player).undyneForm(player.getUUID()); }
	public static boolean undying(ServerPlayer player) { return phase(player) == 1; }

	public static void initialize() {
		PayloadTypeRegistry.clientboundPlay().register(UndyneFormPayload.TYPE, UndyneFormPayload.CODEC);
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
			// Returning false from ALLOW_DEATH cancels the death, so this branch runs only when
			// advanceUndyneForm reports a form change.
			if (entity instanceof ServerPlayer player && state(player).advanceUndyneForm(player.getUUID())) {
				// applyHealth comes after the form advanced, so undying is already true and the
				// +20 maximum is in place before setHealth, which then fills the raised maximum.
				applyHealth(player); applyMovement(player.getAttribute(Attributes.MOVEMENT_SPEED), true); player.setHealth(player.getMaxHealth());
				// Fire, fall distance, missing air and freezing would otherwise keep hurting the
				// restored player straight away.
				player.clearFire(); player.resetFallDistance(); player.setAirSupply(player.getMaxAirSupply()); player.setTicksFrozen(0);
				player.removeEffect(MobEffects.POISON); player.removeEffect(MobEffects.WITHER);
				// For example, at server tick 1000 the window is stored as ending at tick 1040.
				TRANSITION_UNTIL.put(player.getUUID(), player.level().getServer().getTickCount() + TRANSITION_TICKS);
				UndyneAbilities.refresh(player);
				broadcast(player, 1, TRANSITION_TICKS); player.level().getServer().getCommands().sendCommands(player);
				player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.65f);
				player.sendSystemMessage(Component.literal("UNDYNE THE UNDYING | Determination awakened")
					.withStyle(ChatFormatting.GREEN));
				// Cancels the death that triggered this hook.
				return false;
			}
			return true;
		});
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			// Non-players and players outside the undying phase take damage as normal.
			if (!(entity instanceof ServerPlayer player) || !undying(player)) return true;
			// Generic kill damage gets through even during the transition.
			if (source.is(DamageTypes.GENERIC_KILL)) return true;
			// Damage is refused while the tick count is below the stored end; with no entry the
			// default 0 lets everything through.
			return player.level().getServer().getTickCount() >= TRANSITION_UNTIL.getOrDefault(player.getUUID(), 0);
		});
	}

	/**
	 * ADD_MULTIPLIED_TOTAL with 0.15 scales the final speed by 1.15, for example 0.1 becomes
	 * 0.115; being transient, the modifier is not saved with the player.
	 */
	private static void applyMovement(AttributeInstance attribute, boolean active) {
		if (attribute == null) return;
		if (!active) attribute.removeModifier(UNDYING_SPEED);
		else if (!attribute.hasModifier(UNDYING_SPEED)) attribute.addTransientModifier(new AttributeModifier(
			UNDYING_SPEED, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	public static void applyHealth(ServerPlayer player) { health(player.getAttribute(Attributes.MAX_HEALTH), undying(player)); }

	/**
	 * A +20 ADD_VALUE modifier lifts a base maximum of 20 to 40; it is permanent, so it stays on
	 * the attribute until an inactive call removes it.
	 */
	private static void health(AttributeInstance attribute, boolean active) {
		Identifier key = Identifier.fromNamespaceAndPath("undertale_powers", "undyne_undying_health");
		if (attribute == null) return;
		if (!active) attribute.removeModifier(key);
		else if (!attribute.hasModifier(key)) attribute.addPermanentModifier(new AttributeModifier(
			key, 20D, AttributeModifier.Operation.ADD_VALUE));
	}

	/**
	 * Brings both modifiers in line with the current phase; speed is kept only while the player is
	 * alive and not spectating, and a player who is no longer undying loses any open window.
	 */
	public static void refresh(ServerPlayer player) {
		applyHealth(player);
		applyMovement(player.getAttribute(Attributes.MOVEMENT_SPEED), undying(player) && player.isAlive()
			&& !player.isSpectator());
		if (!undying(player)) forget(player.getUUID());
	}

	/**
	 * Always ends the immunity window; when alive is false the stored form is also reset, so a
	 * later death is intercepted again.
	 */
	public static void respawn(ServerPlayer player, boolean alive) {
		forget(player.getUUID());
		if (!alive) state(player).resetUndyneForm(player.getUUID());
	}

	public static void forget(UUID id) { TRANSITION_UNTIL.remove(id); }
	public static void clear() { TRANSITION_UNTIL.clear(); }
	/**
	 * Sends the form to a single receiver with no transition animation.
	 */
	public static void send(ServerPlayer receiver, ServerPlayer target, int form) { send(receiver, target, form, 0); }
	private static void send(ServerPlayer receiver, ServerPlayer target, int form, int transitionTicks) {
		// Receivers whose client cannot take this payload type are skipped.
		if (ServerPlayNetworking.canSend(receiver, UndyneFormPayload.TYPE))
			ServerPlayNetworking.send(receiver, new UndyneFormPayload(target.getGameProfile().name(), form, transitionTicks));
	}
	private static void broadcast(ServerPlayer target, int form, int transitionTicks) {
		for (ServerPlayer receiver : PlayerLookup.all(target.level().getServer())) send(receiver, target, form, transitionTicks);
	}

	public static void tick(ServerPlayer player) {
		refresh(player);
		int now = player.level().getServer().getTickCount();
		// For example, with the window ending at 1040 and now at 1010, 30 ticks remain.
		int remaining = TRANSITION_UNTIL.getOrDefault(player.getUUID(), 0) - now;
		if (remaining <= 0) forget(player.getUUID());
		if (!undying(player) || !player.isAlive() || player.isSpectator() || player.isInvisible()) return;
		if (remaining > 0) {
			// Fraction of the transition already done: 30 remaining of 40 gives 0.25.
			double ended = 1.0D - remaining / (double) TRANSITION_TICKS;
			for (int i = 0; i < COLORS.length; i++) {
				// Seven points spaced evenly around the player, turning two full circles over the
				// transition.
				double angle = Math.PI * 2.0D * i / COLORS.length + ended * Math.PI * 4.0D;
				// Radius grows from 0.35 to 1.45 at the halfway point and shrinks back to 0.35 by
				// the end.
				double radius = 0.35D + Math.sin(ended * Math.PI) * 1.1D;
				// Height climbs from 0.15 to 2.15 as the transition runs.
				emit(player, COLORS[i], player.position().add(Math.cos(angle) * radius, 0.15D + ended * 2.0D,
					Math.sin(angle) * radius), 1.1f);
				// On even ticks a ground ring is added, widening from 0.5 to 2.3.
				if (now % 2 == 0) {
					double ring = 0.5D + ended * 1.8D;
					emit(player, COLORS[i], player.position().add(Math.cos(angle) * ring, 0.1D,
						Math.sin(angle) * ring), 0.8f);
				}
			}
			// A chime every 8 ticks, with pitch rising from 0.7 to 1.7.
			if (remaining % 8 == 0) player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65f, 0.7f + (float) ended);
			return;
		}
		// After the transition, every fourth tick draws a rotating column of seven points at
		// heights 0.3 to 1.56, with colours moving one step every 8 ticks.
		if (now % 4 != 0) return;
		for (int i = 0; i < COLORS.length; i++) {
			double angle = Math.PI * 2.0D * i / COLORS.length + now * 0.07D;
			emit(player, COLORS[Math.floorMod(i + now / 8, COLORS.length)], player.position().add(
				Math.cos(angle) * 0.6D, 0.3D + i * 0.21D, Math.sin(angle) * 0.6D), 0.7f);
		}
	}

	/**
	 * One dust particle per call, with a small random spread and zero speed.
	 */
	private static void emit(ServerPlayer player, int color, Vec3 point, float size) {
		player.level().sendParticles(new DustParticleOptions(color, size), point.x, point.y, point.z,
			1, 0.015D, 0.025D, 0.015D, 0.0D);
	}
}
