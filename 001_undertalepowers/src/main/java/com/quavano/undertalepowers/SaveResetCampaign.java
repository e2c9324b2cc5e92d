/*
 * Runs the server side of a per-player campaign held in its own dimension. Commands, menu clicks
 * and block interactions lead into travel, puzzle controls, traversal powers and conversations,
 * and an end-of-tick loop watches every living player inside the campaign. Saved progress lives in
 * CampaignState and is changed through its edit callback. Per-session data sits in four static
 * maps keyed by player UUID: the visit (spawned actors, echo, fold angles, page sequence), the
 * open conversation, the travel guard and pending reset requests. The tick loop rebuilds a visit
 * lazily when its recorded zone or timeline no longer match the saved checkpoint; cleanup discards
 * its entities.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.AbilityAnimationPayload;
import com.quavano.undertalepowers.network.DialoguePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server authority for the SAVE & RESET campaign. */
public final class SaveResetCampaign {
    /**
     * True only between the guard's add and remove inside travel, so it reports a teleport this
     * class is in the middle of performing for that player.
     */
    static boolean travelling(ServerPlayer player) { return TRAVELLING.contains(player.getUUID()); }
    /**
     * The token is the one sent to the client with the dialogue; chooseTalk rejects any other
     * token, and the tick loop or chooseTalk drops the conversation once the game time passes
     * expires.
     */
    private record Conversation(long token, AdventureBossEntity actor, long expires) {}
    /**
     * Remembers the cycle at request time, so confirmReset refuses if the cycle has changed or the
     * ten-second window has passed.
     */
    private record ResetRequest(int cycle, long expires) {}
    /**
     * Transient per-session state that is never saved. zone and timeline start at -1, so the first
     * tick of a visit at any non-negative checkpoint sees a mismatch and spawns that zone's
     * actors.
     */
    private static final class Visit {
        final CampaignRules.EchoHistory history = new CampaignRules.EchoHistory();
        final List<AdventureBossEntity> actors = new ArrayList<>();
        final List<Integer> pages = new ArrayList<>();
        /**
         * leftFold and rightFold are quarter turns in 0..3 for the zone 3 paper puzzle, which the
         * tick loop treats as solved at left 0 and right 2. traversalAfter is the game time before
         * which traverse refuses.
         */
        AdventureBossEntity echo; CampaignScenery scenery; int zone = -1, timeline = -1, leftFold = 1, rightFold = 1; long traversalAfter;
    }
    /**
     * Entries are created on demand by control, traverse and tick, and removed only by cleanup,
     * which also discards the visit's entities.
     */
    private static final Map<UUID, Visit> VISITS = new HashMap<>();
    /**
     * Holds at most one conversation per player; each sendTalk replaces the previous entry with a
     * fresh token.
     */
    private static final Map<UUID, Conversation> TALKS = new HashMap<>();
    /**
     * Reentrancy guard for travel: a second travel for the same player while one is running
     * returns false instead of nesting.
     */
    private static final Set<UUID> TRAVELLING = new HashSet<>();
    /**
     * Pending /reset requests. confirmReset removes the entry whether or not confirmation
     * succeeds, so every request is single-use.
     */
    private static final Map<UUID, ResetRequest> RESETS = new HashMap<>();

    private SaveResetCampaign() {}

    /**
     * Clears the static maps on both server start and stop, because static fields outlive a server
     * within the same JVM and would otherwise carry entities and requests into the next world.
     */
    static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(SaveResetCampaign::tick);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            // /timeline and its subcommands, and /reset with its confirm step, are only offered to
            // player sources; each returns 1 when the action succeeded and 0 when it was refused.
            dispatcher.register(Commands.literal("timeline").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(context -> enter(context.getSource().getPlayerOrException()) ? 1 : 0)
                    .then(Commands.literal("journal").executes(context -> { AdventureMenu.open(context.getSource().getPlayerOrException(), AdventureMenu.Page.CAMPAIGN); return 1; }))
                    .then(Commands.literal("shift").executes(context -> shift(context.getSource().getPlayerOrException()) ? 1 : 0))
                    .then(Commands.literal("power").executes(context -> traverse(context.getSource().getPlayerOrException()) ? 1 : 0))
                    .then(Commands.literal("leave").executes(context -> exit(context.getSource().getPlayerOrException()) ? 1 : 0)));
            dispatcher.register(Commands.literal("reset").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(context -> requestReset(context.getSource().getPlayerOrException()) ? 1 : 0)
                    .then(Commands.literal("confirm").executes(context -> confirmReset(context.getSource().getPlayerOrException()) ? 1 : 0)));
        });
    }

    /**
     * active reads existing instead of player and treats a missing record as not active.
     */
    static CampaignState.Progress progress(ServerPlayer player) { return CampaignState.get(player.level().getServer()).player(player.getUUID()); }
    static boolean active(ServerPlayer player) {
        CampaignState.Progress saved = CampaignState.get(player.level().getServer()).existing(player.getUUID());
        return saved != null && saved.active;
    }
    /**
     * Deadlines use overworld game time, so expiry and cooldown checks share one clock whatever
     * dimension the player is standing in.
     */
    private static long clock(ServerPlayer player) { return player.level().getServer().overworld().getGameTime(); }

    /**
     * Records where the player came from, shows the intro on a first entry, hands the entry point
     * to AdventureState, then travels to the saved checkpoint and timeline.
     */
    static boolean enter(ServerPlayer player) {
        if (!Adventure.canTravel(player)) return false;
        CampaignState.Progress saved = progress(player);
        // Never replace the only real-world entry point with the zone we are
        // leaving.
        if (!CampaignWorld.inside(player)) CampaignState.get(player.level().getServer()).edit(player.getUUID(), p ->
                p.entry = new AdventureState.ReturnPoint(player.level().dimension().identifier().toString(),
                        player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        // visitedTimelines is a bitmask that travelLoaded fills on arrival, so zero with cycle 0
        // means the player has never arrived anywhere in the campaign.
        if (saved.cycle == 0 && saved.visitedTimelines == 0)
            tell(player, "A SAVE star has shattered. Before, now and the abandoned future exist together. Find Papyrus in the fragments of Snowdin.");
        if (!UndergroundWorld.inside(player))
            AdventureState.get(player.level().getServer()).returnPoint(player.getUUID(), saved.entry);
        return travel(player, saved.checkpoint, saved.timeline);
    }
    /**
     * The finally block clears the guard even if travelLoaded throws, so a failed attempt cannot
     * lock the player out of later travel.
     */
    static boolean travel(ServerPlayer player, int zone, int timeline) {
        if (!TRAVELLING.add(player.getUUID())) return false;
        try { return travelLoaded(player, zone, timeline); }
        finally { TRAVELLING.remove(player.getUUID()); }
    }
    /**
     * Checks come first, then the zone is prepared, the old visit and open interfaces are torn
     * down, and progress is written only after the teleport succeeds.
     */
    private static boolean travelLoaded(ServerPlayer player, int zone, int timeline) {
        CampaignState.Progress saved = progress(player);
        if (!Adventure.hasCompass(player)) return false;
        // Refuse travel while any fight or team state is still active.
        if (!player.isAlive() || player.isSpectator() || Adventure.inCombat(player)
                || CampaignBattles.active(player) || AdventureBattles.engaged(player)
                || SoulBattles.active(player)
                || Teamwork.active(player.getUUID())) return false;
        if (!CampaignRules.zoneUnlocked(saved.choices, zone)) {
            tell(player, "That chapter is sealed. Follow the objective in SAVE & RESET."); return false;
        }
        // Wraps any integer into 0..2; for example -1 becomes 2 and 4 becomes 1, so callers may
        // pass an unbounded value such as an ending ordinal.
        timeline = Math.floorMod(timeline, 3);
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(CampaignWorld.KEY);
        if (level == null) { tell(player, "The fractured timeline dimension did not load. Check the server datapack log."); return false; }
        CampaignWorld.generate(server, saved, zone, timeline);
        CampaignWorld.refreshPuzzles(level, saved, zone, timeline);
        // Discarding the old visit before the teleport removes its actors and echo; the next tick
        // creates a fresh visit whose -1 zone forces actors for the new checkpoint to spawn.
        closeTalk(player); cleanup(player.getUUID()); AdventureTalk.close(player);
        AdventurePuzzles.cancel(player);
        player.closeContainer();
        // Copy of the normalised timeline, because the lambda below needs an effectively final
        // variable and timeline was reassigned.
        int selectedTimeline = timeline;
        // Arrival point is 4 blocks along x and 30 blocks along z from the zone centre, with yaw
        // 180.
        Vec3 destination = CampaignWorld.center(saved, zone, timeline).add(4, 0, 30);
        if (!player.teleportTo(level, destination.x, destination.y, destination.z, Set.of(), 180, 0, true)) return false;
        CampaignState.get(server).edit(player.getUUID(), p -> {
            // Sets the bit for the arrived timeline; arriving in timeline 2, for example, ORs in
            // 4.
            p.active = true; p.checkpoint = zone; p.timeline = selectedTimeline; p.visitedTimelines |= 1 << selectedTimeline;
        });
        player.resetFallDistance();
        Adventure.clearCombat(player);
        // zone must be a valid index into ZONES; timeline is already in 0..2 here.
        tell(player, CampaignWorld.ZONES[zone] + " — " + CampaignWorld.TIMES[timeline]);
        tell(player, CampaignStory.objective(saved));
        return true;
    }
    /** Move the player to their current checkpoint (for example after falling out of the zone). */
    static void restore(ServerPlayer player) {
        // travelLoaded refuses while a campaign battle or combat is active, so both are cleared
        // first; travel's result is ignored, and the tick loop calls restore again while the
        // player stays out of bounds.
        CampaignBattles.cancel(player.getUUID());
        Adventure.clearCombat(player);
        CampaignState.Progress saved = progress(player);
        travel(player, saved.checkpoint, saved.timeline);
    }
    /** Move to the same checkpoint in the next timeline. The finale cannot be shifted. */
    static boolean shift(ServerPlayer player) {
        if (!CampaignWorld.inside(player) || !Adventure.canTravel(player)) return false;
        CampaignState.Progress saved = progress(player);
        // Checkpoint 7 is the finale and stays on its timeline; otherwise timeline 2 wraps to 0.
        if (saved.checkpoint == 7) return false;
        return travel(player, saved.checkpoint, (saved.timeline + 1) % 3);
    }
    static boolean exit(ServerPlayer player) {
        if (!CampaignWorld.inside(player) || !Adventure.canTravel(player)) return false;
        CampaignState.Progress saved = progress(player);
        MinecraftServer server = player.level().getServer();
        // An unparsable dimension string falls back to the overworld.
        Identifier identifier = Identifier.tryParse(saved.entry.dimension());
        ServerLevel destination = identifier == null ? server.overworld()
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
        // Never maroon a player if its dimension vanished or is the campaign.
        if (destination == null || destination.dimension().equals(CampaignWorld.KEY)) destination = server.overworld();
        Vec3 at = new Vec3(saved.entry.x(), saved.entry.y(), saved.entry.z());
        // The sum is finite only if all three coordinates are, so a NaN or infinite value in any
        // axis sends the target to the origin.
        if (!Double.isFinite(at.x + at.y + at.z)) at = Vec3.ZERO;
        // Loading the chunk first lets the collision check below test the real blocks at the
        // target.
        destination.getChunk(BlockPos.containing(at));
        // Moves the player's current bounding box by the offset to the target, so the test checks
        // where the player would stand; a blocked or out-of-border target is replaced by the top
        // of the respawn column plus 0.1.
        if (!destination.noBlockCollision(player, player.getBoundingBox().move(at.subtract(player.position())))
                || !destination.getWorldBorder().isWithinBounds(BlockPos.containing(at))) {
            BlockPos spawn = destination.getRespawnData().pos();
            at = new Vec3(spawn.getX() + 0.5,
                    destination.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ()) + 0.1,
                    spawn.getZ() + 0.5);
        }
        boolean moved = player.teleportTo(destination, at.x, at.y, at.z, Set.of(),
                saved.entry.yaw(), saved.entry.pitch(), true);
        // Progress is only marked inactive once the teleport has actually happened.
        if (moved) leaveForTravel(player);
        return moved;
    }

    /** Detach the player from this fixed instance without erasing campaign progress. */
    static void leaveForTravel(ServerPlayer player) {
        // Inactive players return here, so their visit is not cleaned up by this call.
        if (!active(player)) return;
        CampaignState.get(player.level().getServer()).edit(player.getUUID(), p -> p.active = false);
        cleanup(player.getUUID());
    }

    /**
     * Needs a finished campaign and no battle or combat; a new request replaces any earlier one.
     */
    static boolean requestReset(ServerPlayer player) {
        if (!progress(player).finished() || CampaignBattles.active(player) || Adventure.inCombat(player)) {
            tell(player, "Complete the finale and leave combat to unlock RESET."); return false;
        }
        // 200 ticks is the ten seconds promised in the message below, at 20 ticks per second.
        RESETS.put(player.getUUID(), new ResetRequest(progress(player).cycle, clock(player) + 200L));
        tell(player, "RESET starts a new campaign cycle. Your learned forms and Minecraft builds stay saved. Type /reset confirm within ten seconds.");
        return true;
    }
    static boolean confirmReset(ServerPlayer player) {
        if (!Adventure.canTravel(player)) return false;
        // Removed before any check, so a refused confirmation still uses up the request and the
        // player must ask again.
        ResetRequest request = RESETS.remove(player.getUUID());
        CampaignState.Progress saved = progress(player);
        if (request == null || request.cycle != saved.cycle || request.expires < clock(player)
                || CampaignBattles.active(player) || AdventureBattles.engaged(player)
                || Adventure.inCombat(player)) return false;
        CampaignState state = CampaignState.get(player.level().getServer());
        // Outside the campaign, the current spot becomes the entry point, so leaving after the
        // reset returns here.
        if (!CampaignWorld.inside(player))
            state.edit(player.getUUID(), p -> p.entry = new AdventureState.ReturnPoint(
                    player.level().dimension().identifier().toString(), player.getX(), player.getY(),
                    player.getZ(), player.getYRot(), player.getXRot()));
        if (!state.reset(player.getUUID())) return false;
        cleanup(player.getUUID());
        tell(player, "RESET • cycle " + (saved.cycle + 1) + ". Someone remembers you.");
        // A reset always restarts at zone 0, timeline 0.
        return travel(player, 0, 0);
    }

    /**
     * Returns true when the clicked block belongs to a campaign feature and was handled here.
     */
    static boolean interact(ServerPlayer player, BlockPos position) {
        if (!CampaignWorld.inside(player)) return false;
        CampaignState.Progress saved = progress(player);
        Vec3 center = CampaignWorld.center(player);
        // 64 is 8 squared, so the player's position must be within 8 blocks of the block's centre.
        if (player.distanceToSqr(Vec3.atCenterOf(position)) > 64) return false;
        // A distSqr below 5 covers blocks within about two blocks of the SAVE point. Healing and
        // the menu only happen outside combat, but the click is still consumed.
        if (position.distSqr(BlockPos.containing(CampaignWorld.save(saved))) < 5) {
            if (!CampaignBattles.active(player) && !Adventure.inCombat(player)) {
                player.setHealth(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                AdventureMenu.open(player, AdventureMenu.Page.CAMPAIGN);
            }
            return true;
        }
        if (CampaignBattles.memory(player, position)) return true;
        // The encounter trigger sits 25 blocks toward negative z from the zone centre.
        if (position.distSqr(BlockPos.containing(center.add(0, 0, -25))) < 4) { CampaignBattles.start(player); return true; }
        for (int index = 0; index < 3; index++) {
            // Each checkpoint has three controls; distSqr below 4 allows offsets such as (1,1,1),
            // which is 3, but not (2,0,0), which is 4.
            if (position.distSqr(CampaignWorld.control(saved, saved.checkpoint, saved.timeline, index)) < 4) {
                control(player, index); return true;
            }
        }
        return false;
    }

    /**
     * Returns true for blocks a visitor may not change: everything during a
     * campaign battle, the area around the SAVE point, the entry lane, the
     * Snowdin crossing and paper sheets, the encounter trigger and memory shards.
     */
    static boolean protectedBlock(ServerPlayer player, BlockPos position) {
        if (!CampaignWorld.inside(player)) return false;
        CampaignState.Progress saved = progress(player);
        Vec3 center = CampaignWorld.center(player);
        // Offsets are measured from the block's centre, so x and z are relative to the zone centre
        // in block units.
        double x = position.getX() + 0.5 - center.x, z = position.getZ() + 0.5 - center.z;
        // Protected areas: anything during a battle, within 4 blocks of the SAVE point, a lane
        // about 3 blocks either side of z offset 18 and less than 16 blocks wide, the paper sheets
        // at checkpoint 3, the crossing at checkpoint 0, the encounter trigger within 3 blocks,
        // and memory shard positions.
        return CampaignBattles.active(player)
                || position.distSqr(BlockPos.containing(CampaignWorld.save(saved))) < 16
                || Math.abs(z - 18) < 3 && Math.abs(x) < 16
                || saved.checkpoint == 3 && Math.abs(x) <= 14 && Math.abs(z) <= 4
                || saved.checkpoint == 0 && Math.abs(x) <= 13 && Math.abs(z) <= 4
                || position.distSqr(BlockPos.containing(center.add(0, 0, -25))) < 9
                || CampaignBattles.memoryPosition(saved, position);
    }

    static void control(ServerPlayer player, int index) {
        CampaignState state = CampaignState.get(player.level().getServer());
        CampaignState.Progress saved = state.player(player.getUUID());
        // While a battle runs, every control press is consumed here; only checkpoint 5 passes it
        // on.
        if (CampaignBattles.active(player)) {
            // During the broadcast encounter the controls tune the battle instead.
            if (saved.checkpoint == 5) CampaignBattles.tune(player, index);
            return;
        }
        Visit visit = VISITS.computeIfAbsent(player.getUUID(), ignored -> new Visit());
        switch (saved.checkpoint) {
            case 0 -> {
                // Clue i can only be taken in timeline i and sets bit i of clues, so all three
                // timelines must be visited.
                if (saved.timeline != index) { tell(player, "This clue belongs to " + CampaignWorld.TIMES[index] + ". Shift timeline at the journal."); return; }
                state.edit(player.getUUID(), p -> p.clues |= 1 << index);
                tell(player, (new String[]{"Footprints end at a torn SAVE fragment.",
                        "The old timetable still names PAPYRUS.",
                        "The future nameplate has been erased. You remember it now."})[index]);
                if (CampaignRules.snowCluesComplete(saved.clues)) solved(player, 0);
            }
            case 1 -> tell(player, CampaignStory.objective(saved));
            // Zone 2 works as a hub: controls 0, 1 and 2 lead to zones 3, 4 and 5, the same
            // mapping as the floor pads in the tick loop.
            case 2 -> travel(player, 3 + index, saved.timeline);
            case 3 -> {
                if (saved.puzzleSolved(3)) return;
                // The outer controls each turn one hinge a quarter step; the
                // middle one repeats the objective.
                int nextLeft = index == 0 ? (visit.leftFold + 1) % 4 : visit.leftFold;
                int nextRight = index == 2 ? (visit.rightFold + 1) % 4 : visit.rightFold;
                if (index == 1) { tell(player, CampaignStory.objective(saved)); return; }
                // Refuse to fold while the player stands on the sheets.
                BlockPos origin = BlockPos.containing(CampaignWorld.center(player));
                // The player's box is grown by 0.3 and tested against the sheet volume from offset
                // (-14,-7,-4) to (14,8,4) around the zone centre.
                AABB occupied = player.getBoundingBox().inflate(0.3);
                if (occupied.intersects(new AABB(Vec3.atLowerCornerOf(origin.offset(-14, -7, -4)),
                        Vec3.atLowerCornerOf(origin.offset(14, 8, 4))))) {
                    tell(player, "Step off the paper sheets before folding them."); return;
                }
                // The new angles are only committed after the occupancy check passes.
                visit.leftFold = nextLeft; visit.rightFold = nextRight;
                CampaignWorld.fold(player.level(), origin, visit.leftFold, visit.rightFold);
                tell(player, "Paper hinges turn a quarter circle. Left " + visit.leftFold + " / right " + visit.rightFold);
            }
            case 4 -> {
                if (saved.puzzleSolved(4)) return;
                visit.pages.add(index);
                // The required page order depends on the cycle: cycle 0 gives [0,2,1], cycle 1
                // gives [1,0,2], cycle 2 gives [2,1,0].
                int offset = Math.floorMod(saved.cycle, 3);
                List<Integer> solution = List.of(offset, (offset + 2) % 3, (offset + 1) % 3);
                // Each press is checked against the same-length prefix of the solution, so one
                // wrong page clears the sequence and the player starts over.
                if (!solution.subList(0, visit.pages.size()).equals(visit.pages)) { visit.pages.clear(); tell(player, "The pages scatter. Read the order on the wall."); break; }
                if (visit.pages.size() == 3) { visit.pages.clear(); solved(player, 4); }
                else tell(player, "Archive pages restored " + visit.pages.size() + "/3");
            }
            case 5 -> {
                // The lit channel moves every 40 ticks through 0, 1, 2; the tick loop uses the
                // same formula to light the matching lantern.
                int lit = (int) ((clock(player) / 40) % 3);
                if (lit != index) { tell(player, "That channel has no signal. Watch the lit control."); return; }
                // Broadcast clues use bits 6, 7 and 8, so 7 << 6 (448) is the mask of all three.
                state.edit(player.getUUID(), p -> p.clues |= 1 << (6 + index));
                if ((saved.clues & (7 << 6)) == (7 << 6)) solved(player, 5);
                else tell(player, "Broadcast recovered " + Integer.bitCount((saved.clues >> 6) & 7) + "/3");
            }
            case 6 -> tell(player, CampaignStory.objective(saved));
            case 7 -> {
                // Finale controls: 0 shows the ending title, 1 requests a reset, 2 leaves the
                // campaign.
                if (index == 0) tell(player, CampaignRules.ending(saved.choices).title);
                if (index == 1) requestReset(player);
                if (index == 2) exit(player);
            }
            default -> { }
        }
    }

    static void solved(ServerPlayer player, int zone) {
        // Solving the same zone again neither changes progress nor repeats the message; zone n
        // sets bit n of puzzles.
        if (progress(player).puzzleSolved(zone)) return;
        CampaignState.get(player.level().getServer()).edit(player.getUUID(),
                p -> p.puzzles |= 1 << zone);
        tell(player, "Memory puzzle restored. The chapter's guardian can now be challenged.");
    }

    /** Character-specific movement power inside the Snowdin checkpoint. */
    static boolean traverse(ServerPlayer player) {
        if (!CampaignWorld.inside(player) || CampaignBattles.active(player)) return false;
        CampaignState.Progress saved = progress(player);
        if (saved.checkpoint != 0) { tell(player, "Use the traversal power at Snowdin's broken crossing."); return false; }
        // Only roles 1, 2 and 5 have a crossing here: role 2 needs its second life, role 1 needs
        // mode 2, role 5 builds footholds.
        int role = Teamwork.role(player);
        if (role == 2 && !SansLives.second(player)) { tell(player, "Sans needs his second life for a shortcut."); return false; }
        if (role == 1 && CharaAbilities.mode(player) != 2) { tell(player, "Activate Chara's purple soul before crossing."); return false; }
        if (AbilityDisruption.blocked(player)) return false;
        Visit visit = VISITS.computeIfAbsent(player.getUUID(), ignored -> new Visit());
        // A 40-tick cooldown follows each crossing.
        if (clock(player) < visit.traversalAfter) return false;
        Vec3 center = CampaignWorld.center(player);
        // The player must be within 5 blocks on x and 9 blocks on z of the centre.
        if (Math.abs(player.getX() - center.x) > 5 || Math.abs(player.getZ() - center.z) > 9) {
            tell(player, "Stand at the edge of the broken crossing."); return false;
        }
        if (role != 2 && role != 5 && role != 1) {
            tell(player, "Restore all three clues to rebuild the ordinary bridge."); return false;
        }
        player.closeContainer();
        if (role == 5) {
            // Iron bars go one block below centre height at z offsets -4, -2, 0, 2 and 4, five in
            // total.
            for (int z = -4; z <= 4; z += 2) CampaignWorld.put(player.level(), BlockPos.containing(center), 0, -1, z, Blocks.IRON_BARS);
            AdventureEffects fx = new AdventureEffects(player.level());
            // Iron bars give the footing; spear models show what holds them.
            for (int z = -4; z <= 4; z += 2) fx.model("undyne_ground_spear", center.add(0, 0, z), 1.4f, 1.4f, 1.4f, 0, 0, 1.5707964f);
            // The animation is sent only to players in the same level whose clients can receive
            // this payload.
            AbilityAnimationPayload animation = new AbilityAnimationPayload(player.getGameProfile().name(), 200, 20);
            for (ServerPlayer viewer : player.level().getServer().getPlayerList().getPlayers())
                if (viewer.level() == player.level() && ServerPlayNetworking.canSend(viewer, AbilityAnimationPayload.TYPE)) ServerPlayNetworking.send(viewer, animation);
            player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            // The effect models are kept until 100 ticks from now.
            CampaignBattles.temporary(fx, clock(player) + 100);
            visit.traversalAfter = clock(player) + 40;
            tell(player, "Undyne's spear anchors stepping stones across the gap.");
            return true;
        }
        // Lands at fixed height 54, 6 blocks from the centre on the far side: a player at centre z
        // + 3 goes to centre z - 6.
        Vec3 destination = new Vec3(center.x, 54, center.z + (player.getZ() > center.z ? -6 : 6));
        // For role 1, a ray from the eyes to the destination's eye height must hit nothing; any
        // block in between refuses the crossing.
        if (role == 1 && !player.level().clip(new ClipContext(player.getEyePosition(), destination.add(0, player.getEyeHeight(), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType().equals(HitResult.Type.MISS)) {
            tell(player, "Chara's purple route is blocked."); return false;
        }
        // The cooldown is only set once the destination is known to be clear.
        if (!player.level().noBlockCollision(player, player.getBoundingBox().move(destination.subtract(player.position())))) return false;
        visit.traversalAfter = clock(player) + 40;
        player.teleportTo(destination.x, destination.y, destination.z);
        AdventureEffects fx = new AdventureEffects(player.level());
        fx.line(role == 1 ? "spawn_thread" : "spawn_green_thread", center.add(0, 0.2, -6), center.add(0, 0.2, 6), 5);
        CampaignBattles.temporary(fx, clock(player) + 45);
        tell(player, role == 2 ? "Sans takes a shortcut." : "Chara crosses a purple soul lane.");
        return true;
    }

    private static void tick(MinecraftServer server) {
        CampaignBattles.tick(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!CampaignWorld.inside(player) || !player.isAlive()) continue;
            CampaignState.Progress saved = progress(player);
            if (!saved.active) continue;
            Visit visit = VISITS.computeIfAbsent(player.getUUID(), ignored -> new Visit());
            // Rebuilds on a zone or timeline change; an already solved zone 3 gets the solved fold
            // angles back, so the fresh visit does not undo the puzzle.
            if (visit.zone != saved.checkpoint || visit.timeline != saved.timeline) {
                visit.zone = saved.checkpoint; visit.timeline = saved.timeline;
                if (saved.puzzleSolved(3)) { visit.leftFold = 0; visit.rightFold = 2; }
                spawnActors(player, visit);
            }
            // Falling below y 42 or moving more than 100 blocks from the centre (10000 is 100
            // squared) cancels any battle and sends the player back to their checkpoint.
            if (player.getY() < 42 || player.position().distanceToSqr(CampaignWorld.center(player)) > 10000) {
                CampaignBattles.cancel(player.getUUID());
                restore(player); continue;
            }
            if (visit.scenery == null) visit.scenery = new CampaignScenery(player);
            visit.scenery.tick(player, saved);
            // Once zone 0 is solved, a 5 by 9 plank bridge under the crossing is re-placed every
            // 20 player ticks.
            if (saved.checkpoint == 0 && saved.puzzleSolved(0) && player.tickCount % 20 == 0) {
                BlockPos origin = BlockPos.containing(CampaignWorld.center(player));
                for (int x = -2; x <= 2; x++) for (int z = -4; z <= 4; z++)
                    CampaignWorld.put(player.level(), origin, x, -1, z, Blocks.SPRUCE_PLANKS);
            }
            if (saved.checkpoint == 1) echo(player, visit);
            // Zone 3 counts as solved when the folds are at left 0 and right 2 and the player
            // stands more than 8 blocks east of centre, within 4 blocks of the centre line.
            if (saved.checkpoint == 3 && visit.leftFold == 0 && visit.rightFold == 2
                    && player.getX() > CampaignWorld.center(player).x + 8
                    && Math.abs(player.getZ() - CampaignWorld.center(player).z) < 4) solved(player, 3);
            if (saved.checkpoint == 4 && player.tickCount % 20 == 0)
                CampaignWorld.refreshPuzzles(player.level(), saved, 4, saved.timeline);
            // Every 5 ticks the block under each control becomes a lantern for the lit channel and
            // blackstone otherwise; flag 2 sends the change to clients.
            if (saved.checkpoint == 5 && player.tickCount % 5 == 0) {
                int lit = (int) ((clock(player) / 40) % 3);
                for (int i = 0; i < 3; i++) player.level().setBlock(
                        CampaignWorld.control(saved, 5, saved.timeline, i).below(),
                        (i == lit ? Blocks.SEA_LANTERN : Blocks.BLACKSTONE).defaultBlockState(), 2);
            }
            if (saved.checkpoint == 2 && !CampaignBattles.active(player)) {
                // Floor pads sit 6 blocks further along z than these offsets; standing within
                // about 1.7 blocks (distSqr below 3) of pad i travels to zone 3 + i.
                int[] xs = {-24, 24, -24}; int[] zs = {-20, -20, 8}; Vec3 center = CampaignWorld.center(player);
                for (int i = 0; i < 3; i++) if (player.position().distanceToSqr(center.add(xs[i], 0, zs[i] + 6)) < 3) {
                    travel(player, 3 + i, saved.timeline); break;
                }
            }
            if (player.tickCount % 20 == 0 && !CampaignBattles.active(player)) {
                if (saved.checkpoint == 0) player.level().sendParticles(ParticleTypes.SNOWFLAKE,
                        player.getX(), player.getY() + 3, player.getZ(), 20, 9, 2, 9, 0.04);
                Conversation talk = TALKS.get(player.getUUID());
                // A conversation ends once per second if its actor died, is more than 8 blocks
                // away or the minute has run out.
                if (talk != null && (!talk.actor.isAlive() || player.distanceToSqr(talk.actor) > 64
                        || talk.expires < clock(player))) closeTalk(player);
            }
        }
    }

    private static void spawnActors(ServerPlayer player, Visit visit) {
        CampaignState.Progress saved = progress(player);
        for (CampaignStory.Actor actor : CampaignStory.ACTORS) {
            if (actor.zone() != saved.checkpoint) continue;
            // Some residents only appear in certain timelines or after earlier choices.
            if (actor.id() == 2 && saved.timeline != 1 && saved.choices.get(0) != 1) continue;
            if (saved.checkpoint == 7 && saved.timeline == 2 && actor.role() != 2) continue;
            if (actor.id() == 12 && saved.choices.get(0) != 1) continue;
            if (actor.id() == 13 && saved.choices.get(1) != 1) continue;
            AdventureBossEntity entity = AdventureContent.BOSS.create(player.level(), EntitySpawnReason.EVENT);
            // The kind is 100 + id, and openTalk looks the actor up again with ACTORS.get(kind -
            // 100), which relies on each actor's id matching its position in ACTORS.
            entity.configureTimeline(100 + actor.id(), actor.role(), player.getUUID(),
                    CampaignWorld.center(player).add(actor.x(), 0, actor.z()), actor.name());
            player.level().addFreshEntity(entity); visit.actors.add(entity);
        }
        // The rival uses kind 150, which openTalk and sendTalk treat specially, and appears only
        // in timeline 2 of zone 0 when the first guardian was defeated.
        if (saved.checkpoint == 0 && saved.timeline == 2 && saved.choices.get(0) == 2) {
            AdventureBossEntity rival = AdventureContent.BOSS.create(player.level(), EntitySpawnReason.EVENT);
            rival.configureTimeline(150, 6, player.getUUID(), CampaignWorld.center(player).add(18, 0, 10), "The Rival Echo");
            player.level().addFreshEntity(rival); visit.actors.add(rival);
        }
    }

    /** One server-authoritative ten-second copy of the real player position. */
    private static void echo(ServerPlayer player, Visit visit) {
        long tick = clock(player);
        // A sample is recorded every tick; delayed returns null until the history reaches back far
        // enough, and until then no echo exists.
        visit.history.record(new CampaignRules.EchoSample(tick, player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        CampaignRules.EchoSample sample = visit.history.delayed(tick);
        if (sample == null) return;
        // The echo is created once and moved each tick, and recreated if it died.
        if (visit.echo == null || !visit.echo.isAlive()) {
            visit.echo = AdventureContent.BOSS.create(player.level(), EntitySpawnReason.EVENT);
            visit.echo.configureTimeline(90, Teamwork.role(player), player.getUUID(), new Vec3(sample.x(), sample.y(), sample.z()), "Your ten-second echo");
            visit.echo.setGlowingTag(true); player.level().addFreshEntity(visit.echo);
        }
        visit.echo.setPos(sample.x(), sample.y(), sample.z()); visit.echo.setYRot(sample.yaw()); visit.echo.yBodyRot = sample.yaw();
        Vec3 center = CampaignWorld.center(player);
        // Zone 1 is solved when the player stands near the east pad (centre + 8 on x) while the
        // echo is near the west pad (centre - 8), both within about 1.7 blocks.
        if (player.position().distanceToSqr(center.add(8, 0, 0)) < 3 && visit.echo.position().distanceToSqr(center.add(-8, 0, 0)) < 3) solved(player, 1);
    }

    static Vec3 echoPosition(ServerPlayer player) {
        Visit visit = VISITS.get(player.getUUID());
        // Falls back to the player's own position when no visit or echo exists.
        return visit != null && visit.echo != null ? visit.echo.position() : player.position();
    }

    static boolean openTalk(ServerPlayer player, AdventureBossEntity actor) {
        // Only the player who owns the actor may talk to it, within 8 blocks and outside battle.
        if (!CampaignWorld.inside(player) || !player.getUUID().equals(actor.owner) || player.distanceToSqr(actor) > 64
                || CampaignBattles.active(player)) return false;
        if (actor.timelineKind() == 90) return sendTalk(player, actor, "Your own movement from exactly ten seconds ago. It can hold the west pad while you reach the east, and draw the Conductor away from you.");
        // Kinds 100 and up map to story actors; anything outside the list, such as the rival's
        // 150, gets the fixed rival text.
        int id = actor.timelineKind() - 100; String text = id >= 0 && id < CampaignStory.ACTORS.size()
                ? CampaignStory.greeting(CampaignStory.ACTORS.get(id), progress(player))
                : "You took the town's guardian from the story. I took the abandoned road. My echoes will follow you into the next encounter.";
        return sendTalk(player, actor, text);
    }
    private static boolean sendTalk(ServerPlayer player, AdventureBossEntity actor, String text) {
        // A conversation lasts 1200 ticks, one minute, from the latest message.
        long token = AdventureTalk.nextToken(); TALKS.put(player.getUUID(), new Conversation(token, actor, clock(player) + 20 * 60L));
        // Clients that cannot receive the dialogue payload get the text as a chat line instead,
        // without options.
        if (ServerPlayNetworking.canSend(player, DialoguePayload.TYPE)) ServerPlayNetworking.send(player,
                new DialoguePayload(token, actor.role(), actor.getName().getString(), text,
                        List.of("Talk", "Current objective", actor.timelineKind() == 150 ? "Follow abandoned road" : "Remember choices", "Goodbye")));
        else tell(player, actor.getName().getString() + " — " + text);
        return true;
    }
    static boolean chooseTalk(ServerPlayer player, long token, int choice) {
        Conversation talk = TALKS.get(player.getUUID());
        // The token must match the latest message, so answers to a replaced dialogue are ignored;
        // choices run from -1 to 3.
        if (talk == null || talk.token != token || choice < -1 || choice > 3) return false;
        // -1 and 3 (the Goodbye option) close without the other checks, so a player can always
        // dismiss the dialogue.
        if (choice == -1 || choice == 3) { closeTalk(player); return true; }
        if (!player.isAlive() || !CampaignWorld.inside(player) || player.distanceToSqr(talk.actor) > 64
                || talk.expires < clock(player) || CampaignBattles.active(player)) { closeTalk(player); return false; }
        // Option 2 on the rival follows the abandoned road to zone 1 in timeline 2.
        if (choice == 2 && talk.actor.timelineKind() == 150) { closeTalk(player); return travel(player, 1, 2); }
        TALKS.remove(player.getUUID());
        if (choice == 0) return openTalk(player, talk.actor);
        CampaignState.Progress saved = progress(player);
        // Choice values of 1 count as spared and 2 as defeated; endings is a bitmask, so its bit
        // count is the number of remembered endings.
        String text = choice == 1 ? CampaignStory.objective(saved)
                : "Cycle " + (saved.cycle + 1) + ". Guardians spared "
                + saved.choices.stream().filter(c -> c == 1).count() + ", defeated "
                + saved.choices.stream().filter(c -> c == 2).count()
                + ". Remembered endings " + Integer.bitCount(saved.endings)
                + ". Earlier choices still live in this town's conversations.";
        return sendTalk(player, talk.actor, text);
    }
    static void closeTalk(ServerPlayer player) {
        Conversation talk = TALKS.remove(player.getUUID());
        // An empty dialogue with the same token and no options is what is sent to close it on the
        // client.
        if (talk != null && ServerPlayNetworking.canSend(player, DialoguePayload.TYPE))
            ServerPlayNetworking.send(player, new DialoguePayload(talk.token, 0, "", "", List.of()));
    }

    static void menu(ServerPlayer player, SimpleContainer icons) {
        CampaignState.Progress saved = progress(player);
        // Slots 0 to 7 map directly to zones 0 to 7; menuClick relies on this and on the fixed
        // slot numbers below.
        for (int zone : new int[]{0, 1, 2, 3, 4, 5, 6, 7}) {
            boolean open = CampaignRules.zoneUnlocked(saved.choices, zone);
            icons.setItem(zone, AdventureMenu.icon(new ItemStack(open ? Items.MAP : Items.BARRIER),
                    CampaignWorld.ZONES[zone] + (open ? " — OPEN" : " — SEALED"), 0xE6D78E,
                    zone == saved.checkpoint ? "Current checkpoint" : "Travel to this chapter", "Cycle " + (saved.cycle + 1)));
        }
        icons.setItem(10, AdventureMenu.icon(new ItemStack(Items.NETHER_STAR), "Begin / resume SAVE & RESET", 0xFFFF78, CampaignStory.objective(saved)));
        icons.setItem(13, AdventureMenu.icon(new ItemStack(Items.BOOK), "Current objective", 0xA8E8BD, CampaignStory.objective(saved)));
        icons.setItem(16, AdventureMenu.icon(new ItemStack(Items.CLOCK), "Shift timeline — " + CampaignWorld.TIMES[saved.timeline], 0xA7D8FF,
                "Present / before the fracture / abandoned future"));
        icons.setItem(19, AdventureMenu.icon(new ItemStack(Items.ENDER_PEARL), "Character traversal", 0xBE8AE8,
                "Sans shortcut / Undyne spear footholds / Chara purple crossing",
                "An ordinary bridge opens after all three Snowdin clues."));
        icons.setItem(22, AdventureMenu.icon(new ItemStack(Items.POPPY), "MERCY", 0xFFFF78,
                "Recover three encounter memories and survive two clean patterns.", "Use /mercy during a campaign encounter."));
        icons.setItem(25, AdventureMenu.icon(new ItemStack(Items.WRITABLE_BOOK), "Cycle " + (saved.cycle + 1) + " • remembered endings "
                + Integer.bitCount(saved.endings), 0xFFFFFF, "Spared " + saved.choices.stream().filter(c -> c == 1).count(),
                "Defeated " + saved.choices.stream().filter(c -> c == 2).count()));
        icons.setItem(28, AdventureMenu.icon(new ItemStack(Items.COMPASS), "Leave the campaign", 0xFFFFFF, "Return to your campaign entry point."));
        icons.setItem(31, AdventureMenu.icon(new ItemStack(Items.REDSTONE), "Request RESET", 0xFF7676,
                "Unlocked after the finale",
                "Starts a new campaign cycle with remembered NPC dialogue."));
        icons.setItem(32, AdventureMenu.icon(new ItemStack(Items.TOTEM_OF_UNDYING), "Confirm requested RESET", 0xFFAA77,
                "Requires a fresh confirmation request", "Learned forms and Minecraft builds stay saved."));
    }

    static void menuClick(ServerPlayer player, int slot) {
        // Players outside the campaign enter first; if that is refused they stay outside and the
        // click does nothing more.
        if (slot < 8) { enterIfNeeded(player); if (!CampaignWorld.inside(player)) return;
            // A finished player picking the finale travels to the timeline given by the ending's
            // ordinal, which travelLoaded wraps into 0..2.
            travel(player, slot, slot == 7 && progress(player).finished() ? CampaignRules.ending(progress(player).choices).ordinal() : progress(player).timeline); return; }
        switch (slot) {
            case 10 -> enter(player); case 13 -> tell(player, CampaignStory.objective(progress(player)));
            case 16 -> shift(player); case 19 -> traverse(player); case 22 -> CampaignBattles.mercy(player);
            case 25 -> tell(player, "Your choices are stored for this cycle. After RESET, residents remember the previous cycle.");
            case 28 -> exit(player); case 31 -> requestReset(player); case 32 -> confirmReset(player); default -> { }
        }
    }
    private static void enterIfNeeded(ServerPlayer player) { if (!CampaignWorld.inside(player)) enter(player); }

    static void cleanup(UUID player) {
        Visit visit = VISITS.remove(player);
        // The scenery is cleared and every spawned actor and the echo are discarded before the
        // visit is forgotten.
        if (visit != null) { if (visit.scenery != null) visit.scenery.clear();
            for (AdventureBossEntity actor : visit.actors) actor.discard(); if (visit.echo != null) visit.echo.discard(); }
        TALKS.remove(player);
    }
    static void disconnect(ServerPlayer player) {
        // The battle is cancelled and any pending reset dropped, so nothing waits on a player who
        // is gone.
        closeTalk(player); CampaignBattles.cancel(player.getUUID()); cleanup(player.getUUID());
        RESETS.remove(player.getUUID());
    }
    /**
     * The keys are copied first because cleanup removes entries from VISITS while the loop runs.
     */
    private static void clear() { CampaignBattles.clear(); for (UUID player : List.copyOf(VISITS.keySet())) cleanup(player); TALKS.clear(); RESETS.clear(); TRAVELLING.clear(); }
    static void tell(ServerPlayer player, String text) { player.sendSystemMessage(Component.literal(text)); }
}
