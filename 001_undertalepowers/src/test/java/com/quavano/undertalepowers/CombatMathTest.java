/*
 * Checks the pure math that Sans and Chara rely on, with no host. It covers SansLifeMath.afterHit
 * under the red flag, PurpleLineMath lane stepping and offsets, and PurpleLineMath.intersectsSweep
 * for a box moved along a vector.
 */
package com.quavano.undertalepowers;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Rules the Sans and Chara jobs rest on: the lethal red modifier and the purple lanes. */
class CombatMathTest {
    @Test
    void redModifierMakesEveryLoweringHitLethal() {
        assertEquals(0f, SansLifeMath.afterHit(20f, 19f, true));
        assertEquals(19f, SansLifeMath.afterHit(20f, 19f, false));
        // A rise from 20 to 25 comes back as 25. A start at 0 returns the new value 5. So these
        // cases turn lethal only when health drops from above zero.
        assertEquals(25f, SansLifeMath.afterHit(20f, 25f, true), "healing passes through");
        assertEquals(5f, SansLifeMath.afterHit(0f, 5f, true), "already dead passes through");
    }

    @Test
    void purpleLanesCycleAndWrapNegativeLanes() {
        assertEquals(1, PurpleLineMath.nextLane(0));
        assertEquals(0, PurpleLineMath.nextLane(2));
        assertEquals(0, PurpleLineMath.nextLane(-1));
        assertEquals(-PurpleLineMath.SPACING, PurpleLineMath.laneOffset(-1));
        assertEquals(PurpleLineMath.SPACING, PurpleLineMath.laneOffset(4));
    }

    @Test
    void sweepHitsOnlyWhenTheMoveCrossesTheObstacle() {
        // The body spans x 0 to 1 and the wall x 3 to 4. A move of 5 crosses the wall. A move of
        // 1.5 ends at 2.5, short of it. A move of 2 ends exactly on the wall's face at 3, which
        // does not count. A y shift of 10 passes beside the wall.
        var body = new PurpleLineMath.Box(0, 0, 0, 1, 1, 1);
        var wall = new PurpleLineMath.Box(3, 0, 0, 4, 1, 1);
        assertTrue(PurpleLineMath.intersectsSweep(body, 5, 0, 0, wall));
        assertFalse(PurpleLineMath.intersectsSweep(body, 1.5, 0, 0, wall));
        assertFalse(PurpleLineMath.intersectsSweep(body, 2, 0, 0, wall), "touching faces do not count");
        assertFalse(PurpleLineMath.intersectsSweep(body, 5, 10, 0, wall));
    }
}
