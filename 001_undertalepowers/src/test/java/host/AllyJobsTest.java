/*
 * Exercises alliances, team attacks, entrances and training courses through the Host. Commands act
 * as the player last named with "as". "hurt N id" damages the current player with that id as the
 * attacker and reports whether the damage landed. Alliances are checked against friendly fire,
 * expiry and restart. Entrances are traced through EntranceVisuals.serial: it is positive while an
 * entrance plays and 0 once cancelled. Courses are polled in 20-tick steps until the mastery
 * message appears.
 */
package host;

import com.quavano.undertalepowers.client.EntranceVisuals;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Allies, teamwork, entrances and training courses, through the host. */
class AllyJobsTest {
    @TempDir
    Path world;

    // Alliance between two players, friendly fire blocked, saved over a restart; team charge and the team attack.
    @Test
    void alliesBlockFriendlyFireAndChargeTeamAttack() {
        Host host = new Host(world).start();
        try {
            host.run("join Alice", "tp -2 -63 0.5", "join Bob", "tp 4.5 -63 10.5", "as Dev");
            String byDev = "hurt 8 " + host.player("Dev").getId(), byAlice = "hurt 8 " + host.player("Alice").getId();
            assertTrue(host.run("/ally invite Alice").contains("[chat Alice] Dev invites you to an alliance."));
            host.run("as Alice");
            assertTrue(host.run("/ally accept Dev").contains("[chat Dev] Alliance accepted: Dev + Alice."));
            assertTrue(host.run("/ally list").contains(" • Dev ["));
            // Alice, now allied, takes no damage from Dev. Bob, outside the alliance, does.
            assertTrue(host.run(byDev).contains("hurt: false"));
            // Dev becomes Toriel and makes Alice Asgore, the pair later offered Twin Flame Court.
            host.run("as Dev", "/toriel", "/asgore Alice", "as Bob");
            assertTrue(host.run(byDev).contains("hurt: true"));
            // Each round waits 21 ticks, has Alice hit Bob, respawns him, puts him back, and has
            // Dev hit him. Eight rounds leave the team charge at 72 of 100.
            for (int i = 0; i < 8; i++) host.run("tick 21", byAlice, "respawn", "tp 4.5 -63 10.5", byDev);
            host.run("as Dev");
            assertTrue(host.run("/teamattack").contains("Team charge 72/100."));
            assertTrue(host.run("/teamattack Alice").contains("[chat Alice] Dev is ready for Twin Flame Court."));
            float before = host.player("Bob").getHealth();
            // Once Alice accepts, 60 ticks of the team attack must lower Bob's health.
            host.run("as Alice", "/teamattack accept Dev", "tick 60");
            assertTrue(host.player("Bob").getHealth() < before);
            host.run("restart");
            // The alliance was read back after the restart, so it was stored with the world.
            assertTrue(host.run("/ally list").contains("Explicit allies: 1."));
        } finally {
            host.stop();
        }
    }

    // Rules of /ally and /teamattack: refusals, expiry and decline.
    @Test
    void allianceAndTeamworkRefusals() {
        Host host = new Host(world).start();
        try {
            host.run("join Alice", "as Dev");
            // A player cannot invite themself.
            assertTrue(host.run("/ally invite Dev").contains("Invitation unavailable."));
            assertTrue(host.run("/teamattack Alice").contains("Both players must accept an explicit /ally invitation first."));
            // After 1201 ticks the invitation has lapsed, so accepting finds none.
            host.run("/ally invite Alice", "tick 1201", "as Alice");
            assertTrue(host.run("/ally accept Dev").contains("No active invitation from that player."));
            host.run("as Dev", "/ally invite Alice", "as Alice");
            // A decline sends no chat to the inviter. A second decline has nothing left to
            // decline.
            assertFalse(host.run("/ally decline Dev").contains("[chat"));
            assertTrue(host.run("/ally decline Dev").contains("No invitation to decline."));
            // Alice invites and Dev accepts. Dev then turns Chara and makes Alice Sans.
            host.run("/ally invite Dev", "as Dev", "/ally accept Alice", "/chara", "/sans Alice");
            // Inviting a player who is already an ally is also unavailable.
            assertTrue(host.run("/ally invite Alice").contains("Invitation unavailable."));
            // Chara with Sans is no supported pair. Papyrus with Sans is supported, but is refused
            // until Sans's second life.
            assertTrue(host.run("/teamattack Alice").contains("Supported pairs: Sans + Papyrus"));
            host.run("/papyrus");
            assertTrue(host.run("/teamattack Alice").contains("Sans unlocks teamwork with his abilities in his second life."));
            assertTrue(host.run("/ally remove Nobody").contains("That player is not your ally."));
            assertTrue(host.run("/ally remove Alice").contains("[chat Alice] Dev ended your alliance."));
        } finally {
            host.stop();
        }
    }

    // /entrance and the arrival scene reach the client through EntrancePayload; use and attack cancel them.
    @Test
    void entrancesStartOnCommandAndArrivalAndCancel() {
        Host host = new Host(world).start();
        try {
            // With no form selected, /entrance is an unknown command.
            assertTrue(host.run("/entrance").contains("Unknown command"));
            host.run("/toriel", "/entrance");
            long first = EntranceVisuals.serial("Dev");
            assertTrue(first > 0);
            // While the first entrance plays, another is refused.
            assertTrue(host.run("/entrance").contains("[actionbar Dev] Your entrance is not ready yet."));
            // Using an item cancels the entrance and resets the serial to 0.
            host.run("use");
            assertEquals(0, EntranceVisuals.serial("Dev"));
            host.run("/give Dev undertale_powers:soul_compass", "/underground", "tick 12");
            // Arriving in the Underground starts a new entrance with a higher serial.
            assertTrue(EntranceVisuals.serial("Dev") > first);
            String spawned = host.run("spawn minecraft:item_display");
            // Cuts the entity id from the spawn reply, between '#' and the next space, and attacks
            // that entity to cancel the entrance.
            host.run("attack " + spawned.substring(spawned.indexOf('#') + 1, spawned.indexOf(' ', spawned.indexOf('#'))));
            assertEquals(0, EntranceVisuals.serial("Dev"));
        } finally {
            host.stop();
        }
    }

    // /practice runs a training course to mastery; /practice awaken spends an unused awakening.
    @Test
    void practiceCourseAndAwaken() {
        Host host = new Host(world).start();
        try {
            assertTrue(host.run("/practice").contains("Learn and select a character"));
            host.run("/pre rework on", "/toriel", "/give Dev undertale_powers:soul_compass", "/underground");
            assertTrue(host.run("/practice").contains("Course: successfully use three different abilities"));
            // A running course counts as an encounter, so a second /practice is refused.
            assertTrue(host.run("/practice").contains("Finish or flee your current encounter first"));
            String out = host.run("/torielfan", "tick 60", "/torielorbit", "tick 60", "/torielrain");
            // Polls at most 30 times, 20 ticks each, until the mastery message appears.
            for (int i = 0; i < 30 && !out.contains("mastered"); i++) out += host.run("tick 20");
            assertTrue(out.contains("Character mastered! +2 soul essence and a mastery point."), out);
            host.run("/practice");
            // After mastery the form has no awakening left to spend. Flowery does, and reports its
            // rainbow form.
            assertTrue(host.run("/practice awaken").contains("Your current form has no unused awakening."));
            host.run("/flee", "/flowery", "/practice");
            assertTrue(host.run("/practice awaken").contains("RAINBOW FLOWERY"));
        } finally {
            host.run("/pre rework off"); // the combat mode is kept per player for the whole process
            host.stop();
        }
    }

    // Sans's abilities and Chara's souls count toward a course.
    @Test
    void practiceCountsSansAndCharaCasts() {
        Host host = new Host(world).start();
        try {
            host.run("/pre rework on", "/chara", "/give Dev undertale_powers:soul_compass", "/underground", "/practice");
            // Three different Chara souls fill the course's three skills.
            assertTrue(host.run("/charablue", "tick 15", "/charapurple", "tick 25", "/charared").contains("skills 3/3"));
            host.run("/flee", "/sans", "hurt 30", "/practice");
            // For Sans, three different abilities also reach 3 of 3.
            String out = host.run("/bones", "tick 40", "/gaster", "tick 60", "/bonewall");
            assertTrue(out.contains("skills 3/3"), out);
            for (int i = 0; i < 30 && !out.contains("mastered"); i++) out += host.run("tick 20");
            assertTrue(out.contains("Character mastered! +2 soul essence and a mastery point."), out);
        } finally {
            host.run("/pre rework off");
            host.stop();
        }
    }
}
