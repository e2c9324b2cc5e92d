/*
 * Lays out whole districts as a stream of block placements. district picks a palette from the
 * index d, then fills a square floor, a wavy roof, a boundary wall and ceiling lights, and adds
 * streets, lamp posts, two houses and the four landmarks for that district's arenas. Every block
 * goes through the Writer callback as absolute coordinates, so the class holds no world state. The
 * x axis is offset by the district center, while z stays absolute around zero. lamp, house, pillar
 * and tree build small pieces that district and landmark reuse.
 */
package com.quavano.undertalepowers;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Larger structures: districts, houses, lamps and arena landmarks. */
final class YellowArchitecture {
    private YellowArchitecture() { }

    /** Builds the 177×177 town district plus streets, lights, houses and four arena landmarks. */
    static void district(int d, Writer out) {
        // g is ground level: the floor sits at g-1 with stone at g-2, so every structure starts at
        // y = g.
        int cx = YellowWorlds.center(d).getX(), g = 64;
        // d indexes four-element arrays, so only 0 to 3 are valid; any other value throws
        // ArrayIndexOutOfBoundsException here, before anything is written.
        Block ground = (new Block[]{Blocks.SNOW_BLOCK,
                Blocks.POLISHED_DEEPSLATE, Blocks.RED_SANDSTONE, Blocks.DEEPSLATE_TILES})[d];
        Block rock = (new Block[]{Blocks.PACKED_ICE,
                Blocks.POLISHED_BLACKSTONE, Blocks.DYED_TERRACOTTA.orange(),
                Blocks.DEEPSLATE_BRICKS})[d];

        for (int x = -88; x <= 88; x++) for (int z = -88; z <= 88; z++) {
            out.put(cx + x, g - 2, z, Blocks.STONE);
            out.put(cx + x, g - 1, z, ground);
            // Chebyshev distance from the center, so edge picks out square rings: 86 to 88 is the
            // outer wall, and 81 to 85 is the band of scattered columns.
            int edge = Math.max(Math.abs(x), Math.abs(z));
            // The sine-cosine product is scaled by 3 and truncated toward zero, so the roof stays
            // within three blocks of g+26; along x = 0 the sine is zero and the roof sits exactly
            // at g+26.
            int roof = g + 26 + (int) (3.0 * Math.sin(x * 0.09) * Math.cos(z * 0.08));
            out.put(cx + x, roof, z, rock);
            if (edge >= 86) for (int y = g; y < roof; y++) out.put(cx + x, y, z, rock);
            // Java % keeps the sign, but any multiple of 31 still yields 0. Example: x = 82, z =
            // 25 gives 574 + 325 = 899 = 31 × 29, and the column height is 8 + (6724 + 625) % 10 =
            // 17.
            if (edge > 80 && edge < 86 && (x * 7 + z * 13) % 31 == 0)
                for (int y = 0; y < 8 + (x * x + z * z) % 10; y++) out.put(cx + x, g + y, z, rock);
            // floorMod puts negative offsets on the same grid as positive ones: multiples of 17
            // from -85 to 85 give an 11 by 11 grid of 121 lights, hung one below the roof.
            if (Math.floorMod(x, 17) == 0 && Math.floorMod(z, 17) == 0)
                out.put(cx + x, roof - 1, z, d == 1 ? Blocks.SEA_LANTERN : Blocks.GLOWSTONE);
        }
        // Streets are five wide (w from -2 to 2). They form a ring 74 to 78 out on all four sides,
        // spanning n from -72 to 72, plus two cross streets through the center.
        for (int n = -72; n <= 72; n++) for (int w = -2; w <= 2; w++) {
            Block path = d == 0 ? Blocks.SPRUCE_PLANKS : d == 1 ? Blocks.CONCRETE.cyan()
                    : d == 2 ? Blocks.SMOOTH_RED_SANDSTONE : Blocks.POLISHED_BLACKSTONE;
            for (int side : new int[]{-1, 1}) {
                out.put(cx + n, g - 1, side * 76 + w, path); out.put(cx + side * 76 + w, g - 1, n, path);
            }
            if (Math.abs(n) < 76) { out.put(cx + n, g - 1, w, path); out.put(cx + w, g - 1, n, path); }
        }
        for (int n = -72; n <= 72; n += 18)
            for (int side : new int[]{-1, 1}) { lamp(out, cx + n, g, side * 72, d); lamp(out, cx + side * 72, g, n, d); }

        // Houses sit 19 blocks either side of the center at z = -3, so their 13-wide footprint
        // spans the east-west cross street and is written after it.
        house(out, cx - 19, g, -3, d, false);
        house(out, cx + 19, g, -3, d, true);
        // District d owns arena indices 4d to 4d+3, so d from 0 to 3 covers landmark cases 0 to
        // 15.
        for (int e = d * 4; e < d * 4 + 4; e++) landmark(out, e, YellowWorlds.arena(e).getX(), g, YellowWorlds.arena(e).getZ());
    }

    /**
     * The post fills y to y+3 and the light goes at y+4; district 1 uses iron bars and a sea
     * lantern instead.
     */
    private static void lamp(Writer w, int x, int y, int z, int d) {
        for (int h = 0; h < 4; h++) w.put(x, y + h, z, d == 1 ? Blocks.IRON_BARS : Blocks.DARK_OAK_FENCE);
        w.put(x, y + 4, z, d == 1 ? Blocks.SEA_LANTERN : Blocks.SHROOMLIGHT);
    }

    /**
     * Builds a 13 by 13 house centred on (x, z) with a floor at y-1, six-high walls and a gabled
     * roof; shop only swaps the two furnishing blocks.
     */
    private static void house(Writer w, int x, int y, int z, int d, boolean shop) {
        Block wall = d == 0 ? Blocks.SPRUCE_PLANKS : d == 1 ? Blocks.CONCRETE.purple()
                : d == 2 ? Blocks.CUT_RED_SANDSTONE : Blocks.POLISHED_BLACKSTONE_BRICKS;
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            w.put(x + dx, y - 1, z + dz, Blocks.DARK_OAK_PLANKS);
            for (int h = 0; h < 6; h++) {
                // The door test comes first: on the +z wall, |dx| < 3 and h < 4 leave a 5-wide,
                // 4-tall opening. Otherwise row h = 2 gets glass on both z walls for |dx| < 5.
                if (Math.abs(dx) == 6 || Math.abs(dz) == 6) w.put(x + dx, y + h, z + dz,
                        dz == 6 && Math.abs(dx) < 3 && h < 4 ? Blocks.AIR
                        : h == 2 && Math.abs(dx) < 5 && Math.abs(dz) == 6 ? Blocks.GLASS : wall);
            }
            // Integer halving gives a ridge running along z: dx = 0 gives 9, dx = ±3 gives 6 + 1 =
            // 7, and dx = ±6 gives 6, with one roof block per column.
            int roof = 6 + (6 - Math.abs(dx)) / 2;
            w.put(x + dx, y + roof, z + dz, d == 2 ? Blocks.RED_NETHER_BRICKS : Blocks.DARK_OAK_PLANKS);
        }
        // The slab row at z-4 goes down first; the lantern stands on the slab at x-4, and the two
        // furnishings are written afterwards at x and x+3 in that same row.
        for (int i = -4; i <= 4; i++) w.put(x + i, y, z - 4, Blocks.DARK_OAK_SLAB);
        w.put(x - 4, y + 1, z - 4, Blocks.LANTERN);
        w.put(x, y, z - 4, shop ? Blocks.BARREL : Blocks.BOOKSHELF);
        w.put(x + 3, y, z - 4, shop ? Blocks.SMITHING_TABLE : Blocks.LECTERN);
    }

    /**
     * Two-wide column at x and x+1 with h blocks each, capped by a single sea lantern on the x
     * column at y+h.
     */
    private static void pillar(Writer w, int x, int y, int z, int h, Block b) {
        for (int k = 0; k < h; k++) { w.put(x, y + k, z, b); w.put(x + 1, y + k, z, b); }
        w.put(x, y + h, z, Blocks.SEA_LANTERN);
    }

    /** One distinct decoration set per arena index. */
    private static void landmark(Writer w, int e, int x, int g, int z) {
        // Indices outside 0 to 15 fall to default and place nothing. Offsets are relative to the
        // arena position, and most cases draw a backdrop wall or beam about 22 blocks toward -z.
        switch (e) {
            case 0 -> { for (int dx = -16; dx <= 16; dx++) for (int h = 0; h < 13; h++) w.put(x + dx, g + h, z - 23, Math.abs(dx) < 3 ? Blocks.BLUE_ICE : Blocks.PACKED_ICE);
                // Six spruce trees, three per side, at x offsets 21, 23 and 25 paired with z
                // offsets -12, 0 and 12.
                for (int s : new int[]{-1, 1}) for (int n = 0; n < 3; n++) tree(w, x + s * (21 + n * 2), g, z - 12 + n * 12); }
            case 1 -> { for (int dx = -15; dx <= 15; dx++) for (int h = 0; h < 10; h++) w.put(x + dx, g + h, z - 23, h == 6 || h == 7 ? Blocks.GLASS : Blocks.DYED_TERRACOTTA.orange());
                for (int dx = -15; dx <= 15; dx++) for (int dz = -25; dz <= -20; dz++) w.put(x + dx, g + 10, z + dz, Blocks.DARK_OAK_PLANKS);
                for (int i = 0; i < 5; i++) pillar(w, x - 12 + i * 6, g, z + 20, 4, (new Block[]{Blocks.WOOL.red(), Blocks.WOOL.orange(), Blocks.WOOL.yellow(), Blocks.WOOL.lime(), Blocks.WOOL.blue()})[i]); }
            case 2 -> { for (int s : new int[]{-1, 1}) { for (int dz = -21; dz <= 21; dz++) { for (int h = 0; h < 7; h++) w.put(x + s * 22, g + h, z + dz, Blocks.STONE_BRICKS); } for (int dz : new int[]{-21, 21}) { pillar(w, x + s * 22, g, z + dz, 13, Blocks.STONE_BRICKS); w.put(x + s * 22, g + 14, z + dz, Blocks.WOOL.red()); } } }
            case 3 -> { for (int s : new int[]{-1, 1}) pillar(w, x + s * 18, g, z - 22, 15, Blocks.PURPUR_PILLAR); for (int dx = -20; dx <= 20; dx++) w.put(x + dx, g + 16, z - 22, Blocks.PURPUR_BLOCK); for (int i = -2; i <= 2; i++) w.put(x + i, g + 18, z - 22, Blocks.AMETHYST_BLOCK); }
            // Adding 60 keeps the dividend positive, so the division floors and every square is 3
            // wide, even across dx = 0. For example, dx = -1 gives 59 / 3 = 19, while dx = 0 gives
            // 20 and starts a new square.
            case 4 -> { for (int dx = -18; dx <= 18; dx++) for (int dz = -18; dz <= 18; dz++) w.put(x + dx, g - 1, z + dz, ((dx + 60) / 3 + (dz + 60) / 3) % 2 == 0 ? Blocks.CONCRETE.white() : Blocks.CONCRETE.black());
                for (int s : new int[]{-1, 1}) pillar(w, x + s * 22, g, z + 20, 11, Blocks.RED_NETHER_BRICKS); }
            case 5 -> { for (int s : new int[]{-1, 1}) for (int row = 0; row < 3; row++) { for (int dx = -8; dx <= 8; dx++) w.put(x + dx, g, z + s * (20 + row * 2), Blocks.DARK_OAK_SLAB); for (int n = -2; n <= 2; n++) w.put(x + n * 4, g + 1, z + s * (20 + row * 2), Blocks.CAKE); } }
            case 6 -> { for (int s : new int[]{-1, 1}) for (int row = 0; row < 5; row++) { pillar(w, x + s * 22, g, z - 18 + row * 8, 9, Blocks.CONCRETE.black()); w.put(x + s * 21, g + 5, z - 18 + row * 8, Blocks.SEA_LANTERN); }
                // Java % also returns 0 for negative multiples, so n from -18 to 18 places 13
                // lanterns.
                for (int n = -18; n <= 18; n++) w.put(x + n, g + 12, z - 22, n % 3 == 0 ? Blocks.SEA_LANTERN : Blocks.CONCRETE.cyan()); }
            case 7 -> { for (int s : new int[]{-1, 1}) for (int row = 0; row < 3; row++) { for (int dx = -12; dx <= 12; dx++) w.put(x + dx, g + row, z + s * (20 + row * 2), Blocks.DARK_OAK_SLAB); }
                for (int s : new int[]{-1, 1}) for (int h = 0; h < 10; h++) for (int dx = 0; dx < 4; dx++) w.put(x + s * (20 + dx), g + h, z + 18, h % 3 == 0 ? Blocks.NOTE_BLOCK : Blocks.CONCRETE.black());
                for (int dx = -23; dx <= 23; dx++) w.put(x + dx, g + 14, z + 18, dx % 4 == 0 ? Blocks.SEA_LANTERN : Blocks.IRON_BARS); }
            // Five cherry trees per side, with dz stepping by 9 from -18 to 18; the pillar cap
            // sits at g+8 and the 7 by 7 leaf pad at g+9.
            case 8 -> { for (int s : new int[]{-1, 1}) for (int dz = -18; dz <= 18; dz += 9) { pillar(w, x + s * 22, g, z + dz, 8, Blocks.CHERRY_LOG); for (int dx = -3; dx <= 3; dx++) for (int zz = -3; zz <= 3; zz++) w.put(x + s * 22 + dx, g + 9, z + dz + zz, Blocks.CHERRY_LEAVES); }
                for (int dx = -23; dx <= 23; dx++) w.put(x + dx, g + 12, z - 22, Blocks.RED_NETHER_BRICKS); }
            case 9 -> { for (int s : new int[]{-1, 1}) pillar(w, x + s * 22, g, z - 21, 17, Blocks.SPRUCE_LOG); for (int dx = -22; dx <= 22; dx++) w.put(x + dx, g + 17, z - 21, Blocks.SPRUCE_PLANKS); }
            // Calls house with palette index 2, so both flanking buildings get red sandstone walls
            // and red nether brick roofs.
            case 10 -> { for (int s : new int[]{-1, 1}) house(w, x + s * 23, g, z + 13, 2, true); for (int dx = -15; dx <= 15; dx++) w.put(x + dx, g + 11, z - 22, Blocks.DARK_OAK_LOG); }
            case 11 -> { for (int s : new int[]{-1, 1}) for (int dz = -22; dz <= 22; dz++) for (int h = 0; h < 12; h++) w.put(x + s * 23, g + h, z + dz, h % 4 == 0 ? Blocks.COPPER_BLOCK.waxed().unaffected() : Blocks.IRON_BARS);
                for (int n = -16; n <= 16; n += 8) pillar(w, x + n, g, z - 23, 19, Blocks.BRICKS); }
            case 12 -> { for (int s : new int[]{-1, 1}) for (int dz = -20; dz <= 20; dz += 10) pillar(w, x + s * 22, g, z + dz, 18, Blocks.POLISHED_BLACKSTONE_BRICKS);
                for (int dx = -22; dx <= 22; dx++) for (int h = 0; h < 19; h++) w.put(x + dx, g + h, z - 23, Math.abs(dx) < 6 && h > 7 ? Blocks.STAINED_GLASS.yellow() : Blocks.POLISHED_BLACKSTONE); }
            // Framed 30 blocks out: pillars at x ±30, and sea lantern strips set into the floor at
            // z ±30.
            case 13 -> { for (int s : new int[]{-1, 1}) for (int dz = -27; dz <= 27; dz += 18) pillar(w, x + s * 30, g, z + dz, 14, Blocks.PRISMARINE_BRICKS);
                for (int n = -29; n <= 29; n++) { w.put(x + n, g - 1, z - 30, Blocks.SEA_LANTERN); w.put(x + n, g - 1, z + 30, Blocks.SEA_LANTERN); } }
            case 14 -> { for (int dx = -22; dx <= 22; dx++) for (int h = 0; h < 16; h++) w.put(x + dx, g + h, z - 23, Math.abs(dx) < 8 && h < 11 ? Blocks.CONCRETE.black() : Blocks.WOOL.red());
                for (int s : new int[]{-1, 1}) for (int n = 0; n < 3; n++) for (int dx = -12; dx <= 12; dx++) w.put(x + dx, g + n, z + s * (21 + n * 2), Blocks.DARK_OAK_SLAB); }
            case 15 -> { for (int s : new int[]{-1, 1}) for (int dz = -22; dz <= 22; dz += 11) pillar(w, x + s * 22, g, z + dz, 12, Blocks.AMETHYST_BLOCK);
                for (int dx = -22; dx <= 22; dx++) w.put(x + dx, g + 14, z - 22, Math.abs(dx) % 5 == 0 ? Blocks.SEA_LANTERN : Blocks.TINTED_GLASS); }
            default -> { }
        }
    }

    /**
     * The trunk fills y to y+6. Leaf layers from y+3 to y+9 narrow as a diamond: the bound (10 -
     * h) / 2 + 1 is 4 at h = 3, which drops only the (±2, ±2) corners, and 1 at h = 9, leaving one
     * block above the trunk.
     */
    private static void tree(Writer w, int x, int y, int z) {
        for (int h = 0; h < 7; h++) w.put(x, y + h, z, Blocks.SPRUCE_LOG);
        for (int h = 3; h < 10; h++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if (Math.abs(dx) + Math.abs(dz) < (10 - h) / 2 + 1) w.put(x + dx, y + h, z + dz, Blocks.SPRUCE_LEAVES);
    }

    /**
     * Sink for every placement: coordinates are absolute, and nothing in this class reads the
     * world back.
     */
    @FunctionalInterface interface Writer { void put(int x, int y, int z, Block block); }
}
