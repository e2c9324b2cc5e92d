/*
 * Works out where a player's attacks land without ever querying unloaded chunks or space outside
 * the build limits and world border; loaded guards each world query. clip shortens a path to the
 * part inside build height and loaded chunks, then to the first solid block. aimPoint uses clip
 * and then picks the nearest living, non-allied entity the line passes through. areaCenter and
 * surface snap points onto ground the player can see, and rainOrigin finds how high above a centre
 * a falling attack can start beneath a ceiling. touches is a standalone segment-versus-box test.
 */
package com.quavano.undertalepowers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class AttackGeometry {
    /**
     * Small margin that keeps points just inside the build limits; aimPoint also uses it as a
     * squared-distance tolerance.
     */
    private static final double EDGE = 0.001D;

    private AttackGeometry() {
    }

    /**
     * False if the box reaches below min height, reaches or passes max height, or leaves the world
     * border. Otherwise each chunk column the box spans is checked at its corner block at minY; >>
     * 4 turns block x and z into chunk coordinates, so x from -1 to 17 checks chunks -1 to 1.
     */
    static boolean loaded(ServerLevel level, AABB box) {
        if (box.minY < level.getMinY() || box.maxY >= level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(box.minZ) >> 4;
                 z <= (int) Math.floor(box.maxZ) >> 4; z++) {
                if (!level.isLoaded(new BlockPos(x << 4, (int) Math.floor(box.minY), z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the segment from-to meets the box, touching an edge included. Each axis narrows
     * the part of the segment (0 to 1) that lies between the box faces; a flat axis keeps it only
     * when the segment already lies between them.
     */
    static boolean touches(AABB box, Vec3 from, Vec3 to) {
        double[] start = {from.x, from.y, from.z}, delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        double enter = 0.0D, leave = 1.0D;
        for (int i = 0; i < 3; i++) {
            if (delta[i] == 0.0D) {
                if (start[i] < min[i] || start[i] > max[i]) {
                    return false;
                }
                continue;
            }
            // a and b are the fractions along the segment at which it crosses the two faces; for
            // example, from x=0 to x=4 against faces 1 and 2, they are 0.25 and 0.5.
            double a = (min[i] - start[i]) / delta[i], b = (max[i] - start[i]) / delta[i];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
        }
        return enter <= leave;
    }

    /**
     * Returns end, or the nearest point short of it that is within limits, loaded and not blocked.
     * An origin in an unloaded area returns the origin itself.
     */
    static Vec3 clip(ServerPlayer player, Vec3 origin, Vec3 end) {
        ServerLevel level = player.level();
        if (!loaded(level, new AABB(origin, origin))) {
            return origin;
        }

        Vec3 delta = end.subtract(origin);
        double fraction = 1.0D;
        // Limits travel so the point stays EDGE inside the build height. For example, origin y 10
        // going down 100 with min y -64 gives a fraction of about 0.74. The clamp to 0..1 also
        // covers an origin already outside the limits.
        if (delta.y < 0.0D) {
            fraction = Math.min(fraction, (level.getMinY() + EDGE - origin.y) / delta.y);
        }
        if (delta.y > 0.0D) {
            fraction = Math.min(fraction, (level.getMaxY() - EDGE - origin.y) / delta.y);
        }
        Vec3 reachable = origin.add(delta.scale(Math.clamp(fraction, 0.0D, 1.0D)));
        // When the straight path leaves loaded chunks, it is walked in half-block steps (a
        // 10-block path takes 20 samples), keeping the last point whose box from the previous good
        // point is still loaded.
        if (!loaded(level, new AABB(origin, reachable))) {
            Vec3 intended = reachable;
            reachable = origin;
            int samples = Math.max(1, (int) Math.ceil(origin.distanceTo(intended) * 2.0D));
            for (int i = 1; i <= samples; i++) {
                Vec3 candidate = origin.lerp(intended, i / (double) samples);
                if (!loaded(level, new AABB(reachable, candidate))) {
                    break;
                }
                reachable = candidate;
            }
        }

        // Raycast against block collision shapes, ignoring fluids and using the player as context;
        // a hit returns the hit location, otherwise the reachable point.
        BlockHitResult block = level.clip(new ClipContext(
                origin,
                reachable,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        return block.getType() == HitResult.Type.MISS ? reachable : block.getLocation();
    }

    static Vec3 aimPoint(ServerPlayer player, double distance) {
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 intended = eye.add(direction.scale(distance));
        Vec3 blockTarget = clip(player, eye, intended);

        Vec3 entityTarget = null;
        // The search starts at the block distance, so only entities in front of the block hit can
        // win.
        double nearest = eye.distanceToSqr(blockTarget);
        for (LivingEntity target : player.level().getEntitiesOfClass(
                LivingEntity.class, new AABB(eye, blockTarget).inflate(0.3D))) {
            if (target == player || !target.isAlive() || target.isSpectator()
                    || player.isAlliedTo(target)) {
                continue;
            }
            // Boxes are padded by 0.15. An eye already inside a box counts as a hit at distance 0,
            // making that entity the nearest.
            AABB box = target.getBoundingBox().inflate(0.15D);
            var hit = box.clip(eye, blockTarget);
            if (hit.isEmpty() && !box.contains(eye)) {
                continue;
            }
            double cost = eye.distanceToSqr(hit.orElse(eye));
            if (cost < nearest) {
                nearest = cost;
                // The result is the centre of the target's unpadded box, not the point where the
                // line enters it.
                entityTarget = target.getBoundingBox().getCenter();
            }
        }
        if (entityTarget != null) {
            return entityTarget;
        }
        // When the path stopped short of the intended point, the result is pulled 0.15 back toward
        // the eye so it sits off the surface.
        return blockTarget.distanceToSqr(intended) > EDGE
                ? blockTarget.subtract(direction.scale(0.15D))
                : blockTarget;
    }

    /**
     * An aim point less than 0.4 above visible ground is lifted to one block above that ground;
     * otherwise it is used as is.
     */
    static Vec3 areaCenter(ServerPlayer player, double distance) {
        Vec3 aim = aimPoint(player, distance);
        Vec3 floor = surface(player, aim, 0.0D, 0.22D);
        return floor != null && aim.y - floor.y < 0.4D
                ? new Vec3(aim.x, floor.y + 1.0D, aim.z)
                : aim;
    }

    /**
     * Casts straight up by the configured height and starts 0.42 below any ceiling found, but
     * never below the centre.
     */
    static Vec3 rainOrigin(ServerPlayer player, Vec3 center, double configuredHeight) {
        Vec3 roof = clip(player, center, center.add(0.0D, configuredHeight, 0.0D));
        return new Vec3(center.x, Math.max(center.y, roof.y - 0.42D), center.z);
    }

    /**
     * Casts a vertical ray under the point to find the top face of a block. Returns null when the
     * span is empty, not loaded, hits no top face, cannot be seen from the eye, or lacks the
     * requested clearance.
     */
    static Vec3 surface(
            ServerPlayer player,
            Vec3 point,
            double clearanceHeight,
            double clearanceRadius) {
        ServerLevel level = player.level();
        // The top is at least 0.12 above the point, up to 2 above it when the eye is that high,
        // and below max height. The bottom is 8 blocks or eye height plus 2 below, whichever is
        // further, and above min height.
        double top = Math.min(level.getMaxY() - EDGE, Math.max(
                point.y + 0.12D,
                Math.min(point.y + 2.0D, player.getEyePosition().y)));
        double bottom = Math.max(level.getMinY() + EDGE,
                point.y - Math.max(8.0F, player.getEyeHeight() + 2.0F));
        if (top <= bottom) {
            return null;
        }

        Vec3 startPoint = new Vec3(point.x, top, point.z);
        Vec3 endPoint = new Vec3(point.x, bottom, point.z);
        AABB swept = new AABB(startPoint, endPoint).inflate(clearanceRadius, 0.0D, clearanceRadius);
        if (!loaded(level, swept)) {
            return null;
        }

        BlockHitResult hit = level.clip(new ClipContext(
                startPoint,
                endPoint,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // Only an upward face counts, so side hits on walls return null.
        if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) {
            return null;
        }
        Vec3 location = hit.getLocation();
        Vec3 eyeTarget = location.add(0.0D, 0.1D, 0.0D);
        // The eye must reach a spot 0.1 above the hit to within 0.1 blocks (0.01 squared), which
        // rejects ground hidden behind blocks.
        Vec3 eyeReachable = clip(player, player.getEyePosition(), eyeTarget);
        if (eyeReachable.distanceToSqr(eyeTarget) > 0.01D) {
            return null;
        }
        // A box clearanceRadius wide and clearanceHeight tall above the surface must be loaded and
        // free of block collisions.
        if (clearanceHeight > 0.0D) {
            AABB body = new AABB(
                    location.add(-clearanceRadius, 0.02D, -clearanceRadius),
                    location.add(clearanceRadius, clearanceHeight, clearanceRadius));
            if (!loaded(level, body) || !level.noBlockCollision(player, body)) {
                return null;
            }
        }
        return location;
    }
}
