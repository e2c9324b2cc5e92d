/*
 * Generates the moving hazards of a bullet-hell arena, in coordinates centred on (.5, .5), for
 * spider ids 52 to 71 with four abilities each. hazards turns a tick count into a position within
 * an 84-tick cycle and picks one pattern branch, which is built from small emitters (ball, line,
 * aimed, ring, rain, cut, wall, arrows, target) that all append through place. cadence then adds a
 * second spider-specific layer, and a phase-dependent stream may follow. party runs hazards for a
 * group of targets, either copying one pattern onto every living target or merging a lead pattern
 * with thinned patterns from supporting roles. One long mask is shared by all of them and carries
 * cleared-target bits, role bits or a trace of eight packed positions, depending on the spider.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.ArenaPatterns.Hazard;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only constants and static methods; every emitter takes the output list as its first
 * argument and appends to it, so the caller owns the list and its order.
 */
public final class YellowPatterns {
    /**
     * Sprite ids stored in each Hazard; the patterns also pass bare sprite numbers such as 2, 13,
     * 14, 15, 17, 21, 23 and 25 directly.
     */
    public static final int GLYDE_STAR = 60, SKETCH = 61, INK = 62, ERASER = 63, ORB = 64, SUN = 65;
    public static final int MOON = 66, CROWN = 67, CLOVER_FIRE = 68, TASK = 69, RECORD = 70;
    public static final int FEATHER = 71, BULLET = 72, ENERGY = 73, WAX = 74, RIFT = 75;
    public static final int NEEDLE = 76, ECHO = 77, PETAL = 78, BOOTS = 79, MASK = 80;
    private static final float PI = (float) Math.PI;

    private YellowPatterns() {}

    private static float sin(double value) { return (float) Math.sin(value); }
    private static float cos(double value) { return (float) Math.cos(value); }

    /**
     * Single gate through which every emitter adds a hazard. x and y are a centre, and line and
     * wall pass half-extents as w and h. Any input that fails the checks is dropped silently
     * rather than clipped.
     */
    private static void place(List<Hazard> out, int sprite, float x, float y, float w, float h,
                              float angle, int rule, boolean warning, float vx, float vy) {
        // Caps the list at 128 hazards. It rejects three cases: a NaN or infinite input, detected
        // through the sum, which also trips if the sum itself overflows; a centre outside the open
        // band -0.5 to 1.5 on either axis; and a size that is not positive. Because the cap is
        // enforced here, the hazards added last in a tick are the ones lost when the list fills.
        if (out.size() >= 128 || !Float.isFinite(x + y + w + h + angle + vx + vy)
                || x <= -.5f || x >= 1.5f || y <= -.5f || y >= 1.5f || w <= 0 || h <= 0) return;
        // Long, thin shapes get their own appearance flag
        int appearance = w > h * 3 || h > w * 3 ? 1 << 30 : 0;
        // A cut with half-length .7 and width .018 has .7 > .054, so it gets bit 30. A ball passes
        // equal w and h and never gets it.
        out.add(new Hazard(sprite, x, y, w, h, angle, rule, warning, vx, vy, appearance));
    }

    /**
     * Square hazard whose angle faces its velocity; a stationary ball gets atan2(0, 0), which is
     * 0.
     */
    private static void ball(List<Hazard> out, int sprite, float x, float y, float size,
                             boolean warning, float vx, float vy) {
        place(out, sprite, x, y, size, size, (float) Math.atan2(vy, vx), 0, warning, vx, vy);
    }

    /**
     * Stationary segment drawn with sprite 21: the centre is the midpoint, w is half the length
     * and h the thickness. From (0, .5) to (1, .5) this gives centre (.5, .5), w .5 and angle 0.
     */
    private static void line(List<Hazard> out, float x1, float y1, float x2, float y2, float width,
                             boolean warning, int rule) {
        float dx = x2 - x1, dy = y2 - y1;
        place(out, 21, (x1 + x2) * .5f, (y1 + y2) * .5f, (float) Math.hypot(dx, dy) * .5f,
                width, (float) Math.atan2(dy, dx), rule, warning, 0, 0);
    }

    /**
     * Fan of count shots from (x, y) toward the target, shown for local ages 0 to 68 after start.
     * The first 12 ticks are a warning at the muzzle. Position is recomputed from age and the
     * current target on every call rather than integrated over ticks.
     */
    private static void aimed(List<Hazard> out, int sprite, float x, float y, float targetX,
                              float targetY, int age, int start, float speed, int count, float spread) {
        int local = age - start;
        float angle = (float) Math.atan2(targetY - y, targetX - x);
        if (local < 0 || local > 68) return;
        for (int i = 0; i < count; i++) {
            // Offsets are symmetric around the aim: count 3 with spread .25 gives -.25, 0 and .25
            // radians, and count 2 with .4 gives -.2 and .2.
            float a = angle + (i - (count - 1) * .5f) * spread;
            // At local 20 and speed .025 a shot is 8 * .025 = .2 from its muzzle; warning shots
            // sit exactly on it.
            float travel = Math.max(0, local - 12) * speed;
            ball(out, sprite, x + cos(a) * travel, y + sin(a) * travel,
                    .023f, local < 12, cos(a) * speed, sin(a) * speed);
        }
    }

    /**
     * Circle of count stationary balls around (cx, cy). A radius below .02 or above 1.3 produces
     * nothing, which is how shrinking rings vanish.
     */
    private static void ring(List<Hazard> out, int sprite, float cx, float cy, float radius,
                             int count, float rotation, boolean warning, int gap) {
        if (radius < .02 || radius > 1.3) return;
        for (int i = 0; i < count; i++) {
            // Slots gap and gap + 1 modulo count are skipped, leaving an opening; negative gaps
            // wrap into range. With count 0 the loop never runs, so floorMod never sees a zero
            // divisor.
            if (i == Math.floorMod(gap, count) || i == Math.floorMod(gap + 1, count)) continue;
            float a = rotation + i * (float) Math.PI * 2 / count;
            ball(out, sprite, cx + cos(a) * radius, cy + sin(a) * radius, .025f, warning, 0, 0);
        }
    }

    /**
     * Starts a drop every interval ticks from tick 0 up to age, so interval must be positive for
     * the loop to advance. Each drop lives 60 ticks: 12 as a warning at y -.1, then moving speed
     * per tick in +y. When side is set, the drop also sways in x.
     */
    private static void rain(List<Hazard> out, int sprite, int age, int seed, int interval,
                             float speed, boolean side) {
        for (int start = 0; start <= age; start += interval) {
            int local = age - start;
            if (local > 60) continue;
            // The column is (seed + start * 7) mod 9, one of nine slots from .07 to .926. With
            // seed 0, drops started at ticks 0 and 10 land in columns 0 and 7, at x .07 and .819.
            float x = .07f + Math.floorMod(seed + start * 7, 9) * .107f;
            ball(out, sprite, x + (side ? .08f * sin(local * .13 + start) : 0),
                    -.1f + Math.max(0, local - 12) * speed, .027f, local < 12, 0, speed);
        }
    }

    /**
     * Blade of half-length length through (x, y), drawn at the coordinates passed on each call.
     * Before start it is a .006 warning line. It is then live at full width for nine ticks, start
     * to start + 8, and after that nothing is drawn.
     */
    private static void cut(List<Hazard> out, int age, int start, float x, float y,
                            float angle, float length, float width, int rule) {
        if (age < start) line(out, x - cos(angle) * length, y - sin(angle) * length,
                x + cos(angle) * length, y + sin(angle) * length, .006f, true, rule);
        else if (age < start + 9) line(out, x - cos(angle) * length, y - sin(angle) * length,
                x + cos(angle) * length, y + sin(angle) * length, width, false, rule);
    }

    /**
     * Strip of thickness .027 made of two pieces, placed at position (y when horizontal, x
     * otherwise), with a hole from gap - width to gap + width. For example, gap .5 and width .14
     * give pieces spanning 0 to .36 and .64 to 1. The .001 floor keeps a piece's size positive
     * when the hole reaches an edge, so place does not reject it.
     */
    private static void wall(List<Hazard> out, int sprite, float position, float gap,
                             float width, boolean warning, boolean horizontal) {
        if (horizontal) {
            place(out, sprite, gap * .5f - width * .5f, position,
                    Math.max(.001f, (gap - width) * .5f), .027f, 0, 0, warning, 0, 0);
            place(out, sprite, (1 + gap + width) * .5f, position,
                    Math.max(.001f, (1 - gap - width) * .5f), .027f, 0, 0, warning, 0, 0);
        } else {
            place(out, sprite, position, (gap - width) * .5f,
                    .027f, Math.max(.001f, (gap - width) * .5f), 0, 0, warning, 0, 0);
            place(out, sprite, position, (1 + gap + width) * .5f,
                    .027f, Math.max(.001f, (1 - gap - width) * .5f), 0, 0, warning, 0, 0);
        }
    }

    /**
     * Arrows of sprite 2 launched every interval ticks from one of four sides toward the centre.
     * Each lives 65 ticks after launch and warns for the first 12.
     */
    private static void arrows(List<Hazard> out, int age, int seed, int interval, boolean retreat) {
        for (int start = 0; start <= age; start += interval) {
            int local = age - start;
            if (local > 65) continue;
            // start / interval is the launch number, so the side rotates with each launch: side 0
            // starts at y -.15 moving +y, 1 at x 1.15, 2 at y 1.15 and 3 at x -.15.
            int side = Math.floorMod(seed + start / interval, 4);
            float dx = side == 1 ? -1 : side == 3 ? 1 : 0;
            float dy = side == 0 ? 1 : side == 2 ? -1 : 0;
            // The distance starts at .65 and shrinks .032 per tick after the warning. It reaches
            // the centre near local 32 and keeps going past it, since the distance turns negative.
            float distance = local < 12 ? .65f : .65f - (local - 12) * .032f;
            if (retreat) {
                // Retreating arrows approach more slowly, to .356 at local 26 (.65 - 14 * .021),
                // then back off .0184 per tick to about .65 at local 42. After that they flip to
                // the opposite side and close in at .045 per tick.
                if (local < 26) distance = local < 12 ? .65f : .65f - (local - 12) * .021f;
                else if (local < 42) distance = .356f + (local - 26) * .0184f;
                else { dx = -dx; dy = -dy; distance = .65f - (local - 42) * .045f; }
            }
            place(out, 2, .5f - dx * distance, .5f - dy * distance, .03f, .025f,
                    (float) Math.atan2(dy, dx), 0, local < 12, dx * .032f, dy * .032f);
        }
    }

    /**
     * Stationary rule-3 hazard of sprite 23 with equal sides. The id goes to ArenaTargets.tagLast
     * right after place, with nothing added in between.
     */
    private static void target(List<Hazard> out, int id, float x, float y, float size) {
        place(out, 23, x, y, size, size, 0, 3, false, 0, 0);
        ArenaTargets.tagLast(out, id);
    }

    // Packs eight positions into one long: a 4-bit x and a 4-bit y per byte
    public static long trace(List<SoulboundPatterns.Target> targets) {
        long packed = 0;
        for (int i = 0; i < 8; i++) {
            // With fewer than eight targets, the last one fills the remaining slots; an empty list
            // makes the index -1, and get throws.
            SoulboundPatterns.Target target = targets.get(Math.min(i, targets.size() - 1));
            // Each coordinate is scaled to 0..15 and rounded, so .5 becomes 8 and 1 becomes 15;
            // values out of range clamp to the ends.
            int x = Math.clamp(Math.round(target.x() * 15), 0, 15);
            int y = Math.clamp(Math.round(target.y() * 15), 0, 15);
            // Slot i occupies bits 8i to 8i + 7, with x in the low nibble; x 8 and y 15 give the
            // byte 248.
            packed |= (long) (x | (y << 4)) << (i * 8);
        }
        return packed;
    }

    /**
     * Reads slot index (0 to 7) back at 1/15 resolution, so a stored 8 returns about .533 rather
     * than the original .5.
     */
    public static float traceX(long mask, int index) {
        return ((mask >>> (index * 8)) & 15) / 15f;
    }

    /**
     * Same as traceX, but reads the high nibble of the slot's byte.
     */
    public static float traceY(long mask, int index) {
        return ((mask >>> (index * 8 + 4)) & 15) / 15f;
    }

    /**
     * Hazards for one spider and ability at a given tick, aimed with the soul position. Each
     * pattern branch builds its part, cadence adds its layer, phase may add a stream, and hazards
     * that ArenaTargets.cleared matches against mask are then removed. How mask is read depends on
     * the spider: as target bits 0 to 3, as bits 32 and up, or as a trace.
     */
    public static List<Hazard> hazards(int spider, int ability, int phase, int age, int seed,
                                       float soulX, float soulY, long mask) {
        // An invalid spider, an ability outside 0..3 or a tick before 18 gives an immutable empty
        // list.
        if (!YellowCatalog.valid(spider) || ability < 0 || ability > 3 || age < 18) return List.of();
        ArrayList<Hazard> out = new ArrayList<>();
        // Age 18 is local 0 of cycle 0, age 101 is local 83 of cycle 0, and age 102 is local 0 of
        // cycle 1.
        int local = Math.floorMod(age - 18, 84);
        int cycle = (age - 18) / 84;
        int a = ability;
        // Ticks past the common 12-tick warning, never negative; movers driven by it hold still
        // while they warn.
        float d = Math.max(0, local - 12);
        // Opening for this cycle, at one of .2, .35, .5, .65 or .8. Seed 0, cycle 0 and spider 58
        // give 58 mod 5 = 3, which is .65.
        float gap = .2f + Math.floorMod(seed + cycle * 3 + spider, 5) * .15f;
        // Phase is clamped to 0..2 and later sets the density of the extra stream.
        int p = Math.clamp(phase, 0, 2);
        switch (spider) {
            // Two fans from (.12, .1) and (.88, .1); the second aims at the soul mirrored across x
            // = .5.
            case 52 -> { switch (a) {
                case 0 -> { for (int s = 0; s <= local; s += 13) {
                    aimed(out, GLYDE_STAR, .12f, .1f, soulX, soulY, local, s, .025f, 3, .25f);
                } for (int s = 7; s <= local; s += 19) {
                    aimed(out, GLYDE_STAR, .88f, .1f, 1 - soulX, soulY, local, s, .021f, 2, .4f);
                } }
                // The reported vy, .018 * cos(d * .075), is the derivative of the drawn .24 *
                // sin(d * .075), since .24 * .075 = .018; the velocity therefore matches the
                // motion.
                case 1 -> { float x = -.15f + d * .028f, y = .35f + .24f * sin(d * .075);
                    place(out, GLYDE_STAR, x, y, .095f, .07f, d * .05f, 0, local < 12, .028f, .018f * cos(d * .075));
                    for (int s = 14; s <= local; s += 17) aimed(out, GLYDE_STAR, .9f, .12f,
                            soulX, soulY, local, s, .022f, 2, .2f); }
                // The ring shrinks from radius .75 at .019 per tick after local 18 and vanishes
                // between local 56 and 57 (.028, then .009). Its opening moves each cycle, and the
                // cut through the soul fires at 38.
                case 2 -> { ring(out, GLYDE_STAR, .5f, .5f, local < 18 ? .75f : .75f - (local - 18) * .019f, 18, cycle * .3f, local < 18, seed + cycle * 2);
                    cut(out, local, 38, soulX, soulY, PI * .5f, .7f, .018f, 0); }
                // Four emitters orbit at radius .55 and start their fans eight ticks apart, while
                // a small ring grows from the centre.
                default -> { for (int i = 0; i < 4; i++) {
                    float angle = i * PI * .5f + d * .035f;
                    aimed(out, GLYDE_STAR, .5f + cos(angle) * .55f, .5f + sin(angle) * .55f,
                            soulX, soulY, local, 10 + i * 8, .025f, 2, .18f);
                } ring(out, GLYDE_STAR, .5f, .5f, .1f + d * .012f, 12, -d * .04f, local < 12, seed + 3); }
            } }
            case 53 -> { switch (a) {
                // Five sketches stay warnings for 24 ticks, then spread apart, even ones toward +x
                // and odd ones toward -x.
                case 0 -> { for (int i = 0; i < 5; i++) { float x = .12f + i * .19f, y = .24f + .15f * sin(i + cycle);
                    if (local < 24) place(out, SKETCH, x, y, .035f, .055f, 0, 0, true, 0, 0);
                    else { float q = (local - 24) * .018f;
                        ball(out, SKETCH, x + q * (i % 2 == 0 ? 1 : -1), y + q * .5f, .035f, false, 0, .009f); } } }
                // Four horizontal walls, .18 apart, move from y 1.1 toward lower y at .016 per
                // tick. Each wall's hole slides with its own sine phase.
                case 1 -> { for (int i = 0; i < 4; i++) wall(out, INK, 1.1f - d * .016f - i * .18f,
                        .25f + .45f * (.5f + .5f * sin(local * .03 + i)), .14f, local < 12, true); }
                // An eraser sweeps in +x from x -.2 after local 24, while single shots leave (1,
                // .1) every 12 ticks.
                case 2 -> { float x = local < 24 ? -.2f : -.2f + (local - 24) * .035f;
                    place(out, ERASER, x, .5f, .06f, .3f, 0, 0, local < 24, .035f, 0);
                    for (int s = 10; s <= local; s += 12) aimed(out, SKETCH, 1, .1f, soulX, soulY, local, s, .02f, 1, 0); }
                default -> { for (int i = 0; i < 3; i++) { float x = .2f + i * .3f, y = .2f + .18f * sin(local * .055 + i);
                    place(out, SKETCH, x, y, .06f, .06f, d * .03f, 0, local < 18, 0, 0);
                    aimed(out, INK, x, y, soulX, soulY, local, 20 + i * 10, .024f, 3, .32f); } }
            } }
            case 54 -> { switch (a) {
                // Case 0 sends plain arrows every 18 ticks; case 1 sends retreating ones every 23
                // ticks, with the side sequence shifted by one.
                case 0 -> arrows(out, local, seed, 18, false);
                case 1 -> arrows(out, local, seed + 1, 23, true);
                // Edge midpoints are reached by side: 0 at y -.1, 1 at x 1.1, 2 at y 1.1 and 3 at
                // x -.1. Adding cycle rotates the first side each cycle.
                case 2 -> { for (int i = 0; i < 3; i++) { int side = Math.floorMod(i + cycle, 4);
                    float x = side % 2 == 0 ? .5f : side == 1 ? 1.1f : -.1f, y = side % 2 == 1 ? .5f : side == 0 ? -.1f : 1.1f;
                    aimed(out, 2, x, y, .5f, .5f, local, i * 16, .025f, 1, 0); } }
                default -> { arrows(out, local, seed + 2, 14, false);
                    // This ring is only ever a warning, shown for the first 20 ticks.
                    if (local < 20) ring(out, ORB, .5f, .5f, .7f, 8, 0, true, cycle); }
            } }
            case 55 -> { switch (a) {
                // The second stream runs nine ticks behind; while local - 9 is negative, its loop
                // never starts.
                case 0 -> { arrows(out, local, seed + 3, 16, false); arrows(out, local - 9, seed, 29, false); }
                // Three lanes of sprite-25 bars, each 14 ticks behind the previous lane, cross at
                // .055 per tick after an 18-tick warning.
                case 1 -> { for (int lane = 0; lane < 3; lane++) { float y = .18f + lane * .31f; int pos = local - lane * 14;
                    float x = pos < 18 ? -.12f : -.12f + (pos - 18) * .055f;
                    place(out, 25, x, y, .12f, .025f, 0, 0, pos < 18, .055f, 0); } }
                // Arrows from the four diagonals, .75 from the centre, all aimed at the centre and
                // launched 12 ticks apart.
                case 2 -> { for (int i = 0; i < 4; i++) { float angle = i * PI * .5f + PI * .25f;
                    aimed(out, 2, .5f + cos(angle) * .75f, .5f + sin(angle) * .75f, .5f, .5f, local, 8 + i * 12, .03f, 1, 0); } }
                default -> { arrows(out, local, seed + cycle, 11, true);
                    cut(out, local, 52, .5f, .5f, PI * .25f, .7f, .012f, 1); }
            } }
            case 56 -> { switch (a) {
                case 0 -> { for (int i = 0; i < 3; i++) {
                    // Three orbs circle (.5, .45) on a slowly widening radius; the cut through the
                    // soul fires at 44.
                    float angle = d * .065f + i * PI * 2 / 3, radius = .15f + d * .004f;
                    ball(out, ORB, .5f + cos(angle) * radius, .45f + sin(angle) * radius,
                            .045f, local < 12, 0, 0);
                } cut(out, local, 44, soulX, soulY, PI * .5f, .7f, .016f, 0); }
                // A vertical cut at the soul's x fires at 26, then a horizontal cut at its y fires
                // at 50.
                case 1 -> { cut(out, local, 26, soulX, .5f, PI * .5f, .75f, .024f, 0);
                    cut(out, local, 50, .5f, soulY, 0, .75f, .017f, 1); }
                // Five orbs start at y 1.12 and wave toward lower y, while single shots from (.5,
                // -.1) come every 22 ticks.
                case 2 -> { for (int i = 0; i < 5; i++) { float x = .1f + i * .2f,
                        y = 1.12f - d * .023f + .15f * sin(d * .08 + i);
                    ball(out, ORB, x, y, .047f, local < 12, 0, -.023f); }
                    for (int s = 16; s <= local; s += 22) aimed(out, ORB, .5f, -.1f, soulX, soulY, local, s, .02f, 1, 0); }
                default -> { for (int s = 0; s <= local; s += 16) { float pos = local - s;
                    float x = .14f + Math.floorMod(s / 16 + seed, 4) * .24f;
                    // Each orb moves in +y and turns back at pos 28, where the first formula gives
                    // -.12 + 16 * .028 = .328, hence the restart at .33; vy changes sign on the
                    // same tick.
                    float y = pos < 28 ? -.12f + Math.max(0, pos - 12) * .028f : .33f - (pos - 28) * .03f;
                    ball(out, ORB, x, y, .035f, pos < 12, 0, pos < 28 ? .028f : -.03f); } }
            } }
            case 57 -> { switch (a) {
                // A rotating sun ring grows from (.5, .05) with an opening that moves per cycle,
                // then a vertical cut at the soul's x fires at 48.
                case 0 -> { ring(out, SUN, .5f, .05f, .08f + d * .017f, 20, local * .013f, local < 12, seed + cycle);
                    cut(out, local, 48, soulX, .5f, PI * .5f, .7f, .018f, 0); }
                // Every 15 ticks, a pair of moons spirals out from (.5, .2), one each way.
                case 1 -> { for (int s = 0; s <= local; s += 15) for (int sign : new int[]{-1, 1}) {
                    float pos = local - s, angle = sign * (.4f + pos * .045f);
                    float radius = .08f + Math.max(0, pos - 12) * .018f;
                    ball(out, MOON, .5f + cos(angle) * radius, .2f + sin(angle) * radius,
                            .036f, pos < 12, 0, .018f); } }
                case 2 -> { for (int i = 0; i < 3; i++) wall(out, MOON,
                        1.1f - d * .025f + i * .27f, .25f + .2f * i, .16f, local < 12, true); }
                // Two crossing diagonal cuts, through the soul's y at 26 and the soul's x at 52,
                // fire over slow sun rain.
                default -> { cut(out, local, 26, .5f, soulY, -PI * .25f, .85f, .045f, 0);
                    cut(out, local, 52, soulX, .5f, PI * .25f, .85f, .035f, 2);
                    rain(out, SUN, local, seed + 1, 22, .022f, false); }
            } }
            case 58 -> { switch (a) {
                // A crown bounces across with y dipping by |sin| * .3, and a smaller twin moves
                // mirrored through the point (.5, .5).
                case 0 -> { float x = -.1f + d * .025f, y = .88f - Math.abs(sin(d * .09f)) * .3f;
                    place(out, CROWN, x, y, .07f, .055f, d * .04f, 0, local < 12, .025f, 0);
                    place(out, CROWN, 1 - x, 1 - y, .05f, .05f, -d * .04f, 0, local < 16, -.025f, 0); }
                // A crown moves in +y at the cycle's gap after local 24. From local 40, two pieces
                // burst out along y .92 in opposite x directions.
                case 1 -> { float y = local < 24 ? -.12f : -.12f + (local - 24) * .06f;
                    place(out, CROWN, gap, y, .12f, .09f, 0, 0, local < 24, 0, .06f);
                    if (local >= 40) for (int sign : new int[]{-1, 1})
                        ball(out, CROWN, gap + sign * (local - 40) * .045f, .92f, .045f, false, sign * .045f, 0); }
                case 2 -> { for (int s = 0; s <= local; s += 22) { int pos = local - s;
                    float x = .18f + Math.floorMod(seed + s / 22, 4) * .21f;
                    ball(out, CROWN, x, 1.1f - Math.max(0, pos - 12) * .025f, .055f, pos < 12, 0, -.025f); } }
                // Five sprite-23 marks at y .79 and .85 are warnings outside local 20 to 44 and
                // live only inside that window.
                default -> { for (int i = 0; i < 5; i++) place(out, 23, .1f + i * .2f,
                        .94f - (i % 2 == 0 ? .09f : .15f), .06f, .035f, 0, 0, local < 20 || local >= 45, 0, 0);
                    for (int s = 8; s <= local; s += 25) aimed(out, CROWN, .5f, -.1f, soulX, soulY, local, s, .028f, 3, .3f); }
            } }
            case 59 -> { switch (a) {
                case 0 -> { for (int s = 0; s <= local; s += 17) aimed(out, CLOVER_FIRE,
                        .15f, .12f, soulX, soulY, local, s, .023f, 5, .24f); }
                // As above, vy .009 * cos(...) is the derivative of .1 * sin(d * .09 + i).
                case 1 -> { for (int i = 0; i < 4; i++) { float x = -.12f + d * .027f - i * .22f,
                        y = .2f + i * .19f + .1f * sin(d * .09 + i);
                    ball(out, PETAL, x, y, .045f, local < 12, .027f, .009f * cos(d * .09 + i)); } }
                // Three sprite-17 shapes, 17 ticks apart, start at y 1.12 and move toward lower y
                // at .065 per tick after an 18-tick warning.
                case 2 -> { for (int i = 0; i < 3; i++) { int pos = local - i * 17;
                    float x = .5f + .28f * sin(cycle + i), y = pos < 18 ? 1.12f : 1.12f - (pos - 18) * .065f;
                    place(out, 17, x, y, .065f, .12f, PI, 0, pos < 18, 0, -.065f); } }
                // Three emitters with different sprites fire fans of 2, 3 and 4 shots, 15 ticks
                // apart, plus a horizontal cut at the soul's y at 59.
                default -> { for (int i = 0; i < 3; i++) aimed(out, i == 0 ? CLOVER_FIRE
                        : i == 1 ? PETAL : 17, .15f + i * .35f, .08f, soulX, soulY, local,
                        i * 15, .021f, i + 2, .2f);
                    cut(out, local, 59, .5f, soulY, 0, .7f, .018f, 0); }
            } }
            case 60 -> { switch (a) {
                // Four columns fire in order at local 20, 33, 46 and 59, at seed-shuffled x
                // positions that stay distinct because order is 0 to 3 mod 4. Each column's rule-3
                // TASK marker stays a warning until that column fires.
                case 0 -> { for (int order = 0; order < 4; order++) { int fire = 20 + order * 13;
                    float x = .16f + Math.floorMod(order + seed, 4) * .23f;
                    cut(out, local, fire, x, .5f, PI * .5f, .6f, .027f, 0);
                    place(out, TASK, x, .08f, .032f, .032f, 0, 3, local < fire, 0, 0); } }
                // Three cuts through the soul at -60, 0 and 60 degrees fire at 24, 41 and 58.
                case 1 -> { for (int i = 0; i < 3; i++) cut(out, local,
                        24 + i * 17, soulX, soulY, -PI / 3 + i * PI / 3, .8f, .02f, 0); }
                case 2 -> { for (int i = 0; i < 3; i++) { float x = .2f + i * .3f, y = .15f;
                    aimed(out, TASK, x, y, soulX, soulY, local, 9 + i * 12, .023f, 2, .3f);
                    // After local 45, a ball also leaves each emitter, moving in +y.
                    if (local > 45) ball(out, TASK, x, .15f + (local - 45) * .023f, .04f, false, 0, .023f); } }
                default -> { for (int i = 0; i < 4; i++) { float y = .15f + i * .23f,
                        x = i % 2 == 0 ? -.1f + d * .027f : 1.1f - d * .027f;
                    place(out, TASK, x, y, .09f, .025f, 0, 0, local < 14, 0, 0); }
                    cut(out, local, 54, .5f, soulY, 0, .7f, .015f, 0); }
            } }
            case 61 -> { switch (a) {
                // Three rings from (.5, .9), 24 ticks apart, grow .033 per tick after a 14-tick
                // warning. Later beats have a negative pos at first, so they show as small
                // warnings from the start of the cycle.
                case 0 -> { for (int beat = 0; beat < 3; beat++) { int pos = local - beat * 24;
                    float r = pos < 14 ? .1f : .1f + (pos - 14) * .033f;
                    ring(out, RECORD, .5f, .9f, r, 16, beat * .17f, pos < 14, seed + beat); } }
                // A spiral: every 11 ticks a record spawns at (.5, .35) and winds outward, its
                // radius growing .014 per tick.
                case 1 -> { for (int s = 0; s <= local; s += 11) { int pos = local - s;
                    float angle = pos * .09f + s * .04f, r = Math.max(0, pos - 12) * .014f;
                    ball(out, RECORD, .5f + cos(angle) * r, .35f + sin(angle) * r, .035f, pos < 12, 0, 0); } }
                // The lane equal to cycle mod 4 gets no cut, leaving one safe row per cycle; the
                // others fire at 28 plus eight ticks per lane.
                case 2 -> { for (int lane = 0; lane < 4; lane++) if (lane != Math.floorMod(cycle, 4)) {
                    float y = .15f + lane * .23f;
                    cut(out, local, 28 + lane * 8, .5f, y, 0, .55f, .023f, lane % 2 == 0 ? 1 : 2); } }
                default -> { for (int s = 0; s <= local; s += 21) for (int sign : new int[]{-1, 1})
                    aimed(out, 13, sign < 0 ? -.1f : 1.1f, .75f, soulX, soulY, local, s, .032f, 3, .16f); }
            } }
            case 62 -> { switch (a) {
                case 0 -> { for (int i = 0; i < 4; i++) wall(out, RECORD, .18f + i * .22f,
                        .2f + .6f * (.5f + .5f * sin(local * .045 + i)), .13f, local < 15, true); }
                case 1 -> { float x = -.15f + d * .033f, y = .8f - .25f * sin(d * .055);
                    place(out, BOOTS, x, y, .085f, .035f, -.1f, 0, local < 14, .033f, 0);
                    for (int s = 10; s <= local; s += 14) aimed(out, 13, .1f, .1f, soulX, soulY, local, s, .021f, 2, .25f); }
                // Every 27 ticks, a sprite-13 ring appears at a seed-chosen x and closes at .027
                // per tick after a 15-tick warning.
                case 2 -> { for (int s = 0; s <= local; s += 27) { int pos = local - s;
                    float x = .15f + Math.floorMod(seed + s, 5) * .17f;
                    ring(out, 13, x, .5f, pos < 15 ? .45f : .45f - (pos - 15) * .027f, 10, s * .12f, pos < 15, s / 27); } }
                // Fans alternate between x .1 and .9 every 18 ticks, and from local 36 the two
                // sources swap. The two rule-3 RIFT markers are always warnings.
                default -> { float shift = local < 36 ? 0 : 1;
                    for (int s = 0; s <= local; s += 18) { float x = s / 18 % 2 == 0 ? .1f : .9f;
                        aimed(out, RECORD, shift == 0 ? x : 1 - x, .15f, soulX, soulY, local, s, .025f, 3, .35f); }
                    place(out, RIFT, .08f, .4f, .035f, .15f, 0, 3, true, 0, 0);
                    place(out, RIFT, .92f, .65f, .035f, .15f, 0, 3, true, 0, 0); }
            } }
            case 63 -> { switch (a) {
                case 0 -> { for (int row = 0; row < 3; row++) wall(out, RECORD,
                        1.15f - d * .02f + row * .28f, .22f + row * .25f, .18f, local < 18, true); }
                // Two opposite arms sweep around the centre, each a line plus a ring at the arm's
                // radius. Both shrink .009 per tick after local 18.
                case 1 -> { for (int i = 0; i < 2; i++) { float r = .48f - (local < 18 ? 0 : (local - 18) * .009f);
                    float angle = i * PI + d * .055f;
                    line(out, .5f, .5f, .5f + cos(angle) * r, .5f + sin(angle) * r, .012f, local < 18, 0);
                    ring(out, 13, .5f, .5f, r, 12, angle, local < 18, seed + i * 3); } }
                case 2 -> { for (int col = 0; col < 4; col++) aimed(out, 13, .1f + col * .25f, 1.1f,
                        soulX, soulY, local, col * 12, .022f, 2, .17f); }
                // The rule-3 platform swings as x = .5 + .3 sin(local * .045); its vx .0135
                // cos(...) is that motion's derivative, since .3 * .045 = .0135.
                default -> { place(out, RECORD, .5f + .3f * sin(local * .045), .68f, .18f, .014f, 0, 3, false,
                        .0135f * cos(local * .045), 0);
                    // Re-add the platform level, without vertical speed and with its own appearance
                    Hazard platform = out.removeLast();
                    out.add(new Hazard(platform.sprite(), platform.x(), platform.y(), platform.w(), platform.h(),
                            0, 3, false, platform.vx(), 0, 524288));
                    // Records run along y .88 every 24 ticks after a 16-tick warning; the cut at
                    // the platform's height fires at 48.
                    for (int s = 0; s <= local; s += 24) { int pos = local - s;
                        place(out, RECORD, -.1f + Math.max(0, pos - 16) * .04f, .88f, .06f, .04f, 0, 0, pos < 16, .04f, 0); }
                    cut(out, local, 48, .5f, .68f, 0, .65f, .016f, 0); }
            } }
            case 64 -> { switch (a) {
                // Every 14 ticks, two clover shots start .52 either side of the centre and weave
                // inward and toward higher y as travel grows.
                case 0 -> { for (int s = 0; s <= local; s += 14) for (int sign : new int[]{-1, 1}) { int pos = local - s;
                    float travel = Math.max(0, pos - 12) * .025f;
                    float x = .5f + sign * (.52f - travel * .7f), y = .15f + travel * .55f + .12f * sin(travel * 5f);
                    ball(out, CLOVER_FIRE, x, y, .03f, pos < 12, 0, .02f); } }
                // Two counter-rotating petal rings, the second starting to expand 12 ticks after
                // the first.
                case 1 -> { for (int layer = 0; layer < 2; layer++) {
                    float radius = .15f + Math.max(0, local - 16 - layer * 12) * .014f;
                    ring(out, PETAL, .5f, .4f, radius, 15, local * .018f * (layer == 0 ? 1 : -1),
                            local < 16 + layer * 12, seed + layer * 7); } }
                case 2 -> { for (int i = 0; i < 3; i++) { float x = .2f + i * .3f;
                    place(out, MASK, x, .18f, .065f, .08f, 0, 0, local < 20, 0, 0);
                    for (int s = 20 + i * 5; s <= local; s += 28) aimed(out, PETAL, x, .18f, soulX, soulY, local, s, .025f, 3, .28f); } }
                // Four cuts through the soul at 45-degree steps, 13 ticks apart, inside a
                // shrinking, rotating ring of masks.
                default -> { for (int i = 0; i < 4; i++) cut(out, local, 24 + i * 13, soulX, soulY, i * PI / 4, .76f, .015f, 0);
                    ring(out, MASK, .5f, .5f, local < 20 ? .8f : .8f - (local - 20) * .012f, 8, -local * .025f, local < 20, seed + cycle); }
            } }
            case 65 -> { switch (a) {
                case 0 -> { rain(out, FEATHER, local, seed, 10, .024f, true); }
                // Three fans from x -.1 or 1.1 at y -.1, 18 ticks apart, each followed by a cut
                // through the soul.
                case 1 -> { for (int i = 0; i < 3; i++) { float x = i % 2 == 0 ? -.1f : 1.1f;
                    aimed(out, FEATHER, x, -.1f, soulX, soulY, local, i * 18, .035f, 3, .12f);
                    cut(out, local, 30 + i * 18, soulX, soulY, -PI / 3 + i * PI / 3, .7f, .023f, 0); } }
                case 2 -> { for (int s = 0; s <= local; s += 17) { int pos = local - s;
                    float x = .5f + .3f * sin(s + cycle), y = .65f + .2f * sin(pos * .09f);
                    ball(out, FEATHER, x, y, .043f, pos < 18, 0, 0); }
                    rain(out, FEATHER, local, seed + 3, 28, .02f, false); }
                default -> { for (int s = 0; s <= local; s += 9) aimed(out, FEATHER, .5f, .05f,
                        soulX, soulY, local, s, .03f, 4, .28f); for (int i = 0; i < 2; i++)
                    wall(out, FEATHER, 1.1f - d * .026f + i * .48f, .25f + i * .5f, .16f, local < 16, true); }
            } }
            case 66 -> { switch (a) {
                // The target has id 0; its three fast shots, at 10, 29 and 48, fire only while
                // mask bit 0 is clear.
                case 0 -> { target(out, 0, .5f, .17f, .075f);
                    if ((mask & 1) == 0) for (int i = 0; i < 3; i++) {
                        int start = 10 + i * 19; aimed(out, BULLET, .5f, .17f, soulX, soulY, local, start, .046f, 1, 0); } }
                // Bullets move with x and y increasing and reflect past x = 1 as 2 - x. vx flips
                // at pos 35, where x is .12 + 23 * .038 = .994.
                case 1 -> { for (int s = 0; s <= local; s += 18) { int pos = local - s;
                    float dist = Math.max(0, pos - 12) * .038f;
                    float x = .12f + dist, y = .16f + dist * .55f;
                    if (x > 1) { x = 2 - x; y = .16f + dist * .55f; }
                    ball(out, BULLET, x, y, .022f, pos < 12, pos < 35 ? .038f : -.038f, .021f); } }
                // Three bobbing targets with ids 0 to 2, each firing only while its mask bit is
                // clear; shots leave from y .25, not from the target's current y.
                case 2 -> { for (int i = 0; i < 3; i++) { float x = .18f + i * .32f,
                        y = .25f + .08f * sin(local * .025 + i); target(out, i, x, y, .05f);
                    if ((mask & (1L << i)) == 0) aimed(out, BULLET, x, .25f, soulX, soulY, local, 10 + i * 15, .038f, 1, 0); } }
                default -> { for (int sign : new int[]{-1, 1}) for (int s = 0; s <= local; s += 23) {
                    float y = .2f + .2f * Math.floorMod(s / 23 + cycle, 3);
                    aimed(out, BULLET, sign < 0 ? -.1f : 1.1f, y, soulX, soulY, local, s, .04f, 2, .13f); }
                    cut(out, local, 57, .5f, soulY, 0, .7f, .016f, 0); }
            } }
            case 67 -> { switch (a) {
                // Two targets with ids 0 and 1; each fires three-shot fans until its mask bit is
                // set.
                case 0 -> { target(out, 0, .25f, .18f, .06f); target(out, 1, .75f, .18f, .06f);
                    for (int i = 0; i < 2; i++) if ((mask & (1L << i)) == 0)
                        aimed(out, ENERGY, .25f + i * .5f, .18f, soulX, soulY, local, 8 + i * 14, .03f, 3, .22f); }
                // Every 26 ticks, a sprite-14 target with id s / 26 (0 to 3 within a cycle) moves
                // in +y and stops at .33. From pos 40, a target whose bit is still clear bursts
                // into a ring that grows .04 per tick.
                case 1 -> { for (int s = 0; s <= local; s += 26) { int pos = local - s;
                    float x = .16f + Math.floorMod(seed + s, 4) * .22f, y = pos < 28 ? -.1f + Math.max(0, pos - 12) * .027f : .33f;
                    int id = s / 26; if (out.size() < 126) { place(out, 14, x, y, .05f, .05f, 0, 0, pos < 12, 0, .027f); ArenaTargets.tagLast(out, id); }
                    if (pos >= 40 && (mask & (1L << id)) == 0) ring(out, ENERGY, x, y, (pos - 40) * .04f, 10, 0, false, id); } }
                // Each of the two targets guards a vertical cut, firing at 28 or 52, while its bit
                // is clear; energy rain runs underneath.
                case 2 -> { for (int i = 0; i < 2; i++) { float x = .2f + i * .6f;
                    target(out, i, x, .4f, .07f); if ((mask & (1L << i)) == 0)
                        cut(out, local, 28 + i * 24, x, .5f, PI * .5f, .7f, .03f, 0); }
                    rain(out, ENERGY, local, seed + 4, 25, .024f, true); }
                // Each of the four targets casts a length-1 beam toward higher y that sways by up
                // to .24 rad. The beam warns until 25 and is live until 51, only while that
                // target's bit is clear.
                default -> { for (int i = 0; i < 4; i++) { float x = .15f + i * .23f, y = .18f;
                    target(out, i, x, y, .045f); if ((mask & (1L << i)) == 0) {
                        float angle = PI * .5f + .24f * sin(local * .03 + i);
                        if (local < 25) line(out, x, y, x + cos(angle), y + sin(angle), .005f, true, 0);
                        else if (local < 52) line(out, x, y, x + cos(angle), y + sin(angle), .012f, false, 0);
                    } } for (int s = 20; s <= local; s += 18) aimed(out, ENERGY, .5f, 1.1f, soulX, soulY, local, s, .027f, 3, .3f); }
            } }
            case 68 -> { switch (a) {
                // Three walls move from y 1.15 toward lower y at .018 per tick, with holes at
                // shuffled positions.
                case 0 -> { for (int i = 0; i < 3; i++) { float y = 1.15f - d * .018f + i * .26f;
                    wall(out, WAX, y, .2f + Math.floorMod(seed + i + cycle, 4) * .2f, .17f, local < 18, true); } }
                // Each of the five emitters fires only while its bit 32 + i is clear.
                case 1 -> { for (int i = 0; i < 5; i++) if ((mask & (1L << (32 + i))) == 0) {
                    float x = .1f + i * .2f; aimed(out, CLOVER_FIRE, x, .05f, soulX, soulY, local, i * 9, .024f, 2, .17f); } }
                // Four wax blobs warn for 22 ticks; after local 32, each bursts into a clover
                // ring.
                case 2 -> { for (int i = 0; i < 4; i++) { float x = .1f + i * .27f, y = .2f + .15f * sin(i + cycle);
                    place(out, WAX, x, y, .065f, .05f, 0, 0, local < 22, 0, 0);
                    if (local > 32) ring(out, CLOVER_FIRE, x, y, (local - 32) * .017f, 8, i * .4f, false, seed + i); } }
                // A single wall with a hole swaying between .2 and .8, under four-shot fans every
                // 12 ticks.
                default -> { float safe = .2f + .6f * (.5f + .5f * sin(local * .025 + cycle));
                    wall(out, WAX, .15f + d * .01f, safe, .2f, local < 20, true); for (int s = 0; s <= local; s += 12)
                        aimed(out, CLOVER_FIRE, .5f, -.1f, soulX, soulY, local, s, .027f, 4, .23f); }
            } }
            case 69 -> { switch (a) {
                // Four sprite-17 shapes close in from x 1.1 at .036 per tick after local 22, while
                // a vertical wall with its hole at the cycle's gap advances from x -.1.
                case 0 -> { float close = local < 22 ? 1.1f : 1.1f - (local - 22) * .036f;
                    for (int i = 0; i < 4; i++) { float y = .15f + i * .23f;
                        place(out, 17, close, y, .08f, .06f, PI, 0, local < 22, -.036f, 0); }
                    wall(out, RIFT, -.1f + d * .023f, gap, .18f, local < 12, false); }
                // Seven rifts follow one wave; vy is again the derivative of y (.27 * .065 ≈
                // .0175).
                case 1 -> { for (int i = 0; i < 7; i++) { float x = -.2f + d * .026f - i * .15f,
                        y = .5f + .27f * sin(d * .065 - i * .6f);
                    place(out, RIFT, x, y, .065f, .065f, d * .04f, 0, local < 16, .026f, .0175f * cos(d * .065 - i * .6f)); } }
                case 2 -> { for (int i = 0; i < 3; i++) { float x = .15f + i * .35f, y = .2f + i * .22f;
                    ring(out, RIFT, x, y, local < 20 ? .55f : .55f - (local - 20) * .018f, 13, i * .5f, local < 20, seed + i * 4); } }
                // Two concentric closing rings, .11 apart and counter-rotating, then a vertical
                // cut at the soul's x at 56.
                default -> { for (int i = 0; i < 2; i++) { float r = (local < 24 ? .85f : .85f - (local - 24) * .014f) + i * .11f;
                    ring(out, RIFT, .5f, .5f, r, 24, local * .018f * (i == 0 ? 1 : -1), local < 24, seed + cycle * 3 + i * 7); }
                    cut(out, local, 56, soulX, .5f, PI * .5f, .7f, .018f, 0); }
            } }
            case 70 -> { switch (a) {
                // Each of bits 32 to 35 silences one column's cut and needle.
                case 0 -> { for (int i = 0; i < 4; i++) if ((mask & (1L << (32 + i))) == 0) {
                    float x = .12f + i * .25f; cut(out, local, 24 + i * 12, x, .5f, PI * .5f, .65f, .014f, 0);
                    ball(out, NEEDLE, x, .1f + d * .015f, .026f, local < 12, 0, .015f); } }
                // Each row's needles aim at the soul's x on their own row; each row has its own
                // gating bit.
                case 1 -> { for (int i = 0; i < 3; i++) if ((mask & (1L << (32 + i))) == 0) {
                    float y = .25f + i * .25f; for (int s = i * 8; s <= local; s += 28)
                        aimed(out, NEEDLE, i % 2 == 0 ? -.1f : 1.1f, y, soulX, y, local, s, .035f, 1, 0); }
                    cut(out, local, 48, soulX, .5f, PI * .5f, .7f, .02f, 0); }
                // Four rotating spokes from radius .25 to .7, each gated by its bit, with fans
                // from (.5, .1).
                case 2 -> { for (int i = 0; i < 4; i++) if ((mask & (1L << (32 + i))) == 0) {
                    float angle = i * PI * .5f + d * .025f; line(out, .5f + cos(angle) * .25f, .5f + sin(angle) * .25f,
                        .5f + cos(angle) * .7f, .5f + sin(angle) * .7f, .014f, local < 18, 0); }
                    for (int s = 18; s <= local; s += 25) aimed(out, NEEDLE, .5f, .1f, soulX, soulY, local, s, .023f, 3, .4f); }
                // Four sprite-15 shapes sweep in alternately from each side, each with a
                // horizontal cut on its row, all gated by bits 32 to 35.
                default -> { for (int i = 0; i < 4; i++) if ((mask & (1L << (32 + i))) == 0) {
                    float y = .14f + i * .24f, x = i % 2 == 0 ? -.1f + d * .03f : 1.1f - d * .03f;
                    place(out, 15, x, y, .075f, .055f, 0, 0, local < 18, i % 2 == 0 ? .03f : -.03f, 0);
                    cut(out, local, 30 + i * 11, .5f, y, 0, .7f, .014f, 1); } }
            } }
            case 71 -> { switch (a) {
                // For this spider, mask holds eight positions packed by trace, and a zero mask
                // makes every branch fall back to the soul. The eight echoes sit on the recorded
                // points, warning for 28 ticks.
                case 0 -> { for (int i = 0; i < 8; i++) { float x = mask == 0 ? soulX : traceX(mask, i),
                        y = mask == 0 ? soulY : traceY(mask, i); ball(out, ECHO, x, y, .027f, local < 28, 0, 0); }
                    for (int s = 0; s <= local; s += 19) aimed(out, ECHO, .5f, -.1f, soulX, soulY, local, s, .025f, 3, .25f); }
                case 1 -> { for (int i = 0; i < 4; i++) { float x = .5f + .34f * sin(i * 2 + cycle), y = .5f + .34f * cos(i * 2 + cycle);
                    cut(out, local, 24 + i * 13, x, y, (i + cycle) * PI / 4, .5f, .014f, i % 2 == 0 ? 1 : 2); } }
                // Rings close on every second recorded point, slots 0, 2, 4 and 6.
                case 2 -> { for (int i = 0; i < 4; i++) { float x = mask == 0 ? .2f + i * .2f : traceX(mask, i * 2),
                        y = mask == 0 ? .5f : traceY(mask, i * 2); ring(out, ECHO, x, y, local < 24 ? .5f : .5f - (local - 24) * .019f, 10, i * .5f, local < 24, seed + i); } }
                // Each of those points is fired at from its mirror image through the centre.
                default -> { for (int i = 0; i < 4; i++) { float x = mask == 0 ? soulX : traceX(mask, i * 2),
                        y = mask == 0 ? soulY : traceY(mask, i * 2); aimed(out, ECHO, 1 - x, 1 - y, x, y, local, i * 11, .025f, 3, .21f); }
                    cut(out, local, 58, soulX, soulY, PI * .25f, .8f, .017f, 0); }
            } }
            default -> { }
        }
        // cadence runs after the main pattern, so once the 128 cap is reached its extras are
        // dropped first.
        cadence(out, spider, a, p, local, cycle, seed, soulX, soulY, mask);
        // Phase 1 or 2 adds single shots from alternating sides every 29 or 17 ticks from local
        // 36, at speed .021 or .024. Spiders 54 and 55 fall to sprite 2.
        if (p > 0) {
            int sprite = switch (spider) {
                case 52 -> GLYDE_STAR; case 53 -> SKETCH; case 56 -> ORB; case 57 -> MOON;
                case 58 -> CROWN; case 59 -> CLOVER_FIRE; case 60 -> TASK; case 61, 62, 63 -> 13;
                case 64 -> PETAL; case 65 -> FEATHER; case 66 -> BULLET; case 67 -> ENERGY;
                case 68 -> WAX; case 69 -> RIFT; case 70 -> NEEDLE; case 71 -> ECHO;
                default -> 2;
            };
            // Skipped when the catalog's soul value for this spider, ability and phase is 4.
            if (YellowCatalog.soul(spider, a, p) != 4)
                for (int s = 36; s <= local; s += p == 2 ? 17 : 29)
                    aimed(out, sprite, cycle % 2 == 0 ? -.12f : 1.12f,
                            .2f + Math.floorMod(spider + a, 4) * .2f,
                            soulX, soulY, local, s, .018f + p * .003f, 1, 0);
        }
        // The result is an unmodifiable list of at most 128 hazards.
        return out.stream().filter(h -> !ArenaTargets.cleared(mask, h)).limit(128).toList();
    }

    /**
     * A second per-spider layer on top of every ability branch; a spider with no case here adds
     * nothing. Entries range from soul-aimed volleys to markers that warn on or near the soul's
     * position and then strike.
     */
    private static void cadence(List<Hazard> out, int spider, int a, int phase, int local,
                                int cycle, int seed, float soulX, float soulY, long mask) {
        switch (spider) {
            case 52 -> aimed(out, GLYDE_STAR, a % 2 == 0 ? .08f : .92f, .08f, soulX, soulY, local, 12 + a * 2, .044f, 3, .18f);
            // The marker sits on the soul from local 14, warns until 30, then widens to about .055
            // by local 47.
            case 53 -> { if (local >= 14 && local < 48) { float grow = Math.max(0, local - 30) / 18f;
                place(out, a == 2 ? ERASER : INK, soulX, soulY, .041f + grow * .015f,
                        .041f, a * .3f, 0, local < 30, 0, 0); } }
            case 55 -> { if (a != 3) aimed(out, 25, .5f, -.1f, soulX, soulY, local, 14, .05f, 1, 0); }
            case 56 -> { if (local >= 14 && local < 50) {
                // The ring closes from .15 at .025 per tick after local 30, never below .022, so
                // it stays drawn until 49.
                float r = local < 30 ? .15f : Math.max(.022f, .15f - (local - 30) * .025f);
                ring(out, ORB, soulX, soulY, r, 8, local * .04f, local < 30, a + cycle); } }
            case 57 -> { if (local >= 12 && local < 49)
                cut(out, local, 32, soulX, soulY, a % 2 == 0 ? 0 : PI * .5f, .3f, .045f, 0); }
            // A boot at the soul's x moves in +y from local 30 at .065 per tick and warns before
            // that.
            case 58 -> { float fall = Math.max(0, local - 30);
                if (local >= 14 && local < 65) place(out, BOOTS, soulX, -.12f + fall * .065f,
                        .07f, .06f, 0, 0, local < 30, 0, .065f); }
            case 59 -> aimed(out, a == 0 ? CLOVER_FIRE : a == 1 ? PETAL : 17, .15f + a * .23f, .08f,
                    soulX, soulY, local, 12, .045f, 3, .16f);
            case 60 -> { if (local >= 14 && local < 43)
                place(out, TASK, soulX, soulY, .046f, .06f, 0, 0, local < 32, 0, 0); }
            case 61 -> { if (local >= 14 && local < 47) {
                // The same idea with radius .25 and .045 per tick; it sits at the .022 floor from
                // local 36.
                float r = local < 30 ? .25f : Math.max(.022f, .25f - (local - 30) * .045f);
                ring(out, RECORD, soulX, soulY, r, 14, local * .03f, local < 30, cycle + a); } }
            case 62 -> aimed(out, 13, a % 2 == 0 ? -.1f : 1.1f, .12f, soulX, soulY, local, 14, .05f, 3, .16f);
            // The same drop for sprite 13, at .055 per tick, kept until local 67.
            case 63 -> { if (local >= 14 && local < 68)
                place(out, 13, soulX, -.12f + Math.max(0, local - 30) * .055f,
                    .04f, .04f, 0, 0, local < 30, 0, .055f); }
            case 64 -> { for (int sign : new int[]{-1, 1}) aimed(out, a == 1 ? PETAL : CLOVER_FIRE,
                    .5f + sign * .55f, .08f, soulX, soulY, local, 14 + (sign + 1) * 5, .045f, 1, 0); }
            case 65 -> aimed(out, a == 1 ? 17 : FEATHER, .5f, -.1f, soulX, soulY, local, 14, .048f, 3, .2f);
            case 66 -> { if (a == 1)
                aimed(out, BULLET, cycle % 2 == 0 ? -.1f : 1.1f, .18f, soulX, soulY, local, 14, .055f, 1, 0); }
            // Bits required per ability: 0 to 2 for ability 1, 0 to 3 for ability 3, otherwise 0
            // and 1. The shot fires until all of them are set.
            case 67 -> { long all = a == 1 ? 7L : a == 3 ? 15L : 3L;
                if ((mask & all) != all) aimed(out, ENERGY, .5f, 1.1f, soulX, soulY, local, 14, .046f, 1, 0); }
            // Bit 32 alone silences this volley.
            case 68 -> { if ((mask & (1L << 32)) == 0) aimed(out, a == 0 ? WAX
                    : CLOVER_FIRE, .5f, -.1f, soulX, soulY, local, 14, .045f, 3, .16f); }
            case 69 -> { if (local >= 14 && local < 43) place(out, 17, soulX, soulY - .03f,
                        .085f, .06f, PI, 0, local < 32, 0, 0); }
            // Only the first hand still standing fires
            case 70 -> { for (int hand = 0; hand < 4; hand++) if ((mask & (1L << (32 + hand))) == 0) {
                    aimed(out, NEEDLE, .12f + hand * .25f, -.1f, soulX, soulY, local, 14 + hand * 4, .05f, 1, 0); return; } }
            // The ghost uses trace slot 3, or the soul when mask is zero.
            case 71 -> { if (a == 1 && local >= 14 && local < 44) {
                    float ghostX = mask == 0 ? soulX : traceX(mask, 3), ghostY = mask == 0 ? soulY : traceY(mask, 3);
                    place(out, ECHO, ghostX, ghostY, .045f, .045f, 0, 0, local < 32, 0, 0); } }
            default -> { }
        }
    }

    /**
     * Hazards for a party of targets, with the ability taken as turn mod 4. For soul value 4, one
     * pattern is built around the centre and copied onto each living target. Otherwise the lead
     * spider's pattern is merged with thinned patterns from the encounter's other roles, and mask
     * bits from 48 up switch roles off.
     */
    public static List<Hazard> party(int spider, int turn, int phase, int age, int seed,
                                      List<SoulboundPatterns.Target> targets, long mask) {
        // With no living target there are no hazards, whatever the age.
        List<SoulboundPatterns.Target> alive = targets.stream().filter(SoulboundPatterns.Target::alive).toList();
        if (alive.isEmpty()) return List.of();
        // The focus moves once per 84-tick cycle. With three living targets, ages 354 to 437 fall
        // in cycle 4 and focus alive index 1; the max keeps ages before 18 on cycle 0.
        SoulboundPatterns.Target focus = alive.get(Math.floorMod(Math.max(0, age - 18) / 84, alive.size()));
        int a = Math.floorMod(turn, 4);
        YellowCatalog.Encounter encounter = YellowCatalog.encounterFor(spider);
        ArrayList<Hazard> out = new ArrayList<>();
        if (YellowCatalog.soul(spider, a, phase) == 4) {
            // Every living target gets its own copy of the pattern, centred on it
            int diff = 0;
            // In a group encounter, the second role acts when bit 48 is set or on odd cycles;
            // otherwise the spider itself acts.
            int actor = encounter != null && encounter.group()
                    && ((mask & (1L << 48)) != 0 || Math.max(0, age - 18) / 84 % 2 == 1)
                    ? encounter.roles()[1] : spider;
            // Built once with the soul at (.5, .5), so every copy can be shifted by target - .5;
            // actor 55 always uses ability 3.
            List<Hazard> one = hazards(actor, actor == 55 ? 3 : a, phase, age,
                    seed, .5f, .5f, mask);
            // diff counts positions in the full list, dead targets included, so a target's index
            // does not change when others die.
            for (SoulboundPatterns.Target target : targets) {
                if (!target.alive()) { diff++; continue; }
                // Copies keep the source's flags and add bit 20, plus the target index from bit 21
                // up. A target at (.2, .8) shifts every hazard by (-.3, +.3).
                for (Hazard h : one) if (out.size() < 128) out.add(new Hazard(h.sprite(), h.x()
                        + target.x() - .5f, h.y() + target.y() - .5f, h.w(), h.h(), h.angle(),
                        h.rule(), h.warning(), h.vx(), h.vy(), h.appearance() | (1 << 20) | (diff << 21)));
                diff++;
            }
            return List.copyOf(out);
        }
        // The lead pattern is left out only in a group encounter with bit 48 set.
        if ((mask & (1L << 48)) == 0 || encounter == null || !encounter.group())
            out.addAll(hazards(spider, a, phase, age, seed, focus.x(), focus.y(), mask));
        if (encounter != null && encounter.group() && age >= 18)
            for (int actor = 1; actor < encounter.roles().length; actor++) {
                // Bit 48 + actor turns that supporting role off; role 57 is also left out when bit
                // 40 is set.
                if ((mask & (1L << (48 + actor))) != 0) continue;
                int role = encounter.roles()[actor];
                if (role == 57 && (mask & (1L << 40)) != 0) continue;
                // turn + actor and seed + actor * 17 give each supporter its own ability and seed.
                List<Hazard> support = hazards(role, Math.floorMod(turn + actor, 4), phase, age,
                        seed + actor * 17, focus.x(), focus.y(), mask);
                // Only even-indexed support hazards are kept, halving each supporter's density,
                // until the shared cap of 128 is reached.
                for (int i = 0; i < support.size() && out.size() < 128; i++)
                    if (i % 2 == 0) out.add(support.get(i));
            }
        return out.stream().limit(128).toList();
    }
}
