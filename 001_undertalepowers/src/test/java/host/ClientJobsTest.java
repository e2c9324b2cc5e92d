/*
 * Drives a started Host with scripted console lines and checks what reaches the client: payload
 * receivers and the per-player role table, the Monster Forge screen and its input, each role's
 * HUD, render dumps of players and a boss, and the soul trial screen. Every test builds a fresh
 * Host on the temporary world directory and stops it in finally, so a failed assertion still shuts
 * the host down. Host.run takes one or more lines, runs them in order and returns their text
 * output. The assertions search that output for fixed substrings, and later lines in a call see
 * the state that earlier lines left.
 */
package host;

import com.quavano.undertalepowers.CombatArenas;
import com.quavano.undertalepowers.client.UndertalePowersClient;
import java.nio.file.Path;
import net.fabricmc.fabric.impl.networking.PayloadBus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The client through the host: receivers, HUDs, screens, poses and rigs, the boss renderer, the client mixins. */
class ClientJobsTest {
    /**
     * JUnit injects a new directory for each test method, so saved roles and designs do not carry
     * from one test into the next; a restart inside a test reuses the same directory.
     */
    @TempDir
    Path world;

    /**
     * Cuts one line out of a render dump, from the first "part undyne_spear" to the next newline,
     * so two dumps can be compared on the spear alone while other parts differ. If the part is
     * missing, or its line has no newline after it, an index of -1 reaches substring and it throws
     * StringIndexOutOfBoundsException.
     */
    private static String spear(String render) {
        return render.substring(render.indexOf("part undyne_spear"), render.indexOf('\n', render.indexOf("part undyne_spear")));
    }

    // Every clientbound payload has its receiver; the role table follows RolePayload and is cleared on reconnect.
    @Test
    void receiversAndRoleTableClearedOnReconnect() {
        Host host = new Host(world).start();
        try {
            // Compares whole key sets, so a clientbound payload type with no receiver, or a
            // receiver for a type that is not registered, both fail here.
            assertEquals(PayloadBus.CLIENTBOUND.keySet(), PayloadBus.CLIENT_RECEIVERS.keySet());
            // join Bob makes Bob the acting player, and "as Dev" switches back; the ids asserted
            // below follow the role commands: 1 after /chara, 5 after /undyne, 4 after /asgore.
            host.run("join Bob", "as Dev", "/chara Bob", "/undyne");
            assertEquals(1, UndertalePowersClient.role("Bob"));
            // The lowercase name still finds Dev's entry, so the client lookup is expected to
            // match names regardless of case.
            assertEquals(5, UndertalePowersClient.role("dev"));
            // The Asgore ability command is expected to be unknown to Dev while Dev holds Undyne.
            assertTrue(host.run("/asgoretrident").contains("Unknown command"));
            // Bob's Chara role is removed before Asgore is given, and the client table is expected
            // to follow the change.
            host.run("/charaoff Bob", "/asgore Bob");
            assertEquals(4, UndertalePowersClient.role("Bob"));
            // After the restart only Dev reconnects, so the two checks below tell a cleared table
            // apart from a stale one.
            host.run("restart");
            assertEquals(0, UndertalePowersClient.role("Bob"), "cleared on disconnect, Bob not back");
            assertEquals(5, UndertalePowersClient.role("Dev"), "saved role sent again on join");
        } finally {
            host.stop();
        }
    }

    // The Monster Forge opens from its payload; clicks, keys and typed text reach the server as YellowForgePayload.
    @Test
    void screenOpensFromPayloadAndSendsInputBack() {
        Host host = new Host(world).start();
        try {
            // Without a Battle Quill, the command only answers with a hint and no screen opens.
            assertTrue(host.run("/yellow forge").contains("Carry a Battle Quill"));
            // "screen" prints the open screen's class and title, which shows that the open payload
            // reached the client.
            assertTrue(host.run("/give Dev undertale_powers:battle_quill", "/yellow forge", "screen")
                    .contains("screen MonsterForgeScreen: MONSTER FORGE"));
            // press clicks a button by its label. The two key events edit the focused name field
            // before the text is typed, and the later check expects the name "My MonstBox".
            host.run("press HP +80", "press Monster name", "key 259", "key 259");
            assertTrue(host.run("type Box").contains("typed 3 of 3"));
            assertTrue(host.run("press SAVE").contains("Saved privately."));
            // After CLOSE, two ticks pass before /yellow reopens the menu, and the two clicks must
            // lead back to the forge with the saved design loaded, as the next assertion checks.
            host.run("press CLOSE", "tick 2", "/yellow", "click 16", "click 9");
            String screen = host.run("screen");
            assertTrue(screen.contains("My MonstBox") && screen.contains("HP 400"), screen);
            // Typed text is appended to the current text of the selected dialogue, giving "A new
            // challenger enters.!".
            host.run("press Dialogue", "press Dialogue 2");
            assertTrue(host.run("type !", "screen").contains("A new challenger enters.!"));
        } finally {
            host.stop();
        }
    }

    // Each role's HUD, the replaced health bar, one armour row, hidden Yellow item names.
    @Test
    void hudOfEachRoleAndHudMixin() {
        Host host = new Host(world).start();
        try {
            // With no role, vanilla hearts show at 20 of 20 health and armour fits on a single
            // row.
            String plain = host.run("hud");
            assertTrue(plain.contains("hearts 20.0/20.0") && plain.contains("armor over 1 heart rows"), plain);
            String chara = host.run("/chara", "hud");
            assertTrue(chara.contains("CHARA") && chara.contains("92 / 92") && chara.contains("Red Soul"), chara);
            assertFalse(chara.contains("hearts"), "the Chara panel replaces the health bar");
            // The arithmetic behind the message: 92 HP at 2 per heart is 46 hearts, and ten per
            // row makes 5 rows, yet the armour row count must stay at 1.
            assertTrue(chara.contains("armor over 1 heart rows"), "92 HP would be 5 rows");
            assertTrue(host.run("/charablue", "hud").contains("ACTIVE"));
            assertTrue(host.run("/sans", "hud").contains("SANS / FIRST LIFE"));
            // As in the Sans role test, damage moves Sans past the first life, and the HUD then
            // shows BLAST.
            assertTrue(host.run("hurt 500", "hud").contains("BLAST"));
            assertTrue(host.run("/papyrus", "hud").contains("PAPYRUS"));
            // Slot 0 holds Glyde's control item, so its name would appear if the hidden-name mixin
            // failed.
            String glyde = host.run("/glyde", "slot 0", "hud");
            assertTrue(glyde.contains("GLYDE") && glyde.contains("HP 30 / 30"), glyde);
            assertFalse(glyde.contains("Shooting Stars"), "control item name hidden");
            assertTrue(glyde.contains("armor over 1 heart rows") && !glyde.contains("hearts"), glyde);
            // rift_counter: a forged Rift Leviathan (body 69) fight reaches its counter stage.
            host.run("/give Dev undertale_powers:battle_quill", "/yellow forge");
            // The regex keeps only the text after "button: " on the Body line, so each press uses
            // the label currently shown; seventeen presses step the body choice to the one this
            // fight needs. If no Body button is shown, the pattern does not match and the whole
            // dump is sent as the label.
            for (int i = 0; i < 17; i++) host.run("press " + host.run("screen").replaceAll("(?s).*button: (Body: [^\n]*).*", "$1"));
            // Six ticks let the save finish before the saved boss fight starts.
            host.run("press SAVE", "tick 6", "press PLAY SAVED BOSS");
            String rift = "";
            // Polls up to 60 times, 20 ticks each, so at most 1200 ticks, and stops as soon as the
            // HUD shows RIFT COUNTER; the assertion then needs the counter text.
            for (int i = 0; i < 60 && !rift.contains("RIFT COUNTER"); i++) rift = host.run("tick 20", "hud");
            assertTrue(rift.contains("Counter time: "), rift);
        } finally {
            host.stop();
        }
    }

    // Players through AvatarRenderer with the client mixins (skins, rigs of every band, poses, culling),
    // the boss through AdventureBossRenderer, and the first-person hand.
    @Test
    void renderPosesRigsSkinsAndBoss() {
        Host host = new Host(world).start();
        try {
            // render dumps each drawn entity with its skin, culling box and parts, followed by the
            // first-person hand.
            String rest = host.run("/pre rework on", "/undyne", "slot 0", "render");
            assertTrue(rest.contains("first person Dev\n  part undyne_spear at 0.56 -0.52 -0.72"), rest);
            // Three ticks after the spear cast, the arm pose has moved the held spear, so its line
            // differs from the rest dump.
            String cast = host.run("/undynespear", "tick 3", "render");
            assertNotEquals(spear(rest), spear(cast), "the spear is raised");
            assertFalse(cast.contains("part undyne_spear at 0.56 -0.52 -0.72"), "the first-person hand is posed");
            // Bob has no role and renders with the default wide Steve skin, a 0.6 × 1.8 × 0.6 box
            // and the vanilla PlayerModel.
            String plain = host.run("join Bob", "as Dev", "render");
            assertTrue(plain.contains("render Bob (AvatarRenderState) skin minecraft:textures/entity/player/wide/steve.png"
                    + " culling box 0.6 x 1.8 x 0.6\n  model PlayerModel"), plain);
            // The Kris soul is given first and is used from slot 0, while Bob becomes Glyde;
            // Glyde's wider 4.2 × 4.0 × 1.8 culling box covers its wing parts.
            host.run("/undyneoff", "/give Dev undertale_powers:kris_transformation_soul",
                    "/give Dev undertale_powers:violetknight_transformation_soul", "slot 0", "use", "/glyde Bob");
            String kris = host.run("render");
            assertTrue(kris.contains("skin undertale_powers:textures/entity/kris.png") && kris.contains("part monster_kris_body"), kris);
            assertTrue(kris.contains("skin undertale_powers:textures/entity/yellow_glyde.png culling box 4.2 x 4.0 x 1.8")
                    && kris.contains("part yellow_glyde_wing"), kris);
            // The Violet Knight soul, given second, is used from slot 1, and two ticks let the
            // transformation apply before the rig is checked.
            host.run("slot 1", "use", "tick 2");
            assertTrue(host.run("render").contains("part fanrig_violetknight_0_body"));
            String boss = host.run("spawn undertale_powers:adventure_boss", "render");
            assertTrue(boss.contains("(State) culling box 4.7 x 5.0 x 4.7") && boss.contains("part monster_toriel_body"), boss);
        } finally {
            host.stop();
        }
    }

    // A boss below two thirds of its health opens a soul trial (SoulBattlePayload) after its arena rounds (the arena
    // screen draws its art from arena_art.json); the trial ends the running arena round, so the two screens no longer
    // replace each other; outside damage is blocked; a held W goes back as SoulInputPayload and keeps the heart moving
    // through the orange gloves; ESC flees to SAVE.
    @Test
    void soulTrialEndsTheArenaRoundTakesKeysAndFlees() {
        Host host = new Host(world).start();
        try {
            // Sixty ticks after /boss start give Toriel time to spawn before her id is looked up.
            host.run("/pre rework off", "/chara", "/give Dev undertale_powers:soul_compass", "/underground", "/boss start toriel", "tick 60");
            // Returns the target text that the attack command takes for Toriel.
            String boss = AdventureJobsTest.boss(host, "Toriel");
            String screen = "";
            boolean arena = false;
            // Attacks every ten ticks for at most 70 rounds until the trial screen opens. The
            // arena flag is kept across rounds because the last dump already shows the trial
            // screen instead.
            for (int i = 0; i < 70 && !screen.contains("SoulBattleScreen"); i++) {
                screen = host.run("attack " + boss, "tick 10", "screen");
                arena |= screen.contains("screen ArenaBattleScreen: SOUL BATTLE");
            }
            assertTrue(arena, "the arena screen drew");
            assertTrue(screen.contains("Toriel — BRAVERY"), screen);
            assertFalse(CombatArenas.busy(host.player()), "no arena round left running");
            assertTrue(host.run("hurt 5").contains("hurt: false"));
            // Health lost over 60 ticks standing still is the baseline. The next 60 ticks with W
            // held lose after1 − after2, since moving = start − (start − after1) − after2, and
            // that loss must be smaller.
            float start = host.player().getHealth();
            host.run("tick 60");
            float still = start - host.player().getHealth();
            assertTrue(host.run("key 87").contains("taken"));
            host.run("tick 60");
            float moving = start - still - host.player().getHealth();
            assertTrue(moving < still, "lost " + still + " standing, " + moving + " moving");
            // Releasing the key does not close the trial.
            assertTrue(host.run("release 87", "screen").contains("SoulBattleScreen"));
            assertTrue(host.run("key 256").contains("You fled."));
            assertTrue(host.run("screen").contains("no screen open"));
            // Fleeing is expected to leave Dev at z −8.5, within 0.01.
            assertEquals(-8.5, host.player().getZ(), 0.01);
        } finally {
            host.stop();
        }
    }
}
