/*
 * Tracks Flowery's two forms and the timed switch into the rainbow (omega) form. If RoleState
 * accepts a lethal hit as a form advance, the death is cancelled and the player is restored. A
 * 40-tick window then opens during which damage is blocked, speed is doubled, the ability controls
 * are refreshed and every client is told. tick keeps the speed modifier matched to the stored form
 * and draws particles: a rising spiral while the window runs, then a slow rotating column.
 * TRANSITION_UNTIL holds only the end tick of each open window.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.FloweryFormPayload;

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

public final class FloweryForms {
	public static final int TRANSITION_TICKS = 40;
	private static final Identifier OMEGA_SPEED = Identifier.fromNamespaceAndPath("undertale_powers","flowery_omega_speed");
	/**
	 * Seven packed RGB dust colors, cycled by index.
	 */
	private static final int[] COLORS = {16753854,16760448,16773771,10876065,9234411,11122943,14528767};
	/**
	 * Server tick at which each player's transition window closes; entries are removed once it
	 * passes or the player leaves omega.
	 */
	private static final Map<UUID,Integer> TRANSITION_UNTIL = new HashMap<>();

	private FloweryForms() {}
	private static RoleState state(ServerPlayer p) { return RoleState.get(p.level().getServer()); }
	public static int phase(ServerPlayer p) { return state(p).floweryForm(p.getUUID()); }
	/**
	 * Stored form 1 is the rainbow form; any other value counts as the base form.
	 */
	public static boolean omega(ServerPlayer p) { return phase(p)==1; }

	public static void initialize() {
		PayloadTypeRegistry.clientboundPlay().register(FloweryFormPayload.TYPE, FloweryFormPayload.CODEC);
		// The first lethal hit turns Flowery into the rainbow form instead of killing them.
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity,source,amount) -> {
			// advanceFloweryForm decides whether this death becomes the transformation; when it
			// returns false the death goes ahead.
			if (entity instanceof ServerPlayer p&&state(p).advanceFloweryForm(p.getUUID())) {
				// Health, fire, fall distance, air, freezing, poison and wither are all reset, so
				// lingering hazards do not undo the revival.
				applyMovement(p.getAttribute(Attributes.MOVEMENT_SPEED),true); p.setHealth(p.getMaxHealth()); p.clearFire(); p.resetFallDistance(); p.setAirSupply(p.getMaxAirSupply()); p.setTicksFrozen(0);
				p.removeEffect(MobEffects.POISON); p.removeEffect(MobEffects.WITHER); TRANSITION_UNTIL.put(p.getUUID(),p.level().getServer().getTickCount()+TRANSITION_TICKS);
				// refresh hands out the rainbow-only controls, and sendCommands resends the
				// command tree so the newly unlocked commands pass their requires checks.
				FloweryAbilities.refresh(p); broadcast(p,1,TRANSITION_TICKS); p.level().getServer().getCommands().sendCommands(p);
				p.level().playSound(null,p.getX(),p.getY(),p.getZ(),SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,1f,0.65f);
				// Returning false cancels the death.
				p.sendSystemMessage(Component.literal("RAINBOW FLOWERY | Rainbow power | 2x speed").withStyle(ChatFormatting.LIGHT_PURPLE)); return false;
			}
			return true;
		});
		// Invulnerable during the transition, except to /kill.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity,source,amount) -> !(entity instanceof ServerPlayer p&&omega(p))||source.is(DamageTypes.GENERIC_KILL)||p.level().getServer().getTickCount()>=TRANSITION_UNTIL.getOrDefault(p.getUUID(),0));
	}

	private static void applyMovement(AttributeInstance attribute,boolean active) {
		if (attribute==null) return;
		if (!active) { attribute.removeModifier(OMEGA_SPEED); return; }
		// ADD_MULTIPLIED_TOTAL with 1.0 doubles the final speed. The hasModifier check keeps
		// repeated calls from adding the same id twice.
		if (!attribute.hasModifier(OMEGA_SPEED)) attribute.addTransientModifier(new AttributeModifier(OMEGA_SPEED,1.0,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}
	/**
	 * The boost is removed when the player is dead, spectating or not in omega form. An open
	 * window is dropped outside omega.
	 */
	public static void refresh(ServerPlayer p) { applyMovement(p.getAttribute(Attributes.MOVEMENT_SPEED),omega(p)&&p.isAlive()&&!p.isSpectator()); if (!omega(p)) forget(p.getUUID()); }
	/**
	 * alive is false for a respawn after death, which resets the stored form; when it is true the
	 * form is kept.
	 */
	public static void respawn(ServerPlayer p,boolean alive) { forget(p.getUUID()); if (!alive) state(p).resetFloweryForm(p.getUUID()); }
	public static void forget(UUID id) { TRANSITION_UNTIL.remove(id); } public static void clear() { TRANSITION_UNTIL.clear(); }
	/**
	 * Sends a plain form update with a transition length of zero.
	 */
	public static void send(ServerPlayer receiver,ServerPlayer target,int form) { send(receiver,target,form,0); }
	private static void send(ServerPlayer receiver,ServerPlayer target,int form,int transitionTicks) { if (ServerPlayNetworking.canSend(receiver,FloweryFormPayload.TYPE)) ServerPlayNetworking.send(receiver,new FloweryFormPayload(target.getGameProfile().name(),form,transitionTicks)); }
	/**
	 * Goes to every player on the server, whatever their level.
	 */
	private static void broadcast(ServerPlayer target,int form,int transitionTicks) { for (ServerPlayer receiver:PlayerLookup.all(target.level().getServer())) send(receiver,target,form,transitionTicks); }

	public static void tick(ServerPlayer p) {
		// remaining counts down from 40; once it reaches zero or below, the entry is dropped.
		refresh(p); int now=p.level().getServer().getTickCount(); int remaining=TRANSITION_UNTIL.getOrDefault(p.getUUID(),0)-now; if (remaining<=0) forget(p.getUUID());
		if (!omega(p)||!p.isAlive()||p.isSpectator()||p.isInvisible()) return; float bodyScale=p.getScale();
		if (remaining>0) {
			// Rising spiral of colored dust during the transition.
			double progress=1.0-remaining/(double)TRANSITION_TICKS;
			for (int i=0;i<COLORS.length;i++) {
				double angle=i*Math.PI*2.0/COLORS.length+progress*Math.PI*4.0;
				double radius=0.35+Math.sin(progress*Math.PI)*1.1;
				emit(p,COLORS[i],p.position().add(Math.cos(angle)*radius*bodyScale,(0.15+progress*2.0)*bodyScale,Math.sin(angle)*radius*bodyScale),1.1f*bodyScale);
				// On even ticks a ground ring is also drawn, widening from radius 0.5 to 2.3.
				if (now%2==0) { double ring=0.5+progress*1.8; emit(p,COLORS[i],p.position().add(Math.cos(angle)*ring*bodyScale,0.1*bodyScale,Math.sin(angle)*ring*bodyScale),0.8f*bodyScale); }
			}
			// A chime every 8 ticks, with pitch rising from 0.7 to 1.7 as progress grows.
			if (remaining%8==0) p.level().playSound(null,p.getX(),p.getY(),p.getZ(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,0.65f,0.7f+(float)progress);
			return;
		}
		// After the transition, the idle column draws only every fourth tick: seven particles at
		// heights 0.3 to 1.56, turning 0.07 rad per tick, with colors shifting one place every 8
		// ticks.
		if (now%4!=0) return;
		for (int i=0;i<COLORS.length;i++) {
			double angle=i*Math.PI*2.0/COLORS.length+now*0.07;
			emit(p,COLORS[Math.floorMod(i+now/8,COLORS.length)],p.position().add(Math.cos(angle)*0.6*bodyScale,(0.3+i*0.21)*bodyScale,Math.sin(angle)*0.6*bodyScale),0.7f*bodyScale);
		}
	}
	/**
	 * One dust particle with a small spread and zero speed, sent through the server level.
	 */
	private static void emit(ServerPlayer p,int color,Vec3 point,float size) { p.level().sendParticles(new DustParticleOptions(color,size),point.x,point.y,point.z,1,0.015,0.025,0.015,0.0); }
}
