/*
 * Mirrors each boss entity on the client as a RemotePlayer proxy so it can be drawn like a player,
 * and answers renderer queries keyed by the proxy's profile name. avatar() creates or reuses the
 * proxy, copies movement, rotation, animation, health and scale from the boss on every call, and
 * pushes phase and soul changes into the per-role visuals stores. pose, motion, castAbility and
 * the other lookups find the avatar by name and derive animation state from the boss's arrival,
 * transition and attack timers. tick() drops avatars whose boss was removed, and both avatar() and
 * tick() reset the shared static maps when the client level changes.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureBossEntity;
import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.EntranceMath;
import com.quavano.undertalepowers.EntranceSpec;
import com.quavano.undertalepowers.FanRouteSequence;
import com.quavano.undertalepowers.LastBreathSequence;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Keeps one remote-player proxy per boss entity, looked up by entity id and by profile name. */
public final class NpcAvatars {
	/**
	 * Starts phase, soul and tick at -1 so the first avatar() call always pushes visuals and
	 * advances the walk animation once.
	 */
	private static final class Avatar {
		final AdventureBossEntity boss;
		final RemotePlayer player;
		int phase = -1;
		int soul = -1;
		int tick = -1;

		Avatar(AdventureBossEntity b) {
			this.boss = b;
			// The name is unique per entity id, e.g. id 255 gives "~utff"; the UUID comes from
			// timelineOwner when timelineKind is 90 and from the boss otherwise.
			this.player = new RemotePlayer(Minecraft.getInstance().level, new GameProfile(
					b.timelineKind() == 90 ? b.timelineOwner() : b.getUUID(), "~ut" + Integer.toHexString(b.getId())));
			// Sharing the boss's entity id keeps the proxy and the boss under one id.
			this.player.setId(b.getId());
		}
	}

	/**
	 * ENTITIES and NAMES point at the same Avatar objects and are always added to and removed from
	 * together.
	 */
	private static final Map<Integer, Avatar> ENTITIES = new HashMap<>();
	private static final Map<String, Avatar> NAMES = new HashMap<>();
	/**
	 * Compared by identity with the current level; a different level means every stored avatar is
	 * stale.
	 */
	private static Object world;

	private NpcAvatars() {
	}

	public static int role(String name) {
		Avatar a = NAMES.get(name);
		return a == null ? 0 : a.boss.role();
	}

	public static boolean contains(String name) {
		return NAMES.containsKey(name);
	}

	public static int transitionRemaining(String name) {
		Avatar a = NAMES.get(name);
		return a == null ? 0 : a.boss.transitionTicks();
	}

	public static int castAbility(String name) {
		Avatar a = NAMES.get(name);
		// Gives -1 for unknown names, roles below 47, or while the entrance is still playing;
		// otherwise attackIndex mod 4, so index 6 yields ability 2.
		return a == null || a.boss.role() < 47 || a.boss.arrivalAge() < EntranceSpec.of(a.boss.role()).duration
				? -1 : a.boss.attackIndex() % 4;
	}

	public static float castProgress(String name, float partial) {
		Avatar a = NAMES.get(name);
		int ability = castAbility(name);
		// Progress is elapsed attack time over the ability's duration, clamped to 0..1; e.g. age
		// 10, partial 0.5, duration 21 gives 0.5.
		return ability < 0 ? 0f : Math.clamp((a.boss.attackAge() + partial)
				/ BossKit.ofRole(a.boss.role()).duration(ability), 0f, 1f);
	}

	public static float entranceAge(String name, float partial) {
		Avatar a = NAMES.get(name);
		// Resident, timeline and soulbound bosses never report an entrance, and -1 also means the
		// entrance is over.
		if (a == null || a.boss.resident() || a.boss.timelineKind() > 0 || a.boss.soulboundKind() > 0) {
			return -1f;
		}
		float age = a.boss.arrivalAge() + partial;
		return age < EntranceSpec.of(a.boss.role()).duration ? age : -1f;
	}

	public static RemotePlayer avatar(AdventureBossEntity boss) {
		Minecraft mc = Minecraft.getInstance();
		// Checked before the lookup so proxies built for an earlier level are never reused.
		if (world != mc.level) {
			clear();
			world = mc.level;
		}
		Avatar a = ENTITIES.get(boss.getId());
		// A different boss object under a known id gets a fresh avatar; its name derives from the
		// id, so the NAMES entry is overwritten rather than duplicated.
		if (a == null || a.boss != boss) {
			a = new Avatar(boss);
			ENTITIES.put(boss.getId(), a);
			NAMES.put(a.player.getGameProfile().name(), a);
		}
		RemotePlayer p = a.player;
		p.setPos(boss.position());
		// Previous-tick positions and rotations are copied too, so the renderer interpolates the
		// proxy exactly as it would the boss.
		p.xo = boss.xo;
		p.yo = boss.yo;
		p.zo = boss.zo;
		p.xOld = boss.xOld;
		p.yOld = boss.yOld;
		p.zOld = boss.zOld;
		p.setYRot(boss.getYRot());
		p.setXRot(boss.getXRot());
		p.yRotO = boss.yRotO;
		p.xRotO = boss.xRotO;
		p.yBodyRot = boss.yBodyRot;
		p.yBodyRotO = boss.yBodyRotO;
		p.yHeadRot = boss.yHeadRot;
		p.yHeadRotO = boss.yHeadRotO;
		p.setOnGround(boss.onGround());
		p.setDeltaMovement(boss.getDeltaMovement());
		// Only advances once per boss tick, so repeated calls within one tick don't speed up the
		// walk cycle.
		if (a.tick != boss.tickCount) {
			p.walkAnimation.update(boss.walkAnimation.speed(), 0.4F, 1.0F);
			a.tick = boss.tickCount;
		}
		p.setGlowingTag(boss.isCurrentlyGlowing());
		p.tickCount = boss.tickCount;
		p.hurtTime = boss.hurtTime;
		p.deathTime = boss.deathTime;
		// Max health is set first because setHealth clamps to the current maximum.
		p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(boss.getMaxHealth());
		p.setHealth(boss.getHealth());
		p.getAttribute(Attributes.SCALE).setBaseValue(boss.getScale());
		// floorMod keeps the soul in 0..5 even for a negative index, e.g. -1 gives 5.
		int soul = Math.floorMod(boss.attackIndex(), 6);
		// Visuals are only pushed on a change, so the transitionTicks passed is its value at the
		// moment phase or soul changed; unlisted roles get no visuals.
		if (a.phase != boss.phase() || a.soul != soul) {
			String n = p.getGameProfile().name();
			a.phase = boss.phase();
			a.soul = soul;
			switch (boss.role()) {
			case 2 -> SansLifeVisuals.set(n, boss.phase());
			case 3 -> FloweryVisuals.set(n, boss.phase(), boss.transitionTicks());
			case 5 -> UndyneVisuals.set(n, boss.phase(), boss.transitionTicks());
			case 9, 11, 12 -> MonsterVisuals.set(n, boss.role(), boss.phase(), boss.transitionTicks(), soul);
			case 47, 48, 49, 50 -> FanVisuals.set(n, boss.role(), boss.phase(), boss.transitionTicks());
			default -> {
			}
			}
		}
		return p;
	}

	public static SansPose pose(String name, float partial) {
		Avatar a = NAMES.get(name);
		if (a == null) {
			return null;
		}
		AdventureBossEntity b = a.boss;
		// Resident, timeline, soulbound kind 2, and soulbound kind 1 before its attack starts all
		// hold the rest pose.
		if (b.resident() || b.timelineKind() > 0 || b.soulboundKind() == 2
				|| (b.soulboundKind() == 1 && b.attackAge() == 0)) {
			return SansPose.REST;
		}
		int role = b.role();
		float age = b.arrivalAge() + partial;
		EntranceSpec spec = EntranceSpec.of(role);
		if (age < spec.duration) {
			return EntrancePose.sample(role, age / spec.duration);
		}
		// Transition progress is 1 - (ticks left - partial) / duration, e.g. 20 of 40 ticks left
		// gives 0.5; other roles play the entrance pose from its start, 1 - 31/31 = 0, toward its
		// end as ticks run down.
		if (b.transitionTicks() > 0) {
			return role == 47
					? LastBreathMotion.transition(b.phase(),
							Math.clamp(1f - (b.transitionTicks() - partial) / LastBreathSequence.duration(b.phase()),
									0f, 1f))
					: FanRouteSequence.supports(role)
							? RouteFanMotion.transition(role, b.phase(),
									Math.clamp(1f - (b.transitionTicks() - partial) / FanRouteSequence.duration(role),
											0f, 1f))
							: EntrancePose.sample(role, 1f - b.transitionTicks() / 31f);
		}
		float progress = Math.clamp((b.attackAge() + partial) / b.attackDuration(), 0f, 1f);
		int ability = b.attackIndex();
		// Roles 47 and up time the attack from their kit's per-ability duration instead of the
		// entity's attackDuration.
		if (role >= 47) {
			progress = Math.clamp((b.attackAge() + partial) / BossKit.ofRole(role).duration(ability % 4), 0f, 1f);
		}
		return switch (role) {
		case 1 -> CharaPose.sample(ability % 3, progress);
		case 2 -> SansPose.sample(ability % 7, progress);
		case 3 -> FloweryPose.sample(ability % 8, progress);
		case 4 -> AsgorePose.sample(ability % 7, progress);
		case 5 -> UndynePose.sample(ability % 7, progress);
		case 47 -> LastBreathMotion.pose(ability % 4, b.phase(), progress);
		case 48, 49, 50 -> RouteFanMotion.pose(role, ability % 4, b.phase(), progress);
		// Other roles pick the ability modulo their kit's count, and a role with no kit rests.
		default -> {
			BossKit kit = BossKit.ofRole(role);
			yield kit == null ? SansPose.REST : BossPose.sample(role, ability % kit.count(), progress);
		}
		};
	}

	public static EntranceMath.Motion motion(String name, float partial) {
		Avatar a = NAMES.get(name);
		if (a == null) {
			return EntranceMath.Motion.REST;
		}
		AdventureBossEntity b = a.boss;
		if (b.resident() || b.timelineKind() > 0 || b.soulboundKind() > 0) {
			return EntranceMath.Motion.REST;
		}
		float age = b.arrivalAge() + partial;
		if (age < EntranceSpec.of(b.role()).duration) {
			return EntranceMath.motion(b.role(), age);
		}
		// After the entrance, only this role moves: a neutral motion whose neck follows attack
		// progress.
		if (b.role() == 16) {
			return new EntranceMath.Motion(0f, 0f, 0f, 0f, 1f, 1f, 1f, 0f,
					EncounterMotion.neck(Math.clamp((b.attackAge() + partial) / b.attackDuration(), 0f, 1f)));
		}
		return EntranceMath.Motion.REST;
	}

	public static MonsterRig.Frame apply(MonsterRig.Frame f, String name, float partial) {
		if (f == null) {
			return null;
		}
		EntranceMath.Motion m = motion(name, partial);
		// Scale multiplies, the motion's yaw in radians is added in degrees, side, lift and
		// forward offset the frame, and the stretches replace the frame's.
		return new MonsterRig.Frame(f.parts(), f.hands(), f.scale() * m.scale(),
				f.yaw() + (float) Math.toDegrees(m.yaw()),
				f.shift() + m.side(), f.lean(), f.crouch(), f.lift() + m.lift(), f.depth() - m.forward(),
				f.torsoX(), f.torsoY(), f.torsoZ(), f.waist(), m.stretchY(), m.stretchXZ());
	}

	public static void tick() {
		ClientLevel level = Minecraft.getInstance().level;
		// A level change only resets state; pruning resumes on the next tick.
		if (world != level) {
			clear();
			world = level;
			return;
		}
		// Removed avatars are collected into a list first so the maps aren't changed while their
		// values are iterated.
		for (Avatar a : ENTITIES.values().stream().filter(entry -> entry.boss.isRemoved()).toList()) {
			String n = a.player.getGameProfile().name();
			ENTITIES.remove(a.boss.getId());
			NAMES.remove(n);
			SansLifeVisuals.remove(n);
			FloweryVisuals.remove(n);
			UndyneVisuals.remove(n);
			MonsterVisuals.removeUnlessRole(n, 0);
			FanVisuals.removeUnlessRole(n, 0);
		}
	}

	public static void clear() {
		ENTITIES.clear();
		NAMES.clear();
		// Nulling world makes the next avatar() or tick() call bind to whatever level is current.
		world = null;
	}
}
