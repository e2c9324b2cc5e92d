/*
 * Gives each player one field of three parallel purple lines, stored by UUID in a static map, and
 * moves the player from line to line. The first `activate` (or the first after leaving the field)
 * builds the field at the player's position from their yaw. It spawns three item-display entities,
 * one per lane, laid out along a forward axis, each stretching 48 blocks to either side along a
 * right axis. Later `activate` calls teleport the player to the next lane, keeping their sideways
 * offset, but only after `safeRoute` approves the swept path, the landing support, hazards, loaded
 * chunks and the world border. `tick` removes the field when the player or a line display becomes
 * invalid, and otherwise draws particles along the current lane.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/** Three purple lanes per player, switched between with collision-checked teleports. */
public final class CharaPurpleLines {
	/**
	 * This tag is added to every line display entity.
	 */
	private static final String VISUAL_TAG = "undertale_timed_visual";
	private static final DustParticleOptions PURPLE = new DustParticleOptions(0xB968F4, 1.1F);
	/**
	 * Holds at most one field per player; `clear`, `clearAll`, `tick` and `activate` remove
	 * entries and discard their entities.
	 */
	private static final Map<UUID, Field> FIELDS = new HashMap<>();

	private CharaPurpleLines() {
	}

	/**
	 * Level, anchor and axes are fixed when the field is built; only the current lane index
	 * changes afterwards.
	 */
	private static final class Field {
		private final ServerLevel level;
		private final Vec3 anchor;
		private final Vec3 forward;
		private final Vec3 right;
		private final Display.ItemDisplay[] lines = new Display.ItemDisplay[3];
		private int lane;

		private Field(ServerPlayer player) {
			this.level = player.level();
			this.anchor = player.position();
			// Both axes are horizontal, unit length and at right angles: at yaw 0 forward is
			// (0,0,1) and right is (1,0,0); at yaw 90 forward is (-1,0,0) and right is (0,0,1).
			double yaw = Math.toRadians(player.getYRot());
			this.forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
			this.right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
		}

		private Vec3 lineCenter(int index) {
			return anchor.add(forward.scale(PurpleLineMath.laneOffset(index)));
		}

		/**
		 * The player's offset from the anchor is projected onto the right and forward axes and
		 * passed with its height to the field bounds test.
		 */
		private boolean contains(ServerPlayer player) {
			if (player.level() != level) {
				return false;
			}
			Vec3 relative = player.position().subtract(anchor);
			return PurpleLineMath.withinField(relative.dot(right), relative.dot(forward), relative.y);
		}

		/**
		 * Null checks cover a field whose spawning stopped partway.
		 */
		private void discard() {
			for (Display.ItemDisplay line : lines) {
				if (line != null && !line.isRemoved()) {
					line.discard();
				}
			}
		}
	}

	public static boolean activate(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isSleeping()) {
			return false;
		}
		UUID owner = player.getUUID();
		Field field = FIELDS.get(owner);
		// Using the lines while outside a stale field rebuilds it at the current position instead
		// of teleporting.
		if (field != null && !field.contains(player)) {
			clear(owner);
			field = null;
		}
		if (field == null) {
			return create(player);
		}
		int next = PurpleLineMath.nextLane(field.lane);
		double lateral = player.position().subtract(field.anchor).dot(field.right);
		// The whole bounding box must stay on the 48-block half-span; with width 0.6 the limit is
		// 47.7.
		if (Math.abs(lateral) > 48.0D - player.getBbWidth() / 2.0F) {
			message(player, "Move back onto the purple lines to change lanes.");
			return false;
		}
		// The destination keeps the lateral offset but takes the anchor's height, since
		// `lineCenter` and `right` add no vertical change.
		Vec3 destination = field.lineCenter(next).add(field.right.scale(lateral));
		if (!safeRoute(player, destination)) {
			message(player, "Next purple line blocked: the whole path and landing must be clear.");
			return false;
		}
		Vec3 origin = player.position();
		player.teleportTo(destination.x, destination.y, destination.z);
		// Zeroing velocity and setting syncVelocity sends the stopped motion to the client. Fall
		// distance is reset so the jump deals no fall damage.
		player.setDeltaMovement(Vec3.ZERO);
		player.syncVelocity = true;
		player.resetFallDistance();
		// Setting the player on the ground relies on `safeRoute` having found solid support under
		// the landing spot.
		player.setOnGround(true);
		// The lane advances only after a teleport that went through.
		field.lane = next;
		teleportEffect(player, origin, destination);
		return true;
	}

	private static boolean create(ServerPlayer player) {
		// Destination equals position, so this checks only the current spot and the support under
		// it.
		if (!safeRoute(player, player.position())) {
			message(player, "Stand on safe, solid ground to create purple lines.");
			return false;
		}
		Field field = new Field(player);
		// Starts as a zero-size box at the anchor and grows to cover each lane's full 96-block
		// span.
		AABB fieldBounds = new AABB(field.anchor, field.anchor);
		for (int lane = 0; lane < 3; lane++) {
			Vec3 center = field.lineCenter(lane);
			fieldBounds = fieldBounds.minmax(new AABB(
				center.subtract(field.right.scale(48.0D)),
				center.add(field.right.scale(48.0D))));
		}
		if (!loadedAndWithinBorder(field.level, fieldBounds.inflate(0.1D))) {
			message(player, "There is not enough loaded space for all three purple lines.");
			return false;
		}
		for (int lane = 0; lane < 3; lane++) {
			Display.ItemDisplay line = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, field.level);
			field.lines[lane] = line;
			line.addTag(VISUAL_TAG);
			line.setPos(field.lineCenter(lane).add(0.0D, 0.04D, 0.0D));
			line.setYRot(player.getYRot());
			ItemStack icon = new ItemStack(Items.KNOWLEDGE_BOOK);
			icon.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("undertale_powers", "purple_line"));
			line.getSlot(0).set(icon);
			((DisplayAnimationAccess) line).undertalePowers$brightness(Brightness.FULL_BRIGHT);
			((DisplayAnimationAccess) line).undertalePowers$viewRange(4.0F);
			// The x scale of 96 matches the 2 × 48 lateral span used in the bounds and lane
			// checks.
			DisplayMotion.animate((DisplayAnimationAccess) line, new Transformation(null, null,
				new Vector3f(96.0F, 1.0F, 4.0F), null));
			// If any spawn fails, the lines already added are discarded and the field is never
			// stored.
			if (!field.level.addFreshEntity(line)) {
				field.discard();
				return false;
			}
		}
		FIELDS.put(player.getUUID(), field);
		field.level.playSound(null, field.anchor.x, field.anchor.y, field.anchor.z,
			SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 1.4F);
		message(player, "Purple lines ready. Right-click to change to the next line.");
		return true;
	}

	public static void tick(ServerPlayer player) {
		Field field = FIELDS.get(player.getUUID());
		if (field == null) {
			return;
		}
		if (!player.isAlive() || player.isSpectator() || !field.contains(player)) {
			clear(player.getUUID());
			return;
		}
		// If any one display is gone, the whole field is removed rather than left partial.
		for (Display.ItemDisplay line : field.lines) {
			if (line == null || line.isRemoved()) {
				clear(player.getUUID());
				return;
			}
		}
		// Particles are drawn only on every tenth server tick.
		if (player.level().getServer().getTickCount() % 10 != 0) {
			return;
		}
		Vec3 center = field.lineCenter(field.lane);
		for (int marker = 0; marker <= 16; marker++) {
			// The 17 markers run from -47.8 (marker 0) through 0 (marker 8) to 47.8 (marker 16),
			// spaced 5.975 apart.
			double along = 47.8D * (marker / 8.0D - 1.0D);
			Vec3 point = center.add(field.right.scale(along)).add(0.0D, 0.14D, 0.0D);
			field.level.sendParticles(PURPLE, point.x, point.y, point.z, 1, 0.025D, 0.035D, 0.025D, 0.0D);
		}
	}

	public static void clear(UUID owner) {
		Field field = FIELDS.remove(owner);
		if (field != null) {
			field.discard();
		}
	}

	public static void clearAll() {
		FIELDS.values().forEach(Field::discard);
		FIELDS.clear();
	}

	/** Checks the swept movement, the support below, hazards, unloaded chunks, and the border. */
	static boolean safeRoute(ServerPlayer player, Vec3 destination) {
		ServerLevel level = player.level();
		Vec3 delta = destination.subtract(player.position());
		AABB body = player.getBoundingBox();
		// The swept box joins the start and end boxes; the end box itself must be free of
		// collisions.
		AABB end = body.move(delta);
		AABB swept = body.minmax(end);
		if (!loadedAndWithinBorder(level, swept.inflate(1.0E-5D)) || !level.noCollision(player, end)) {
			return false;
		}
		PurpleLineMath.Box moving = mathBox(body);
		// Each obstacle inside the swept box is tested against the moving box's path, which is
		// stricter than testing the joined box alone.
		for (VoxelShape shape :
			level.getCollisions(player, swept.inflate(1.0E-5D))) {
			for (AABB obstacle : shape.toAabbs()) {
				if (PurpleLineMath.intersectsSweep(moving, delta.x, delta.y, delta.z, mathBox(obstacle))) {
					return false;
				}
			}
		}
		// Blocks with fluid or a hazard fail the route only if the moving box's path passes
		// through their full cube.
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(swept.minX, swept.minY, swept.minZ),
			BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ))) {
			BlockState state = level.getBlockState(pos);
			if ((!state.getFluidState().isEmpty() || dangerous(state)) && PurpleLineMath.intersectsSweep(
				moving, delta.x, delta.y, delta.z, new PurpleLineMath.Box(
					pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1))) {
				return false;
			}
		}
		// The landing needs solid support directly below, free of fluids and hazards.
		AABB support = new AABB(end.minX + 0.03D, end.minY - 0.125D, end.minZ + 0.03D,
			end.maxX - 0.03D, end.minY, end.maxZ - 0.03D);
		// `noBlockCollision` returning true means there is nothing to stand on in the thin slab
		// under the feet.
		if (!loadedAndWithinBorder(level, support) || level.noBlockCollision(player, support)) {
			return false;
		}
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(support.minX, support.minY, support.minZ),
			BlockPos.containing(support.maxX, support.maxY - 1.0E-6D, support.maxZ))) {
			BlockState state = level.getBlockState(pos);
			if (!state.getFluidState().isEmpty() || dangerous(state)) {
				return false;
			}
		}
		return true;
	}

	private static boolean loadedAndWithinBorder(ServerLevel level, AABB box) {
		if (box.minY < level.getMinY() || box.maxY >= level.getMaxY()
			|| !level.getWorldBorder().isWithinBounds(box)) {
			return false;
		}
		// Flooring before the shift maps x = -0.5 to chunk -1; a plain int cast would give 0.
		int minX = (int) Math.floor(box.minX) >> 4;
		int maxX = (int) Math.floor(box.maxX) >> 4;
		int minZ = (int) Math.floor(box.minZ) >> 4;
		int maxZ = (int) Math.floor(box.maxZ) >> 4;
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				// One position per chunk column, at the box's lowest y, decides whether that chunk
				// counts as loaded.
				if (!level.isLoaded(new BlockPos(x << 4, (int) Math.floor(box.minY), z << 4))) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean dangerous(BlockState state) {
		// Campfires count as hazards only while lit.
		return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CACTUS)
			|| state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE)
			|| state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.POWDER_SNOW)
			|| state.is(Blocks.LAVA_CAULDRON) || state.is(Blocks.POINTED_DRIPSTONE)
			|| ((state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE))
			&& state.getValue(BlockStateProperties.LIT));
	}

	private static PurpleLineMath.Box mathBox(AABB box) {
		return new PurpleLineMath.Box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
	}

	private static void teleportEffect(ServerPlayer player, Vec3 origin, Vec3 destination) {
		Vec3 difference = destination.subtract(origin);
		// One step per 0.2 blocks, clamped to 1..64: a 3-block jump gives 15 steps, so 16 particle
		// points.
		int steps = Math.clamp((int) Math.ceil(difference.length() * 5.0D), 1, 64);
		for (int step = 0; step <= steps; step++) {
			Vec3 point = origin.add(difference.scale(step / (double) steps)).add(0.0D, 0.5D, 0.0D);
			player.level().sendParticles(PURPLE, point.x, point.y, point.z,
				2, 0.025D, 0.14D, 0.025D, 0.0D);
		}
		player.level().sendParticles(ParticleTypes.REVERSE_PORTAL, destination.x, destination.y + 0.8D,
			destination.z, 14, 0.22D, 0.55D, 0.22D, 0.01D);
		player.level().playSound(null, destination.x, destination.y, destination.z,
			SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.65F, 1.65F);
	}

	private static void message(ServerPlayer player, String text) {
		// Passing true shows the text as an action-bar overlay rather than in chat.
		player.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.LIGHT_PURPLE), true);
	}
}
