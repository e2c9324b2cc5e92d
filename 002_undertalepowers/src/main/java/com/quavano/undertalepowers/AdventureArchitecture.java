/*
 * Decorates a region's hall in a server level by setting blocks directly. decorate works out
 * coordinates from the region's x position, centres the hall on z = 0 with its floor fixed at y =
 * 54, and sends every block through fill and place. place writes one block at a time, so a later
 * write replaces an earlier one at the same position. Several structures rely on that order to cut
 * doors or set lights into walls.
 */
package com.quavano.undertalepowers;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

final class AdventureArchitecture {
    private AdventureArchitecture() {
    }

    /**
     * Flag 2 sends the change to clients without triggering neighbour updates.
     */
    private static void place(ServerLevel level, int x, int y, int z, Block block) {
        level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 2);
    }

    /**
     * Fills the box that starts at (x, y, z) and spans width, height and depth blocks along x, y
     * and z. For example, width 9 from x covers x to x + 8. A size of zero or less places nothing.
     */
    private static void fill(ServerLevel level, int x, int y, int z, int width, int height, int depth, Block block) {
        for (int ix = 0; ix < width; ix++) {
            for (int iy = 0; iy < height; iy++) {
                for (int iz = 0; iz < depth; iz++) {
                    place(level, x + ix, y + iy, z + iz, block);
                }
            }
        }
    }

    /**
     * Builds the sloped roof, outer walls and lights of a region's hall, then a
     * themed structure on both sides of it, chosen by the region's index.
     */
    static void decorate(ServerLevel level, AdventureCatalog.Region region) {
        int x = region.x();
        // Every structure below is built relative to this fixed height, not to the terrain.
        int floor = 54;

        // Covers a 61 by 61 square. At the centre the roof sits at floor + 20 = 74; on the edge
        // ring, where 30 / 7.5 = 4, it sits at 70.
        for (int dx = -30; dx <= 30; dx++) {
            for (int dz = -30; dz <= 30; dz++) {
                // The roof drops one block for every 7.5 blocks away from the centre.
                int roof = floor + 20 - (int) (Math.max(Math.abs(dx), Math.abs(dz)) / 7.5D);
                place(level, x + dx, roof, dz, region.wall());
                // On the outer ring, wall blocks are placed only from floor + 7 up to the block
                // below the roof.
                if (Math.abs(dx) == 30 || Math.abs(dz) == 30) {
                    // Leave an opening in the middle of each wall below floor + 9.
                    for (int y = floor + 7; y < roof; y++) {
                        if (Math.abs(dx) > 3 && Math.abs(dz) > 3 || y >= floor + 9) {
                            place(level, x + dx, y, dz, region.wall());
                        }
                    }
                }
                // Hangs a chain with a lantern under it at points 18 blocks out whose other offset
                // is a multiple of 12 (−24, −12, 0, 12, 24). Java's remainder of a negative
                // multiple is still 0, so both halves of the hall get lights.
                if ((Math.abs(dx) == 18 && dz % 12 == 0) || (Math.abs(dz) == 18 && dx % 12 == 0)) {
                    place(level, x + dx, roof - 1, dz, Blocks.IRON_CHAIN);
                    place(level, x + dx, roof - 2, dz, Blocks.SEA_LANTERN);
                }
                // Accent blocks replace the floor layer along diagonal stripes where dx + dz is a
                // multiple of 12, such as dx = 6, dz = 6. The limits on |dx| and |dz| keep the
                // central cross clear.
                if (Math.abs(dx) > 4 && Math.abs(dz) > 5 && (dx + dz) % 12 == 0) {
                    place(level, x + dx, floor - 1, dz, region.accent());
                }
            }
        }

        for (int side : new int[]{-1, 1}) {
            // Each structure is centred 23 blocks either side of the hall's centre, inside the
            // wall ring at 30, and mostly extends toward positive z from z = 1.
            int sx = x + side * 23;
            int sz = 1;
            switch (region.index()) {
                case 0 -> {
                    for (int dx = -4; dx <= 4; dx++) {
                        // Integer division gives heights 7, 7, 6, 6 and 5 for |dx| = 0 to 4. The
                        // central five columns keep only their top block, which leaves an archway
                        // underneath.
                        int height = 7 - Math.abs(dx) / 2;
                        for (int y = 0; y < height; y++) {
                            if (Math.abs(dx) <= 2 && y != height - 1) {
                                continue;
                            }
                            place(level, sx + dx, floor + y, sz, Blocks.STONE_BRICKS);
                        }
                    }
                    for (int dx = -4; dx <= 4; dx++) {
                        for (int dz = 2; dz <= 5; dz++) {
                            place(level, sx + dx, floor - 1, sz + dz, Blocks.MOSS_BLOCK);
                            // Poppies go where dx + dz is a multiple of 3; a negative sum such as
                            // −3 also leaves remainder 0.
                            if ((dx + dz) % 3 == 0) {
                                place(level, sx + dx, floor, sz + dz, Blocks.POPPY);
                            }
                        }
                    }
                }
                case 1 -> {
                    fill(level, sx - 4, floor, sz, 9, 5, 1, Blocks.SPRUCE_PLANKS);
                    fill(level, sx - 4, floor, sz + 6, 9, 5, 1, Blocks.SPRUCE_PLANKS);
                    for (int dz = 0; dz < 7; dz++) {
                        fill(level, sx - 4, floor, sz + dz, 1, 5, 1, Blocks.SPRUCE_LOG);
                        fill(level, sx + 4, floor, sz + dz, 1, 5, 1, Blocks.SPRUCE_LOG);
                    }
                    // Each step moves one block inward and one block up, so the two slopes reach
                    // floor + 9 at sx − 1 and sx + 1. Running dz from −1 to 7 makes the roof
                    // overhang the front and back walls by one block.
                    for (int step = 0; step < 5; step++) {
                        for (int dz = -1; dz <= 7; dz++) {
                            place(level, sx - 5 + step, floor + 5 + step, sz + dz, Blocks.SNOW_BLOCK);
                            place(level, sx + 5 - step, floor + 5 + step, sz + dz, Blocks.SNOW_BLOCK);
                        }
                    }
                    // The doorway and the glowstone are placed after the planks, so they replace
                    // front-wall blocks that are already there.
                    fill(level, sx - 1, floor, sz, 3, 3, 1, Blocks.AIR);
                    fill(level, sx - 3, floor + 2, sz, 1, 2, 1, Blocks.GLOWSTONE);
                    fill(level, sx + 3, floor + 2, sz, 1, 2, 1, Blocks.GLOWSTONE);
                }
                case 2 -> {
                    // Repeats at dz 0, 4 and 8. Each 4 by 4 lantern cap overhangs its 2 by 2
                    // pillar by one block on every side.
                    for (int dz = 0; dz <= 8; dz += 4) {
                        fill(level, sx, floor, sz + dz, 2, 6, 2, Blocks.PRISMARINE);
                        fill(level, sx - 1, floor + 6, sz + dz - 1, 4, 1, 4, Blocks.SEA_LANTERN);
                        for (int dx = -3; dx <= 3; dx += 2) {
                            place(level, sx + dx, floor, sz + dz + 2, Blocks.MOSS_BLOCK);
                            place(level, sx + dx, floor + 1, sz + dz + 2, Blocks.BLUE_ORCHID);
                        }
                    }
                }
                case 3 -> {
                    for (int dz = 0; dz <= 8; dz += 4) {
                        fill(level, sx - 2, floor, sz + dz, 5, 1, 3, Blocks.RED_NETHER_BRICKS);
                        fill(level, sx - 1, floor + 1, sz + dz, 3, 5, 3, Blocks.COPPER_BLOCK.waxed().unaffected());
                        fill(level, sx, floor + 1, sz + dz - 1, 1, 4, 1, Blocks.STAINED_GLASS.orange());
                        // Placed after the copper, so it replaces one copper block on the body's
                        // front layer, just behind the glass strip at sz + dz − 1.
                        place(level, sx, floor + 2, sz + dz, Blocks.SHROOMLIGHT);
                        fill(level, sx - 2, floor + 6, sz + dz, 5, 1, 3, Blocks.DEEPSLATE_TILES);
                    }
                }
                case 4 -> {
                    for (int dz = 0; dz <= 8; dz += 4) {
                        fill(level, sx - 2, floor, sz + dz, 5, 1, 3, Blocks.IRON_BLOCK);
                        fill(level, sx - 2, floor + 1, sz + dz, 5, 5, 3, Blocks.GLASS);
                        // The moss column and the lantern overwrite glass that is already placed,
                        // so these lines must come after the glass fill.
                        fill(level, sx, floor + 1, sz + dz + 1, 1, 4, 1, Blocks.MOSS_BLOCK);
                        place(level, sx, floor + 5, sz + dz + 1, Blocks.SEA_LANTERN);
                        fill(level, sx - 2, floor + 6, sz + dz, 5, 1, 3, Blocks.SMOOTH_QUARTZ);
                    }
                }
                case 5 -> {
                    fill(level, sx - 3, floor, sz, 7, 1, 7, Blocks.QUARTZ_BRICKS);
                    fill(level, sx - 2, floor + 1, sz + 3, 5, 7, 1, Blocks.PURPUR_BLOCK);
                    // Shares z = sz + 3 with the purpur wall. Because it is placed later, it
                    // replaces the wall's lowest two rows in the middle three columns.
                    fill(level, sx - 1, floor + 1, sz + 1, 3, 2, 3, Blocks.GOLD_BLOCK);
                    fill(level, sx - 3, floor + 1, sz, 1, 3, 4, Blocks.GOLD_BLOCK);
                    fill(level, sx + 3, floor + 1, sz, 1, 3, 4, Blocks.GOLD_BLOCK);
                    place(level, sx, floor + 8, sz + 3, Blocks.SEA_LANTERN);
                }
                case 6 -> {
                    // Steps by 8, so only two towers are built, at dz 0 and 8.
                    for (int dz = 0; dz <= 8; dz += 8) {
                        fill(level, sx - 2, floor, sz + dz, 5, 10, 3, Blocks.POLISHED_BLACKSTONE_BRICKS);
                        for (int dx = -2; dx <= 2; dx += 2) {
                            fill(level, sx + dx, floor + 10, sz + dz, 1, 2, 3, Blocks.BLACKSTONE);
                        }
                        for (int dy = -2; dy <= 2; dy++) {
                            for (int dx = -2; dx <= 2; dx++) {
                                // Keeps a diamond of 13 blocks (1 + 3 + 5 + 3 + 1) on the tower's
                                // front face, centred at floor + 6.
                                if (Math.abs(dy) + Math.abs(dx) <= 2) {
                                    place(level, sx + dx, floor + 6 + dy, sz + dz - 1, Blocks.QUARTZ_BLOCK);
                                }
                            }
                        }
                    }
                }
                case 7 -> {
                    for (int dz = 0; dz <= 8; dz += 4) {
                        // Heights are 9, 11 and 13 for dz 0, 4 and 8. For height 13 the strips sit
                        // at y = 2, 5, 8 and 11, with a lantern on even y and a shroomlight on odd
                        // y.
                        int height = 9 + dz / 2;
                        fill(level, sx - 2, floor, sz + dz, 5, height, 3, Blocks.CONCRETE.black());
                        for (int y = 2; y < height; y += 3) {
                            fill(level, sx - 1, floor + y, sz + dz - 1, 3, 1, 1, y % 2 == 0 ? Blocks.SEA_LANTERN : Blocks.SHROOMLIGHT);
                        }
                        fill(level, sx - 2, floor + height, sz + dz, 5, 1, 3, Blocks.CONCRETE.cyan());
                    }
                }
                case 8 -> {
                    fill(level, sx - 4, floor + 2, sz + 5, 9, 7, 2, Blocks.CONCRETE.black());
                    Block[] bars = {Blocks.CONCRETE.red(), Blocks.CONCRETE.yellow(), Blocks.CONCRETE.lime(), Blocks.CONCRETE.cyan(), Blocks.CONCRETE.purple()};
                    for (int dx = -3; dx <= 3; dx++) {
                        // floorMod cycles the five colours, so dx from −3 to 3 gives red, yellow,
                        // lime, cyan, purple, then red and yellow again.
                        fill(level, sx + dx, floor + 3, sz + 4, 1, 5, 1, bars[Math.floorMod(dx + 3, bars.length)]);
                    }
                    fill(level, sx, floor, sz + 5, 1, 2, 1, Blocks.IRON_BLOCK);
                    fill(level, sx, floor, sz, 1, 4, 1, Blocks.IRON_BARS);
                    fill(level, sx - 1, floor + 4, sz, 3, 2, 2, Blocks.CONCRETE.black());
                    place(level, sx, floor + 4, sz - 1, Blocks.SEA_LANTERN);
                }
                case 9 -> {
                    for (int dz = 0; dz <= 8; dz += 4) {
                        for (int dx = -4; dx <= 4; dx++) {
                            // The outer columns (|dx| 3 and 4) are solid crying obsidian, 6 and 5
                            // blocks high. The inner five columns each get one obsidian block at
                            // floor + 7, 8 or 9, which forms a floating arch.
                            int height = 9 - Math.abs(dx);
                            if (Math.abs(dx) > 2) {
                                fill(level, sx + dx, floor, sz + dz, 1, height, 1, Blocks.CRYING_OBSIDIAN);
                            } else {
                                place(level, sx + dx, floor + height, sz + dz, Blocks.OBSIDIAN);
                            }
                        }
                    }
                    // Stands in the middle row at dz = 4 and reaches floor + 7, below that row's
                    // top obsidian at floor + 9.
                    fill(level, sx, floor + 2, sz + 4, 1, 6, 1, Blocks.AMETHYST_BLOCK);
                }
                case 10 -> {
                    fill(level, sx - 3, floor, sz + 3, 7, 5, 4, Blocks.DEEPSLATE_BRICKS);
                    fill(level, sx - 2, floor + 1, sz + 2, 5, 3, 1, Blocks.IRON_BARS);
                    // Replaces the front layer of the brick block, behind the iron bars that sit
                    // one block further out.
                    fill(level, sx - 2, floor + 1, sz + 3, 5, 3, 1, Blocks.SHROOMLIGHT);
                    fill(level, sx - 1, floor + 5, sz + 4, 3, 8, 2, Blocks.POLISHED_BASALT);
                    place(level, sx - 3, floor, sz, Blocks.ANVIL);
                    place(level, sx + 3, floor, sz, Blocks.ANVIL);
                    fill(level, sx - 4, floor - 1, sz - 1, 9, 1, 3, Blocks.RAW_COPPER_BLOCK);
                }
                case 11 -> {
                    for (int dx = -4; dx <= 4; dx++) {
                        for (int dz = 0; dz <= 8; dz++) {
                            place(level, sx + dx, floor - 1, sz + dz, Blocks.MOSS_BLOCK);
                            // Flowers go where dx + dz is even; a sum also divisible by 3 gives a
                            // poppy. So dx = 0, dz = 6 gets a poppy and dx = 0, dz = 2 gets a
                            // dandelion.
                            if ((dx + dz) % 2 == 0) {
                                place(level, sx + dx, floor, sz + dz, (dx + dz) % 3 == 0 ? Blocks.POPPY : Blocks.DANDELION);
                            }
                        }
                    }
                    fill(level, sx, floor + 1, sz + 5, 1, 6, 1, Blocks.CONCRETE.green());
                    for (int dx = -3; dx <= 3; dx++) {
                        for (int dy = -3; dy <= 3; dy++) {
                            // Keeps a disc centred at floor + 8 whose squared radius is under 12;
                            // points with squared distance under 4 form the white centre. The
                            // lowest rows reach floor + 5 and overwrite the top of the stem.
                            if (dx * dx + dy * dy < 12) {
                                place(level, sx + dx, floor + 8 + dy, sz + 5, dx * dx + dy * dy < 4 ? Blocks.CONCRETE.white() : Blocks.CONCRETE.yellow());
                            }
                        }
                    }
                    // The eyes and mouth go one block in front of the disc, at z = sz + 4.
                    place(level, sx - 1, floor + 9, sz + 4, Blocks.CONCRETE.black());
                    place(level, sx + 1, floor + 9, sz + 4, Blocks.CONCRETE.black());
                    fill(level, sx - 1, floor + 7, sz + 4, 3, 1, 1, Blocks.CONCRETE.black());
                }
                // Region indexes outside 0 to 11 get only the hall.
                default -> {
                }
            }
        }
    }
}
