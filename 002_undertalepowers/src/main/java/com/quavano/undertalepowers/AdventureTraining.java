/*
 * Runs one training course per player on top of a training battle started through
 * AdventureBattles. start records a Course for the player's selected role. The cast, hit and
 * dodged events set its goals, and each calls check, which finishes the battle with success once
 * three distinct abilities, a hit on the training target and one dodge are all recorded. finish
 * removes the course and, on success, pays the once-per-role reward through
 * AdventureState.training. Courses live only in a static in-memory map, so clear drops every
 * course at once.
 */
package com.quavano.undertalepowers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class AdventureTraining {
    private static final class Course {
        /**
         * casts is a set, so repeating one ability counts only once toward the three required.
         */
        final int role; final Set<Integer> casts = new HashSet<>(); boolean hit; boolean dodged; int mistakes;
        Course(int r) { role = r; }
    }
    private static final Map<UUID, Course> COURSES = new HashMap<>();
    private AdventureTraining() {}

    static boolean start(ServerPlayer p) {
        int role = Teamwork.role(p); if (!AdventureCatalog.valid(role)) { p.sendSystemMessage(Component.literal("Learn and select a character before starting a training course.")); return false; }
        // The course is stored only after the battle starts, so a failed start leaves no course
        // behind.
        if (!AdventureBattles.start(p, role, true)) return false; COURSES.put(p.getUUID(), new Course(role));
        p.sendSystemMessage(Component.literal("Course: successfully use three different abilities, hit your echo, and dodge one complete warning pattern. Practice hits cannot damage you.")); return true;
    }
    /**
     * Casts are ignored if the player has switched to a different role than the one the course was
     * started with.
     */
    static void cast(ServerPlayer p, int ability) { Course c = COURSES.get(p.getUUID()); if (c == null || Teamwork.role(p) != c.role) return; c.casts.add(ability); status(p, c); check(p, c); }
    /**
     * Only hits on a training boss whose battle includes this player count.
     */
    static void hit(ServerPlayer p, AdventureBossEntity target) { Course c = COURSES.get(p.getUUID()); if (c == null || !target.training() || !AdventureBattles.participant(target, p)) return; c.hit = true; check(p, c); }
    /**
     * Each mistake is also reported to the player's battle through wasHit, and the true argument
     * sends the message as an overlay rather than to chat.
     */
    static void mistake(ServerPlayer p) { Course c = COURSES.get(p.getUUID()); if (c == null) return; c.mistakes++; AdventureBattles.Battle b = AdventureBattles.of(p); if (b != null) b.wasHit(p); p.sendSystemMessage(Component.literal("Practice contact — try the gap, jump or counter. Your health was protected."), true); }
    static void dodged(ServerPlayer p) { Course c = COURSES.get(p.getUUID()); if (c == null) return; c.dodged = true; status(p, c); check(p, c); }
    private static void status(ServerPlayer p, Course c) { p.sendSystemMessage(Component.literal("TRAINING | skills " + Math.min(3, c.casts.size()) + "/3 | impact " + (c.hit ? "✓" : "—") + " | dodge " + (c.dodged ? "✓" : "—")), true); }
    private static void check(ServerPlayer p, Course c) { if (c.casts.size() >= 3 && c.hit && c.dodged) { AdventureBattles.Battle b = AdventureBattles.of(p); if (b != null) AdventureBattles.finish(b.boss, true); } }
    /**
     * The course is removed first, so a second finish for the same player finds nothing and does
     * nothing.
     */
    static void finish(ServerPlayer p, boolean success) {
        Course c = COURSES.remove(p.getUUID()); if (c == null) return;
        if (success) { boolean fresh = AdventureState.get(p.level().getServer()).training(p.getUUID(), c.role); p.sendSystemMessage(Component.literal(fresh ? "Character mastered! +2 soul essence and a mastery point." : "Course complete. This character's mastery reward was already collected.")); }
    }
    static boolean awaken(ServerPlayer p) {
        // Awakening is only allowed inside a training battle and for a player with a role entry.
        AdventureBattles.Battle b = AdventureBattles.of(p); if (b == null || !b.training) return false; RoleState.Entry e = RoleState.get(p.level().getServer()).entry(p.getUUID());
        if (e == null) return false;
        // Each listed role can awaken only while its form or life counter is 0; any other role
        // never can.
        boolean can = switch (e.role()) { case 2 -> e.sansLife() == 0; case 3 -> e.floweryForm() == 0; case 5 -> e.undyneForm() == 0; case 11 -> e.asrielForm() == 0; case 9 -> e.mettatonForm() == 0; default -> false; };
        if (!can) { p.sendSystemMessage(Component.literal("Your current form has no unused awakening.")); return false; }
        // damageCooldownTime is reset so the damage cooldown cannot absorb the hit. Damage of 100
        // times max health makes this always lethal.
        p.damageCooldownTime = 0; p.hurtServer(p.level(), p.level().damageSources().genericKill(), p.getMaxHealth() * 100.0f); return true;
    }
    static void clear() { COURSES.clear(); }
}
