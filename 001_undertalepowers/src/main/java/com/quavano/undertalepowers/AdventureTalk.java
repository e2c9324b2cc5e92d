/*
 * Runs per-player dialogue with resident NPCs on the server. open checks range and combat state,
 * builds a greeting and sends a four-choice dialogue. Each reply arrives through the registered
 * receiver at choose, which answers and reopens the dialogue with a new token. A session map keyed
 * by player UUID holds the current token, the NPC and a deadline 1200 ticks ahead, and tick and
 * choose close sessions that expire or fail the validity check. Players whose client cannot
 * receive the dialogue payload get the text as a chat message instead.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.DialogueChoicePayload;
import com.quavano.undertalepowers.network.DialoguePayload;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Server-side dialogue sessions with a resident already in range. */
public final class AdventureTalk {
    /**
     * One session per player; each send replaces the previous one.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Counter shared by send and nextToken, and reset to 0 by clear.
     */
    private static long serial;
    private AdventureTalk() {}
    /**
     * Shares the counter with send, so a token issued here does not collide with a session token
     * until clear resets the counter.
     */
    static long nextToken() { return ++serial; }

    /**
     * Registers both payload types and the reply receiver. choose runs only when
     * SaveResetCampaign.chooseTalk returns false for the reply.
     */
    static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(DialoguePayload.TYPE, DialoguePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DialogueChoicePayload.TYPE, DialogueChoicePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(DialogueChoicePayload.TYPE, (packet, context) -> {
            if (!SaveResetCampaign.chooseTalk(context.player(), packet.token(), packet.choice()))
                choose(context.player(), packet.token(), packet.choice());
        });
    }

    /**
     * Player and NPC must both be alive, the NPC must be a resident, and both must be in the same
     * level within 8 blocks (64 squared). The player must also be in none of the listed battle,
     * team or combat states.
     */
    private static boolean valid(ServerPlayer p, AdventureBossEntity npc) {
        return p.isAlive() && !p.isSpectator() && npc.isAlive() && npc.resident()
                && p.level() == npc.level() && p.distanceToSqr(npc) < 8 * 8
                && !AdventureBattles.engaged(p) && !SoulBattles.active(p)
                && !Teamwork.active(p.getUUID()) && !Adventure.inCombat(p);
    }

    static boolean open(ServerPlayer p, AdventureBossEntity npc) {
        if (!valid(p, npc)) return false;
        ExplorationCatalog.Resident def = ExplorationCatalog.resident(npc.residentId());
        if (def == null) return false;
        AdventurePuzzles.cancel(p);
        // The boolean returned by meet decides whether the repeat-visit sentence is appended.
        boolean fresh = ExplorationState.get(p.level().getServer()).meet(p.getUUID(), def.id());
        String text = def.greeting();
        if (!fresh) text += " You have visited before.";
        // Acknowledge a regional resident whose encounter the player has spared.
        AdventureState.Progress progress =
                AdventureState.get(p.level().getServer()).player(p.getUUID());
        // Only regional residents (region 0 or higher) check whether their role was spared.
        if (def.region() >= 0 && progress.spared().contains(def.role())) {
            text += " Our last encounter ended peacefully. Thank you.";
        }
        send(p, npc, text);
        return true;
    }

    private static void send(ServerPlayer p, AdventureBossEntity npc, String text) {
        ExplorationCatalog.Resident def = ExplorationCatalog.resident(npc.residentId());
        // Each send issues a fresh token, so replies to the previous dialogue no longer match.
        long token = ++serial;
        // The deadline is overworld game time plus 1200 ticks; a dialogue opened at 5000 expires
        // after 6200.
        ACTIVE.put(p.getUUID(), new Session(token, npc, p.level().getServer().overworld().getGameTime() + 1200));
        // Closes any open container other than the player's own inventory before the dialogue is
        // shown.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        // Choice indices are 0 Talk, 1 Puzzle hint, 2 the task or Dark Worlds text, and 3 Goodbye.
        List<String> choices = List.of("Talk", "Puzzle hint",
                def.region() < 0 ? "Dark Worlds" : "Neighbourhood task", "Goodbye");
        if (ServerPlayNetworking.canSend(p, DialoguePayload.TYPE)) {
            ServerPlayNetworking.send(p, new DialoguePayload(
                    token, def.role(), def.name(), text, choices));
        } else {
            p.sendSystemMessage(Component.literal(def.name() + ": " + text));
        }
    }

    static boolean choose(ServerPlayer p, long token, int choice) {
        Session session = ACTIVE.get(p.getUUID());
        // Rejects missing sessions, stale tokens and indices outside -1 to 3 without closing the
        // current session.
        if (session == null || session.token() != token || choice < -1 || choice > 3) return false;
        // Both -1 and 3 end the dialogue, even if the NPC has stopped being valid.
        if (choice == -1 || choice == 3) { close(p); return true; }
        if (!valid(p, session.npc) || p.level().getServer().overworld().getGameTime()
                > session.deadline()) { close(p); return false; }
        // The session is removed before answering, and send then installs a new one with a new
        // token.
        ACTIVE.remove(p.getUUID());
        ExplorationCatalog.Resident def = ExplorationCatalog.resident(session.npc.residentId());
        String text;
        if (choice == 0) text = def.smallTalk();
        else if (def.region() < 0) {
            text = "The school closet leads to Castle Town. Complete King to open the library's "
                    + "Cyber World, then Queen to open the television's TV World. You can return "
                    + "through each Dark World's north fountain doorway, or use your journal.";
        } else if (choice == 1) text = ExplorationCatalog.DISTRICTS[def.region()].hint();
        else {
            ExplorationState state = ExplorationState.get(p.level().getServer());
            ExplorationState.Progress progress = state.player(p.getUUID());
            int r = def.region();
            if (progress.claimed().contains(r)) text =
                    "You already helped this neighbourhood. Your reward and the secret clue are "
                    + "saved. There is always room to sit and talk.";
            else if (state.claim(p.getUUID(), r)) {
                // Reached only when claim succeeds. It adds 6 essence and records the region's
                // puzzle, which adds 3 more on a first solve. It also gives three food items:
                // cookies in region 1, pumpkin pie in regions 0 and 5, bread elsewhere.
                AdventureState.get(p.level().getServer()).essence(p.getUUID(), 6);
                AdventureState.get(p.level().getServer()).puzzle(p.getUUID(), r);
                AdventureBattles.give(p, new ItemStack(r == 1 ? Items.COOKIE
                        : r == 0 || r == 5 ? Items.PUMPKIN_PIE : Items.BREAD, 3));
                text = "You explored our three rooms, met both neighbours and solved the puzzle. "
                        + "Thank you! You received six soul essence, supplies and our secret-encounter "
                        + "clue. This neighbourhood task is complete.";
            } else {
                // Rooms are numbered three per region, so region r owns ids 3r to 3r+2; region 2
                // counts visited ids 6–8.
                long rooms = progress.visited().stream().filter(i -> i / 3 == r).count();
                // Each region has two residents with met ids 2r and 2r+1; region 2 checks 4 and 5.
                int met = (progress.met().contains(r * 2) ? 1 : 0) + (progress.met().contains(r * 2 + 1) ? 1 : 0);
                text = "Help us explore the neighbourhood: rooms " + rooms + "/3; residents "
                        + met + "/2; " + ExplorationCatalog.DISTRICTS[r].puzzle() + ": "
                        + (progress.solved().contains(r) ? "solved" : "unfinished")
                        + ". Return to either resident when all three objectives are complete.";
            }
        }
        send(p, session.npc, text);
        return true;
    }

    /**
     * Returns 0 when there is no session. Issued tokens start at 1, so 0 never matches a live
     * session.
     */
    public static long token(ServerPlayer p) {
        Session session = ACTIVE.get(p.getUUID());
        return session == null ? 0 : session.token();
    }

    static void close(ServerPlayer p) {
        Session old = ACTIVE.remove(p.getUUID());
        // Sends an empty dialogue that carries the old token, with role 0, no text and no choices.
        if (old != null && ServerPlayNetworking.canSend(p, DialoguePayload.TYPE))
            ServerPlayNetworking.send(p, new DialoguePayload(old.token, 0, "", "", List.of()));
    }

    static void tick(MinecraftServer server) {
        // Iterates over a copy because close removes entries from the map during the loop.
        for (UUID id : List.copyOf(ACTIVE.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Sessions of players who are offline are dropped without sending anything.
            if (p == null) { ACTIVE.remove(id); continue; }
            Session session = ACTIVE.get(id);
            if (!valid(p, session.npc)
                    || server.overworld().getGameTime() > session.deadline) close(p);
        }
    }

    /**
     * Picks the closest resident inside the player's bounding box grown by 8 blocks. Returns false
     * when none is found or open refuses.
     */
    static boolean nearest(ServerPlayer p) {
        List<AdventureBossEntity> list = p.level().getEntitiesOfClass(AdventureBossEntity.class,
                p.getBoundingBox().inflate(8), AdventureBossEntity::resident);
        return list.stream().min(Comparator.comparingDouble(p::distanceToSqr))
                .map(npc -> open(p, npc)).orElse(false);
    }

    static void clear() { ACTIVE.clear(); serial = 0; }
    /**
     * deadline is an absolute overworld game time, compared against the current time in choose and
     * tick.
     */
    private record Session(long token, AdventureBossEntity npc, long deadline) {}
}
