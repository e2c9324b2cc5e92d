package host;

import com.quavano.undertalepowers.client.EntranceVisuals;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 10-12 and 19 (allies, teamwork, entrances, soul trials, training) and the start of every part, through the host. */
class AllyJobsTest {
    @TempDir
    Path world;

    private static String runAll(Host host, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }

    // Issue 6: the start registers every part, so these commands answer instead of failing as unknown.
    @Test
    void startRegistersEveryPart() {
        Host host = new Host(world).start();
        try {
            assertTrue(host.run("/nosuch").contains("Unknown command"));
            assertTrue(host.run("/pre status").contains("REWORK: "));
            assertTrue(host.run("/ally list").contains("Explicit allies: 0."));
            host.run("/yellow");
            assertTrue(host.run("menu").contains("menu YellowMenu"));
            host.run("/adventure");
            assertTrue(host.run("menu").contains("menu SoulboundMenu"));
            assertTrue(host.run("/timeline").contains("Craft a Soul Compass first"));
            assertTrue(host.run("/flee").contains("You are not in an NPC encounter."));
        } finally {
            host.stop();
        }
    }

    // Job 10: alliance between two players, friendly fire blocked, saved over a restart; team charge and the team attack.
    @Test
    void alliesBlockFriendlyFireAndChargeTeamAttack() {
        Host host = new Host(world).start();
        try {
            runAll(host, "join Alice", "tp -2 -63 0.5", "join Bob", "tp 4.5 -63 10.5", "as Dev");
            String byDev = "hurt 8 " + host.player("Dev").getId(), byAlice = "hurt 8 " + host.player("Alice").getId();
            assertTrue(host.run("/ally invite Alice").contains("[chat Alice] Dev invites you to an alliance."));
            host.run("as Alice");
            assertTrue(host.run("/ally accept Dev").contains("[chat Dev] Alliance accepted: Dev + Alice."));
            assertTrue(host.run("/ally list").contains(" • Dev ["));
            assertTrue(host.run(byDev).contains("hurt: false"));
            runAll(host, "as Dev", "/toriel", "/asgore Alice", "as Bob");
            assertTrue(host.run(byDev).contains("hurt: true"));
            for (int i = 0; i < 8; i++) runAll(host, "tick 21", byAlice, "respawn", "tp 4.5 -63 10.5", byDev);
            host.run("as Dev");
            assertTrue(host.run("/teamattack").contains("Team charge 72/100."));
            assertTrue(host.run("/teamattack Alice").contains("[chat Alice] Dev is ready for Twin Flame Court."));
            float before = host.player("Bob").getHealth();
            runAll(host, "as Alice", "/teamattack accept Dev", "tick 60");
            assertTrue(host.player("Bob").getHealth() < before);
            host.run("restart");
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
            runAll(host, "join Alice", "as Dev");
            assertTrue(host.run("/ally invite Dev").contains("Invitation unavailable."));
            assertTrue(host.run("/teamattack Alice").contains("Both players must accept an explicit /ally invitation first."));
            runAll(host, "/ally invite Alice", "tick 1201", "as Alice");
            assertTrue(host.run("/ally accept Dev").contains("No active invitation from that player."));
            runAll(host, "as Dev", "/ally invite Alice", "as Alice");
            assertFalse(host.run("/ally decline Dev").contains("[chat"));
            assertTrue(host.run("/ally decline Dev").contains("No invitation to decline."));
            runAll(host, "/ally invite Dev", "as Dev", "/ally accept Alice", "/chara", "/sans Alice");
            assertTrue(host.run("/ally invite Alice").contains("Invitation unavailable."));
            assertTrue(host.run("/teamattack Alice").contains("Supported pairs: Sans + Papyrus"));
            host.run("/papyrus");
            assertTrue(host.run("/teamattack Alice").contains("Sans unlocks teamwork with his abilities in his second life."));
            assertTrue(host.run("/ally remove Nobody").contains("That player is not your ally."));
            assertTrue(host.run("/ally remove Alice").contains("[chat Alice] Dev ended your alliance."));
        } finally {
            host.stop();
        }
    }

    // Job 11: /entrance and the arrival scene reach the client through EntrancePayload; use and attack cancel them.
    @Test
    void entrancesStartOnCommandAndArrivalAndCancel() {
        Host host = new Host(world).start();
        try {
            assertTrue(host.run("/entrance").contains("Unknown command"));
            runAll(host, "/toriel", "/entrance");
            long first = EntranceVisuals.serial("Dev");
            assertTrue(first > 0);
            assertTrue(host.run("/entrance").contains("[actionbar Dev] Your entrance is not ready yet."));
            host.run("use");
            assertEquals(0, EntranceVisuals.serial("Dev"));
            runAll(host, "/give Dev undertale_powers:soul_compass", "/underground", "tick 12");
            assertTrue(EntranceVisuals.serial("Dev") > first);
            String spawned = host.run("spawn minecraft:item_display");
            host.run("attack " + spawned.substring(spawned.indexOf('#') + 1, spawned.indexOf(' ', spawned.indexOf('#'))));
            assertEquals(0, EntranceVisuals.serial("Dev"));
        } finally {
            host.stop();
        }
    }

    // Job 12: a boss below two thirds of its health opens a soul trial (SoulBattlePayload); keys go back as SoulInputPayload.
    @Test
    void soulTrialOpensTakesKeysAndFlees() {
        Host host = new Host(world).start();
        try {
            runAll(host, "/chara", "/give Dev undertale_powers:soul_compass", "/underground", "/boss start toriel", "tick 70");
            String screen = "";
            for (int i = 0; i < 60 && !screen.contains("SoulBattleScreen"); i++) {
                int boss = host.player().level().getAllEntities().stream()
                        .filter(e -> e.getName().getString().equals("Toriel")).findFirst().orElseThrow().getId();
                runAll(host, "attack " + boss, "tick 21");
                screen = host.run("screen");
            }
            assertTrue(screen.contains("Toriel — BRAVERY"), screen);
            assertTrue(host.run("hurt 5").contains("hurt: false"));
            assertTrue(host.run("key 7").contains("taken"));
            assertTrue(host.run("key 99").contains("ignored"));
            runAll(host, "tick 4", "release 7");
            assertTrue(host.run("key 41").contains("You fled."));
            assertTrue(host.run("screen").contains("no screen open"));
            assertEquals(-8.5, host.player().getZ(), 0.01);
        } finally {
            host.stop();
        }
    }

    // Job 19: /practice runs a training course to mastery; /practice awaken spends an unused awakening.
    @Test
    void practiceCourseAndAwaken() {
        Host host = new Host(world).start();
        try {
            assertTrue(host.run("/practice").contains("Learn and select a character"));
            runAll(host, "/pre rework on", "/toriel", "/give Dev undertale_powers:soul_compass", "/underground");
            assertTrue(host.run("/practice").contains("Course: successfully use three different abilities"));
            assertTrue(host.run("/practice").contains("Finish or flee your current encounter first"));
            String out = runAll(host, "/torielfan", "tick 60", "/torielorbit", "tick 60", "/torielrain");
            for (int i = 0; i < 30 && !out.contains("mastered"); i++) out += host.run("tick 20");
            assertTrue(out.contains("Character mastered! +2 soul essence and a mastery point."), out);
            host.run("/practice");
            assertTrue(host.run("/practice awaken").contains("Your current form has no unused awakening."));
            runAll(host, "/flee", "/flowery", "/practice");
            assertTrue(host.run("/practice awaken").contains("RAINBOW FLOWERY"));
        } finally {
            host.run("/pre rework off"); // the combat mode is kept per player for the whole process
            host.stop();
        }
    }
}
