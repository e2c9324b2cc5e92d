package com.quavano.undertalepowers;

import java.util.List;

/**
 * The challenge fights: companions (roles 37 to 46, ArenaCompanionPatterns) and fan bosses (47 to
 * 51, ArenaFanPatterns), replayed once per ArenaChoreography beat. Only the kind arrives here, so
 * the move drawn is the role's first offensive move of that kind.
 */
final class ArenaChallengePatterns {
    private ArenaChallengePatterns() {}

    /** t is the tick after the lead-in and twist the seed. False when no challenge move has this kind. */
    static boolean draw(List<ArenaPatterns.Hazard> out, ArenaPatterns.Kind kind, int role, int phase, int t,
                        int twist, float fx, float fy) {
        int a = move(role, kind, phase);
        if (a < 0) return false;
        int c = ArenaChoreography.cycle(role, a, phase), e = t % c, w = t / c;
        if (role <= 46) ArenaCompanionPatterns.draw(out, role, a, phase, t, e, w, c, twist, fx, fy);
        else ArenaFanPatterns.draw(out, role, a, phase, t, e, w, c, twist, fx, fy);
        return true;
    }

    /**
     * -1 outside roles 37 to 51, and for Frisk (37) and Ralsei (40), whose moves are all support.
     */
    static int move(int role, ArenaPatterns.Kind kind, int phase) {
        if (role < 37 || role > 51) return -1;
        for (int a = 0; a < ArenaCatalog.count(role); a++)
            if (ArenaCatalog.kind(role, a, phase) == kind && ArenaCatalog.offensive(role, a)) return a;
        return -1;
    }
}
