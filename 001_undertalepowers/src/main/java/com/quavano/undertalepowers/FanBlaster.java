/*
 * Geometry helpers for posing a blaster head: an up vector perpendicular to its facing, mouth and
 * hinge points offset along the facing and up axes and scaled by size, and a jaw direction that
 * tilts down as it opens.
 */
package com.quavano.undertalepowers;

import net.minecraft.world.phys.Vec3;

public final class FanBlaster {
    private FanBlaster() {
    }

    public static Vec3 up(Vec3 direction) {
        // Removes the facing's vertical share from world up; when facing nearly straight up or
        // down, it falls back to +Z.
        Vec3 side = new Vec3(0, 1, 0).subtract(direction.scale(direction.y));
        return side.lengthSqr() > 1e-4 ? side.normalize() : new Vec3(0, 0, 1);
    }

    public static Vec3 mouth(Vec3 head, Vec3 direction, double scale) {
        return head.add(direction.scale(0.74 * scale)).add(up(direction).scale(-0.34 * scale));
    }

    public static Vec3 hinge(Vec3 head, Vec3 direction, double scale) {
        return head.add(direction.scale(-0.18 * scale)).add(up(direction).scale(-0.16 * scale));
    }

    public static Vec3 jawDirection(Vec3 direction, float open) {
        // open is clamped to 0..1, so the jaw tilts at most 0.62 radians, about 35.5 degrees,
        // below the facing.
        double angle = 0.62 * Math.clamp(open, 0, 1);
        return direction.scale(Math.cos(angle)).subtract(up(direction).scale(Math.sin(angle))).normalize();
    }
}
