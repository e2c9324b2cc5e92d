/*
 * Drives the mod through a Host started on a fresh temporary world, sending it text commands and
 * checking the text it returns, along with inventory, menu and entity state. The tests follow a
 * Royal Outpost hunt from its clue to a trophy in a fixed item frame, the Castle Town jobs,
 * Yellow's gates and error messages, and the Monster Forge from saving and sharing a blueprint
 * through importing, fighting, pattern assignment, preview and deletion. The spare, id and
 * enterOutpost helpers hold steps the tests share. Each test starts its own Host and stops it in
 * finally, so a failed assertion still shuts it down.
 */
package host;

import com.quavano.undertalepowers.mixin.TrophyFrameAccess;
import com.quavano.undertalepowers.network.YellowForgePayload;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Yellow+ and the Monster Forge, through the host. */
class YellowJobsTest {
    /**
     * JUnit gives each test method its own directory here, so saved progress cannot leak between
     * tests; a restart inside one test reuses the same world.
     */
    @TempDir
    Path world;

    // Plays a party battle: the clued ACT each turn, MERCY once mercy is full.
    private static void spare(Host h) {
        // At most 300 passes of 10 ticks each; if the battle screen never closes, the loop just
        // ends and the checks after the call fail instead.
        for (int i = 0; i < 300 && !h.run("screen").contains("no screen open"); i++) {
            String s = h.run("screen");
            Matcher act = Pattern.compile("ACT clue: ([^.]+)\\.").matcher(s);
            // A press is sent only while the screen shows both an ACT clue and the FIGHT button
            // line; otherwise the pass only ticks.
            if (act.find() && s.contains("button: 1 FIGHT\n")) {
                // Pattern.quote keeps any regex characters in the clue literal; a clue "Hum"
                // matches the line "button: 3 Hum" and yields "3 Hum" to press.
                Matcher b = Pattern.compile("button: ([234] " + Pattern.quote(act.group(1)) + ")\n").matcher(s);
                // MERCY takes priority once it reads 100%, then the clued ACT button, and DEFEND
                // when no button matches the clue.
                h.run(s.contains("MERCY 100%") ? "press 8 MERCY" : b.find() ? "press " + b.group(1) : "press 5 DEFEND");
            }
            h.run("tick 10");
        }
    }

    /**
     * Returns the id of the first matching entity in the player's level, or -1 when there is none,
     * which the hunt test uses to prove the frame is gone.
     */
    private static int id(Host h, Class<?> type) {
        for (Entity e : h.player().level().getAllEntities()) if (type.isInstance(e)) return e.getId();
        return -1;
    }

    private static void enterOutpost(Host h) {
        h.run("/chara", "slot 8", "/yellow hunts", "click 0", "tick 200", "/yellow hunts");
        // The second visit to the hunts menu, 200 ticks after the first, must report arrival in
        // the Royal Outpost.
        assertTrue(h.run("click 0").contains("Royal Outpost — /yellow leave returns"));
    }

    @Test
    void huntFromMonsterBookToPlacedTrophy() {
        Host h = new Host(world).start();
        try {
            enterOutpost(h);
            h.run("tp -45.5 64 -62.5", "tick 70");
            // The clue block must be used after the 70-tick wait at that spot for Glyde to become
            // ready.
            assertTrue(h.run("useon block -48 64 -62").contains("CLUE SOLVED • Glyde is ready."));
            assertTrue(h.run("tp -44 64 -34", "useon block -44 64 -32").contains("Glyde enters the arena."));
            // As in the forge test, 101 ticks pass before the battle is expected to be playable.
            h.run("tick 101");
            spare(h);
            String inv = h.run("inv");
            // inv is the failure message, so a missing reward prints the whole inventory.
            assertTrue(inv.contains("mercy_thread x3") && inv.contains("\"Glyde — Mercy Trophy\""), inv);
            assertTrue(h.run("/yellow hunts", "menu").contains("\"Glyde — COMPLETE\""));
            // Leaves the outpost and builds a stone floor at y 0 to stand on before using slot 5
            // on it.
            h.run("/yellow leave", "/fill -5 0 -5 5 0 5 stone", "tp 0.5 1 0.5", "slot 5");
            assertTrue(h.run("useon block 2 0 2").contains("SUCCESS"));
            int frame = id(h, ItemFrame.class);
            // The frame holding the trophy must report fixed through the mixin accessor.
            assertTrue(((TrophyFrameAccess) h.player().level().getEntity(frame)).undertalePowers$isFixed());
            // Alex sneak-uses the frame first, then Dev does; the trophy must then be in Dev's
            // inventory and no ItemFrame may remain.
            h.run("join Alex", "sneak on", "useon entity " + frame, "as Dev", "sneak on", "useon entity " + frame);
            assertTrue(h.run("inv").contains("Mercy Trophy") && id(h, ItemFrame.class) < 0);
            h.run("restart");
            // The hunt count must survive a server restart.
            assertTrue(h.run("/yellow hunts", "menu").contains("\"Hunts: 1 /16\""));
        } finally {
            h.stop();
        }
    }

    @Test
    void townJobsCharmRestAndBlade() {
        Host h = new Host(world).start();
        try {
            h.run("/give Dev undertale_powers:castle_town_deed", "/yellow", "click 14", "click 4", "tick 200", "/yellow", "click 14");
            assertTrue(h.run("click 4").contains("Welcome to your Castle Town."));
            // Only the anvil and smithing table are placed at first, so the first registration
            // attempt must name the missing grindstone.
            h.run("/fill -30 63 -10 -10 63 10 stone", "/fill -22 64 4 -22 64 4 anvil", "/fill -23 64 4 -23 64 4 smithing_table",
                    "tp -20.5 64 0.5", "/yellow", "click 14");
            assertTrue(h.run("click 22").contains("An anvil, smithing table and grindstone."));
            h.run("/fill -24 64 4 -24 64 4 grindstone");
            assertTrue(h.run("click 22").contains("Weapon Workshop registered."));
            // With thread but no iron the craft is refused; the message text, missing spaces
            // included, is matched literally.
            assertTrue(h.run("/give Dev undertale_powers:mercy_thread 3", "click 42").contains("Bring3 Mercy Thread and2 iron ingots."));
            h.run("/give Dev iron_ingot 2", "click 42");
            // Both iron ingots must be used up by the charm.
            assertTrue(h.run("inv").contains("mercy_charm x1") && !h.run("inv").contains("iron_ingot"));
            h.run("/yellow leave", "/yellow hunts", "click 0", "tick 200", "/yellow hunts", "click 0", "tp 0.5 64 -1", "slot 8");
            assertTrue(h.run("useon block 0 64 -4").contains("HP restored at the expedition camp."));
            // Resting at the camp must leave exactly 4 absorption.
            assertEquals(4f, h.player().getAbsorptionAmount());
            h.run("/yellow leave", "/give Dev undertale_powers:tempered_monster_blade", "join Alex", "as Dev", "slot 1", "tick 1");
            h.run("attack " + h.player("Alex").getId());
            // Alex has just joined, so Minecraft's starting 20 health means the blade's single hit
            // must deal 9.
            assertEquals(11f, h.player("Alex").getHealth());
        } finally {
            h.stop();
        }
    }

    @Test
    void yellowGatesAndMistakes() {
        Host h = new Host(world).start();
        try {
            assertTrue(h.run("/give Dev undertale_powers:monster_book", "use", "menu").contains("\"Monster Book • 0 /16 hunts\""));
            // The form stays locked until Glyde's hunt is complete.
            assertTrue(h.run("click 12", "click 0").contains("Complete Glyde to learn this form."));
            h.run("/give Dev undertale_powers:monster_trophy", "/fill -5 0 -5 5 0 5 stone", "tp 0.5 1 0.5", "slot 1");
            assertTrue(h.run("useon block 2 0 2").contains("FAIL")); // no encounter data on a plain trophy
            enterOutpost(h);
            assertTrue(h.run("/yellow hunts", "click 2").contains("Complete any two hunts in Royal Outpost first."));
            // Using the arena before solving the clue returns the waterfall hint instead of
            // starting the fight.
            assertTrue(h.run("tp -44 64 -34", "useon block -44 64 -32").contains("Behind the waterfall: wait quietly"));
            h.run("tp 0.5 64 2", "tick 60");
            // orElseThrow fails the test when no entity with that exact name exists.
            h.run("useon entity " + h.player().level().getAllEntities().stream()
                    .filter(e -> e.getName().getString().equals("So Sorry — Talk")).findFirst().orElseThrow().getId());
            assertTrue(h.run("click 23").contains("You need2 town coins."));
            assertTrue(h.run("/yellow leave", "player").contains("Dev in minecraft:overworld"));
            // A second leave while already outside must produce no chat line.
            assertFalse(h.run("/yellow leave").contains("[chat"));
        } finally {
            h.stop();
        }
    }

    @Test
    void monsterForgeSaveShareImportAndFight() {
        Host h = new Host(world).start();
        try {
            h.run("/give Dev undertale_powers:battle_quill", "/yellow forge", "press HP +80", "press SAVE", "tick 5", "press SHARE", "tick 5");
            // The share code is Y- followed by eight upper-case hex digits, read from the forge
            // screen.
            Matcher code = Pattern.compile("Y-[0-9A-F]{8}").matcher(h.run("screen"));
            assertTrue(code.find());
            // Alex imports the code in lower case, and the next check requires the blueprint book
            // to arrive anyway.
            h.run("join Alex", "as Dev", "/give Alex undertale_powers:battle_quill", "as Alex", "/yellow forge import " + code.group().toLowerCase());
            assertTrue(h.run("/yellow", "click 16", "menu").contains("9: minecraft:writable_book x1 \"My Monster\""));
            h.run("restart");
            h.run("/give Dev undertale_powers:battle_quill", "/yellow forge import " + code.group(), "tick 5");
            // After the restart, importing the same code must show the HP set earlier.
            assertTrue(h.run("screen").contains("Size 1.3 • HP 400"));
            assertTrue(h.run("press PLAY SAVED BOSS").contains("A new challenger enters."));
            h.run("tick 101");
            assertTrue(h.run("screen").contains("PARTY BATTLE"));
        } finally {
            h.stop();
        }
    }

    @Test
    void forgeRequestsPreviewPatternsAndDelete() {
        Host h = new Host(world).start();
        try {
            h.run("/give Dev undertale_powers:battle_quill", "/battlemaker", "press SAVE", "tick 5", "/yellow forge", "press Phases");
            h.run("press Use: My First Pattern", "tick 5");
            // Saving in /battlemaker first is what makes My First Pattern offered for phase 1.
            assertTrue(h.run("screen").contains("Assigned My First Pattern to phase 1"));
            h.run("press Appearance", "press SAVE", "tick 5", "press 3D VIEW");
            assertTrue(h.run("entities").contains("\"My Monster — preview\""));
            h.run("tick 5");
            // A forge payload with action 3 and JSON lacking a key id must be refused in chat.
            ClientPlayNetworking.send(new YellowForgePayload(3, "{\"name\":\"Bad\"}"));
            assertTrue(h.run("tick 5").contains("[chat Dev] ✦ No key id"));
            String out = h.run("/yellow", "click 16", "click 9", "tick 5", "press DELETE", "press CLOSE");
            assertTrue(out.contains("Private blueprint deleted."), out);
            ClientPlayNetworking.send(new YellowForgePayload(6, ""));
            h.run("tick 5");
            assertTrue(h.run("screen").contains("no screen open")); // action 6 came within 4 ticks: dropped
            assertFalse(h.run("/yellow", "click 16", "menu").contains("writable_book"));
            ClientPlayNetworking.send(new YellowForgePayload(6, ""));
            // A later action 6 is accepted and opens the forge.
            assertTrue(h.run("tick 5", "screen").contains("MONSTER FORGE"));
            assertTrue(h.run("/yellow forge import Y-00000000", "tick 5").contains("Boss blueprint exceeds36KB"));
        } finally {
            h.stop();
        }
    }
}
