/*
 * Builds and locates the campaign dimension's arenas: each player slot, zone and timeline maps to
 * its own square arena, and every other position is an offset from that arena's center. generate
 * lays a floor, clears headroom and places perimeter pillars and a walkway. It then runs one zone
 * builder, applies timeline decoration, and adds the SAVE point, three control pedestals and, when
 * the zone has a boss, an altar ringed by memory markers. A key stored in AdventureWorldState
 * keeps each arena from being built twice, while refreshPuzzles later rewrites only the
 * puzzle-dependent blocks and labels.
 */
package com.quavano.undertalepowers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Generates the zones of the fractured-timeline dimension. */
public final class CampaignWorld {
    /**
     * Dimension key that inside compares against and generate resolves to a ServerLevel.
     */
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("undertale_powers", "fractured_timeline"));
    /**
     * Indexed by zone number 0 to 7, the same range generate's zone switch accepts; TIMES is
     * indexed by timeline 0 to 2.
     */
    public static final String[] ZONES = {"Snowdin Without Papyrus", "The Echo Chamber", "Hometown After Closing",
            "The Folded Classroom", "The Lost Archive", "The Forgotten Broadcast", "The Broken SAVE", "After the Ending"};
    public static final String[] TIMES = {"Present", "Before the Fracture", "The Abandoned Future"};
    /**
     * Y of every arena center; builders put the floor at offset -1, so players stand at GROUND.
     */
    static final int GROUND = 54;

    private CampaignWorld() {
    }

    public static boolean inside(ServerPlayer player) {
        return player.level().dimension().equals(KEY);
    }

    /**
     * Slots sit 1024 blocks apart on x, timelines 256 apart on x, and zones 192 apart on z, so the
     * 85-block arenas never overlap while timeline stays below 4. Example: slot 1, zone 2,
     * timeline 1 gives x 4096.5 + 1024 + 256 = 5376.5 and z 384.5.
     */
    static Vec3 center(CampaignState.Progress progress, int zone, int timeline) {
        return new Vec3(4096.5 + progress.slot * 1024 + timeline * 256, GROUND, zone * 192 + 0.5);
    }

    /**
     * Uses the player's checkpoint as the zone, so this is the center of the arena they are
     * currently assigned to.
     */
    static Vec3 center(ServerPlayer player) {
        CampaignState.Progress progress = CampaignState.get(player.level().getServer()).player(player.getUUID());
        return center(progress, progress.checkpoint, progress.timeline);
    }

    /**
     * BlockPos.containing floors the .5 center onto the same origin generate uses; index 0, 1, 2
     * give x offsets -12, 0, 12 at z +18, matching the pedestals built in generate.
     */
    static BlockPos control(CampaignState.Progress progress, int zone, int timeline, int index) {
        return BlockPos.containing(center(progress, zone, timeline)).offset(-12 + index * 12, 0, 18);
    }

    /**
     * Sits 28 blocks along +z from the center, on the beacon that generate places at offset (0, 0,
     * 28).
     */
    static Vec3 save(CampaignState.Progress progress) {
        return center(progress, progress.checkpoint, progress.timeline).add(0, 0, 28);
    }

    static boolean atSave(ServerPlayer player) {
        if (!inside(player)) return false;
        CampaignState.Progress progress = CampaignState.get(player.level().getServer()).player(player.getUUID());
        // 49 is 7 squared, so the player must be within 7 blocks of the SAVE point, compared
        // without a square root.
        return player.position().distanceToSqr(save(progress)) < 49;
    }

    static void generate(MinecraftServer server, CampaignState.Progress progress, int zone, int timeline) {
        // The key holds slot, zone and timeline but not cycle, so later cycles reuse the arena
        // built in the first; anything cycle-dependent must be refreshed by refreshPuzzles.
        String key = "save-reset/v37/" + progress.slot + "/" + zone + "/" + timeline;
        AdventureWorldState state = AdventureWorldState.get(server);
        if (state.generated(key)) return;
        ServerLevel level = server.getLevel(KEY);
        if (level == null) throw new IllegalStateException("The fractured timeline dimension is unavailable");
        BlockPos origin = BlockPos.containing(center(progress, zone, timeline));
        // Covers an 85 by 85 square centered on origin, from -42 to 42 on both axes.
        for (int x = -42; x <= 42; x++) for (int z = -42; z <= 42; z++) {
            Block floor = switch (zone) {
                case 0 -> timeline == 2 ? Blocks.COARSE_DIRT : Blocks.SNOW_BLOCK;
                case 1 -> Blocks.DEEPSLATE_TILES;
                case 2 -> Blocks.GRASS_BLOCK;
                case 3 -> Blocks.SMOOTH_QUARTZ;
                case 4 -> Blocks.DARK_OAK_PLANKS;
                // Checkerboard of 3-block cells; integer division truncates toward zero, so x and
                // z from -2 to 2 all give 0 and the center cell is 5 blocks wide.
                case 5 -> (x / 3 + z / 3) % 2 == 0 ? Blocks.CONCRETE.black() : Blocks.CONCRETE.white();
                // Zone 6 has no case and falls through to obsidian.
                case 7 -> timeline == 0 ? Blocks.MOSS_BLOCK : timeline == 1 ? Blocks.STONE_BRICKS : Blocks.BLACKSTONE;
                default -> Blocks.OBSIDIAN;
            };
            put(level, origin, x, -1, z, floor);
            // Clears 18 layers above the floor so the builders below start from empty air.
            for (int y = 0; y < 18; y++) put(level, origin, x, y, z, Blocks.AIR);
            // Lantern pillars along the perimeter.
            if ((Math.abs(x) == 41 || Math.abs(z) == 41) && (x + z) % 6 == 0) {
                // The test picks the ring one block inside the border and keeps only cells where x
                // + z is a multiple of 6, e.g. x = 41 with z = 1 or z = -5.
                for (int y = 0; y < 5; y++) put(level, origin, x, y, z, Blocks.STONE_BRICKS);
                put(level, origin, x, 5, z, Blocks.SEA_LANTERN);
            }
        }
        // A 7-wide walkway along z, laid before the zone builders so they can overwrite it, as
        // snowdin does when cutting its gap.
        for (int x = -3; x <= 3; x++) for (int z = -38; z <= 38; z++) put(level, origin, x, -1, z, zone == 0 ? Blocks.SPRUCE_PLANKS : Blocks.CHISELED_STONE_BRICKS);
        // Runs after the shared floor, so any exception here leaves the key unmarked and the next
        // call builds the arena again.
        switch (zone) {
            case 0 -> snowdin(level, origin, timeline);
            case 1 -> waterfall(level, origin);
            case 2 -> hometown(level, origin);
            case 3 -> paper(level, origin);
            case 4 -> archive(level, origin, progress.cycle);
            case 5 -> television(level, origin);
            case 6 -> nexus(level, origin);
            case 7 -> ending(level, origin, timeline);
            default -> throw new IllegalArgumentException("Unknown campaign zone");
        }
        // Runs after the zone builder so timeline variants replace the blocks that builder placed.
        timelineDecor(level, origin, zone, timeline);
        // Beacon position matches save(), which atSave measures against.
        put(level, origin, 0, 0, 28, Blocks.BEACON); put(level, origin, 0, 1, 28, Blocks.END_ROD);
        label(level, origin, "SAVE & RESET\n" + ZONES[zone] + "\n" + TIMES[timeline], 0, 7, 34);
        label(level, origin, "SAVE \u2022 heal / journal\nEmpty hand to interact", 0, 3, 28);
        // Three pedestals at the same offsets control() returns, labelled with the hint for each
        // index.
        for (int index = 0; index < 3; index++) {
            put(level, origin, -12 + index * 12, 0, 18, Blocks.CHISELED_STONE_BRICKS);
            put(level, origin, -12 + index * 12, 1, 18, Blocks.END_ROD);
            label(level, origin, CampaignStory.controlHint(zone, index), -12 + index * 12, 3, 18);
        }
        // A negative result means the zone has no boss, so no altar or memory markers are built.
        if (CampaignRules.bossForZone(zone) >= 0) {
            put(level, origin, 0, 0, -25, Blocks.CRYING_OBSIDIAN);
            label(level, origin, "Touch to challenge\n" + CampaignStory.BOSSES[CampaignRules.bossForZone(zone)], 0, 3, -25);
            for (int index = 0; index < 3; index++) {
                // Three markers 120 degrees apart on a radius of 21: index 0 lands at (0, 21),
                // index 1 at (18, -10), and index 2 at (-18, -10). Math.round turns -10.5 into
                // -10.
                double angle = index * Math.PI * 2 / 3;
                int x = (int) Math.round(Math.sin(angle) * 21);
                int z = (int) Math.round(Math.cos(angle) * 21);
                put(level, origin, x, 0, z, Blocks.AMETHYST_BLOCK); put(level, origin, x, 1, z, Blocks.END_ROD);
                label(level, origin, "Lost memory " + (index + 1) + "\nRecover during the encounter", x, 3, z);
            }
        }
        // Marked last so that only a build which reached the end counts as generated.
        state.mark(key);
    }

    /**
     * Rewrites only the blocks and text that change with puzzle state or cycle, for an arena that
     * generate has already built.
     */
    static void refreshPuzzles(ServerLevel level, CampaignState.Progress progress, int zone, int timeline) {
        BlockPos origin = BlockPos.containing(center(progress, zone, timeline));
        // Fills the middle 5 by 9 of the Snowdin gap with planks once puzzle 0 is solved, and
        // clears it back to air otherwise.
        if (zone == 0) for (int x = -2; x <= 2; x++) for (int z = -4; z <= 4; z++) {
            put(level, origin, x, -1, z, progress.puzzleSolved(0) ? Blocks.SPRUCE_PLANKS : Blocks.AIR);
        }
        // Unsolved redraws the sheets as (1, 1), the layout paper starts with; solved rotates the
        // left sheet to 0 and the right to 2.
        if (zone == 3) fold(level, origin, progress.puzzleSolved(3) ? 0 : 1, progress.puzzleSolved(3) ? 2 : 1);
        if (zone == 4) {
            // Points at the archive label, which archive placed at (0, 6, -30) and label shifted
            // by .5 on x and z; the 2-block inflate catches it.
            Vec3 at = Vec3.atLowerCornerOf(origin).add(.5, 6, -29.5);
            for (Display.TextDisplay label : level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(at, at).inflate(2))) {
                // floorMod keeps negative cycles in 0 to 2. Cycle 0 shows 1 • 3 • 2, cycle 1 shows
                // 2 • 1 • 3, and cycle 2 shows 3 • 2 • 1.
                int first = Math.floorMod(progress.cycle, 3);
                label.setText(Component.literal("Return the lost pages in order\n" + (first + 1) + " \u2022 "
                        + ((first + 2) % 3 + 1) + " \u2022 " + ((first + 1) % 3 + 1)));
            }
        }
    }

    /**
     * The present timeline keeps the base build, and zones 0 and 7 handle timelines inside their
     * own builders.
     */
    private static void timelineDecor(ServerLevel level, BlockPos origin, int zone, int timeline) {
        if (timeline == 0 || zone == 0 || zone == 7) return;
        if (zone == 1) {
            // Same area as the waterfall pool, so the water is replaced by cyan glass or coarse
            // dirt outside the present.
            for (int x = -30; x <= 30; x++) for (int z = -16; z <= 14; z++) if (Math.abs(x) > 3 && Math.abs(z) > 3) {
                put(level, origin, x, -1, z, timeline == 1 ? Blocks.STAINED_GLASS.cyan() : Blocks.COARSE_DIRT);
            }
            // Replaces the two water columns that waterfall places at x ±33, z -18.
            if (timeline == 2) for (int side : new int[]{-1, 1}) for (int y = 0; y < 12; y++) put(level, origin, side * 33, y, -18, Blocks.TUFF);
        }
        // Marker grid every 8 blocks for zones 1 to 6; skipping |x| ≤ 8 keeps the central walkway
        // clear.
        for (int x = -32; x <= 32; x += 8) for (int z = -32; z <= 8; z += 8) if (Math.abs(x) > 8) {
            put(level, origin, x, -1, z, timeline == 1 ? Blocks.GOLD_BLOCK : Blocks.CRACKED_DEEPSLATE_TILES);
            put(level, origin, x, 0, z, timeline == 1 ? Blocks.END_ROD : Blocks.DEAD_BUSH);
        }
        // Recolours the same region that television fills with purple as the screen.
        if (zone == 5) for (int x = -15; x <= 15; x++) for (int y = 3; y <= 10; y++) {
            put(level, origin, x, y, -34, timeline == 2 ? Blocks.CONCRETE.black()
                    : x < -5 ? Blocks.CONCRETE.red() : x > 5 ? Blocks.CONCRETE.blue() : Blocks.CONCRETE.lime());
        }
        // Overwrites only the center column of each archive shelf at these x values; the z steps
        // match archive's shelf rows.
        if (zone == 4 && timeline == 2) for (int x : new int[]{-32, -24, 24, 32}) for (int z = -32; z <= 10; z += 14) {
            for (int y = 0; y < 6; y++) put(level, origin, x, y, z, Blocks.CRYING_OBSIDIAN);
        }
    }

    /**
     * The inn is lit except in the abandoned future, and the brothers' house is lit only before
     * the fracture.
     */
    private static void snowdin(ServerLevel level, BlockPos origin, int timeline) {
        house(level, origin, -23, -17, Blocks.SPRUCE_PLANKS, timeline != 2, "Snowdin Inn");
        house(level, origin, 23, -17, Blocks.BRICKS, timeline == 1, "The Brothers' House");
        for (int side : new int[]{-1, 1}) for (int z = -35; z <= 35; z += 14) tree(level, origin, side * 36, z, timeline == 2);
        // Cuts a gap 15 blocks wide across the walkway with packed ice 4 blocks below;
        // refreshPuzzles bridges only its middle 5 columns.
        for (int x = -13; x <= 13; x++) for (int z = -4; z <= 4; z++) {
            put(level, origin, x, -1, z, Math.abs(x) < 8 ? Blocks.AIR : Blocks.SPRUCE_PLANKS);
            put(level, origin, x, -5, z, Blocks.PACKED_ICE);
        }
        // Placed beside the brothers' house, whose own name label sits at z -11.
        label(level, origin, timeline == 1 ? "An old timetable. Papyrus was here." : timeline == 2 ? "The future has forgotten his name." : "No footsteps leave the house.", 22, 4, -9);
    }

    private static void waterfall(ServerLevel level, BlockPos origin) {
        // Floods the square except a dry cross where |x| ≤ 3 or |z| ≤ 3; the emerald pads at x ±8,
        // z 0 lie on that cross.
        for (int x = -30; x <= 30; x++) for (int z = -16; z <= 14; z++) if (Math.abs(x) > 3 && Math.abs(z) > 3) put(level, origin, x, -1, z, Blocks.WATER);
        for (int side : new int[]{-1, 1}) {
            for (int y = 0; y < 13; y++) for (int z = -28; z <= 12; z++) put(level, origin, side * 34, y, z, Blocks.MOSSY_COBBLESTONE);
            for (int y = 0; y < 12; y++) put(level, origin, side * 33, y, -18, Blocks.WATER);
            put(level, origin, side * 8, -1, 0, Blocks.EMERALD_BLOCK);
            for (int z = -28; z <= 12; z += 8) {
                put(level, origin, side * 28, -1, z, Blocks.SEA_LANTERN);
                put(level, origin, side * 28, 0, z, Blocks.BLUE_ORCHID);
            }
        }
        label(level, origin, "Stand on the west pad for ten seconds.\nYour echo will repeat you. Reach the east pad together.", 0, 5, -12);
    }

    private static void hometown(ServerLevel level, BlockPos origin) {
        // Parallel arrays indexed by i; the first three houses get a purpur column one block
        // inside their doorway.
        int[] x = {-24, 24, -24, 24, 0}; int[] z = {-20, -20, 8, 8, -36};
        String[] names = {"School \u2022 folded classroom", "Library \u2022 lost archive", "Home \u2022 forgotten broadcast", "Closed cafe", "Convenience store"};
        for (int i = 0; i < x.length; i++) {
            house(level, origin, x[i], z[i], i == 0 ? Blocks.BRICKS : Blocks.OAK_PLANKS, true, names[i]);
            if (i < 3) for (int dx = -1; dx <= 1; dx++) for (int y = 0; y < 4; y++) put(level, origin, x[i] + dx, y, z[i] + 4, Blocks.PURPUR_BLOCK);
        }
        for (int side : new int[]{-1, 1}) for (int z0 = -30; z0 <= 30; z0 += 12) {
            for (int y = 0; y < 4; y++) put(level, origin, side * 7, y, z0, Blocks.OAK_FENCE);
            put(level, origin, side * 7, 4, z0, Blocks.LANTERN);
        }
    }

    private static void paper(ServerLevel level, BlockPos origin) {
        // Opens a 15 by 7 gap in the floor with blue concrete 6 blocks further down, which the
        // folding sheets must span.
        for (int x = -7; x <= 7; x++) for (int z = -3; z <= 3; z++) { put(level, origin, x, -1, z, Blocks.AIR); put(level, origin, x, -7, z, Blocks.CONCRETE.blue()); }
        for (int x : new int[]{-28, 28}) for (int z = -25; z <= 10; z += 12) house(level, origin, x, z, Blocks.BIRCH_PLANKS, true, "An unfinished school project");
        // Starts both sheets at rotation 1, the same layout refreshPuzzles draws while unsolved.
        fold(level, origin, 1, 1);
        label(level, origin, "Fold both sheets across the gap.\nLeft sheet east, right sheet west.", 0, 7, -14);
    }

    /**
     * Each hinge sits at a gap edge, x ±7. The first pass clears only the cells whose x or y
     * offset from the hinge is zero, then foldCell gives the cells of a 6 by 7 sheet for the
     * chosen rotation.
     */
    static void fold(ServerLevel level, BlockPos origin, int left, int right) {
        for (int side : new int[]{-1, 1}) {
            int hinge = side * 7;
            for (int x = -6; x <= 6; x++) for (int y = -6; y <= 6; y++) for (int z = -3; z <= 3; z++) {
                if (x == 0 || y == 0) put(level, origin, hinge + x, y - 1, z, Blocks.AIR);
            }
            int rotation = side < 0 ? left : right;
            for (int distance = 1; distance <= 6; distance++) for (int width = -3; width <= 3; width++) {
                CampaignRules.Cell cell = CampaignRules.foldCell(rotation, distance, width);
                // The -1 puts rotation row zero at floor level.
                put(level, origin, hinge + cell.x(), cell.y() - 1, cell.z(), side < 0 ? Blocks.CONCRETE.yellow() : Blocks.CONCRETE.cyan());
            }
        }
    }

    private static void archive(ServerLevel level, BlockPos origin, int cycle) {
        // Shelves 5 wide and 6 tall on every x multiple of 8 except 0, in rows at z -32, -18, -4
        // and 10.
        for (int x = -32; x <= 32; x += 8) for (int z = -32; z <= 10; z += 14) for (int y = 0; y < 6; y++) for (int dx = -2; dx <= 2; dx++) {
            if (Math.abs(x) > 5) put(level, origin, x + dx, y, z, Blocks.BOOKSHELF);
        }
        // Same order formula as refreshPuzzles, fixed here at the cycle in effect when the arena
        // is first built.
        int first = Math.floorMod(cycle, 3);
        label(level, origin, "Return the lost pages in order\n" + (first + 1) + " \u2022 " + ((first + 2) % 3 + 1) + " \u2022 " + ((first + 1) % 3 + 1), 0, 6, -30);
    }

    private static void television(ServerLevel level, BlockPos origin) {
        // Blackstone frame around a purple screen spanning |x| ≤ 15 and y 3 to 10.
        for (int x = -18; x <= 18; x++) for (int y = 1; y <= 12; y++) put(level, origin, x, y, -34,
                Math.abs(x) <= 15 && y >= 3 && y <= 10 ? Blocks.CONCRETE.purple() : Blocks.BLACKSTONE);
        for (int x = -28; x <= 28; x += 8) for (int z = -20; z <= 10; z += 10) { put(level, origin, x, 0, z, Blocks.PURPUR_STAIRS); put(level, origin, x, 3, z, Blocks.SEA_LANTERN); }
        label(level, origin, "Tune each channel while its signal is lit.\nThree channels, three remembered broadcasts.", 0, 6, -32);
    }

    private static void nexus(ServerLevel level, BlockPos origin) {
        // Four rings of radius 8 to 32 with 96 points each; every fourth point is a lantern, and
        // the (int) casts truncate toward zero.
        for (int ring = 8; ring <= 32; ring += 8) for (int i = 0; i < 96; i++) {
            double angle = i * Math.PI * 2 / 96;
            put(level, origin, (int) (Math.sin(angle) * ring), -1, (int) (Math.cos(angle) * ring), i % 4 == 0 ? Blocks.SEA_LANTERN : Blocks.GOLD_BLOCK);
        }
        for (int side : new int[]{-1, 1}) for (int y = 0; y < 15; y++) { put(level, origin, side * 30, y, -24, Blocks.CRYING_OBSIDIAN); if (y % 3 == 0) put(level, origin, side * 29, y, -24, Blocks.AMETHYST_BLOCK); }
        label(level, origin, "Your attacks leave memories.\nWhen SAVE rewinds you, they strike again.", 0, 8, -32);
    }

    /**
     * route is the timeline number and also indexes Ending by ordinal for the house title.
     */
    private static void ending(ServerLevel level, BlockPos origin, int route) {
        for (int x = -28; x <= 28; x += 7) for (int z = -28; z <= 20; z += 8) {
            if (route == 0) put(level, origin, x, 0, z, Blocks.POPPY);
            else if (route == 1) put(level, origin, x, 0, z, Blocks.END_ROD);
            else put(level, origin, x, 0, z, Blocks.DEAD_BUSH);
        }
        house(level, origin, 0, -22, route == 0 ? Blocks.BIRCH_PLANKS : Blocks.DEEPSLATE_BRICKS, true,
                CampaignRules.Ending.values()[route].title);
    }

    /**
     * 13 by 11 house with 5-high walls, a 3-wide door on the +z wall, and its name label one block
     * outside the door.
     */
    private static void house(ServerLevel level, BlockPos origin, int x0, int z0, Block wall, boolean lit, String name) {
        for (int x = -6; x <= 6; x++) for (int z = -5; z <= 5; z++) {
            put(level, origin, x0 + x, -1, z0 + z, Blocks.OAK_PLANKS);
            for (int y = 0; y < 5; y++) {
                boolean edge = Math.abs(x) == 6 || Math.abs(z) == 5;
                boolean door = z == 5 && Math.abs(x) <= 1 && y < 3;
                boolean window = y == 2 && ((Math.abs(x) == 6 && Math.abs(z) <= 2) || (Math.abs(z) == 5 && Math.abs(x) >= 3 && Math.abs(x) <= 4));
                put(level, origin, x0 + x, y, z0 + z, edge && !door ? (window ? Blocks.GLASS_PANE : wall) : Blocks.AIR);
            }
            // Peaked roof: x = 0 gives height 8, |x| = 2 gives 7, and |x| = 6 gives 5.
            put(level, origin, x0 + x, 5 + Math.max(0, 3 - Math.abs(x) / 2), z0 + z, Blocks.SPRUCE_PLANKS);
        }
        put(level, origin, x0 - 4, 0, z0 - 3, Blocks.BOOKSHELF); put(level, origin, x0 - 3, 0, z0 - 3, Blocks.BOOKSHELF);
        put(level, origin, x0 + 3, 0, z0 - 2, Blocks.OAK_PLANKS); if (lit) put(level, origin, x0 + 3, 1, z0 - 2, Blocks.LANTERN);
        put(level, origin, x0 + 3, 0, z0, Blocks.SPRUCE_STAIRS);
        label(level, origin, name, x0, 4, z0 + 6);
    }

    /**
     * Dead trees are bare 7-block trunks; live ones add leaves that narrow as y rises.
     */
    private static void tree(ServerLevel level, BlockPos origin, int x, int z, boolean dead) {
        for (int y = 0; y < 7; y++) put(level, origin, x, y, z, Blocks.SPRUCE_LOG);
        if (dead) return;
        for (int y = 3; y <= 9; y++) for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) if (Math.abs(dx) + Math.abs(dz) <= 5 - (y - 3) / 2) {
            // Leaves are set persistent so they stay in place regardless of how far they are from
            // a log.
            level.setBlock(origin.offset(x + dx, y, z + dz), Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 2);
        }
    }

    /**
     * Flag 2 sends the change to clients without notifying neighbouring blocks.
     */
    static void put(ServerLevel level, BlockPos origin, int x, int y, int z, Block block) { level.setBlock(origin.offset(x, y, z), block.defaultBlockState(), 2); }

    /**
     * Adding .5 centers the text on the block column; the text is rotated 180 degrees and tagged
     * as a campaign landmark.
     */
    static void label(ServerLevel level, BlockPos origin, String text, double x, double y, double z) {
        Display.TextDisplay display = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
        display.setText(Component.literal(text));
        display.setPos(origin.getX() + x + .5, origin.getY() + y, origin.getZ() + z + .5);
        display.setYRot(180); display.setNoGravity(true); display.addTag("undertale_campaign_landmark");
        level.addFreshEntity(display);
    }
}
