/*
 * Builds and runs per-player pocket worlds inside one shared dimension, giving each world id its
 * own 512-block cell. create and enter queue a world's whole layout as block changes in a Job, and
 * tick applies those changes under one shared per-tick budget, then marks the world built and
 * labels it. tick also checks every player inside: it removes anyone who has lost access, recovers
 * players who stray, and detects rooms for the puzzle dungeon. Puzzle progress lives in static
 * per-player maps that enter resets and clear empties, while solved bits are stored on the world
 * through SoulboundState. interact, protectedBlock and exit handle right-clicks, block-edit
 * protection and the trip back to the saved return point.
 */
package com.quavano.undertalepowers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SoulboundWorlds {
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("undertale_powers", "soulbound"));
    /**
     * G is both the width of the cell grid and the standing height. For example, center(65) is at
     * x 512, z 512, with floors at y 63.
     */
    public static final int G = 64, CELL = 512;
    /**
     * Room centre offsets before rotation. Each consecutive pair differs by 28 along a single
     * axis, which the straight corridor code in dungeon relies on. interact, visitRoom and labels
     * address rooms by these indices.
     */
    public static final int[][] ROOMS = {{0, 0}, {0, 28}, {28, 28}, {28, 56}, {0, 56}, {-28, 56}, {-28, 28}};
    /**
     * Pending builds keyed by world id. Insertion order decides which world tick drains first, and
     * the map size caps concurrent builds at eight in create.
     */
    private static final Map<Integer, Job> JOBS = new LinkedHashMap<>();
    /**
     * Per-player puzzle state: MEMORY is the next expected note, WIRES the switch bitmask, BRIDGE
     * the next stepping row, and LAST_ROOM the room last announced. None of it is saved, and enter
     * and clear wipe it.
     */
    private static final Map<UUID, Integer> MEMORY = new HashMap<>(), WIRES = new HashMap<>(), BRIDGE = new HashMap<>(), LAST_ROOM = new HashMap<>();

    private SoulboundWorlds() { }
    public static BlockPos center(int id) { return new BlockPos((id % G) * CELL, G, (id / G) * CELL); }
    // The room layout is turned a quarter turn per id step.
    public static BlockPos room(int id, int room) { BlockPos c = center(id); int x = ROOMS[room][0], z = ROOMS[room][1]; for (int i = 0; i < Math.floorMod(id, 4); i++) { int old = x; x = -z; z = old; } return c.offset(x, 0, z); }
    public static ServerLevel level(MinecraftServer s) { return s.getLevel(KEY); }
    public static boolean inside(ServerPlayer p) { return p.level().dimension().equals(KEY); }
    /**
     * Resolves the world id stored as this player's current visit. The result can be null, which
     * allowed treats as no access.
     */
    public static SoulboundState.World visiting(ServerPlayer p) { SoulboundState s = SoulboundState.get(p.level().getServer()); return s.world(s.player(p.getUUID()).visit()); }
    /**
     * Owners always pass. Anyone else needs the owner online, marked by the owner as an explicit
     * ally, and in the same party, so an owner logging off removes guests on the next tick.
     */
    public static boolean allowed(ServerPlayer p, SoulboundState.World w) {
        if (w == null) return false;
        if (w.owner().equals(p.getUUID().toString())) return true;
        ServerPlayer owner = p.level().getServer().getPlayerList().getPlayer(UUID.fromString(w.owner()));
        return owner != null && Allies.explicit(owner, p) && SoulboundBattles.sameParty(owner, p);
    }
    /**
     * Samples a 15 by 6 by 15 volume from the origin upward. Bookshelves and lecterns add 3 to
     * books, redstone-named blocks and the listed machines add 3 to machines, and plants add 2 to
     * flowers. One block can score in more than one category, and SoulboundRules.theme turns the
     * three totals into a theme index.
     */
    public static int scanTheme(ServerPlayer p, BlockPos origin) {
        int books = 0, machines = 0, flowers = 0;
        for (int x = -7; x <= 7; x++) for (int y = 0; y < 6; y++) for (int z = -7; z <= 7; z++) {
            var st = p.level().getBlockState(origin.offset(x, y, z)); var b = st.getBlock(); String id = BuiltInRegistries.BLOCK.getKey(b).getPath();
            if (id.contains("bookshelf") || b == Blocks.LECTERN) books += 3; if (id.contains("redstone") || b == Blocks.FURNACE || b == Blocks.BLAST_FURNACE || b == Blocks.PISTON || b == Blocks.OBSERVER || b == Blocks.DISPENSER) machines += 3;
            if (b instanceof FlowerBlock || b instanceof FlowerPotBlock || id.contains("leaves") || id.contains("moss") || id.contains("sapling")) flowers += 2;
        }
        return SoulboundRules.theme(books, machines, flowers);
    }

    public static SoulboundState.World create(ServerPlayer p, BlockPos at, boolean town) {
        SoulboundState data = SoulboundState.get(p.level().getServer()); if (level(p.level().getServer()) == null) { Soulbound.say(p, "Adventure world data is unavailable. Enable the mod data pack."); return null; }
        // The player must be outside the dimension, free, and within 6 blocks of the clicked block
        // (36 is the squared distance).
        if (inside(p) || !Soulbound.free(p) || p.distanceToSqr(Vec3.atCenterOf(at)) > 36) return null;
        // Returns an existing world instead of making a second one: any town the player owns, or a
        // dungeon whose origin block and dimension both match.
        for (var w : data.worlds(p.getUUID())) if (w.town() == town && (town || (w.origin() == at.asLong() && w.dimension().equals(p.level().dimension().identifier().toString())))) return w;
        // The && binds first, so the three-dungeon cap applies only to dungeons, while the
        // eight-job cap blocks towns too.
        if (!town && data.worlds(p.getUUID()).stream().filter(w -> !w.town()).count() >= 3 || JOBS.size() >= 8) { Soulbound.say(p, "You can keep three personal Dark Worlds. Wait for any forming world to finish."); return null; }
        // Towns skip the scan and use theme 0. The seed XORs the level seed, the packed origin and
        // the low bits of the player's UUID.
        var w = data.create(p.getUUID(), p.level().dimension().identifier().toString(), at.asLong(), town ? 0 : scanTheme(p, at), p.level().getSeed() ^ at.asLong() ^ p.getUUID().getLeastSignificantBits(), town);
        if (w == null) return null; if (town) data.town(p.getUUID(), w.id()); queue(p.level().getServer(), w); Soulbound.say(p, (town ? "Castle Town" : "A Dark Fountain") + " is forming. Open the Adventure Journal to enter when ready."); return w;
    }
    static void queue(MinecraftServer s, SoulboundState.World w) {
        // Builds the entire block list up front. It is skipped when the world is already built or
        // queued, so repeated calls from enter add nothing.
        if (w.built() || JOBS.containsKey(w.id()) || level(s) == null) return; Job j = new Job(w); if (w.town()) town(j) ; else dungeon(j); JOBS.put(w.id(), j);
        // A radius-5 ticket around the centre chunk keeps the cell loaded while tick writes
        // blocks; tick removes it when the queue empties.
        level(s).getChunkSource().addTicketWithRadius(AdventureContent.SCENERY_TICKET, new ChunkPos(center(w.id()).getX() >> 4, center(w.id()).getZ() >> 4), 5);
    }
    /**
     * Themes 1 and 2 have their own palettes, and every other value falls back to the third, here
     * and in wall and accent.
     */
    private static Block floor(int t) { return t == 1 ? Blocks.POLISHED_DEEPSLATE : t == 2 ? Blocks.MOSS_BLOCK : Blocks.DARK_OAK_PLANKS; }
    private static Block wall(int t) { return t == 1 ? Blocks.IRON_BLOCK : t == 2 ? Blocks.MOSSY_STONE_BRICKS : Blocks.DEEPSLATE_BRICKS; }
    private static Block accent(int t) { return t == 1 ? Blocks.REDSTONE_LAMP : t == 2 ? Blocks.AMETHYST_BLOCK : Blocks.CHISELED_BOOKSHELF; }
    /**
     * Queues a square of side 2r+1 centred at (cx, cz). The floor at G-1 gets accent tiles on
     * diagonals where x+z plus a seed offset is a multiple of 7, then seven layers of air or
     * perimeter wall. The lantern is queued after its column's air, so it survives at G+5 in the
     * four inner corners.
     */
    private static void box(Job j, int cx, int cz, int r, boolean walls) {
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            j.block(cx + x, G - 1, cz + z, Math.floorMod(x + z + SoulboundRules.mix(j.world.seed(), 9), 7) == 0 ? accent(j.world.theme()) : floor(j.world.theme()));
            for (int y = G; y < G + 7; y++) j.block(cx + x, y, cz + z, walls && (Math.abs(x) == r || Math.abs(z) == r) ? wall(j.world.theme()) : Blocks.AIR);
            if (Math.abs(x) == r - 1 && Math.abs(z) == r - 1) j.block(cx + x, G + 5, cz + z, Blocks.SEA_LANTERN);
        }
    }
    private static void dungeon(Job j) {
        SoulboundState.World w = j.world;
        for (int i = 0; i < 7; i++) {
            BlockPos r = room(w.id(), i); box(j, r.getX(), r.getZ(), 10, true);
            // A fixture row runs along both z sides, one block inside the wall, at x -8, -4, 0, 4
            // and 8.
            for (int x = -8; x <= 8; x += 4) for (int side : new int[] {-1, 1}) { j.block(r.getX() + x, G, r.getZ() + side * 9, accent(w.theme())); j.block(r.getX() + x, G + 1, r.getZ() + side * 9, w.theme() == 2 ? Blocks.FLOWERING_AZALEA : w.theme() == 1 ? Blocks.OBSERVER : Blocks.BOOKSHELF); }
            // Cuts a one-wide, five-high doorway in the middle of each of the four walls. It is
            // queued after the walls, so it overrides them.
            for (int side : new int[] {-1, 1}) for (int y = G; y <= G + 4; y++) { j.block(r.getX(), y, r.getZ() + side * 10, Blocks.AIR); j.block(r.getX() + side * 10, y, r.getZ(), Blocks.AIR); }
            // Return fountain, which interact matches exactly at room 0 offset (0, 0, -4).
            if (i == 0) { j.block(r.getX(), G, r.getZ() - 4, Blocks.CRYING_OBSIDIAN); j.block(r.getX(), G + 1, r.getZ() - 4, Blocks.END_ROD); }
            // Coloured tiles sit at x -6, -2, 2 and 6 with floor buttons on top. Room 1 reads them
            // as memory notes in this colour order, and room 2 reads them as switches 0 to 3.
            if (i == 1 || i == 2) for (int k = 0; k < 4; k++) { j.block(r.getX() - 6 + k * 4, G, r.getZ(), new Block[]{Blocks.CONCRETE.cyan(), Blocks.CONCRETE.orange(), Blocks.CONCRETE.purple(), Blocks.CONCRETE.lime()}[k]); j.block(r.getX() - 6 + k * 4, G + 1, r.getZ(), Blocks.STONE_BUTTON); }
            // Overwrites floor tiles with the stepping grid. In each row, only the column that
            // expectedPuzzle gives for key row+10 is amethyst, the same key visitRoom checks.
            if (i == 3) for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++) j.block(r.getX() - 6 + col * 4, G - 1, r.getZ() - 6 + row * 4, col == SoulboundRules.expectedPuzzle(w.theme(), w.seed(), row + 10) ? Blocks.AMETHYST_BLOCK : Blocks.CONCRETE.black());
            // Secret lever under a shelf, matched by interact at offset (7, 0, 7).
            if (i == 4) { j.block(r.getX() + 7, G, r.getZ() + 7, Blocks.LEVER); j.block(r.getX() + 7, G + 1, r.getZ() + 7, Blocks.BOOKSHELF); }
            // interact treats the beacon at the room centre as the camp rest point.
            if (i == 5) { j.block(r.getX(), G, r.getZ(), Blocks.BEACON); j.block(r.getX() - 3, G, r.getZ(), Blocks.CHEST); j.block(r.getX() + 3, G, r.getZ(), Blocks.CRAFTING_TABLE); }
            // The boss crystal and the rod above it are both matched by interact.
            if (i == 6) { j.block(r.getX(), G, r.getZ() + 3, Blocks.AMETHYST_BLOCK); j.block(r.getX(), G + 1, r.getZ() + 3, Blocks.END_ROD); }
        }
        // Quartz-floored corridors linking each room to the next.
        for (int i = 0; i < ROOMS.length - 1; i++) { BlockPos a = room(w.id(), i), b = room(w.id(), i + 1); int steps = Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getZ() - b.getZ())); for (int k = 0; k <= steps; k++) if (k >= 10 && k <= steps - 10) { int x = a.getX() + (b.getX() - a.getX()) * k / steps, z = a.getZ() + (b.getZ() - a.getZ()) * k / steps; for (int d = -2; d <= 2; d++) { int xx = x + (a.getX() == b.getX() ? d : 0), zz = z + (a.getZ() == b.getZ() ? d : 0); j.block(xx, G - 1, zz, Blocks.CHISELED_QUARTZ_BLOCK); for (int y = G; y < G + 4; y++) j.block(xx, y, zz, Blocks.AIR); } } }
    }
    /**
     * Builds an open plaza of radius 38 with no walls, overlaid with a five-wide quartz cross, a
     * low wall fence on the rim, and a central beacon. Nine lecterns sit on a 3 by 3 grid 24
     * apart, and the middle one is pushed 10 blocks in z so it does not land on the beacon.
     */
    private static void town(Job j) { BlockPos c = center(j.world.id()); box(j, c.getX(), c.getZ(), 38, false); for (int x = -38; x <= 38; x++) for (int z = -38; z <= 38; z++) { if (Math.abs(x) < 3 || Math.abs(z) < 3) j.block(c.getX() + x, G - 1, c.getZ() + z, Blocks.CHISELED_QUARTZ_BLOCK); if (Math.abs(x) == 38 || Math.abs(z) == 38) j.block(c.getX() + x, G, c.getZ() + z, Blocks.DEEPSLATE_BRICK_WALL); } j.block(c.getX(), G, c.getZ(), Blocks.BEACON); j.block(c.getX(), G + 1, c.getZ(), Blocks.END_ROD); for (int i = 0; i < 9; i++) { int x = c.getX() - 24 + (i % 3) * 24, z = c.getZ() - 24 + (i / 3) * 24; if (x == c.getX() && z == c.getZ()) z += 10; j.block(x, G, z, Blocks.LECTERN); j.block(x + 1, G, z, Blocks.LANTERN); } }

    static void tick(MinecraftServer s) {
        ServerLevel l = level(s); if (l == null) return;
        // A shared budget of 1200 block writes per tick covers all jobs. A later job only gets
        // what earlier ones leave.
        int budget = 1200;
        // Iterates over a copy because finished jobs are removed from JOBS inside the loop.
        for (Job j : List.copyOf(JOBS.values())) {
            // Flag 2 sends the change to clients without neighbour updates.
            for (; budget > 0 && !j.blocks.isEmpty(); budget--) { var c = j.blocks.removeFirst(); l.setBlock(c.at, c.state, 2); }
            // Re-reads the stored world so the built flag is set on current data, then places
            // labels and drops the ticket that queue added.
            if (j.blocks.isEmpty()) { JOBS.remove(j.world.id()); var w = SoulboundState.get(s).world(j.world.id()); if (w != null) { SoulboundState.get(s).put(w.built(true)); labels(l, w); } l.getChunkSource().removeTicketWithRadius(AdventureContent.SCENERY_TICKET, new ChunkPos(center(j.world.id()).getX() >> 4, center(j.world.id()).getZ() >> 4), 5); }
            if (budget <= 0) break;
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) if (inside(p)) {
            var w = visiting(p); if (!allowed(p, w)) { exit(p); continue; }
            // Renews the ticket every 40 player ticks so an occupied cell stays loaded after the
            // build ticket is gone.
            BlockPos c = center(w.id()); if (p.tickCount % 40 == 0) l.getChunkSource().addTicketWithRadius(AdventureContent.SCENERY_TICKET, new ChunkPos(c.getX() >> 4, c.getZ() >> 4), 5);
            // A player who falls below G-6, or strays more than 110 blocks from the centre on
            // either axis, is returned to the centre.
            if (p.getY() < G - 6 || Math.abs(p.getX() - c.getX()) > 110 || Math.abs(p.getZ() - c.getZ()) > 110) { p.teleportTo(l, c.getX() + 0.5, G, c.getZ() + 0.5, Set.of(), 0, 0, true); p.resetFallDistance(); }
            if (!w.town() && p.tickCount % 5 == 0) visitRoom(p, w);
        }
    }
    /**
     * Places a text label 4 blocks above each room floor. Room 0 shows the theme name, room 6 the
     * boss name, and the others fixed text, with puzzle hints for rooms 1 and 2.
     */
    private static void labels(ServerLevel l, SoulboundState.World w) { if (w.town()) { BlockPos c = center(w.id()); ExplorationWorld.label(l, "CASTLE TOWN\nBuild homes, then use the deed inside to register them.\n/adventure town", c.getX() + 0.5, G + 4, c.getZ() + 0.5, .65f); return; } for (int i = 0; i < 7; i++) { BlockPos a = room(w.id(), i); String s = switch (i) { case 0 -> SoulboundRules.THEMES[w.theme()] + "\nReturn fountain — right-click obsidian"; case 1 -> "MEMORY MARGINS\n" + memoryHint(w); case 2 -> "CIRCUIT / MIRROR BOARD\nToggle the four switches. Target: " + wireHint(w); case 3 -> "THE STEPPING VERSE\nWalk the four amethyst stones from the first row to the last."; case 4 -> "A FORGOTTEN CORNER\nSomething is hidden behind the shelves."; case 5 -> "CAMP\nBeacon: rest. Journal: party / companions / builds."; default -> SoulboundRules.BOSSES[w.theme()] + "\nSolve the three puzzles. Touch the crystal to challenge."; }; ExplorationWorld.label(l, s, a.getX() + .5, G + 4, a.getZ() - .5, .45f); } }
    /**
     * Names the four notes in the order room 1 expects, using keys 0 to 3. The colour list matches
     * the concrete order placed in dungeon.
     */
    static String memoryHint(SoulboundState.World w) { String[] c = {"cyan", "orange", "purple", "lime"}; var a = new ArrayList<String>(); for (int i = 0; i < 4; i++) a.add(c[SoulboundRules.expectedPuzzle(w.theme(), w.seed(), i)]); return String.join(" → ", a); }
    /**
     * The target mask ranges from 1 to 15 and is never 0, so the all-off starting state never
     * counts as solved. Bit i is switch i; for example, n = 5 gives " ON OFF ON OFF".
     */
    static String wireHint(SoulboundState.World w) { int n = Math.floorMod(SoulboundRules.mix(w.seed(), 71), 15) + 1; StringBuilder b = new StringBuilder(); for (int i = 0; i < 4; i++) b.append((n & (1 << i)) != 0 ? " ON" : " OFF"); return b.toString(); }
    private static void visitRoom(ServerPlayer p, SoulboundState.World w) {
        // Picks the first room whose centre is within 12 blocks (144 squared). Room centres are at
        // least 28 apart, so at most one room matches.
        int chosen = -1; for (int i = 0; i < 7; i++) if (p.position().distanceToSqr(Vec3.atCenterOf(room(w.id(), i))) < 144) { chosen = i; break; }
        // Map.put returns the previous room, so the message fires only when the room changes.
        // LAST_ROOM is kept between rooms, so leaving and re-entering the same room stays silent.
        if (chosen >= 0 && !Objects.equals(LAST_ROOM.put(p.getUUID(), chosen), chosen)) Soulbound.say(p, chosen == 1 ? memoryHint(w) : chosen == 2 ? "Switch target:" + wireHint(w) : chosen == 6 ? "Touch the crystal when the three puzzles are solved." : "Room " + (chosen + 1) + " — " + SoulboundRules.THEMES[w.theme()]);
        // Residents are requested every fifth tick while the player is in any room. The guardian
        // is requested only in room 6, once bits 1, 2 and 4 are all set.
        if (chosen >= 0) SoulboundActors.residents(p, w); if (chosen == 6 && (w.solved() & 7) == 7) SoulboundActors.guardian(p, w);
        // A player counts as standing on a tile when within 1.1 blocks of its centre on both axes.
        // The right column in the expected row advances BRIDGE, and the fourth correct tile solves
        // bit 4. A wrong tile in the current or a later row resets progress, while rows already
        // passed are ignored.
        if (chosen == 3) { BlockPos a = room(w.id(), 3); for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++) if (Math.abs(p.getX() - (a.getX() - 6 + col * 4 + .5)) < 1.1 && Math.abs(p.getZ() - (a.getZ() - 6 + row * 4 + .5)) < 1.1) { int step = BRIDGE.getOrDefault(p.getUUID(), 0); if (row == step && col == SoulboundRules.expectedPuzzle(w.theme(), w.seed(), row + 10)) { if (step == 3) { solve(p, w, 4); BRIDGE.remove(p.getUUID()); } else BRIDGE.put(p.getUUID(), step + 1); } else if (row >= step) BRIDGE.remove(p.getUUID()); } }
    }
    static boolean interact(ServerPlayer p, BlockPos at) {
        // Returns true when the click is consumed. The player must be inside, within 6 blocks,
        // allowed, and in a dungeon; clicks in a town return false.
        if (!inside(p) || p.distanceToSqr(Vec3.atCenterOf(at)) > 36) return false; var w = visiting(p); if (w == null || !allowed(p, w)) return false; if (w.town()) return false;
        if (at.equals(room(w.id(), 0).offset(0, 0, -4))) { exit(p); return true; }
        // The click is consumed even when the player is not free, but healing and the menu happen
        // only when free.
        if (at.equals(room(w.id(), 5))) { if (Soulbound.free(p)) { p.setHealth(p.getMaxHealth()); SoulboundMenu.open(p, SoulboundMenu.Page.HOME); } return true; }
        // Either the button or the tile under it counts as a press. For memory, each press must
        // equal the note for the current step; the fourth correct note solves bit 1, and a wrong
        // press restarts. For switches, XOR flips switch i, and 16 | v forces five binary digits
        // so that substring(1) shows exactly four, switch 3 first; for example, v = 5 prints 0101.
        for (int r = 1; r <= 2; r++) for (int i = 0; i < 4; i++) if (at.equals(room(w.id(), r).offset(-6 + i * 4, 1, 0)) || at.equals(room(w.id(), r).offset(-6 + i * 4, 0, 0))) { if (r == 1) { int step = MEMORY.getOrDefault(p.getUUID(), 0); if (i == SoulboundRules.expectedPuzzle(w.theme(), w.seed(), step)) { if (step == 3) { solve(p, w, 1); MEMORY.remove(p.getUUID()); } else { MEMORY.put(p.getUUID(), step + 1); Soulbound.say(p, "A clear note: " + (step + 1) + "/4"); } } else { MEMORY.remove(p.getUUID()); Soulbound.say(p, "The melody resets. " + memoryHint(w)); } } else { int v = WIRES.getOrDefault(p.getUUID(), 0) ^ (1 << i); WIRES.put(p.getUUID(), v); Soulbound.say(p, "Switches:" + Integer.toBinaryString(16 | v).substring(1)); int target = Math.floorMod(SoulboundRules.mix(w.seed(), 71), 15) + 1; if (v == target) solve(p, w, 2); } return true; }
        // The secret is tracked per world: bit 8 is set once, and the rewards and two shards go
        // only to the first finder.
        if (at.equals(room(w.id(), 4).offset(7, 0, 7))) { var data = SoulboundState.get(p.level().getServer()); if ((w.solved() & 8) == 0) { data.put(w.solved(8)); data.count(p.getUUID(), "secrets", 1); data.award(p.getUUID(), Math.max(1, Teamwork.role(p)), 4, 3); AdventureBattles.give(p, new ItemStack(SoulboundItems.SHARD, 2)); Soulbound.say(p, "A forgotten echo! Seam might be interested."); } return true; }
        // Mask 7 covers memory (1), switchboard (2) and stepping (4).
        if (at.equals(room(w.id(), 6).offset(0, 0, 3)) || at.equals(room(w.id(), 6).offset(0, 1, 3))) { if ((w.solved() & 7) != 7) Soulbound.say(p, "Solve the memory, switchboard and stepping verse first."); else SoulboundBattles.startWorld(p, w); return true; }
        return false;
    }
    /**
     * Re-reads the world from storage rather than using the caller's copy, so a bit already set by
     * another player is reported instead of rewarded again. The count uses cur.solved() | bit, so
     * it includes this solve and leaves out secret bit 8.
     */
    private static void solve(ServerPlayer p, SoulboundState.World w, int bit) { var data = SoulboundState.get(p.level().getServer()); var cur = data.world(w.id()); if ((cur.solved() & bit) != 0) { Soulbound.say(p, "This puzzle is already solved."); return; } data.put(cur.solved(bit)); data.count(p.getUUID(), "puzzles", 1); data.count(p.getUUID(), "puzzleTheme" + w.theme(), 1); data.award(p.getUUID(), Math.max(1, Teamwork.role(p)), 3, 2); Soulbound.say(p, "PUZZLE SOLVED — " + Integer.bitCount((cur.solved() | bit) & 7) + "/3. The world remembers."); }

    public static boolean enter(ServerPlayer p, int id) {
        MinecraftServer s = p.level().getServer(); var data = SoulboundState.get(s); var w = data.world(id); if (w == null || !allowed(p, w) || !Soulbound.free(p)) return false; if (level(s) == null) return false;
        // An unbuilt world is queued again, which restores builds emptied by clear; the player
        // must retry.
        if (!w.built()) { queue(s, w); Soulbound.say(p, "Your world is still forming. Try again shortly."); return false; }
        // When the player is already inside, the old return point is kept, so hopping between
        // worlds still leads back to the original dimension.
        var old = data.player(p.getUUID()); var back = inside(p) ? old.returnTo() : new AdventureState.ReturnPoint(p.level().dimension().identifier().toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        BlockPos at = center(w.id()); p.closeContainer();
        boolean moved = p.teleportTo(level(s), at.getX() + .5, G, at.getZ() + .5, Set.of(), 0, 0, true);
        // Progress maps are wiped only after a successful teleport.
        if (moved) { MEMORY.remove(p.getUUID()); WIRES.remove(p.getUUID()); BRIDGE.remove(p.getUUID()); LAST_ROOM.remove(p.getUUID()); data.visit(p.getUUID(), w.id(), back); p.resetFallDistance(); Soulbound.say(p, w.town() ? "Welcome to your Castle Town." : SoulboundRules.THEMES[w.theme()] + " — /adventure leave returns through the fountain."); }
        return moved;
    }
    public static boolean exit(ServerPlayer p) {
        // Battles are left first. An unparsable dimension id throws and is treated as a missing
        // level.
        if (!inside(p)) return false; SoulboundBattles.leave(p); var data = SoulboundState.get(p.level().getServer()); var old = data.player(p.getUUID()); var back = old.returnTo(); ServerLevel to = null; try { to = p.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(back.dimension()))); } catch (RuntimeException ignored) { }
        // valid needs an existing target level, a non-empty id and finite coordinates. A missing
        // level falls back to the overworld.
        boolean valid = to != null && !back.dimension().isEmpty() && Double.isFinite(back.x() + back.y() + back.z()); if (to == null) to = p.level().getServer().overworld();
        // Without a valid point, the target's respawn position is used, centred and one block up.
        double x = valid ? back.x() : to.getRespawnData().pos().getX() + .5, y = valid ? back.y() : to.getRespawnData().pos().getY() + 1, z = valid ? back.z() : to.getRespawnData().pos().getZ() + .5;
        // Loads the chunk so the collision and heightmap checks below read real blocks.
        to.getChunk(BlockPos.containing(x, y, z));
        // If the point is invalid or a 0.8 by 1.9 box there would collide, y moves to the top
        // motion-blocking block, ignoring leaves, plus 0.1.
        if (!valid || !to.noBlockCollision(p, new AABB(x - .4, y, z - .4, x + .4, y + 1.9, z + .4))) y = to.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)) + .1;
        p.closeContainer();
        boolean moved = p.teleportTo(to, x, y, z, Set.of(), back.yaw(), back.pitch(), true);
        // Only a successful teleport clears the visit to -1 with no return point.
        if (moved) { data.visit(p.getUUID(), -1, AdventureState.ReturnPoint.NONE); p.resetFallDistance(); }
        return moved;
    }
    /**
     * A return of true means the edit is blocked, and visitors without access are blocked
     * everywhere. Dungeons are always blocked. In a town, only the owner may edit, and not within
     * 4 blocks of the centre on both axes or below G, which keeps the floor intact.
     */
    static boolean protectedBlock(ServerPlayer p, BlockPos at) { if (!inside(p)) return false; var w = visiting(p); if (w == null || !allowed(p, w)) return true; BlockPos c = center(w.id()); if (w.town()) return !w.owner().equals(p.getUUID().toString()) || (Math.abs(at.getX() - c.getX()) < 5 && Math.abs(at.getZ() - c.getZ()) < 5) || at.getY() < G; return true; }
    /**
     * Also drops unfinished builds; enter queues any unbuilt world again.
     */
    static void clear() { JOBS.clear(); MEMORY.clear(); WIRES.clear(); BRIDGE.clear(); LAST_ROOM.clear(); }
    static int pending() { return JOBS.size(); }

    private record Change(BlockPos at, BlockState state) { }
    /**
     * Changes are applied first in, first out, so a later change to the same position wins.
     * Buttons get floor attachment so they stand on the tile beneath.
     */
    private static final class Job { final SoulboundState.World world; final ArrayDeque<Change> blocks = new ArrayDeque<>(); Job(SoulboundState.World w) { world = w; } void block(int x, int y, int z, Block b) { BlockState state = b.defaultBlockState(); if (b == Blocks.STONE_BUTTON) state = state.setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.FLOOR); blocks.add(new Change(new BlockPos(x, y, z), state)); } }
}
