/*
 * Drives a running Host through text commands and checks each reply. It covers journal pages and
 * reward items, a boss spared by mercy, the Underground's SAVE, lamp puzzle, sealed cavern and
 * respawn point, Hometown and Dark World travel with puzzles, resident dialogue, and party joins
 * with duplicate rewards. Each test starts a Host on a fresh temporary world and stops it in
 * finally. Commands run as the player last named with "as". The boss helper turns a boss name into
 * the entity id that later "useon entity" commands need.
 */
package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Soul Journal, boss encounters, Underground, Hometown and resident dialogue, through the host. */
class AdventureJobsTest {
    @TempDir
    Path world;

    /**
     * Scans the "entities" listing for "#<id> undertale_powers:adventure_boss "<name>"" and
     * returns only the id digits. The test fails at once when no such line exists.
     */
    static String boss(Host host, String name) {
        Matcher m = Pattern.compile("#(\\d+) undertale_powers:adventure_boss \"" + name + "\"").matcher(host.run("entities"));
        assertTrue(m.find(), "no boss " + name);
        return m.group(1);
    }

    @Test
    void journalPagesAndItems() {
        Host host = new Host(world).start();
        try {
            // No compass has been given yet, so /journal answers with the compass hint. The
            // compass comes in the next run before /journal is opened again.
            assertTrue(host.run("/journal").contains("Craft a Soul Compass first"));
            host.run("/give Dev undertale_powers:soul_compass", "/give Dev undertale_powers:mercy_seal",
                    "/give Dev undertale_powers:papyrus_transformation_soul", "/journal");
            // Each "click N" presses menu slot N. The following "menu" dump must then show the
            // expected entry, LOCKED or MISSING.
            assertTrue(host.run("menu").contains("\"Chara — LOCKED\""));
            assertTrue(host.run("click 50", "menu").contains("\"Frisk — LOCKED\""));
            assertTrue(host.run("click 43", "menu").contains("\"PATIENCE — MISSING\""));
            // "slot N" selects a hotbar slot and "use" uses its item. Slot 1 grants 3 essence,
            // which the journal later shows as "Essence: 3".
            assertTrue(host.run("slot 1", "use").contains("Collected 3 soul essence."));
            assertTrue(host.run("slot 2", "use").contains("Form learned permanently: Papyrus."));
            assertTrue(host.run("/journal", "click 41", "menu").contains("\"Essence: 3\""));
            // Three essence and no mastery points fall short of the stated cost, so the click is
            // refused.
            assertTrue(host.run("click 12").contains("Earn three mastery points and eight soul essence first."));
            assertTrue(host.run("/journal", "click 5").contains("Choose learned forms at a SAVE shrine"));
            // A second player gets the same hint. The reply shows it as chat addressed to Bob.
            assertTrue(host.run("join Bob", "/journal").contains("[chat Bob] Craft a Soul Compass first"));
            // A reward used on a block or a player counts once, though the item use follows.
            host.run("as Dev", "/give Dev undertale_powers:soul_essence 3", "slot 6", "useon block 0 -64 0",
                    "useon entity " + host.player("Bob").getId());
            // Three essence, less one for the block use and one for the entity use, leaves x1. If
            // the following item use also counted, fewer would remain.
            assertTrue(host.run("inv").contains("soul_essence x1"));
        } finally {
            host.stop();
        }
    }

    @Test
    void bossSparedGivesRewards() {
        Host host = new Host(world).start();
        try {
            assertTrue(host.run("/flee").contains("You are not in an NPC encounter."));
            // /pre rework on puts Dev in legacy combat. The finally block switches it back.
            host.run("/chara", "/pre rework on", "/give Dev undertale_powers:soul_compass", "/give Dev undertale_powers:mercy_seal");
            // /boss start refuses outside the Underground, so /underground must come first.
            assertTrue(host.run("/boss start toriel").contains("Use a Soul Compass to reach the Underground first."));
            host.run("/underground");
            assertTrue(host.run("/boss start toriel").contains("Encounter: Toriel."));
            // Reward use is refused while the Toriel encounter runs.
            assertTrue(host.run("slot 4", "use").contains("Use rewards after the encounter and combat have ended."));
            String id = boss(host, "Toriel");
            // Using slot 5 on the boss's entity id reports mercy progress 0 of 3.
            assertTrue(host.run("slot 5", "useon entity " + id).contains("MERCY 0/3"));
            // After 590 ticks /mercy spares Toriel. The inventory must then hold both the
            // transformation soul and a cyan human soul.
            assertTrue(host.run("tick 590", "/mercy").contains("SPARED Toriel — Transformation soul obtained."));
            String inv = host.run("inv");
            assertTrue(inv.contains("toriel_transformation_soul") && inv.contains("human_soul_cyan"), inv);
            assertTrue(host.run("/bossrush").contains("Complete at least three different bosses"));
            // After 80 more ticks the player stands at 4.5 54.0 -8.5, the same point the
            // Underground test respawns at.
            assertTrue(host.run("tick 80", "player").contains("at 4.5 54.0 -8.5"));
        } finally {
            host.run("/pre rework off"); // the combat mode is kept per process, not per world
            host.stop();
        }
    }

    @Test
    void undergroundSaveLampsAltarsAndGating() {
        Host host = new Host(world).start();
        try {
            host.run("/give Dev undertale_powers:soul_compass");
            assertTrue(host.run("/underground").contains("Ruins — explore the north passage"));
            assertTrue(host.run("/save").contains("Progress saved. Mercy route."));
            host.run("slot 1");
            // One use on the lamp at -12 54 -20 dims the lamps. The three uses that follow, ending
            // on that same lamp, solve the puzzle.
            assertTrue(host.run("useon block -12 54 -20").contains("The lamps dim."));
            assertTrue(host.run("useon block -16 54 -20", "useon block -8 55 -20", "useon block -12 54 -20")
                    .contains("Lamp puzzle solved! +3 soul essence."));
            assertTrue(host.run("useon block 0 54 -12", "menu").contains("menu AdventureMenu"));
            // Walking to x 520 and waiting 20 ticks reports the cavern as sealed.
            assertTrue(host.run("tp 520 54 0", "tick 20").contains("That cavern is sealed."));
            // Death and respawn return the player to the underground dimension at 4.5 54.0 -8.5.
            assertTrue(host.run("hurt 100", "respawn", "tick 2", "player").contains("undertale_powers:underground at 4.5 54.0 -8.5"));
            assertTrue(host.run("useon block -18 54 12").contains("Encounter: Toriel."));
        } finally {
            host.stop();
        }
    }

    @Test
    void hometownDoorwaysEchoAndPuzzles() throws Exception {
        Files.createDirectories(world.resolve("data/undertale_powers"));
        // Writes adventure.json before the host starts, so the world loads with a stored spared
        // list for one player id.
        Files.writeString(world.resolve("data/undertale_powers/adventure.json"),
                "{\"380df991-f603-344c-a090-369bad2a924a\":{\"spared\":[6,7,26,28,31,32]}}");
        Host host = new Host(world).start();
        try {
            host.run("/give Dev undertale_powers:soul_compass");
            assertTrue(host.run("/hometown").contains("Hometown — the school closet"));
            // Standing at -29.5 54 -34.5 for 20 ticks carries the player on to the Dark Castle.
            assertTrue(host.run("tick 70", "tp -29.5 54 -34.5", "tick 20").contains("Dark Castle — explore"));
            assertTrue(host.run("/darkworld", "click 13").contains("Hometown — the school closet"));
            assertTrue(host.run("/puzzles", "click 2", "slot 1", "useon block 501 55 -58").contains("Echo: east... east... north... east..."));
            assertTrue(host.run("/puzzles", "click 0", "tp 0 54 -100", "useon block -5 54 -98").contains("Faded Leaf Path: Enter at the golden flower."));
            // Nine steps make a staircase from -1.5 -109.5 to 2.5 -113.5, alternating one block in
            // z and one in x. Each step's reply is appended to path, so the solve message counts
            // whichever step it arrives on.
            String path = "";
            for (String at : new String[]{"-1.5 -109.5", "-1.5 -110.5", "-0.5 -110.5", "-0.5 -111.5", "0.5 -111.5",
                    "0.5 -112.5", "1.5 -112.5", "1.5 -113.5", "2.5 -113.5"}) {
                path += host.run("tp " + at.split(" ")[0] + " 54 " + at.split(" ")[1], "tick 2");
            }
            assertTrue(path.contains("Puzzle solved! +3 soul essence."), path);
            assertTrue(host.run("/puzzles", "menu").contains("\"Ruins — PUZZLE SOLVED\""));
            // The Forgotten Forge's return portal opening is clear to walk through.
            assertTrue(host.run("/darkworld", "click 23").contains("Forgotten Forge — explore"));
            // Every block from 2559 54 -173 to 2561 55 -173, three wide and two high, must be air.
            for (BlockPos at : BlockPos.betweenClosed(new BlockPos(2559, 54, -173), new BlockPos(2561, 55, -173)))
                assertTrue(host.player().level().getBlockState(at).isAir(), at.toString());
        } finally {
            host.stop();
        }
    }

    @Test
    void residentDialogueChoices() {
        Host host = new Host(world).start();
        try {
            host.run("/give Dev undertale_powers:soul_compass", "/underground", "tick 20");
            // /talk with no resident nearby opens no screen.
            assertEquals("no screen open", host.run("/talk", "screen").strip());
            host.run("tp -10 54 -58", "/talk", "key 32");
            assertTrue(host.run("screen").contains("Come inside."));
            assertTrue(host.run("key 50", "key 32", "screen").contains("Follow the leaves"));
            // "press" names a dialogue button by its label. Choosing the task shows resident
            // progress 1 of 2.
            assertTrue(host.run("press 3  Neighbourhood task", "key 32", "screen").contains("residents 1/2"));
            assertTrue(host.run("press 4  Goodbye", "screen").contains("no screen open"));
        } finally {
            host.stop();
        }
    }

    @Test
    void partyJoinDuplicatesAndMedal() throws Exception {
        Files.createDirectories(world.resolve("data/undertale_powers"));
        // Seeds a saved spared list before the host starts.
        Files.writeString(world.resolve("data/undertale_powers/adventure.json"),
                "{\"380df991-f603-344c-a090-369bad2a924a\":{\"spared\":[7,8,9]}}");
        Host host = new Host(world).start();
        try {
            host.run("/give Dev undertale_powers:soul_compass", "join Bob", "as Dev", "/give Bob undertale_powers:soul_compass");
            // "hurt N id" hurts the current player, with that id as the attacker. Dev, just hit by
            // Bob, is refused travel.
            assertTrue(host.run("hurt 2 " + host.player("Bob").getId(), "/underground").contains("leave combat before travelling"));
            // After 201 ticks Dev's travel goes through. Dev then starts Toriel and control passes
            // to Bob.
            host.run("tick 201", "/underground", "/boss start toriel", "as Bob");
            assertTrue(host.run("/boss join Dev").contains("Join needs an accepted ally"));
            host.run("as Dev", "/ally invite Bob", "as Bob", "/ally accept Dev", "/underground");
            // Once allied and in the Underground, Bob's join lists Toriel at 0.5 54.0 640.5 with
            // full 224 health.
            assertTrue(host.run("/boss join Dev", "entities").contains("\"Toriel\" at 0.5 54.0 640.5 health 224.0/224.0"));
            host.run("as Dev", "/flee", "as Bob");
            // After Dev flees, Bob has no boss to spare.
            assertTrue(host.run("/mercy").contains("No active boss to spare."));
            // Boss Rush does not take over an ally's fight in its first arena.
            host.run("/boss start toriel", "as Dev");
            assertTrue(host.run("/bossrush").contains("That arena is occupied."));
            host.run("as Bob", "/flee");
            host.run("as Dev", "/give Dev undertale_powers:human_soul_blue 2", "/give Dev undertale_powers:rush_medal",
                    "/give Dev undertale_powers:sans_transformation_soul 2", "slot 1", "use");
            // The second use of the same fragment is a duplicate and becomes essence.
            assertTrue(host.run("use").contains("Duplicate fragment converted into essence."));
            assertTrue(host.run("slot 2", "use").contains("Collected 6 soul essence."));
            // Slot 4 holds two copies of the Sans soul. Sneaking while using it converts the
            // duplicate into two essence.
            assertTrue(host.run("slot 3", "use", "slot 4", "sneak on", "use").contains("Duplicate soul converted into two essence."));
            // The journal's click 41 then click 12 shows the Golden SAVE Cape as worn.
            assertTrue(host.run("sneak off", "/journal", "click 41", "click 12", "menu").contains("\"Golden SAVE Cape — WORN\""));
        } finally {
            host.stop();
        }
    }
}
