/*
 * Gives a role-2 player a second life: the first death is cancelled, the player is left at 1 HP
 * with max health and absorption capped, and damage is blocked for 20 ticks. The life flag itself
 * lives in RoleState, while this class keeps only the in-memory end tick of each immunity window.
 * initialize must run once to register the payload type and the two living-entity hooks. tick
 * draws the orbiting particles and drops expired windows, and respawn resets the stored life when
 * called with alive false.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.SansLifePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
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

public final class SansLives {
	private static final Identifier HEALTH_CAP = id("sans_second_health");
	private static final Identifier ABSORPTION_CAP = id("sans_second_absorption");
	private static final DustParticleOptions PURPLE = new DustParticleOptions(0xB64FFF, 1.15F);
	private static final DustParticleOptions LIGHT_PURPLE = new DustParticleOptions(0xDA8BFF, 0.8F);
	/**
	 * Server tick count at which each player's damage immunity after revival ends.
	 */
	private static final Map<UUID, Integer> TRANSITION_UNTIL = new HashMap<>();

	private SansLives() {}

	private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("undertale_powers", path); }
	private static RoleState state(ServerPlayer player) { return RoleState.get(player.level().getServer()); }
	public static int phase(ServerPlayer player) { return state(player).sansLife(player.getUUID()); }
	public static boolean second(ServerPlayer player) { return phase(player) == 1; }

	public static void initialize() {
		PayloadTypeRegistry.clientboundPlay().register(SansLifePayload.TYPE, SansLifePayload.CODEC);
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
			if (!(entity instanceof ServerPlayer player)) return true;
			// advanceSansLife succeeds only for role 2 with life 0, so everyone else, including a
			// role-2 player already on the second life, dies normally.
			if (!state(player).advanceSansLife(player.getUUID())) return true;
			// Must follow advanceSansLife: applyHealth reads the stored life through second and
			// would remove the caps instead of adding them if run first.
			applyHealth(player);
			player.setHealth(1.0F);
			player.clearFire();
			player.resetFallDistance();
			player.setAirSupply(player.getMaxAirSupply());
			player.setTicksFrozen(0);
			player.removeEffect(MobEffects.POISON);
			player.removeEffect(MobEffects.WITHER);
			TRANSITION_UNTIL.put(player.getUUID(), player.level().getServer().getTickCount() + 20);
			UndertalePowers.unlockSansSecondLife(player);
			burst(player);
			player.sendSystemMessage(Component.literal("SANS — SECOND LIFE | 1 HP | Abilities unlocked")
					.withStyle(ChatFormatting.LIGHT_PURPLE));
			// Returning false cancels this death.
			return false;
		});
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (!(entity instanceof ServerPlayer player) || !second(player)) return true;
			// GENERIC_KILL damage always passes; other damage is refused until the tick count
			// reaches the stored end tick, and with no entry the default 0 lets all damage
			// through.
			return source.is(DamageTypes.GENERIC_KILL) || player.level().getServer().getTickCount()
					>= TRANSITION_UNTIL.getOrDefault(player.getUUID(), 0);
		});
	}

	public static void applyHealth(ServerPlayer player) {
		boolean second = second(player);
		cap(player.getAttribute(Attributes.MAX_HEALTH), HEALTH_CAP, second);
		cap(player.getAttribute(Attributes.MAX_ABSORPTION), ABSORPTION_CAP, second);
		if (second) {
			if (player.getHealth() > 1) player.setHealth(1);
			if (player.getAbsorptionAmount() > 0) player.setAbsorptionAmount(0);
		}
	}

	private static void cap(AttributeInstance attribute, Identifier id, boolean active) {
		if (attribute == null) return;
		if (!active) {
			attribute.removeModifier(id);
			return;
		}
		if (!attribute.hasModifier(id)) {
			// ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + (-1) = 0, leaving the
			// attribute at its clamped minimum. Transient modifiers are not saved with the player,
			// so applyHealth must run again to restore the cap; the hasModifier check stops repeat
			// calls from adding it twice.
			attribute.addTransientModifier(new AttributeModifier(id, -1.0F,
					AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	public static void respawn(ServerPlayer player, boolean alive) {
		forget(player.getUUID());
		// The transition window is always dropped, but only when alive is false does the stored
		// life go back to 0, so a respawn with alive true keeps the second life.
		if (!alive) state(player).resetSansLife(player.getUUID());
	}

	public static void forget(UUID id) { TRANSITION_UNTIL.remove(id); }
	public static void clear() { TRANSITION_UNTIL.clear(); }

	/**
	 * The phase is sent as passed in rather than read from RoleState, and only to clients that
	 * registered SansLifePayload.
	 */
	public static void send(ServerPlayer receiver, ServerPlayer target, int phase) {
		if (ServerPlayNetworking.canSend(receiver, SansLifePayload.TYPE)) {
			ServerPlayNetworking.send(receiver, new SansLifePayload(target.getGameProfile().name(), phase));
		}
	}

	public static void tick(ServerPlayer player) {
		int now = player.level().getServer().getTickCount();
		// Drops the immunity window once it has passed; a player without one hits the default 0
		// and is simply removed again.
		if (now >= TRANSITION_UNTIL.getOrDefault(player.getUUID(), 0)) forget(player.getUUID());
		if (!second(player) || !player.isAlive() || player.isSpectator() || player.isInvisible()
				|| now % 4 != 0) return;

		// Four points 90 degrees apart orbit at radius 0.48, each rising from 0.3 to 1.7 and
		// wrapping; an inner ring turns the other way at radius 0.32 with height 1.85 minus the
		// outer height. At tick 20, point 0 sits at angle 3.2 rad and height 0.3 + 0.5 * 1.4 =
		// 1.0, with its inner partner at 0.85.
		double phase = now * 0.16D;
		for (int i = 0; i < 4; i++) {
			double angle = phase + Math.PI / 2.0D * i;
			double height = 0.3D + ((now * 0.025D + i * 0.25D) % 1.0D) * 1.4D;
			Vec3 point = player.position().add(Math.cos(angle) * 0.48D, height, Math.sin(angle) * 0.48D);
			player.level().sendParticles(PURPLE, point.x, point.y, point.z, 1, 0.025D, 0.07D, 0.025D, 0.005D);
			Vec3 inner = player.position().add(Math.cos(-angle) * 0.32D, 1.85D - height, Math.sin(-angle) * 0.32D);
			player.level().sendParticles(LIGHT_PURPLE, inner.x, inner.y, inner.z, 1, 0.01D, 0.03D, 0.01D, 0.0D);
		}
	}

	private static void burst(ServerPlayer player) {
		// One-off burst played at the moment of revival, centred 0.9 blocks above the player's
		// position.
		Vec3 center = player.position().add(0, 0.9D, 0);
		player.level().sendParticles(PURPLE, center.x, center.y, center.z, 55, 0.45D, 0.75D, 0.45D, 0.015D);
		player.level().sendParticles(LIGHT_PURPLE, center.x, center.y, center.z, 25, 0.25D, 0.5D, 0.25D, 0.0D);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT,
				SoundSource.PLAYERS, 1.0F, 0.7F);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.PLAYERS, 1.2F, 0.7F);
	}
}
