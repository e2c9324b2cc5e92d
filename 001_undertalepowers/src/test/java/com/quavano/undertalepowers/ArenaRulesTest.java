package com.quavano.undertalepowers;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Rules of the arena choreography: heart steps and hits. */
class ArenaRulesTest {
    @Test
    void stepMovesTheHeartByTheFlags() {
        var start = SoulBattleMath.Heart.START;
        var right = ArenaChoreography.step(5, 0, 0, 6, 20, start, SoulBattleMath.RIGHT);
        assertEquals(start.x() + .016f, right.x(), 1e-6);
        assertEquals(start.y(), right.y(), 1e-6);
        // Last Breath's gravity pulls up on odd turns: the heart rises to the ceiling and DOWN jumps.
        assertFalse(ArenaChoreography.gravityUp(0, 18 + 47));
        assertTrue(ArenaChoreography.gravityUp(0, 18 + 48));
        var h = start;
        for (int age = 66; age < 100; age++) h = ArenaChoreography.step(47, 2, 0, 2, age, h, 0);
        assertEquals(.08f, h.y(), 1e-6);
        assertTrue(ArenaChoreography.step(47, 2, 0, 2, 100, h, SoulBattleMath.DOWN).y() > .08f);
        // Rejuvenation's ride: the heart lands on the bone platform, and holding DOWN drops through.
        var top = new SoulBattleMath.Heart(.5f, .5f, 0, 0, 1, 0, 0, 0, 0, -100);
        var land = top;
        var drop = top;
        for (int age = 18; age < 28; age++) {
            land = ArenaChoreography.step(51, 0, 0, 2, age, land, 0);
            drop = ArenaChoreography.step(51, 0, 0, 2, age, drop, SoulBattleMath.DOWN);
        }
        assertEquals(.62f + .1f * (float) Math.sin(9 * .035f), land.y(), 1e-6);
        assertEquals(0f, land.vy());
        assertTrue(drop.y() > land.y() + .05f, "already below the platform");
        // Bits 1-8 move the left heart and 64-512 the right one; each stays in its own half.
        var moved = ArenaChoreography.step(14, 0, 0, 7, 30, SoulBattleMath.Heart.SPLIT_START, 2 | 512);
        assertEquals(.25f + .016f, moved.x(), 1e-6);
        assertEquals(.75f, moved.otherX(), 1e-6);
        assertEquals(.75f + .016f, moved.otherY(), 1e-6);
    }

    @Test
    void touchesHitsAndMisses() {
        var box = new AABB(new Vec3(0, 0, 0), new Vec3(1, 1, 1));
        assertTrue(AttackGeometry.touches(box, new Vec3(-1, .5, .5), new Vec3(2, .5, .5)), "crosses");
        assertTrue(AttackGeometry.touches(box, new Vec3(.5, .5, .5), new Vec3(.6, .5, .5)), "inside");
        assertTrue(AttackGeometry.touches(box, new Vec3(-1, 1, .5), new Vec3(2, 1, .5)), "grazes a face");
        assertFalse(AttackGeometry.touches(box, new Vec3(-1, 1.5, .5), new Vec3(2, 1.5, .5)), "passes above");
        assertFalse(AttackGeometry.touches(box, new Vec3(-3, .5, .5), new Vec3(-1, .5, .5)), "stops short");
        assertFalse(AttackGeometry.touches(box, new Vec3(-1, .9, .5), new Vec3(.1, 2, .5)), "cuts past a corner");
    }
}
