/*
 * Pure rules for a six-variant soul minigame played in a unit box, where x and y run from 0 to 1
 * and y grows downward. step moves the heart one tick from the input bit flags. bullets rebuilds
 * the whole bullet set for a given age from scratch. harmful decides whether one bullet hurts the
 * heart, and the caller applies struck on a hit. No state is kept here: everything lives in the
 * Heart records passed in and out, and the bullet pattern depends only on soul, age, seed and a
 * focus point.
 */
package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.List;

public final class SoulBattleMath {
    /**
     * Input bits; any combination of them fits in 0..63, the range that step and the server
     * accept.
     */
    public static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, SHOOT = 16, FLEE = 32;
    public static final int[] COLORS = {0x70E8EE, 0xFFA13C, 0x638BFF, 0xC77BDF, 0x65DC88, 0xFFE56B};
    public static final String[] NAMES = {"PATIENCE", "BRAVERY", "INTEGRITY", "PERSEVERANCE", "KINDNESS", "JUSTICE"};

    /**
     * vx and vy hold the displacement of the last step, not the input speed. lastFlags lets soul 3
     * react only to keys newly pressed. The other fields are the second heart of the split soul 7,
     * which lives in the right half of the box.
     */
    public record Heart(float x, float y, float vx, float vy, int lane, int shield, int invulnerable, int lastFlags, int shots, int fireAge,
                        float otherX, float otherY, float otherVx, float otherVy) {
        /**
         * A fire age of -100 lets soul 5 shoot on its very first tick, since age minus fireAge is
         * already at least 7.
         */
        public static final Heart START = new Heart(.5F, .75F, 0, 0, 1, 0, 0, 0, 0, -100);
        /** The two split hearts start in the middle of their halves, at x .25 and .75. */
        public static final Heart SPLIT_START = new Heart(.25F, .75F, 0, 0, 1, 0, 0, 0, 0, -100, .75F, .75F, 0, 0);

        /** A single heart: the second one mirrors it across the vertical centre line. */
        public Heart(float x, float y, float vx, float vy, int lane, int shield, int invulnerable, int lastFlags, int shots, int fireAge) {
            this(x, y, vx, vy, lane, shield, invulnerable, lastFlags, shots, fireAge, 1 - x, y, -vx, vy);
        }
    }

    public record Bullet(float x, float y, float radius, int kind, float vx, float vy) {}

    private SoulBattleMath() {}

    public static Heart step(int soul, int age, Heart s, int flags) {
        // Out-of-range input returns the heart unchanged, so not even the invulnerability counter
        // ticks down.
        if (soul < 0 || soul > 5 || flags < 0 || flags > 63) return s;
        // Opposite keys cancel, so LEFT and RIGHT held together give 0.
        float inputX = ((flags & RIGHT) != 0 ? 1 : 0) - ((flags & LEFT) != 0 ? 1 : 0);
        float inputY = ((flags & DOWN) != 0 ? 1 : 0) - ((flags & UP) != 0 ? 1 : 0);
        // Base speed per tick is .016 across and .018 up or down; the branches below may replace
        // vy.
        float x = s.x, y = s.y, vx = inputX * 0.016F, vy = inputY * 0.018F;
        int lane = s.lane, shield = s.shield, shots = s.shots, fire = s.fireAge;
        if (soul == 2) {
            // The last step's vertical displacement grows by .0044 per tick up to .06, so from
            // rest it takes about 14 ticks to reach full fall speed.
            vy = Math.min(0.06F, s.vy + 0.0044F);
            // A jump starts only while the heart rests at or near the floor (y at least .915), and
            // it sets an upward speed of .067.
            if ((flags & UP) != 0 && s.y >= 0.915F) vy = -0.067F;
            y = Math.clamp(y + vy, 0.06F, 0.92F);
            if (y >= 0.92F) vy = 0;
        } else if (soul == 3) {
            // Lanes change only on a fresh press, compared against lastFlags, and stay within
            // 0..2.
            if ((flags & UP) != 0 && (s.lastFlags & UP) == 0) lane = Math.max(0, lane - 1);
            if ((flags & DOWN) != 0 && (s.lastFlags & DOWN) == 0) lane = Math.min(2, lane + 1);
            // Lanes sit at y .25, .5 and .75, the same rows that soul 3 bullets travel along.
            float goal = .25F + lane * .25F;
            // The heart closes 45% of the gap each tick: moving from .75 toward lane 0 at .25, it
            // moves .225, then about .124.
            vy = (goal - y) * .45F;
            y += vy;
        } else if (soul == 4) {
            // Soul 4 is pinned at the centre and input only turns the shield, coded 0 up, 1 right,
            // 2 down, 3 left. Horizontal keys win over vertical ones, and no input keeps the last
            // side.
            x = y = .5F;
            vx = vy = 0;
            if (inputX < 0) shield = 3;
            else if (inputX > 0) shield = 1;
            else if (inputY < 0) shield = 0;
            else if (inputY > 0) shield = 2;
        } else y = Math.clamp(y + vy, .06F, .94F);
        if (soul != 4) x = Math.clamp(x + vx, .04F, .96F);
        // Soul 5 fires at most once per 7 ticks. fireAge updates on every shot, but a shot counts
        // only within .15 of the target's x.
        if (soul == 5 && (flags & SHOOT) != 0 && age - fire >= 7) {
            fire = age;
            if (Math.abs(x - targetX(age)) < .15) shots++;
        }
        // Velocity is stored as the real displacement after clamping, which harmful uses to tell
        // whether the heart moved.
        return new Heart(x, y, x - s.x, y - s.y, lane, shield, Math.max(0, s.invulnerable - 1), flags, shots, fire);
    }

    /**
     * The target swings between .2 and .8, completing one full sweep about every 114 ticks.
     */
    public static float targetX(int age) { return .5F + .3F * (float) Math.sin(age * .055); }

    /**
     * Each case walks every wave born since age 0 and skips those past their lifetime, so each
     * bullet's position depends only on age, seed and focus.
     */
    public static List<Bullet> bullets(int soul, int age, int seed, float focusX, float focusY) {
        List<Bullet> out = new ArrayList<>();
        if (soul < 0 || soul > 5 || age < 0) return out;
        int t = Math.floorMod(age, 80);
        float phase = (seed % 19) * .17F;
        switch (soul) {
            case 0 -> {
                // Each 40-tick cycle idles for 10 ticks. Then three columns around focusX fall
                // while three rows around focusY sweep in from the right, at .035 per tick. With
                // focusX .5 the columns are .32, .5 and .68.
                int cycle = t % 40;
                for (int i = -1; i <= 1; i++) {
                    float x = Math.clamp(focusX + i * .18F, .07F, .93F);
                    float travel = (cycle - 10) * .035F;
                    if (cycle >= 10) {
                        out.add(new Bullet(x, travel, .025F, 0, 0, .035F));
                        out.add(new Bullet(1 - travel, Math.clamp(focusY + i * .14F, .08F, .92F), .025F, 0, -.035F, 0));
                    }
                }
            }
            case 1 -> {
                for (int born = 0; born <= age; born += 17) {
                    int elapsed = age - born;
                    if (elapsed > 60) continue;
                    // Even-numbered waves start at x 0 heading right and odd ones start at x 1
                    // heading left, each on one of the rows .23, .41, .59 or .77.
                    boolean right = (born / 17) % 2 == 0;
                    float y = .23F + ((born / 17 + seed) % 4) * .18F;
                    // Kind 1 marks these as the bullets that harmful ignores while the heart
                    // moves.
                    out.add(new Bullet(right ? elapsed * .021F : 1 - elapsed * .021F, y, .052F, 1, right ? .021F : -.021F, 0));
                }
            }
            case 2 -> {
                for (int born = 0; born <= age; born += 15) {
                    int elapsed = age - born;
                    if (elapsed > 65) continue;
                    // Chooses one of seven columns from .12 to .84, stepping three columns per
                    // wave.
                    float x = .12F + Math.floorMod((born / 15) * 3 + seed, 7) * .12F;
                    float y = -.12F + elapsed * .024F;
                    out.add(new Bullet(x, y, .04F, 0, 0, .024F));
                    // By elapsed 43 the drop is near y .91. For the next 16 ticks two shards
                    // spread sideways from it at .045 per tick, so at elapsed 50 they sit .315 to
                    // either side.
                    if (elapsed > 43 && elapsed < 60) {
                        float radius = (elapsed - 43) * .045F;
                        out.add(new Bullet(x - radius, .9F, .035F, 0, -.045F, 0));
                        out.add(new Bullet(x + radius, .9F, .035F, 0, .045F, 0));
                    }
                }
            }
            case 3 -> {
                for (int born = 0; born <= age; born += 19) {
                    int elapsed = age - born;
                    if (elapsed > 70) continue;
                    int lane = Math.floorMod(born / 19 + seed, 3);
                    // Enters from x 1.12 in a lane drawn from the wave number and seed. It leaves
                    // the list once x falls below -.2, about 64 ticks after birth.
                    out.add(new Bullet(1.12F - elapsed * .021F, .25F + lane * .25F, .045F, 0, -.021F, 0));
                }
            }
            case 4 -> {
                for (int born = 0; born <= age; born += 18) {
                    int elapsed = age - born;
                    if (elapsed > 45) continue;
                    // Sides 0 top, 1 right, 2 bottom and 3 left follow the shield numbering, so
                    // the shield blocks a bullet from the side the player holds toward.
                    int side = Math.floorMod(born / 18 + seed, 4);
                    // Starts .85 from the centre and reaches it after about 35 ticks. A side 1 or
                    // 2 bullet starts 1.35 out and is filtered until elapsed 7.
                    float r = .85F - elapsed * .024F;
                    float x = .5F + (side == 1 ? r : side == 3 ? -r : 0), y = .5F + (side == 2 ? r : side == 0 ? -r : 0);
                    out.add(new Bullet(x, y, .035F, 0, side == 1 ? -.024F : side == 3 ? .024F : 0, side == 2 ? -.024F : side == 0 ? .024F : 0));
                }
            }
            case 5 -> {
                for (int born = 0; born <= age; born += 11) {
                    int elapsed = age - born;
                    if (elapsed > 70) continue;
                    // x swings up to .35 either side of the centre by birth time, so consecutive
                    // drops trace a wave.
                    float x = .5F + .35F * (float) Math.sin(born * .08 + phase);
                    out.add(new Bullet(x, -.1F + elapsed * .019F, .028F, 0, 0, .019F));
                }
            }
        }
        out.removeIf(b -> b.x < -.2 || b.x > 1.2 || b.y < -.2 || b.y > 1.2);
        return out;
    }

    /**
     * Circle test with a heart radius of .018.
     */
    public static boolean collides(Heart h, Bullet b) { return Math.hypot(h.x - b.x, h.y - b.y) < b.radius + .018F; }

    public static boolean harmful(int soul, Heart h, Bullet b) {
        if (h.invulnerable > 0 || !collides(h, b)) return false;
        // Kind 1 bullets pass through a heart whose last step moved it more than .003 in total. A
        // held key normally moves it .016 or more unless a wall stops it.
        if (b.kind == 1 && Math.abs(h.vx) + Math.abs(h.vy) > .003) return false;
        if (soul == 4) {
            // Direction the bullet comes from, matched against the shield side
            int incoming = Math.abs(b.vx) > Math.abs(b.vy) ? (b.vx < 0 ? 1 : 3) : (b.vy < 0 ? 2 : 0);
            // For example, a bullet moving left has vx < 0, comes from the right (1), and is
            // blocked only by shield 1.
            return incoming != h.shield;
        }
        return true;
    }

    /**
     * Gives fifteen ticks of invulnerability, counted down one per step; all other state is kept.
     */
    public static Heart struck(Heart h) { return new Heart(h.x, h.y, h.vx, h.vy, h.lane, h.shield, 15, h.lastFlags, h.shots, h.fireAge, h.otherX, h.otherY, h.otherVx, h.otherVy); }
}
