/*
 * Stateless geometry and health helpers: the distance from a point to a segment, a test for
 * non-trivial motion, and rescaling health when a maximum changes.
 */
package com.quavano.undertalepowers;

final class AbilityMath {
    private AbilityMath() {
    }

    static double distanceToSegment(double px, double py, double pz,
                                    double ax, double ay, double az,
                                    double bx, double by, double bz) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double lengthSquared = dx * dx + dy * dy + dz * dz;
        // t projects the point onto the segment, clamped to 0..1 so the nearest point stays
        // between a and b; a zero-length segment measures to a.
        double t = lengthSquared == 0 ? 0
                : Math.clamp(((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / lengthSquared, 0, 1);
        double cx = px - (ax + t * dx);
        double cy = py - (ay + t * dy);
        double cz = pz - (az + t * dz);
        return Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    static boolean moving(double dx, double dy, double dz) {
        return dx * dx + dy * dy + dz * dz > 0.0004;
    }

    static float preserveHealthFraction(float health, float oldMaximum, float newMaximum) {
        if (health <= 0) {
            return 0;
        }
        // Keeps the health ratio: 10 of 20 rescaled to 40 gives 20; Math.max avoids dividing by a
        // zero maximum.
        return Math.clamp(health / Math.max(1, oldMaximum) * newMaximum, 0, newMaximum);
    }
}
