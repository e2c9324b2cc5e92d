package com.quavano.undertalepowers;

import java.util.ArrayList;
import java.util.List;

/**
 * Beat timing, heart movement and the authored fights of the arena. Roles 2 to 12 draw from
 * ArenaMajorPatterns, 13 to 25 from ArenaMonsterPatterns and 26 to 36 from ArenaDarkPatterns, each
 * replayed once per beat after the 18-tick lead-in. Companions and fan bosses go through
 * ArenaChallengePatterns instead.
 */
public final class ArenaChoreography {
    /** Beat of the authored fights, long enough for their latest cue (Jevil's cut at 58 lasts 7). */
    static final int BEAT = 64;
    /** Beat of the challenge fights, equal to the ArenaPressure wave so both aim at one focus. */
    static final int WAVE = 56;

    private ArenaChoreography() {}

    /**
     * Length in ticks of one beat; the focus is taken again at the start of each. Yellow patterns
     * repeat every 84 ticks, Omega's finale changes soul every 35, and tracking swords keep their
     * own quick cycle. 0 when the attack never aims.
     */
    public static int cycle(int r, int a, int p) {
        if (YellowCatalog.valid(r)) return 84;
        ArenaPatterns.Kind kind = ArenaCatalog.kind(r, a, p);
        if (kind == ArenaPatterns.Kind.SOUL_FINALE) return 35;
        if (kind == ArenaPatterns.Kind.TRACKING_SWORDS) return ArenaPatterns.focusCycle(kind, p);
        return r >= 2 && r <= 36 ? BEAT : r >= 37 && r <= 51 ? WAVE : ArenaPatterns.focusCycle(kind, p);
    }

    /**
     * Ticks at the start of each beat during which the focus still follows the heart. Yellow
     * cadences aim from local 12; every other fight locks before its first shot at 10 or later.
     */
    public static int follow(int r, int a, int p) {
        if (YellowCatalog.valid(r)) return 12;
        return r >= 2 && r <= 51 ? 8 : ArenaPatterns.followTicks(ArenaCatalog.kind(r, a, p));
    }

    /** Draws an authored fight at the raw age; false when the role has none. */
    public static boolean draw(List<ArenaPatterns.Hazard> out, int role, int ability, int phase, int age, int seed,
                               float fx, float fy, float ofx, float ofy) {
        if (role < 2 || role > 36) return false;
        // t, e, w and c are the global tick, the tick within the beat, the beat index and the beat.
        int t = age - 18, c = cycle(role, ability, phase), e = t % c, w = t / c;
        if (role <= 12) ArenaMajorPatterns.draw(out, role, ability, phase, t, e, w, c, seed, fx, fy);
        // Only the monster set splits the arena, so only it takes the second focus.
        else if (role <= 25) ArenaMonsterPatterns.draw(out, role, ability, phase, t, e, w, c, seed, fx, fy, ofx, ofy);
        else ArenaDarkPatterns.draw(out, role, ability, phase, t, e, w, c, seed, fx, fy);
        return true;
    }

    /**
     * One heart step. Last Breath's gravity attack (47, ability 2) flips the box while gravity
     * pulls up, so DOWN jumps. Rejuvenation's ride (51, ability 0) lets the heart stand on the bone
     * platform its pattern draws, and DOWN drops through it. Everything else is ArenaPatterns.step.
     */
    public static SoulBattleMath.Heart step(int role, int ability, int phase, int soul, int age,
                                            SoulBattleMath.Heart heart, int flags) {
        if (soul == 2 && role == 47 && ability == 2 && gravityUp(phase, age))
            return flip(ArenaPatterns.step(2, age, flip(heart), swap(flags)));
        if (soul == 2 && role == 51 && ability == 0 && age >= 18) {
            List<ArenaPatterns.Hazard> ride = new ArrayList<>();
            int t = age - 18, c = cycle(role, ability, phase);
            ArenaFanPatterns.papyrus(ride, ability, phase, t, t % c, t / c, c, .5F, .5F);
            return SoulboundBattles.step(2, age, heart, flags, ride);
        }
        return ArenaPatterns.step(soul, age, heart, flags);
    }

    /**
     * Same flip as ArenaFanPatterns.lastBreath: gravity turns every max(24, 48 - 10 * phase)
     * ticks after the lead-in and pulls up on odd turns.
     */
    public static boolean gravityUp(int phase, int age) {
        return ((age - 18) / Math.max(24, 48 - phase * 10) & 1) == 1;
    }

    /** AI choices for the split soul: each heart rests or moves one way, 5 x 5 keys. */
    public static int[] splitKeys() {
        int[] one = {0, 1, 2, 4, 8}, keys = new int[25];
        // Bits 1 to 8 steer the left heart and the same bits shifted by 6 (64 to 512) the right one.
        for (int i = 0; i < keys.length; i++) keys[i] = one[i / 5] | one[i % 5] << 6;
        return keys;
    }

    /** Mirrors the heart top to bottom, velocity and the UP/DOWN bits of lastFlags included. */
    private static SoulBattleMath.Heart flip(SoulBattleMath.Heart h) {
        return new SoulBattleMath.Heart(h.x(), 1 - h.y(), h.vx(), -h.vy(), h.lane(), h.shield(),
                h.invulnerable(), swap(h.lastFlags()), h.shots(), h.fireAge());
    }

    /** Swaps UP (4) and DOWN (8). */
    private static int swap(int flags) {
        return flags & ~12 | (flags & 4) << 1 | (flags & 8) >> 1;
    }
}
