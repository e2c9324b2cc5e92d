package com.quavano.undertalepowers;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.quavano.undertalepowers.ArenaPatterns.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

/** Rules of the arena choreography: which pattern set a role gets, heart steps, the split heart. */
class ArenaRulesTest {
    @Test
    void patternSetIsChosenByRoleBand() {
        List<ArenaPatterns.Hazard> out = new ArrayList<>();
        assertTrue(ArenaChoreography.draw(out, 6, 0, 0, 40, 1, .5f, .5f, .5f, .5f), "major set");
        assertFalse(ArenaChoreography.draw(out, 47, 0, 0, 40, 1, .5f, .5f, .5f, .5f), "fans are challenges");
        assertTrue(ArenaChallengePatterns.draw(out, GRAVITY, 47, 0, 22, 1, .5f, .5f));
        assertFalse(ArenaChallengePatterns.draw(out, CANNON, 30, 0, 22, 1, .5f, .5f), "dark roles are choreographed");
        assertEquals(2, ArenaChallengePatterns.move(44, PUZZLE, 0), "support move 0 is skipped");
        assertEquals(-1, ArenaChallengePatterns.move(37, NOTES, 0), "Frisk has only support moves");
        // Mad Mew Mew (monster band) tags every hazard with the split-arena bit.
        var mew = ArenaPatterns.hazards(14, 0, 0, 40, 1, .25f, .5f, .75f, .5f);
        assertFalse(mew.isEmpty());
        assertTrue(mew.stream().allMatch(h -> (h.appearance() & 0x40000) != 0));
        assertEquals(ArenaChoreography.BEAT, ArenaChoreography.cycle(5, 0, 0));
        assertEquals(ArenaChoreography.WAVE, ArenaChoreography.cycle(48, 1, 0));
        assertEquals(26, ArenaChoreography.cycle(32, 0, 0), "tracking swords keep their own cycle");
        assertEquals(35, ArenaChoreography.cycle(12, 5, 0), "one soul of the finale");
        assertEquals(84, ArenaChoreography.cycle(52, 0, 0));
    }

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
    }

    @Test
    void splitHeartKeepsItsSecondHalf() {
        var split = SoulBattleMath.Heart.SPLIT_START;
        assertEquals(.75f, split.otherX());
        var single = new SoulBattleMath.Heart(.3f, .4f, .01f, 0, 1, 0, 0, 0, 0, -100);
        assertEquals(.7f, single.otherX(), 1e-6, "ten-argument hearts mirror across the centre");
        assertEquals(.4f, single.otherY());
        // Bits 1-8 move the left heart and 64-512 the right one; each stays in its own half.
        var moved = ArenaChoreography.step(14, 0, 0, 7, 30, split, 2 | 512);
        assertEquals(.25f + .016f, moved.x(), 1e-6);
        assertEquals(.75f, moved.otherX(), 1e-6);
        assertEquals(.75f + .016f, moved.otherY(), 1e-6);
        var hurt = SoulBattleMath.struck(moved);
        assertEquals(moved.otherY(), hurt.otherY());
        assertEquals(15, hurt.invulnerable());
        // A hazard tagged for the right heart hurts only where the right heart is.
        var atRight = new ArenaPatterns.Hazard(0, .75f, .75f, .03f, .03f, 0, 0, false, 0, 0, 0x40000 | 0x20000);
        var atLeft = new ArenaPatterns.Hazard(0, .25f, .75f, .03f, .03f, 0, 0, false, 0, 0, 0x40000 | 0x20000);
        assertTrue(ArenaPatterns.harmful(7, split, atRight));
        assertFalse(ArenaPatterns.harmful(7, split, atLeft));
        int[] keys = ArenaChoreography.splitKeys();
        assertEquals(25, keys.length);
        assertEquals(25, java.util.Arrays.stream(keys).distinct().count());
        assertTrue(java.util.Arrays.stream(keys).allMatch(k -> k >= 0 && k <= 1023 && (k & 48) == 0));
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
