/*
 * Builds and runs a dimension of four districts, each with a central camp and four hunt arenas
 * that carry clue stands and per-encounter decorations. queue turns a district into an ordered
 * deque of block changes kept in JOBS, and tick drains those deques under a shared per-tick
 * budget, marks each finished district built and places its labels. enter checks the unlock gate,
 * queues unbuilt districts and teleports players in while keeping a return point, which exit
 * restores. interact routes block touches to leaving, resting, starting an encounter or puzzle,
 * and puzzle keeps per-player progress in STEPS, BITS and TIMES under puzzleKey, which reset
 * clears on every successful travel.
 */
package com.quavano.undertalepowers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

/**
 * Yellow+ dimension: four districts of hunt arenas and clue stands. District
 * construction is queued and placed in bounded batches each tick.
 */
public final class YellowWorlds {
    public static final ResourceKey<Level> KEY = ResourceKey.create(
            Registries.DIMENSION, Identifier.fromNamespaceAndPath("undertale_powers", "yellow_plus"));
    /**
     * Height of the walking surface: floors are placed at G - 1 and walls, stands and decorations
     * start at G.
     */
    public static final int G = 64;
    /**
     * Pending block changes per district index, in insertion order so tick drains districts in the
     * order they were queued; a present key also stops queue from building the same district
     * twice.
     */
    private static final Map<Integer, ArrayDeque<Change>> JOBS = new LinkedHashMap<>();
    /**
     * Count of correct ordered touches per puzzle key.
     */
    private static final Map<java.util.UUID, Integer> STEPS = new HashMap<>();
    /**
     * Bitmask of touched or toggled stands per puzzle key, bit i for stand i.
     */
    private static final Map<java.util.UUID, Integer> BITS = new HashMap<>();
    /**
     * Game-tick timestamps per puzzle key: the waterfall wait start, the last counted beat tap, or
     * the quick-draw start.
     */
    private static final Map<java.util.UUID, Long> TIMES = new HashMap<>();

    private YellowWorlds() {}

    /**
     * District centers lie 512 blocks apart along x at z = 0, so district 2 is centered at (1024,
     * 64, 0).
     */
    public static BlockPos center(int d) { return new BlockPos(d * 512, G, 0); }
    /**
     * The quadrant q = e % 4 picks the arena's corner 44 blocks off its district center: even q
     * goes west, odd q east, q below 2 north; for example e = 6 gives q = 2 and the offset (-44,
     * 0, 44).
     */
    public static BlockPos arena(int e) {
        YellowCatalog.Encounter boss = YellowCatalog.encounter(e);
        BlockPos c = center(boss.district());
        int q = e % 4;
        return c.offset((q % 2 == 0 ? -1 : 1) * 44, 0, (q < 2 ? -1 : 1) * 44);
    }
    /**
     * By default the four stands form a row at x offsets -6, -2, 2 and 6 and z - 13 from the arena
     * center.
     */
    public static BlockPos clue(int e, int i) {
        // Two stands sit apart from the row: behind the waterfall and atop the watchtower stair.
        if (e == 0 && i == 0) return arena(e).offset(-4, 0, -18);
        if (e == 9 && i == 3) return arena(e).offset(8, 3, -4);
        return arena(e).offset(-6 + i * 4, 0, -13);
    }
    public static boolean inside(ServerPlayer p) { return p.level().dimension().equals(KEY); }
    /**
     * Each district covers its center x ± 256, so x = 700 gives floor(956 / 512) = 1; the clamp
     * maps any position beyond the outer districts onto district 0 or 3.
     */
    public static int district(ServerPlayer p) {
        return Math.clamp((int) Math.floor((p.getX() + 256.0) / 512.0), 0, 3);
    }
    /**
     * Returns null when the dimension is not loaded, which callers check before building or
     * teleporting.
     */
    static ServerLevel level(MinecraftServer s) { return s.getLevel(KEY); }

    /** Returns an empty string when the player may enter the district, otherwise the reason. */
    public static String gate(ServerPlayer p, int d) {
        if (d < 0 || d > 3) return "Unknown district.";
        // Creative players and the first district skip the win check.
        if (p.isCreative() || d == 0) return "";
        YellowState.Progress progress = YellowState.get(p.level().getServer()).player(p.getUUID());
        int won = 0;
        // Counts wins among the four encounters of the previous district; for d = 2 that is
        // encounters 4 to 7, and two of them unlock the district.
        for (int e = (d - 1) * 4; e < d * 4; e++) if (progress.won(e)) won++;
        return won >= 2 ? "" : "Complete any two hunts in "
                + YellowCatalog.DISTRICTS[d - 1] + " first.";
    }
    private static void block(ArrayDeque<Change> c, int x, int y, int z, Block b) {
        BlockState state = b.defaultBlockState();
        // Levers are attached to the floor so they stand upright on top of the clue block beneath
        // them.
        if (b == Blocks.LEVER) state = state.setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.FLOOR);
        c.add(new Change(new BlockPos(x, y, z), state));
    }
    /**
     * Lays a square floor of side 2r + 1 one block below G and a one-high wall ring at G on its
     * border; r = 15 gives a 31 by 31 floor.
     */
    private static void area(ArrayDeque<Change> c, int x, int z, int r, Block f) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            block(c, x + dx, G - 1, z + dz, f);
            if (Math.abs(dx) == r || Math.abs(dz) == r) block(c, x + dx, G, z + dz, Blocks.DEEPSLATE_BRICK_WALL);
        }
    }
    public static void queue(MinecraftServer s, int d) {
        // Does nothing for an index outside 0 to 3, a district already built or queued, or a
        // missing level.
        if (d < 0 || d > 3 || YellowState.get(s).built(d) || JOBS.containsKey(d) || level(s) == null) return;
        // Changes are applied first to last, so a later change at the same position wins; the
        // steps that clear doorways therefore come after the walls they cut through.
        ArrayDeque<Change> c = new ArrayDeque<>(); BlockPos dc = center(d);
        Block f = (new Block[]{Blocks.SNOW_BLOCK, Blocks.POLISHED_DEEPSLATE,
                Blocks.RED_SANDSTONE, Blocks.DEEPSLATE_TILES})[d];
        Block w = (new Block[]{Blocks.STONE_BRICKS, Blocks.CONCRETE.purple(),
                Blocks.CUT_RED_SANDSTONE, Blocks.POLISHED_BLACKSTONE_BRICKS})[d];
        // Architecture comes first so every floor, wall and stand queued after it can overwrite
        // it.
        YellowArchitecture.district(d, (x, y, z, block) -> block(c, x, y, z, block));
        area(c, dc.getX(), dc.getZ(), 15, f);
        for (int e = d * 4; e < d * 4 + 4; e++) {
            // Arena radius is 32 for encounter 13, 20 for encounter 0 and 19 for the rest.
            BlockPos a = arena(e); int r = e == 13 ? 32 : e == 0 ? 20 : 19; area(c, a.getX(), a.getZ(), r, f);
            // Lays two 7-wide paths 45 blocks long from the camp toward the arena: axis 0 runs
            // along x at z = -3 to 3 toward the arena's side, and axis 1 runs along z over the
            // arena's x toward its sign of z.
            for (int axis = 0; axis < 2; axis++) for (int i = 0; i < 45; i++) for (int t = -3; t <= 3; t++) block(c,
                        axis == 0 ? dc.getX() + (a.getX() > dc.getX() ? i : -i) : a.getX() + t,
                        G - 1, axis == 0 ? t : a.getZ() > 0 ? i : -i, f);
            // Builds 8-high walls on the arena's north and south edges, skipping a 7-wide, 4-high
            // gap in the middle for the doorway.
            for (int side : new int[]{-1, 1}) for (int y = 0; y < 8; y++) for (int x = -r; x <= r; x++) {
                    if (Math.abs(x) < 4 && y < 4) continue; block(c, a.getX() + x, G + y, a.getZ() + side * r, w);
                }
            for (int i = 0; i < 4; i++) { BlockPos q = clue(e, i); block(c, a.getX() - 15 + i * 10,
                    G + 4, a.getZ() + 18, Blocks.SEA_LANTERN);
                }
            // The amethyst crystal at z + 12 is the block interact matches to start this arena's
            // encounter.
            block(c, a.getX(), G, a.getZ() + 12, Blocks.AMETHYST_BLOCK); block(c, a.getX(), G + 1, a.getZ() + 12, Blocks.AMETHYST_CLUSTER);
            // Decorations go in before the stands so a stand always replaces any decoration queued
            // at its position.
            decorate(c, e, a);
            for (int i = 0; i < 4; i++) { BlockPos q = clue(e, i);
                // Stand i takes the i-th block of this array, with a floor lever placed on top.
                block(c, q.getX(), q.getY(), q.getZ(), (new Block[]{
                    Blocks.COPPER_BLOCK.waxed().unaffected(), Blocks.AMETHYST_BLOCK,
                            Blocks.NOTE_BLOCK, Blocks.REDSTONE_LAMP
                })[i]); block(c, q.getX(), q.getY() + 1, q.getZ(), Blocks.LEVER);
            }
            // Clears the doorway again because area's wall ring at G sits in the gap the wall loop
            // skipped.
            for (int side : new int[]{-1, 1}) for (int t = -3; t <= 3; t++) for (int y = 0; y < 4; y++) {
                        block(c, a.getX() + t, G + y, a.getZ() + side * r, Blocks.AIR);
                    }
        }
        // Camp walls run 23 wide along z = ±13, 8 high with a slab top and glass at y = 3 on every
        // x divisible by 3, and leave a 7 by 4 doorway.
        for (int side : new int[]{-1, 1}) for (int x = -11; x <= 11; x++) for (int y = 0; y <= 7; y++) {
                        if (Math.abs(x) < 4 && y < 4) continue; block(c, dc.getX() + x, G + y,
                            dc.getZ() + side * 13, y == 7 ? Blocks.DARK_OAK_SLAB : y == 3 && x % 3 == 0 ? Blocks.GLASS : w);
                    }
        // The beacon and lectern positions are matched by interact for resting and leaving.
        block(c, dc.getX(), G, dc.getZ() - 4, Blocks.BEACON);
        block(c, dc.getX(), G, dc.getZ() + 3, Blocks.LECTERN);
        block(c, dc.getX() - 5, G, dc.getZ(), Blocks.CAMPFIRE);
        block(c, dc.getX() + 5, G, dc.getZ(), Blocks.CRAFTING_TABLE);
        // Opens 7 by 4 doorways through the camp floor's wall ring at distance 15 on all four
        // sides.
        for (int side : new int[]{-1, 1}) for (int t = -3; t <= 3; t++) for (int y = 0; y < 4; y++) {
                        block(c, dc.getX() + side * 15, G + y, dc.getZ() + t, Blocks.AIR);
                        block(c, dc.getX() + t, G + y, dc.getZ() + side * 15, Blocks.AIR);
                    }
        JOBS.put(d, c);
        // Adds a chunk ticket of radius 6 around the district center while its changes are
        // pending.
        level(s).getChunkSource().addTicketWithRadius(AdventureContent.SCENERY_TICKET, new ChunkPos(dc.getX() >> 4, dc.getZ() >> 4), 6);
    }
    /**
     * Adds the set pieces for encounter e around its arena center a; indices outside 0 to 15 add
     * nothing.
     */
    private static void decorate(ArrayDeque<Change> c, int e, BlockPos a) {
        int x = a.getX(), z = a.getZ();
        switch (e) {
            // Waterfall curtain 15 wide and 9 high at z - 18, water in the middle three columns
            // and blue ice around; the spot puzzle 0 checks lies just behind it at offset (-2, 0,
            // -19).
            case 0 -> { for (int dx = -7; dx <= 7; dx++) for (int y = 0; y < 9; y++) block(c, x + dx,
                    G + y, z - 18, Math.abs(dx) < 2 ? Blocks.WATER : Blocks.BLUE_ICE); }
            case 1 -> { for (int i = 0; i < 6; i++) { block(c, x - 12 + i * 4, G, z - 17, Blocks.LECTERN);
                    block(c, x - 12 + i * 4, G + 1, z - 18, i % 2 == 0 ? Blocks.WOOL.orange() : Blocks.WOOL.yellow());
                }
            }
            case 2 -> { for (int i = 0; i < 4; i++) block(c, x - 12 + i * 8, G, z + 16, Blocks.TARGET); }
            case 3 -> { for (int i = 0; i < 5; i++) block(c, x - 2 + i, G + 7, z - 17, Blocks.AMETHYST_BLOCK);
                block(c, x, G, z - 17, Blocks.ENCHANTING_TABLE);
            }
            // Replaces 16 floor blocks in a 4 by 4 grid spaced 4 apart, alternating white and
            // black.
            case 4 -> { for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++) block(c, x - 6 + col * 4,
                    G - 1, z - 5 + row * 4, (row + col) % 2 == 0 ? Blocks.CONCRETE.white() : Blocks.CONCRETE.black());
                }
            case 5 -> { for (int i = 0; i < 3; i++) { block(c, x - 8 + i * 8, G, z - 16, Blocks.CAKE);
                    block(c, x - 8 + i * 8, G + 1, z - 18, (new Block[]{
                        Blocks.WOOL.red(), Blocks.WOOL.blue(), Blocks.WOOL.lime()
                    })[i]);
                }
            }
            case 6 -> { for (int i = 0; i < 6; i++) { block(c, x - 15, G, z - 10 + i * 4, Blocks.OBSERVER);
                    block(c, x - 15, G + 1, z - 10 + i * 4, Blocks.REDSTONE_LAMP);
                }
            }
            case 7 -> { for (int dx = -10; dx <= 10; dx++) for (int dz = -4; dz <= 4; dz++) block(c,
                    x + dx, G, z + dz, Blocks.DARK_OAK_PLANKS);
                for (int side : new int[]{-1, 1}) for (int y = 1; y < 5; y++) block(c, x + side * 12, G + y, z, Blocks.NOTE_BLOCK); }
            // Places the petal leaves two above each stand, over its lever.
            case 8 -> { for (int i = 0; i < 4; i++) block(c, clue(e, i).getX(), G + 2,
                    clue(e, i).getZ(), Blocks.CHERRY_LEAVES);
                for (int side : new int[]{-1, 1}) for (int y = 0; y < 7; y++) block(c, x + side * 6, G + y, z - 17, Blocks.RED_NETHER_BRICKS);
                for (int dx = -8; dx <= 8; dx++) block(c, x + dx, G + 6, z - 17, Blocks.RED_NETHER_BRICK_SLAB); }
            // Stair of seven steps climbing one block every second step, so the last step (i = 6)
            // sits at G + 3 and z - 4, beside the raised fourth stand of this arena.
            case 9 -> { for (int i = 0; i < 7; i++) for (int dx = -1; dx <= 1; dx++) block(c,
                    x + 10 + dx, G + i / 2, z - 10 + i, Blocks.SPRUCE_PLANKS);
                // Opens a column at z - 5 for the stair with fence rails at dx = ±2.
                for (int y = 0; y < 8; y++) for (int dx = -2; dx <= 2; dx++) block(c, x + 10 + dx, G + y,
                        z - 5, Math.abs(dx) == 2 ? Blocks.SPRUCE_FENCE : Blocks.AIR);
            }
            case 10 -> { for (int i = 0; i < 5; i++) { block(c, x - 14 + i * 7, G, z - 17, Blocks.TARGET);
                    block(c, x - 14 + i * 7, G + 1, z - 17, Blocks.OAK_FENCE);
                }
                block(c, x, G, z - 18, Blocks.LECTERN);
            }
            case 11 -> { for (int dx = -15; dx <= 15; dx += 5) for (int y = 0; y < 5; y++) block(c,
                    x + dx, G + y, z - 18, y % 2 == 0 ? Blocks.COPPER_BLOCK.waxed().unaffected() : Blocks.IRON_BARS);
                block(c, x, G, z - 16, Blocks.BLAST_FURNACE); }
            case 12 -> { for (int side : new int[]{-1, 1}) for (int y = 0; y < 9; y++) block(c, x + side * 11, G + y, z + 15, Blocks.POLISHED_BLACKSTONE);
                for (int i = 0; i < 4; i++) { BlockPos q = clue(e, i); block(c, q.getX(), G + 2, q.getZ(), Blocks.CANDLE); }
                block(c, x, G, z + 15, Blocks.GOLD_BLOCK); }
            // Prismarine fills only the four corner regions where both |dx| and |dz| exceed 12
            // within 27 of the center.
            case 13 -> { for (int dx = -27; dx <= 27; dx++) for (int dz = -27; dz <= 27; dz++)
                        if (Math.abs(dx) > 12 && Math.abs(dz) > 12) block(c, x + dx, G - 1, z + dz, Blocks.PRISMARINE);
                    for (int i = 0; i < 4; i++) { int dx = i % 2 == 0 ? -12 : 12, dz = i < 2 ? -10 : 10;
                        for (int y = 0; y < 3; y++) block(c, x + dx, G + y, z + dz, Blocks.CRYING_OBSIDIAN); for (int s = 0; s < 3; s++) block(c, x + dx - 3 + s, G + s, z + dz, Blocks.PRISMARINE_BRICKS); } }
            case 14 -> { for (int dx = -16; dx <= 16; dx++) for (int y = 0; y < 10; y++) if (Math.abs(dx) > 5 || y > 6) block(c, x + dx, G + y, z + 17, Blocks.WOOL.red());
                        for (int dx = -10; dx <= 10; dx += 5) for (int y = 4; y < 12; y++) block(c, x + dx, G + y, z, Blocks.IRON_CHAIN); }
            case 15 -> { for (int i = 0; i < 4; i++) { int dx = i % 2 == 0 ? -15 : 15, dz = i < 2 ? -15 : 15;
                        for (int y = 0; y < 6; y++) block(c, x + dx, G + y, z + dz, Blocks.AMETHYST_BLOCK); }
                    }
            default -> { }
        }
    }
    static void tick(MinecraftServer s) {
        // At most 1600 block changes are applied per tick, shared across all queued districts.
        ServerLevel l = level(s); if (l == null) return; int budget = 1600;
        // Iterates over a copy of the entries so finished jobs can be removed from JOBS inside the
        // loop.
        for (Map.Entry<Integer, ArrayDeque<Change>> e : List.copyOf(JOBS.entrySet())) {
            while (budget > 0 && !e.getValue().isEmpty()) { Change ch = e.getValue().removeFirst();
                // Flag 2 sends the change to clients without neighbor updates.
                l.setBlock(ch.at, ch.block, 2);
                budget--;
            }
            // A drained district is marked built, dropped from JOBS and labeled, even when that
            // drain used up the last of the budget.
            if (e.getValue().isEmpty()) {
                YellowState.get(s).markBuilt(e.getKey()); JOBS.remove(e.getKey());
                labels(l, e.getKey());
            }
            if (budget <= 0) break;
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (!inside(p)) continue; int d = district(p); BlockPos dc = center(d);
            // Every 60 ticks of the player's own counter the district's chunk ticket is renewed
            // and residents are refreshed.
            if (p.tickCount % 60 == 0) { l.getChunkSource().addTicketWithRadius(AdventureContent.SCENERY_TICKET, new ChunkPos(dc.getX() >> 4, dc.getZ() >> 4), 6);
                YellowEncounters.residents(p, d);
            }
            // The waterfall timer runs only while the player is in district 0, free, within 3
            // blocks of the spot behind the waterfall and nearly still (speed squared under 0.01);
            // any other tick removes it, so moving restarts the wait.
            java.util.UUID k = puzzleKey(p, 0); boolean inside = d == 0 && Soulbound.free(p) && p.position()
                    .distanceToSqr(Vec3.atCenterOf(arena(0).offset(-2, 0, -19))) <= 9.0 && p.getDeltaMovement().lengthSqr() < 0.01;
            if (inside) TIMES.putIfAbsent(k, l.getGameTime()); else TIMES.remove(k);
            // Fires on each game tick divisible by 20 within 26 blocks of arena 7, which falls
            // inside puzzle 7's five-tick tap window.
            if (d == 1 && l.getGameTime() % 20L == 0L && p.distanceToSqr(Vec3.atCenterOf(arena(7))) < 676)
            { BlockPos n = clue(7, 0); // Once-a-second beat cue above the first stage stand.
                l.sendParticles(net.minecraft.core.particles.ParticleTypes.NOTE, n.getX() + .5, G + 2.6, n.getZ() + .5,
                        2, .1, .1, .1, 0); l.playSound(null, n, SoundEvents.NOTE_BLOCK_HAT.value(),
                        net.minecraft.sounds.SoundSource.BLOCKS, .5F, 1F);
            }
            // Players below G - 8 or more than 110 blocks from the district center on x, or from z
            // = 0, are returned to the camp center.
            if (p.getY() < G - 8 || Math.abs(p.getX() - dc.getX()) > 110 || Math.abs(p.getZ()) > 110)
            { p.teleportTo(l, dc.getX() + .5, G, .5, java.util.Set.of(), 0F, 0F, true);
                p.resetFallDistance();
            }
            // Every 10 ticks, arenas within 30 blocks are discovered, and the current hunt's
            // instructions go to the action bar.
            if (p.tickCount % 10 != 0) continue; for (int e = d * 4; e < d * 4 + 4; e++) if (p.position()
                        .distanceToSqr(Vec3.atCenterOf(arena(e))) < 900)
                {
                    YellowState.get(s).discover(p.getUUID(), e); if (YellowState.get(s)
                            .player(p.getUUID()).hunt() == e) p.sendSystemMessage(net.minecraft.network.chat.Component
                                    .literal("HUNT • " + YellowCatalog.encounter(e).name() + " • " + instructions(e)), true);
                }
        }
    }
    private static void labels(ServerLevel l, int d) {
        // Places one label above the camp and one before each of the district's four arenas.
        BlockPos c = center(d); ExplorationWorld.label(l, YellowCatalog.DISTRICTS[d]
                + "\nCamp: rest at beacon • Monster Book: hunts and clues\nReturn: use the lectern", c.getX() + .5, G + 5, .5, .5F);
        for (int e = d * 4; e < d * 4 + 4; e++) { BlockPos a = arena(e); ExplorationWorld.label(l,
                    YellowCatalog.encounter(e).name() + "\n" + instructions(e) + "\nTouch the crystal after the clue is solved."
                    , a.getX() + .5, G + 5, a.getZ() - 11.5, .4F);
        }
    }
    /**
     * Stand numbers here count from 1, while the order arrays in puzzle count from 0, so "2 → 4 →
     * 1 → 3" is {1, 3, 0, 2}.
     */
    public static String instructions(int e) {
        return switch (e) {
            case 0 -> "Behind the waterfall: wait quietly, then touch the leftmost stand.";
            case 1 -> "Watch the sketch: touch stands 2 → 4 → 1 → 3.";
            case 2 -> "Repair both shield pairs: touch all four stands.";
            case 3 -> "Moon lens: touch stands 4 → 2 → 1 → 3.";
            case 4 -> "Checker footprints: touch stands 1 → 3 → 2 → 4.";
            case 5 -> "Three invitations: touch 3 → 1 → 2.";
            case 6 -> "Terminal order: 1 → 2 → 3 → 4.";
            case 7 -> "Three beat pulses: tap stand 1 near each full second.";
            case 8 -> "Recover each of the four shrine petals.";
            case 9 -> "Climb the watchtower stair, then touch stand 4.";
            case 10 -> "Quick draw: touch 1 → 2 → 3 → 4 within four seconds.";
            case 11 -> "Polarity: switch on stands 1 and 3; leave 2 and 4 off.";
            case 12 -> "Cool, light, cool, light: touch 2 → 1 → 4 → 3.";
            case 13 -> "Rift alignment: 2 → 4 → 1 → 3.";
            case 14 -> "Follow the loose thread: 4 → 2 → 3 → 1.";
            default -> "Win a hunt in each district, then touch any echo stand.";
        };
    }
    public static boolean enter(ServerPlayer p, int d) {
        String locked = gate(p, d);
        if (!locked.isEmpty()) { Soulbound.say(p, locked); return false; }
        if (!Soulbound.free(p) || level(p.level().getServer()) == null) return false;
        YellowState data = YellowState.get(p.level().getServer());
        // An unbuilt district is queued and entry is refused until tick has drained it.
        if (!data.built(d)) { queue(p.level().getServer(), d); Soulbound.say(p,
                "The district is forming in bounded batches. Reopen the Monster Book shortly."); return false; }
        // A player already in the dimension keeps the stored return point, so moving between
        // districts never replaces the outside location with one inside Yellow+.
        YellowState.Progress old = data.player(p.getUUID()); AdventureState.ReturnPoint back = inside(p)
                ? old.back() : new AdventureState.ReturnPoint(p.level().dimension().identifier()
                .toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        BlockPos d0 = center(d); p.closeContainer(); boolean ok = p.teleportTo(level(p.level().getServer()),
                d0.getX() + .5, G, .5, java.util.Set.of(), 0F, 0F, true);
        // Records the district and return point, clears puzzle progress and resets fall distance
        // only when the teleport succeeded.
        if (ok) { data.travel(p.getUUID(), d, back); reset(p); p.resetFallDistance();
            Soulbound.say(p, YellowCatalog.DISTRICTS[d] + " — /yellow leave returns to your saved location.");
            YellowPowers.intro(p);
        } return ok;
    }
    public static boolean exit(ServerPlayer p) {
        if (!inside(p)) return false;
        // Leaving ends any unresolved battle or encounter.
        SoulboundBattles.leave(p); YellowEncounters.cancel(p);
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        YellowState data = YellowState.get(server); AdventureState.ReturnPoint b =
                data.player(p.getUUID()).back(); ServerLevel to = null;
        // An unparsable dimension identifier throws; it is caught and leaves the target null.
        try { to = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(
                b.dimension()))); } catch (RuntimeException ignored) { }
        // Summing the coordinates makes any NaN or infinite component fail the finiteness check.
        boolean valid = to != null && Double.isFinite(b.x() + b.y() + b.z());
        // Without a valid return point the player lands at the overworld respawn position,
        // centered on its block.
        if (to == null) to = server.overworld(); double x = valid ? b.x() : to.getRespawnData()
                .pos().getX() + .5, y = valid ? b.y() : to.getRespawnData().pos().getY() + 1,
                z = valid ? b.z() : to.getRespawnData().pos().getZ() + .5;
        // Loading the chunk first lets the collision and heightmap queries below see real terrain.
        to.getChunk(net.minecraft.core.BlockPos.containing(x, y, z)); // Move to the surface if the saved spot
        // is invalid or obstructed.
        if (!valid || !to.noBlockCollision(p, new net.minecraft.world.phys.AABB(x - .4,
                y, z - .4, x + .4, y + 2.0, z + .4)))
            y = to.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
                    .MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)) + .1;
        // After a successful teleport the player is recorded as outside every district (-1) with
        // no return point.
        p.closeContainer(); boolean ok = p.teleportTo(to, x, y, z, java.util.Set
                .of(), b.yaw(), b.pitch(), true); if (ok) { data.travel(p.getUUID(), -1, AdventureState.ReturnPoint.NONE); reset(p); p.resetFallDistance(); } return ok;
    }
    static boolean interact(ServerPlayer p, BlockPos at) {
        // Only touches within √40, about 6.3 blocks, of the block's center are handled.
        if (!inside(p) || p.distanceToSqr(Vec3.atCenterOf(at)) > 40) return false;
        // The lectern at camp z + 3 leaves, and the beacon at z - 4 heals; they are checked before
        // any arena.
        BlockPos c = center(district(p)); if (at.distSqr(c.offset(0, 0, 3)) < 3) { exit(p); return true; }
        if (at.equals(c.offset(0, 0, -4))) { if (Soulbound.free(p)) { p.setHealth(p.getMaxHealth());
            YellowTown.rest(p); Soulbound.say(p, "HP restored at the expedition camp."); } return true; }
        for (int e = district(p) * 4; e < district(p) * 4 + 4; e++) {
            // The crystal check (squared distance under 3) covers both the amethyst block and the
            // cluster above it.
            BlockPos a = arena(e); if (at.distSqr(a.offset(0, 0, 12)) < 3) { YellowEncounters.start(p, e); return true; }
            // Squared distance under 6 matches the stand, its lever one block up, and neighboring
            // blocks.
            for (int i = 0; i < 4; i++) if (at.distSqr(clue(e, i)) < 6) { puzzle(p, e, i); return true; }
        } return false;
    }
    static boolean puzzle(ServerPlayer p, int e, int i) {
        // Encounter e belongs to district e / 4, and touches from another district are ignored.
        if (!Soulbound.free(p) || !inside(p) || district(p) != e / 4) return false;
        YellowState d = YellowState.get(p.level().getServer()); d.discover(p.getUUID(), e);
        // An already prepared clue answers at once without changing progress.
        if (d.player(p.getUUID()).ready(e)) { Soulbound.say(p,
                "Clue solved. Challenge the arena crystal whenever you wish."); return true; }
        java.util.UUID k = puzzleKey(p, e); long now = p.level().getGameTime(); int n = STEPS.getOrDefault(k, 0);
        boolean solved = false; switch (e) {
            case 0 -> { if (p.position().distanceToSqr(Vec3.atCenterOf(arena(e)
                    .offset(-2, 0, -19))) > 9.0) {
                        Soulbound.say(p, "The boast comes from behind the waterfall."); return false;
                    }
                // Needs at least 60 ticks since the waterfall timer started and a touch on the
                // first stand; when no timer exists, computeIfAbsent starts it now, so that touch
                // cannot solve.
                solved = now - TIMES.computeIfAbsent(k, x -> now) >= 60 && i == 0; if (!solved)
                    Soulbound.say(p, "Wait quietly behind the waterfall for three seconds.");
            }
            case 7 -> { if (i != 0) { STEPS.put(k, 0); Soulbound.say(p,
                        "Tap the first stand to play the stage beat."); return false; }
                // A tap counts only in the first five ticks of each 20-tick second and at least 15
                // ticks after the last counted one; early repeats change nothing, and off-beat
                // taps reset the count. Taps at ticks 200, 221 and 240 solve it.
                if (Math.floorMod(now, 20) < 5) { if (now - TIMES.getOrDefault(k, -100L) >= 15)
                    {
                        STEPS.put(k, ++n); TIMES.put(k, now); solved = n >= 3;
                    }
                } else { STEPS.put(k, 0); Soulbound.say(p,
                        "Off beat. Try tapping once each second."); }
            }
            // Standing at or above G + 2.3 is satisfied only by climbing the stair beside the
            // raised fourth stand.
            case 9 -> { solved = i == 3 && p.getY() >= G + 2.3; if (!solved) Soulbound.say(p,
                        "Reach the watchtower stair's top before touching the fourth stand."); }
            // ORs in the touched stand's bit, so repeats are harmless and all four stands give 15.
            case 2, 8 -> { int bits = BITS.getOrDefault(k, 0) | 1 << i; BITS.put(k, bits);
                solved = bits == 15; }
            // XOR toggles the stand, so the clue is solved exactly when stands 1 and 3 are on and
            // 2 and 4 off (bits 0 and 2, value 5).
            case 11 -> { int bits = BITS.getOrDefault(k, 0) ^ 1 << i; BITS.put(k, bits);
                solved = bits == 5; }
            // For each district f, one win among encounters 4f to 4f + 3, not counting 15 itself,
            // is required.
            case 15 -> { solved = true; for (int f = 0; f < 4; f++) { boolean w = false;
                        for (int x = f * 4; x < f * 4 + 4; x++) if (x != 15 && d.player(p.getUUID()).won(x)) w = true;
                        if (!w) solved = false;
                    } if (!solved) Soulbound.say(p, "The echo gate needs a victory from each of the four districts."); }
            default -> { int[] order = switch (e) {
                            case 1, 13 -> new int[]{1, 3, 0, 2};
                            case 3 -> new int[]{3, 1, 0, 2};
                            case 4 -> new int[]{0, 2, 1, 3};
                            case 5 -> new int[]{2, 0, 1};
                            case 12 -> new int[]{1, 0, 3, 2};
                            case 14 -> new int[]{3, 1, 2, 0};
                            default -> new int[]{0, 1, 2, 3};
                        };
                // The quick-draw timer restarts at the first step; if more than 80 ticks have
                // passed since then, progress resets before the touch is checked, so a start at
                // tick 1000 with a fourth touch at 1085 is judged as a new first touch.
                if (e == 10 && (n == 0 || now - TIMES.getOrDefault(k, now) > 80)) {
                    n = 0; TIMES.put(k, now);
                } if (i == order[Math.min(n, order.length - 1)]) {
                    STEPS.put(k, ++n); solved = n == order.length;
                } else STEPS.put(k, 0);
            }
        } if (solved) { d.prepare(p.getUUID(), e); d.count(p.getUUID(), "clues", 1);
            SoulboundState.get(p.level().getServer()).award(p.getUUID(), Soulbound.role(p), 4, 2);
            Soulbound.say(p, "CLUE SOLVED • " + YellowCatalog.encounter(e).name()
                    + " is ready."); } else Soulbound.say(p, "Clue progress recorded. " + instructions(e));
        return solved;
    }


    /** Clears all per-player Yellow+ puzzle progress. */
    static void reset(ServerPlayer p) {
        // Covers every encounter index, 0 to 15.
        for (int e = 0; e < 16; e++) {
            java.util.UUID k = puzzleKey(p, e); STEPS.remove(k);
            BITS.remove(k); TIMES.remove(k);
        }
    }

    /** Derives a stable per-player, per-encounter key for puzzle state. */
    static java.util.UUID puzzleKey(ServerPlayer p, int e) {
        // A name-based UUID of "player uuid/e", so the same player and encounter always give the
        // same key.
        return java.util.UUID.nameUUIDFromBytes((p.getUUID() + "/" + e)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Drops pending build jobs as well as all puzzle progress; an unfinished district stays
     * unbuilt and is queued again on the next enter.
     */
    static void clear() { JOBS.clear(); STEPS.clear(); BITS.clear(); TIMES.clear(); }

    /**
     * One queued block placement: target position and the state to set there.
     */
    private record Change(BlockPos at, BlockState block) { }
}
