/*
 * Gives and removes roles through a Host and checks what each role's abilities do to health,
 * inventory, effects, gravity, position, the client role table and animation poses. Every test
 * starts from arena(), which puts Dev on a stone floor with a second player, Alex, a chosen
 * distance ahead, so the reach of an attack shows in Alex's health. Several ability commands
 * answer "Unknown command" until the player holds the role or reaches a second form by taking
 * damage. The last test edits roles.json between a stop and a start to check how an older save is
 * read back.
 */
package host;

import com.google.gson.JsonParser;
import com.quavano.undertalepowers.client.AsgoreAnimations;
import com.quavano.undertalepowers.client.SansAnimations;
import com.quavano.undertalepowers.client.SansPose;
import com.quavano.undertalepowers.client.UndertalePowersClient;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Role commands, Sans, Chara, Flowery, Asgore, Undyne, join/leave/respawn, through the host. */
class RoleJobsTest {
    /**
     * A fresh directory for each test; the join test reads and rewrites roles.json inside it.
     */
    @TempDir
    Path world;

    // Ground under Dev, and Alex standing `z` blocks ahead of Dev (who faces +z).
    private static Host arena(Path world, double z) {
        Host host = new Host(world).start();
        // The floor lies at y −64, so y −63 puts both players on it. join makes Alex the acting
        // player, so the second tp moves Alex, and "as Dev" hands later commands back to Dev.
        host.run("/fill -30 -64 -30 30 -64 30 stone", "tp 0.5 -63 0.5", "join Alex", "tp 0.5 -63 " + z, "as Dev");
        return host;
    }

    /**
     * Alex's entity id as text, the form the attack and hurt commands take as a target.
     */
    private static String alex(Host host) { return String.valueOf(host.player("Alex").getId()); }

    @Test
    void roleCommandsSetSaveAndRefuse() {
        Host host = arena(world, 3);
        try {
            assertTrue(host.run("/sans Alex").contains("[chat Alex] You are now Sans."));
            assertTrue(host.run("/chara").contains("[chat Dev] You are now Chara."));
            // Chara raises Dev's maximum health to 92.
            assertEquals(92.0F, host.player().getMaxHealth());
            assertTrue(host.run("inv").contains("\"Purple Soul\""));
            // The client table holds role ids: 1 for Chara, 2 for Sans.
            assertEquals(1, UndertalePowersClient.role("Dev"));
            assertEquals(2, UndertalePowersClient.role("Alex"));
            assertTrue(host.run("/chara").contains("You already have this role."));
            // Removing Sans from Dev, who is Chara, prints nothing; strip ignores stray
            // whitespace.
            assertEquals("", host.run("/sansoff").strip());
            assertTrue(host.run("/asgoreall").contains("[chat Alex] You are now Asgore."));
            assertTrue(host.run("/asgorenone").contains("[chat Alex] Your role has been removed."));
            // Role commands are expected to be unknown when run as Alex.
            assertTrue(host.run("as Alex", "/chara").contains("Unknown command"));
            // The role is saved across the restart, so a repeat is refused and health comes back
            // at 140.
            assertTrue(host.run("as Dev", "/omegaflowey", "restart").contains("saved"));
            assertTrue(host.run("/omegaflowey").contains("You already have this role."));
            assertEquals(140.0F, host.player().getHealth());
        } finally {
            host.stop();
        }
    }

    @Test
    void sansAbilitiesOpenInTheSecondLife() {
        Host host = arena(world, 4.5);
        try {
            host.run("/sans");
            assertTrue(host.run("/kr").contains("Unknown command"));
            // Thirty damage is enough to open Sans's second life, which adds the Dodge book and
            // unlocks /kr.
            assertTrue(host.run("hurt 30").contains("SECOND LIFE"));
            assertTrue(host.run("inv").contains("slot 6: minecraft:knowledge_book x1 \"Dodge\""));
            host.run("/kr");
            // The pose is sampled at partial tick 0.5 and must have left REST once /kr plays.
            assertNotEquals(SansPose.REST, SansAnimations.pose("Dev", 0.5F));
            // Alex, 4.5 blocks ahead, is expected to be killed and withered by /kr.
            assertEquals(0.0F, host.player("Alex").getHealth());
            assertNotNull(host.player("Alex").getEffect(MobEffects.WITHER));
            assertTrue(host.run("slot 4", "use").contains("KR: "));
            host.run("/sansteleport");
            assertTrue(host.player().getZ() > 10);
            host.run("/sansdodge");
            assertNotNull(host.player().getEffect(MobEffects.RESISTANCE));
        } finally {
            host.stop();
        }
    }

    @Test
    void charaSoulsKnifeAndLanes() {
        Host host = arena(world, 3);
        try {
            host.run("/give Dev iron_sword", "/chara");
            assertTrue(host.run("inv").contains("slot 0: minecraft:iron_sword x1 \"Real Knife\""));
            // At 3 blocks, Alex is out of the knife's reach, so health stays at 20. After Dev
            // moves to z 1.5, 1.5 blocks away, the same attack kills.
            host.run("attack " + alex(host));
            assertEquals(20.0F, host.player("Alex").getHealth());
            host.run("tp 0.5 -63 1.5", "attack " + alex(host));
            assertEquals(0.0F, host.player("Alex").getHealth());
            // Gravity reads 0.08 before Blue Soul, 0.01 with it, and 0.08 again after /charared.
            assertTrue(host.run("player").contains(" gravity 0.08"));
            assertTrue(host.run("/charablue").contains("Blue Soul active"));
            assertTrue(host.run("player").contains(" gravity 0.01"));
            assertTrue(host.run("/charared", "player").contains(" gravity 0.08"));
            assertTrue(host.run("tp 0.5 -63 0.5", "/charapurple").contains("Purple lines ready"));
            // The second /charapurple, 21 ticks later, is expected to put Dev at exactly z 24.5.
            host.run("tick 21", "/charapurple");
            assertEquals(24.5, host.player().getZ(), 1e-6);
        } finally {
            host.stop();
        }
    }

    @Test
    void floweryJaronaImmunityAndRainbowForm() throws Exception {
        Host host = arena(world, 1.8);
        try {
            host.run("/flowery");
            assertTrue(host.run("/aquaknives").contains("Unknown command"));
            // The prism blow at pitch 35 and the ticks that follow run before /jarona999; "save"
            // writes the immunity file the next line reads.
            String out = host.run("look 0 35", "/prismblow", "tick 40", "/jarona999", "tick 80", "save");
            String saved = Files.readString(world.resolve("data/undertale_powers/jarona_999_immunity.json"));
            // Either outcome passes, but the chat line, the saved UUID and Alex being alive must
            // all agree.
            boolean immune = out.contains("[chat Alex] 000 | You are permanently immune");
            assertEquals(immune, saved.contains(host.player("Alex").getUUID().toString()));
            assertEquals(immune, host.player("Alex").isAlive());
            // Taking 100 damage moves Flowery into the rainbow form, whose inventory and commands
            // open below.
            assertTrue(host.run("hurt 100").contains("RAINBOW FLOWERY"));
            assertTrue(host.run("inv").contains("\"Butterfly Burst\""));
            assertFalse(host.run("/aquaknives").contains("Unknown command"));
        } finally {
            host.stop();
        }
    }

    @Test
    void asgoreCastsHurtAndAnimate() {
        Host host = arena(world, 5);
        try {
            host.run("/asgore");
            assertTrue(host.run("inv").contains("slot 6: minecraft:knowledge_book x1 \"Flame Waves\""));
            // Pitch 10 aims slightly down toward Alex, five blocks ahead along +z.
            host.run("look 0 10", "/asgoretrident");
            assertNotEquals(SansPose.REST, AsgoreAnimations.pose("Dev", 0.5F));
            // While the trident cast is still running, another cast is refused.
            assertTrue(host.run("/asgorefan").contains("Finish the current attack first."));
            host.run("tick 40");
            assertTrue(host.player("Alex").getHealth() < 20.0F);
        } finally {
            host.stop();
        }
    }

    @Test
    void undyneGuardAndUndyingForm() {
        Host host = arena(world, 5);
        try {
            host.run("/undyne");
            assertTrue(host.run("/undynecircle").contains("Unknown command"));
            host.run("/undyneguard", "tick 5");
            // After the guard starts, Alex nearby cannot be hurt, while at z 10 Alex can, so the
            // guard reaches only a limited distance.
            assertTrue(host.run("hurt 5 " + alex(host)).contains("hurt: false"));
            assertTrue(host.run("tp 0.5 -63 10", "hurt 5 " + alex(host)).contains("hurt: true"));
            host.run("tick 60", "tp 0.5 -63 0.5");
            // The lethal hit turns Dev into the undying form at 40 health instead.
            assertTrue(host.run("hurt 100").contains("UNDYNE THE UNDYING"));
            assertEquals(40.0F, host.player().getHealth());
            assertTrue(host.run("inv").contains("\"Undying Storm\""));
            host.run("/pre rework on", "look 0 10", "/undynespear", "tick 40");
            assertTrue(host.player("Alex").getHealth() < 20.0F);
        } finally {
            host.stop();
        }
    }

    @Test
    void joinMigratesRespawnRestoresAndStaleControlsGo() throws Exception {
        Host host = arena(world, 3);
        try {
            // After the two clicks, no item entity may appear and Red Soul must be gone from the
            // inventory.
            host.run("/chara", "click 27", "click -999");
            assertFalse(host.run("entities").contains("minecraft:item "));
            assertFalse(host.run("inv").contains("Red Soul"));
            // Respawning restores Chara's 92 health and gives the soul item back.
            host.run("hurt 200", "respawn");
            assertEquals(92.0F, host.player().getHealth());
            assertTrue(host.run("inv").contains("Red Soul"));
            // A copy of Dev's Blue Soul placed in Alex's slot 8 shows at first but must be gone
            // within 20 ticks, since Alex has no Chara role.
            host.player("Alex").getInventory().setItem(8, host.player().getInventory().getItem(1).copy());
            assertTrue(host.run("as Alex", "inv").contains("Blue Soul"));
            assertFalse(host.run("tick 20", "inv").contains("Blue Soul"));
            // An older world: Alex saved with a raw 92 maximum and no role entry.
            host.player("Alex").getAttribute(Attributes.MAX_HEALTH).setBaseValue(92.0);
            // stop writes the world files. Alex's role entry is then deleted under the UUID that
            // nameUUIDFromBytes builds from "OfflinePlayer:Alex", and assertNotNull proves the
            // entry existed.
            host.run("stop");
            Path roles = world.resolve("data/undertale_powers/roles.json");
            var json = JsonParser.parseString(Files.readString(roles)).getAsJsonObject();
            assertNotNull(json.remove(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString()));
            Files.writeString(roles, json.toString());
            // Starting again on the same directory reads the edited files. The check below shows
            // that a raw 92 maximum with no role entry is read back as Chara.
            host.start();
            host.run("join Alex");
            assertEquals(92.0F, host.player("Alex").getMaxHealth());
            assertTrue(host.run("as Dev", "/chara Alex").contains("[chat Alex] You already have this role."));
        } finally {
            host.stop();
        }
    }
}
