/*
 * Overlays a timed entrance animation on a boss form's base Frame for its first 100 ticks. Three
 * eased curves taken from the tick (rise, charge, fade) drive whole-body offsets for each form and
 * per-part tweaks to arms, heads and form-specific pieces. A ring of orbiting ability models is
 * added while fade is still visible. Inactive calls, or ticks outside 0–99, return the base frame
 * unchanged.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.List;

/** Entrance animations for the boss forms, applied during the first 100 ticks. */
public final class YellowEntrance {
    private YellowEntrance() {
    }

    private static float sine(double value) {
        return (float) Math.sin(value);
    }

    /**
     * Clamped smoothstep 3v²−2v³: ratios at or below 0 give 0, ratios at or above 1 give 1, and
     * 0.5 gives 0.25 × 2 = 0.5, so callers can pass raw ratios.
     */
    private static float smooth(float value) {
        float v = Math.clamp(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    private static YellowModel.Part part(String key, float x, float y, float z, float rx, float ry, float rz, float scale) {
        return new YellowModel.Part(key, x, y, z, rx, ry, rz, scale, scale, scale, true);
    }

    public static YellowModel.Frame apply(int index, int phase, float t, boolean active, YellowModel.Frame base) {
        if (!active || t < 0.0F || t >= 100.0F) return base;
        // p runs from 0 to 1 over ticks 0–80 and holds at 1 through tick 99, so every curve has
        // settled before the window closes.
        float p = Math.clamp(t / 80.0F, 0.0F, 1.0F);
        // rise reaches 1 at p = 0.65 (tick 52), so terms written as (1 − rise) start at full
        // strength and are gone by then.
        float rise = smooth(p / 0.65F);
        // A single sine hump: 0 at the start, 1 at p = 0.4 (tick 32), and 0 again from p = 0.8
        // (tick 64) onward.
        float charge = sine(Math.min(1.0F, p / 0.8F) * Math.PI);
        // fade stays 1 until p = 0.72 (tick 57.6) and is 0 at tick 80; at p = 0.86 the ratio is
        // 0.5, so fade is 0.5.
        float fade = 1.0F - smooth((p - 0.72F) / 0.28F);
        String form = "yellow_" + YellowCatalog.form(index).key();
        List<YellowModel.Part> parts = new ArrayList<>();
        float body = 0.0F;
        float idle = base.lean();
        float turn = base.twist();

        // Cases for forms 52–71 set body, idle and turn. Any value a case leaves alone keeps its
        // default: 0 for body, and the base lean and twist for idle and turn.
        switch (index) {
            case 52 -> { body = (1.0F - rise) * 2.5F; turn = (1.0F - rise) * 3.1415927F * 2.0F; idle = 0.2F * charge; }
            case 53 -> { idle = -0.55F * sine(p * Math.PI * 2.0) * fade; body = Math.max(0.0F, sine(p * 9.0F)) * 0.12F * fade; }
            case 54 -> { body = 0.0F; turn = -0.65F * (1.0F - rise); }
            case 55 -> { idle = 0.45F * (1.0F - rise); turn = 0.5F * (1.0F - rise); }
            case 56 -> { body = 0.25F * charge; turn = (1.0F - rise) * 3.1415927F * 2.0F; }
            case 57 -> { idle = -0.35F * (1.0F - rise); body = -0.3F * (1.0F - rise); }
            case 58 -> { body = Math.abs(sine(p * 11.0F)) * fade * 0.7F; turn = 0.14F * sine(p * 12.0F) * fade; }
            case 59 -> { body = 0.2F * charge; turn = 0.25F * sine(p * 9.0F) * fade; }
            case 60 -> { idle = 0.15F * charge; turn = -0.4F * charge; }
            case 61 -> { body = 0.22F * Math.abs(sine(p * 18.0F)) * fade; turn = sine(p * 12.0F) * 0.35F * fade; }
            case 62 -> { idle = -0.35F * fade; turn = 0.8F * (1.0F - rise); }
            case 63 -> { idle = 0.12F * sine(p * 15.0F) * fade; body = 0.08F * Math.abs(sine(p * 15.0F)) * fade; }
            case 64 -> { idle = 0.30F * charge; turn = 0.2F * sine(p * 8.0F) * fade; }
            case 65 -> { body = phase > 0 ? -1.0F * (1.0F - rise) : 3.0F * (1.0F - rise); turn = phase > 0 ? sine(p * 12.0F) * 0.25F * fade : -(1.0F - rise) * 3.1415927F * 0.7F; }
            case 66 -> { turn = -0.4F * charge; idle = 0.12F * charge; }
            case 67 -> { body = 0.04F * sine(t * 0.8) * fade; turn = sine(p * 5.0F) * 0.12F; }
            case 68 -> { body = -0.55F * (1.0F - rise); idle = 0.04F * sine(p * 10.0F) * fade; }
            case 69 -> { body = -2.2F * (1.0F - rise); turn = 0.1F * sine(p * 9.0F) * fade; }
            case 70 -> { body = 2.2F * (1.0F - rise); idle = sine(p * 14.0F) * 0.3F * fade; }
            case 71 -> { body = 0.25F * sine(p * 8.0F) * fade; turn = sine(p * 12.0F) * 0.45F * fade; }
            default -> {}
        }

        for (YellowModel.Part part : base.parts()) {
            float pitch = part.rx(); float yaw = part.ry(); float roll = part.rz();
            float sx = part.sx(); float sy = part.sy(); float sz = part.sz();
            float y = part.y(); float x = part.x(); float z = part.z();
            boolean arm = part.key().endsWith("_upperarm") || part.key().endsWith("_forearm");
            if (arm) {
                // A part at x = 0 counts as the positive side, and side mirrors roll between the
                // left and right arms.
                int side = x >= 0.0F ? 1 : -1;
                pitch += charge * (index == 57 ? 0.5F : index == 64 ? -0.55F : index == 66 && side > 0 ? -1.15F : -0.4F);
                roll += side * charge * (index == 65 ? 0.8F : index == 70 ? 0.6F : 0.18F);
            }
            if (part.key().contains("_head")) {
                pitch += charge * (index == 64 || index == 57 ? 0.35F : index == 66 ? -0.2F : 0.08F);
                yaw += 0.12F * sine(p * 8.0F) * fade;
                // Form 59 opens eye lanes chosen from the key (_0, _1, else 2), each starting 0.12
                // later in p. For lane 1 at p = 0.27, eye is 0.5, which halves its height and
                // lowers it by 0.25. The 0.01 floor keeps the scale above zero.
                if (index == 59) {
                    int lane = part.key().contains("_0") ? 0 : part.key().contains("_1") ? 1 : 2;
                    float eye = smooth((p - lane * 0.12F) / 0.3F);
                    sy *= Math.max(0.01F, eye);
                    y -= (1.0F - eye) * 0.5F;
                }
            }
            if (index == 58 && part.key().endsWith("_crown")) { y += (1.0F - rise) * 1.8F; roll += (1.0F - rise) * 1.5F; }
            if (index == 66 && part.key().endsWith("_weapon")) roll += charge * 3.1415927F * 2.0F;
            // Form 68 grows from 2% to full size as rise completes.
            if (index == 68) { float size = Math.max(0.02F, rise); sx *= size; sy *= size; sz *= size; }
            if (index == 71) {
                // Scatter on x and z is phased by each part's base y and x, so the parts drift
                // apart by up to 0.98 × 0.8. It shrinks as formation eases in over p 0.12–0.67.
                float formation = Math.max(0.02F, smooth((p - 0.12F) / 0.55F));
                float scatter = (1.0F - formation) * sine(t * 0.1 + part.y()) * 0.8F;
                x += scatter; z += (1.0F - formation) * sine(t * 0.12 + part.x()) * 0.8F;
            }
            if (index == 69 && part.key().endsWith("_segment")) {
                // Each unit of z delays a segment's rise by 0.06 in p, so farther segments settle
                // later from 0.7 below.
                float wave = smooth((p - z * 0.06F) / 0.5F);
                y -= (1.0F - wave) * 0.7F;
            }
            parts.add(new YellowModel.Part(part.key(), x, y, z, pitch, yaw, roll, sx, sy, sz, part.glow()));
        }

        // Ability model that orbits the form while the entrance plays.
        int kind = switch (index) { case 52, 53, 58, 61, 62, 63, 65, 66, 67 -> 0; case 56, 57, 60, 68, 70 -> 1; case 54, 55, 64, 69 -> 2; default -> 3; };
        if (fade > 0.02F) {
            // Count is 12 for form 65 when phase is above 0, 2 for form 69, 0 for form 58 and 3
            // otherwise.
            int count = index == 65 && phase > 0 ? 12 : index == 69 ? 2 : index == 58 ? 0 : 3;
            for (int i = 0; i < count; i++) {
                // Orbiters are spaced evenly and the ring spins 0.04 rad per tick. The radius
                // grows from 0.65 to 1.0 with charge, and the scale shrinks with fade.
                float angle = i * 3.1415927F * 2.0F / Math.max(1, count) + t * 0.04F;
                float lift = 0.65F + charge * 0.35F;
                parts.add(part(form + "_ability_" + kind, (float) Math.cos(angle) * lift, 1.1F + (float) Math.sin(angle) * 0.45F, 0.35F, 0.0F, -angle, angle, fade * (index == 65 ? 0.22F : 0.3F)));
            }
        }
        // List.copyOf makes the parts list unmodifiable. Only form 57 sets the last Frame value,
        // which eases from 0.4 down to 0 with rise.
        return new YellowModel.Frame(List.copyOf(parts), body, idle, turn, index == 57 ? (1.0F - rise) * 0.4F : 0.0F);
    }
}
