/*
 * Covers boss kits, Yellow forms, their passives and soul arena rounds through the Host. start
 * fills a stone floor and places Dev and Bob. stop turns legacy mode off, since CombatModes keeps
 * its players in a static set for the whole process. The arena test wraps the client receiver for
 * ArenaBattlePayload to record every payload. It puts the original receiver back when it ends.
 */
package host;

import com.quavano.undertalepowers.BossAttacks;
import com.quavano.undertalepowers.network.ArenaBattlePayload;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.impl.networking.PayloadBus;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Boss kits (roles 6-51), Yellow forms (52-71) and soul arenas, through the host. */
class BossJobsTest {
    @TempDir
    Path world;

    // The combat mode lives in memory for the whole JVM, so every test leaves soul arenas on.
    private static void stop(Host host) {
        host.run("/pre rework off");
        host.stop();
    }

    // Dev stands at the origin of a stone floor and looks south at Bob, eight blocks away.
    private Host start(String floor) {
        Host host = new Host(world).start();
        host.run("/fill " + floor + " stone");
        // Splits the setup on '|' and runs each line on its own. "as Dev" comes last, so later
        // commands act as Dev.
        for (String line : "tp 0.5 -63 0.5|join Bob|tp 0.5 -63 8.5|as Dev|look 0 0".split("\\|")) host.run(line);
        return host;
    }

    @Test
    void bossKitsCastFromRoleCommandsAndTransformationSouls() {
        Host host = start("-10 -64 -10 10 -64 20");
        try {
            host.run("/pre rework on");
            host.run("/give Dev undertale_powers:frisk_transformation_soul");
            assertTrue(host.run("use").contains("You are now Frisk. 4 abilities unlocked."));
            host.run("/friskact");
            host.run("tick 1");
            // One tick after /friskact, BossAttacks reports Dev as casting.
            assertTrue(BossAttacks.casting(host.player().getUUID()), "role 37 goes to the companion scene");
            // Waits 201 ticks before switching forms.
            host.run("tick 201");
            host.run("/give Dev undertale_powers:lastbreath_transformation_soul");
            host.run("slot 4");
            assertTrue(host.run("use").contains("You are now Last Breath Sans."));
            host.run("/lastbreathcorridor");
            host.run("tick 40");
            float health = host.player("Bob").getHealth();
            // Bob starts at full health, so any value below 20 shows a hit landed.
            assertTrue(health < 20, "role 47 goes to the fan scene and hits");
            assertTrue(host.run("/papyrus").contains("You are now Papyrus. 5 abilities unlocked."));
            assertTrue(host.run("inv").contains("\"Great Bone\""));
            host.run("/papyrusrow");
            host.run("tick 40");
            assertTrue(host.player("Bob").getHealth() < health);
        } finally {
            stop(host);
        }
    }

    @Test
    void bossFormsRoutesRefundsAndReactions() {
        // The floor is a single stone row from z 5 to 7, so the cage below finds no clear space
        // and its cooldown comes back.
        Host host = start("0 -64 5 0 -64 7");
        try {
            host.run("/pre rework on");
            assertTrue(host.run("/papyrusrow").contains("Unknown command"), "no kit, no command");
            host.run("/papyrus");
            host.run("look 0 15");
            host.run("/papyruscage");
            assertTrue(host.run("tick 40").contains("Bone Cage: no clear space. Cooldown restored."));
            host.run("as Bob");
            // Bob is no operator, so role commands are unknown to him.
            assertTrue(host.run("/papyrus").contains("Unknown command"), "role commands need an operator");
            host.run("as Dev");
            host.run("/mettaton");
            assertTrue(host.run("/mettatonheart").contains("Unknown command"), "no controls before the EX form");
            // A lethal hit turns Mettaton into his EX form, which adds the Heart-to-Heart control.
            assertTrue(host.run("hurt 100").contains("METTATON EX | It's showtime!"));
            assertTrue(host.run("inv").contains("\"Heart-to-Heart\""));
            host.run("/asriel");
            host.run("tick 20");
            assertTrue(host.run("hurt 100").contains("ASRIEL | Angel of Death"));
            host.run("/omegaflowey");
            host.run("tick 20");
            String first = host.player().getInventory().getItem(4).getHoverName().getString();
            host.run("tick 160");
            // The item in hotbar slot 4 has been renamed 160 ticks later.
            assertNotEquals(first, host.player().getInventory().getItem(4).getHoverName().getString(), "soul rotation");
            host.run("/give Dev undertale_powers:maddummy_transformation_soul");
            host.run("slot 7");
            host.run("tick 201");
            host.run("use");
            host.run("/maddummyrage");
            host.run("tick 12");
            // Bob's 5-damage hit on Dev is absorbed 12 ticks into the rage.
            assertTrue(host.run("hurt 5 " + host.player("Bob").getId()).contains("hurt: false"), "counter swallows a hit");
            host.run("tick 201");
            host.run("/give Dev undertale_powers:violetknight_transformation_soul");
            host.run("slot 4");
            host.run("use");
            host.run("sneak on");
            assertTrue(host.run("/violetknightflames").contains("Violet Knight | Side B"));
            // Right after the switch, a second use shows no route message.
            assertFalse(host.run("/violetknightflames").contains("Violet Knight"), "route switch cooldown");
            host.run("sneak off");
            host.run("/give Dev undertale_powers:lastbreath_transformation_soul");
            host.run("slot 4");
            host.run("use");
            assertTrue(host.run("hurt 100").contains("LAST BREATH | The Slaughter Continues"));
            // The lethal hit triggers the Last Breath form, and the player stays alive.
            assertTrue(host.player().isAlive());
        } finally {
            stop(host);
        }
    }

    @Test
    void yellowFormsGiveControlsThatCast() {
        Host host = start("-10 -64 -10 10 -64 20");
        try {
            // Dev and Bob swap places, and Bob faces Dev.
            host.run("tp 0.5 -63 8.5");
            host.run("as Bob");
            host.run("tp 0.5 -63 0.5");
            host.run("look 0 12");
            assertTrue(host.run("/glyde").contains("Unknown command"), "Yellow commands need an operator");
            host.run("as Dev");
            // Dev, an operator, gives Bob the Glyde form. The reply reaches Bob as chat.
            assertTrue(host.run("/glyde Bob").contains("[chat Bob] You are now Glyde. 4 abilities unlocked."));
            assertTrue(host.run("/sosorry").contains("[chat Dev] You are now So Sorry."));
            host.run("as Bob");
            assertTrue(host.run("inv").contains("\"Ego Overload\""));
            host.run("slot 0");
            assertTrue(host.run("use").contains("use: SUCCESS"));
            host.run("tick 2");
            // Two ticks after Bob uses Ego Overload, an ArenaBattleScreen for role 52 is open.
            assertTrue(Minecraft.getInstance().gui.screen() instanceof com.quavano.undertalepowers.client.ArenaBattleScreen s
                    && s.role() == 52, "a soul round opened on Dev's client");
        } finally {
            stop(host);
        }
    }

    @Test
    void yellowPassivesReviveAndTurnFireIntoAbsorption() {
        Host host = new Host(world).start();
        try {
            host.run("/martlet");
            assertTrue(host.run("hurt 100").contains("MARTLET \u2014 ZENITH AWAKENING"));
            // The awakening's shield stops the next 5 damage.
            assertTrue(host.run("hurt 5").contains("hurt: false"), "awakening shield");
            host.run("/candleking");
            host.run("tick 101");
            assertTrue(host.run("hurt 3 fire").contains("hurt: false"));
            // After the Candle King form, fire damage is refused and the player ends with 2.0
            // absorption.
            assertEquals(2.0F, host.player().getAbsorptionAmount());
            assertTrue(host.run("/chara", "hurt 3 fire").contains("hurt: true"), "no passive, the fire hurts");
        } finally {
            stop(host);
        }
    }

    @Test
    void soulArenaRoundSteersFleesAndFollowsPreRework() {
        List<ArenaBattlePayload> seen = new ArrayList<>();
        var id = ArenaBattlePayload.TYPE.id();
        Consumer<CustomPacketPayload> receiver = PayloadBus.CLIENT_RECEIVERS.get(id);
        // Wraps the stored receiver so each ArenaBattlePayload is recorded before normal handling.
        // The original is restored in finally.
        PayloadBus.CLIENT_RECEIVERS.put(id, p -> { seen.add((ArenaBattlePayload) p); receiver.accept(p); });
        Host host = start("-10 -64 -10 10 -64 20");
        try {
            host.run("tp 0.5 -63 8.5");
            // With no /pre rework, status reports soul arenas.
            assertTrue(host.run("/pre status").contains("REWORK: Undertale / Deltarune soul arenas."));
            host.run("/papyrus Bob");
            host.run("as Bob");
            host.run("tp 0.5 -63 0.5");
            host.run("/papyrusrow");
            host.run("tick 20");
            // The first three payloads carry ages 0, 2 and 4, one every two ticks.
            assertEquals(List.of(0, 2, 4), seen.subList(0, 3).stream().map(ArenaBattlePayload::age).toList());
            // A second ability is refused while the round runs.
            assertTrue(host.run("/papyruswave").contains("Finish the current soul round first."));
            host.run("as Dev");
            assertTrue(host.run("screen").contains("Papyrus * Bone Row"));
            float x = seen.getLast().heart().x();
            host.run("key 68");
            host.run("tick 6");
            // The key sent as Dev moves the heart's x up within 6 ticks.
            assertTrue(seen.getLast().heart().x() > x, "ArenaInputPayload steers the heart");
            host.run("key 256");
            host.run("tick 2");
            // Another key closes the round screen, so the round has been fled.
            assertTrue(host.run("screen").contains("no screen open"), "bit 32 flees");
            assertTrue(host.run("/pre rework on").contains("PRE-REWORK ON"));
            assertTrue(host.run("/pre status").contains("PRE-REWORK: original Minecraft combat."));
            int rounds = seen.size();
            host.run("as Bob");
            host.run("tick 100");
            host.run("/papyrusrow");
            host.run("tick 40");
            // In legacy mode Bob's attack sends no new payload, yet still lowers Dev's health.
            assertEquals(rounds, seen.size(), "a legacy target gets world attacks, no round");
            assertTrue(host.player("Dev").getHealth() < 20);
        } finally {
            stop(host);
            PayloadBus.CLIENT_RECEIVERS.put(id, receiver);
        }
    }
}
