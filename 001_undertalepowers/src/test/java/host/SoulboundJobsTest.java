/*
 * Plays the SAVE & RESET campaign, Soulbound worlds, companions, parties and the Battle Maker
 * through a Host, and checks CampaignRules and BattleDesign directly. Tests that need earlier
 * progress write JSON save files into the temporary world before start(), with each DEV token
 * replaced by Dev's quoted UUID. expect runs a list of lines and fails with the full output when
 * the text is missing. Most expect calls check only text produced near the end of their list, so
 * the earlier lines serve as setup for the same call.
 */
package host;

import com.quavano.undertalepowers.BattleDesign;
import com.quavano.undertalepowers.CampaignRules;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The SAVE & RESET campaign, Soulbound worlds, companions, party battles and the Battle Maker, through the host. */
class SoulboundJobsTest {
    /**
     * The quotes are part of the constant, so DEV can replace a bare token both as a JSON object
     * key and as a value.
     */
    private static final String DEV = "\"380df991-f603-344c-a090-369bad2a924a\"";
    @TempDir
    Path world;

    private static void expect(Host h, String text, String... lines) {
        String out = h.run(lines);
        // The supplier builds the long message only when the assertion fails.
        assertTrue(out.contains(text), () -> text + " missing in:\n" + out);
    }

    // A saved world to start from.
    private void save(String file, String json) throws IOException {
        // The directory is created if it is missing, and every DEV token, keys and values alike,
        // becomes the quoted UUID; this must run before Host.start for the host to load it.
        Path f = world.resolve("data/undertale_powers/" + file + ".json");
        Files.createDirectories(f.getParent());
        Files.writeString(f, json.replace("DEV", DEV));
    }

    @Test
    void campaignCluesEncounterMercyAndSave() {
        Host h = new Host(world).start();
        try {
            expect(h, "Craft a Soul Compass first", "/timeline");
            expect(h, "A SAVE star has shattered", "/give Dev undertale_powers:soul_compass", "slot 8", "/timeline");
            // Each of the three memory stations is a teleport followed by a use on the block two
            // blocks ahead, with /timeline shift between stations.
            expect(h, "Memory puzzle restored.", "tp 4084.5 54 20.5", "useon block 4084 54 18", "/timeline shift",
                    "tp 4352.5 54 20.5", "useon block 4352 54 18", "/timeline shift", "tp 4620.5 54 20.5", "useon block 4620 54 18");
            expect(h, "The Snowstorm Sentinel — recover", "tp 4608.5 54 -20.5", "useon block 4608 54 -25");
            // Before any memory is recovered, /mercy reports zero of each requirement.
            expect(h, "MERCY — memories 0/3, clean patterns 0/2", "/mercy");
            // The three memories open in turn; the lanes reach the start point at tick 95.
            expect(h, "Memory recovered 3/3", "tick 90", "tp 4622.5 54 -10.5", "tick 10", "useon block 4626 54 -10", "tick 45",
                    "tp 4594.5 54 -10.5", "useon block 4590 54 -10", "tick 80", "tp 4608.5 54 17.5", "useon block 4608 54 21");
            // The 160 ticks let the clean patterns finish, so this /mercy spares the Sentinel.
            expect(h, "SPARED The Snowstorm Sentinel", "tick 160", "/mercy");
            expect(h, "Complete the finale", "/reset");
            // After leaving and restarting, the journal must show the next zone open and no longer
            // the shattered star.
            String out = h.run("/timeline leave", "restart", "slot 8", "/timeline", "/timeline journal", "menu");
            assertTrue(out.contains("The Echo Chamber — OPEN") && !out.contains("SAVE star"), out);
        } finally {
            h.stop();
        }
    }

    @Test
    void finaleUnlocksResetAndConfirmStartsNewCycle() throws IOException {
        // A saved state deep in the campaign, with all six choices filled, so the finale can be
        // reached.
        save("save_reset_campaign", "{DEV:{\"checkpoint\":7,\"puzzles\":63,\"choices\":[1,2,1,1,1,1],\"endings\":2}}");
        Host h = new Host(world).start();
        try {
            expect(h, "Fractured Resolve", "/give Dev undertale_powers:soul_compass", "slot 8", "/timeline",
                    "tp 4084.5 54 1364.5", "useon block 4084 54 1362");
            expect(h, "Type /reset confirm within ten seconds", "/reset");
            // 201 ticks is just past the ten-second window at 20 ticks per second, so the late
            // confirm must not reset.
            assertFalse(h.run("tick 201", "/reset confirm").contains("RESET •"));
            expect(h, "RESET • cycle 2.", "/reset", "/reset confirm");
            // The message shows cycle 2 while the file stores 1, one less than the shown number.
            h.save();
            assertTrue(Files.readString(world.resolve("data/undertale_powers/save_reset_campaign.json")).contains("\"cycle\":1"));
        } finally {
            h.stop();
        }
    }

    @Test
    void soulboundWorldFromSeedToPuzzlesAndExit() {
        Host h = new Host(world).start();
        try {
            expect(h, "Craft a Castle Town Deed", "/adventure town");
            expect(h, "A Dark Fountain is forming", "/give Dev undertale_powers:dark_fountain_seed 2", "slot 0", "useon block 0 -65 0");
            // Sixty ticks let the fountain form before the worlds menu lists it and click 0 enters
            // it.
            expect(h, "The Folded Library — /adventure leave", "tick 60", "/soulbound worlds", "click 0");
            // Pressing the two blocks in this order is expected to restart the melody, while the
            // longer sequence below solves it.
            expect(h, "The melody resets.", "slot 5", "tp 0.5 64 30.5", "useon block 2 65 28", "useon block -2 65 28");
            expect(h, "PUZZLE SOLVED — 3/3.", "useon block 2 65 28", "useon block 2 65 28", "useon block -2 65 28",
                    "useon block 2 65 28", "tp 28.5 64 30.5", "useon block 26 65 28", "tp 30.5 64 50.5", "tick 5",
                    "tp 34.5 64 54.5", "tick 5", "tp 26.5 64 58.5", "tick 5", "tp 26.5 64 62.5", "tick 5");
            expect(h, "echo_shard x2", "tp 5.5 64 61.5", "useon block 7 64 63", "inv");
            // The block used after taking 5 damage is expected to restore health to full.
            expect(h, "health 20.0/20.0", "tp -28.5 64 58.5", "hurt 5", "useon block -28 64 56", "player");
            // Using the exit block returns Dev to the overworld.
            expect(h, "Dev in minecraft:overworld", "tp 0.5 64 -1.5", "useon block 0 64 -4", "player");
        } finally {
            h.stop();
        }
    }

    // A solved, built Dark World (id 0) and a Castle Town (id 1); Papyrus and Toriel spared in the Underground.
    private void soulboundSave(String player) throws IOException {
        save("adventure", "{DEV:{\"spared\":[6,7]}}");
        // w is the prefix shared by both world entries; each entry is closed by appending its id
        // and either solved or town. The player string is spliced before "town":1, so it must be
        // empty or end with a comma, as the callers' values do. "next":2 follows ids 0 and 1.
        String w = "{\"owner\":DEV,\"dimension\":\"minecraft:overworld\",\"origin\":0,\"theme\":0,\"seed\":5,\"built\":true,";
        save("soulbound", "{\"players\":{DEV:{" + player + "\"town\":1}},\"next\":2,\"worlds\":{\"0\":" + w
                + "\"id\":0,\"solved\":7},\"1\":" + w + "\"id\":1,\"town\":true}}}");
    }

    @Test
    void companionRecruitFollowHomeAndJob() throws IOException {
        soulboundSave("");
        Host h = new Host(world).start();
        try {
            // The action is refused before recruiting, and the food given next pays for
            // recruiting.
            expect(h, "Recruit this character first", "/adventure companions", "click 3", "click 14");
            expect(h, "Toriel joins your roster!", "/give Dev minecraft:bread 3", "/give Dev minecraft:cookie 3", "click 12");
            // Twenty ticks after the follow order, Toriel is expected among the entities.
            expect(h, "\"Toriel\" at", "click 14", "tick 20", "entities");
            expect(h, "This job needs nearby", "/adventure town", "tp 530.5 64 20.5", "/adventure companions", "click 3", "click 16");
            // The job is registered only once the furnaces, hay and crafting table are placed near
            // the town point.
            expect(h, "Toriel's Bakery registered.", "/fill 532 64 22 533 64 22 minecraft:furnace",
                    "/fill 526 64 16 528 64 16 minecraft:hay_block", "/fill 529 64 16 529 64 16 minecraft:crafting_table",
                    "/adventure companions", "click 3", "click 16");
            expect(h, "Bring three wheat and one sugar", "click 28");
            expect(h, "Town job complete", "/give Dev minecraft:wheat 3", "/give Dev minecraft:sugar", "click 28");
            // 265 ticks let the job run before the reward is collected.
            expect(h, "reward has been collected", "tick 265", "/adventure companions", "click 3", "click 28");
        } finally {
            h.stop();
        }
    }

    @Test
    void partyInviteJoinAndGuardianBattleInputs() throws IOException {
        soulboundSave("\"recruited\":[6],\"following\":[6],");
        Host h = new Host(world).start();
        try {
            // A party invite is not sent before the two players are allies.
            assertFalse(h.run("join Alex", "as Dev", "/adventure party invite Alex").contains("invitation sent"));
            h.run("/ally invite Alex", "as Alex", "/ally accept Dev", "as Dev", "/soulbound party invite Alex", "as Alex");
            expect(h, "Party: 2/4", "/adventure party join Dev", "/adventure party", "menu");
            expect(h, "The Bookbinder", "click 42", "as Dev", "/chara", "/give Dev undertale_powers:dark_candy",
                    "/adventure worlds", "click 0", "slot 5", "tp -28.5 64 26.5", "useon block -28 64 31", "screen");
            expect(h, "MERCY 25%", "key 50", "tick 2", "screen");
            // After the 243-tick wait, this key press is expected to use up the dark candy.
            assertFalse(h.run("tick 243", "key 55", "tick 2", "inv").contains("dark_candy"));
            expect(h, "MERCY 25%", "tick 243", "key 56", "tick 2", "screen");
            // The escape key leaves the battle, so no screen stays open.
            expect(h, "no screen open", "key 256", "tick 2", "screen");
        } finally {
            h.stop();
        }
    }

    @Test
    void battleMakerSaveShareImportTestDelete() {
        Host h = new Host(world).start();
        try {
            expect(h, "Craft and carry a Battle Quill", "/battlemaker");
            expect(h, "Saved privately", "/give Dev undertale_powers:battle_quill", "/battlemaker", "press SAVE", "tick 6", "screen");
            expect(h, "Share code copied.", "press SHARE", "tick 6", "screen");
            expect(h, "Imported into your private designs.", "key 295", "tick 6", "screen");
            expect(h, "Battle share code: ", "/battlemaker share My First Pattern");
            // The test run lasts 250 ticks before PATTERN COMPLETE shows.
            expect(h, "PATTERN COMPLETE", "press TEST", "tick 250", "screen");
            // After the restart, the design still appears in the adventure menu.
            expect(h, "My First Pattern", "tick 45", "restart", "/adventure", "click 30", "menu");
            expect(h, "Deleted your design.", "/battlemaker", "press DELETE", "tick 6", "screen");
            assertFalse(h.run("/adventure", "click 30", "menu").contains("My First Pattern"));
            // A second delete finds nothing to remove.
            expect(h, "Design not found.", "/battlemaker", "press DELETE", "tick 6", "screen");
        } finally {
            h.stop();
        }
    }

    @Test
    void campaignAndDesignRules() {
        List<Integer> none = CampaignRules.NO_CHOICES, first = List.of(1, 0, 0, 0, 0, 0);
        // Zone 0 is open with no choices, zone 1 opens after the first choice, and zone 2 stays
        // closed.
        assertTrue(CampaignRules.zoneUnlocked(none, 0) && CampaignRules.zoneUnlocked(first, 1));
        assertFalse(CampaignRules.zoneUnlocked(none, 1) || CampaignRules.zoneUnlocked(first, 2));
        assertEquals(CampaignRules.Ending.TETHERED_DAWN, CampaignRules.ending(List.of(1, 1, 1, 1, 1, 1)));
        // An ending is only defined once all choices are made; a partial list throws.
        assertThrows(IllegalStateException.class, () -> CampaignRules.ending(first));
        // A soul value of 9 is rejected while parsing.
        assertThrows(IllegalArgumentException.class, () -> BattleDesign.parse("{\"name\":\"x\",\"soul\":9,\"duration\":240,\"cues\":[]}"));
    }
}
