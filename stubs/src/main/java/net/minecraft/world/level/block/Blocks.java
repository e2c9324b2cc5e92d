// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the block kinds the mod places or checks.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    /**
     * Only horizontal facing and lit are ever added here, so stairs, slabs, beds and the like lack
     * the game's other state properties such as half, shape, part and waterlogged.
     */
    private static final int FACING = 1;
    private static final int LIT = 2;

    public static final Block AIR = block("air", new Block(new Block.Traits().air()));
    public static final Block AMETHYST_BLOCK = block("amethyst_block", new Block(new Block.Traits()));
    public static final Block AMETHYST_CLUSTER = block("amethyst_cluster", new Block(new Block.Traits()));
    public static final Block ANVIL = block("anvil", new Block(new Block.Traits()), FACING);
    public static final Block BARREL = block("barrel", new Block(new Block.Traits()));
    public static final Block BEACON = block("beacon", new Block(new Block.Traits()));
    public static final Block BIRCH_PLANKS = block("birch_planks", new Block(new Block.Traits()));
    public static final Block BLACKSTONE = block("blackstone", new Block(new Block.Traits()));
    public static final Block BLAST_FURNACE = block("blast_furnace", new Block(new Block.Traits()), FACING, LIT);
    public static final Block BLUE_ICE = block("blue_ice", new Block(new Block.Traits()));
    public static final Block BLUE_ORCHID = flower("blue_orchid");
    public static final Block BOOKSHELF = block("bookshelf", new Block(new Block.Traits()));
    public static final Block BRICKS = block("bricks", new Block(new Block.Traits()));
    /**
     * Cactus here has no age property and is a full colliding cube, unlike the game's.
     */
    public static final Block CACTUS = block("cactus", new Block(new Block.Traits()));
    public static final Block CAKE = block("cake", new Block(new Block.Traits()));
    /**
     * LIT starts false through block(), but the game's campfire is lit by default and also has
     * signal_fire and waterlogged.
     */
    public static final Block CAMPFIRE = block("campfire", new Block(new Block.Traits()), FACING, LIT);
    /**
     * No candles, lit or waterlogged properties here, unlike the game's candle.
     */
    public static final Block CANDLE = block("candle", new Block(new Block.Traits()));
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves");
    public static final Block CHERRY_LOG = block("cherry_log", new Block(new Block.Traits()));
    public static final Block CHEST = block("chest", new ChestBlock(new Block.Traits()));
    /**
     * The game's chiseled bookshelf also tracks six slot-occupied properties, while only facing is
     * added here.
     */
    public static final Block CHISELED_BOOKSHELF = block("chiseled_bookshelf", new Block(new Block.Traits()), FACING);
    public static final Block CHISELED_QUARTZ_BLOCK = block("chiseled_quartz_block", new Block(new Block.Traits()));
    public static final Block CHISELED_STONE_BRICKS = block("chiseled_stone_bricks", new Block(new Block.Traits()));
    public static final Block COARSE_DIRT = block("coarse_dirt", new Block(new Block.Traits()));
    public static final ColorSet CONCRETE = new ColorSet("concrete", false, false);
    public static final CopperSet COPPER_BLOCK = new CopperSet(block("copper_block", new Block(new Block.Traits())),
            new CopperSet(block("waxed_copper_block", new Block(new Block.Traits())), null));
    public static final Block CRACKED_DEEPSLATE_TILES = block("cracked_deepslate_tiles", new Block(new Block.Traits()));
    public static final Block CRAFTING_TABLE = block("crafting_table", new Block(new Block.Traits()));
    public static final Block CRYING_OBSIDIAN = block("crying_obsidian", new Block(new Block.Traits()));
    public static final Block CUT_RED_SANDSTONE = block("cut_red_sandstone", new Block(new Block.Traits()));
    public static final Block DANDELION = flower("dandelion");
    public static final Block DARK_OAK_FENCE = block("dark_oak_fence", new Block(new Block.Traits()));
    public static final Block DARK_OAK_LOG = block("dark_oak_log", new Block(new Block.Traits()));
    public static final Block DARK_OAK_PLANKS = block("dark_oak_planks", new Block(new Block.Traits()));
    public static final Block DARK_OAK_SLAB = block("dark_oak_slab", new Block(new Block.Traits()));
    public static final Block DEAD_BUSH = block("dead_bush", new Block(new Block.Traits().noCollision().replaceable()));
    public static final Block DEEPSLATE_BRICKS = block("deepslate_bricks", new Block(new Block.Traits()));
    public static final Block DEEPSLATE_BRICK_WALL = block("deepslate_brick_wall", new Block(new Block.Traits()));
    public static final Block DEEPSLATE_TILES = block("deepslate_tiles", new Block(new Block.Traits()));
    /**
     * No facing or triggered property here, while the game's dispenser has both.
     */
    public static final Block DISPENSER = block("dispenser", new Block(new Block.Traits()));
    public static final ColorSet DYED_TERRACOTTA = new ColorSet("terracotta", false, false);
    public static final Block EMERALD_BLOCK = block("emerald_block", new Block(new Block.Traits()));
    public static final Block ENCHANTING_TABLE = block("enchanting_table", new Block(new Block.Traits()));
    public static final Block END_ROD = block("end_rod", new Block(new Block.Traits()));
    public static final Block FIRE = block("fire", new Block(new Block.Traits().noCollision().replaceable()));
    public static final Block FLOWERING_AZALEA = block("flowering_azalea", new Block(new Block.Traits()));
    public static final Block FLOWER_POT = block("flower_pot", new FlowerPotBlock(new Block.Traits()));
    public static final Block FURNACE = block("furnace", new Block(new Block.Traits()), FACING, LIT);
    public static final Block GLASS = block("glass", new Block(new Block.Traits().sound(SoundType.GLASS)));
    public static final Block GLASS_PANE = block("glass_pane", new Block(new Block.Traits().sound(SoundType.GLASS)));
    public static final ColorSet GLAZED_TERRACOTTA = new ColorSet("glazed_terracotta", false, true);
    public static final Block GLOWSTONE = block("glowstone", new Block(new Block.Traits()));
    public static final Block GOLD_BLOCK = block("gold_block", new Block(new Block.Traits()));
    public static final Block GRASS_BLOCK = block("grass_block", new Block(new Block.Traits()));
    public static final Block GRINDSTONE = block("grindstone", new Block(new Block.Traits()));
    public static final Block HAY_BLOCK = block("hay_block", new Block(new Block.Traits()));
    public static final Block IRON_BARS = block("iron_bars", new Block(new Block.Traits()));
    public static final Block IRON_BLOCK = block("iron_block", new Block(new Block.Traits()));
    public static final Block IRON_CHAIN = block("iron_chain", new Block(new Block.Traits()));
    public static final Block LANTERN = block("lantern", new Block(new Block.Traits()));
    public static final Block LAVA_CAULDRON = block("lava_cauldron", new Block(new Block.Traits()));
    /**
     * The game's lectern also has powered and has_book, while only facing is added here.
     */
    public static final Block LECTERN = block("lectern", new Block(new Block.Traits()), FACING);
    public static final Block LEVER = block("lever", new FaceAttachedHorizontalDirectionalBlock(new Block.Traits().noCollision()));
    public static final Block LOOM = block("loom", new Block(new Block.Traits()), FACING);
    public static final Block MAGMA_BLOCK = block("magma_block", new Block(new Block.Traits()));
    public static final Block MOSSY_COBBLESTONE = block("mossy_cobblestone", new Block(new Block.Traits()));
    public static final Block MOSSY_STONE_BRICKS = block("mossy_stone_bricks", new Block(new Block.Traits()));
    public static final Block MOSSY_STONE_BRICK_STAIRS = block("mossy_stone_brick_stairs", new Block(new Block.Traits()), FACING);
    public static final Block MOSS_BLOCK = block("moss_block", new Block(new Block.Traits()));
    public static final Block NOTE_BLOCK = block("note_block", new Block(new Block.Traits()));
    public static final Block OAK_FENCE = block("oak_fence", new Block(new Block.Traits()));
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block OAK_PLANKS = block("oak_planks", new Block(new Block.Traits()));
    /**
     * Observer and piston get no facing here, nor the game's powered and extended flags.
     */
    public static final Block OBSERVER = block("observer", new Block(new Block.Traits()));
    public static final Block OBSIDIAN = block("obsidian", new Block(new Block.Traits()));
    public static final Block OCHRE_FROGLIGHT = block("ochre_froglight", new Block(new Block.Traits()));
    public static final Block PACKED_ICE = block("packed_ice", new Block(new Block.Traits()));
    public static final Block PISTON = block("piston", new Block(new Block.Traits()));
    public static final Block POINTED_DRIPSTONE = block("pointed_dripstone", new Block(new Block.Traits()));
    public static final Block POLISHED_ANDESITE = block("polished_andesite", new Block(new Block.Traits()));
    public static final Block POLISHED_BASALT = block("polished_basalt", new Block(new Block.Traits()));
    public static final Block POLISHED_BLACKSTONE = block("polished_blackstone", new Block(new Block.Traits()));
    public static final Block POLISHED_BLACKSTONE_BRICKS = block("polished_blackstone_bricks", new Block(new Block.Traits()));
    public static final Block POLISHED_DEEPSLATE = block("polished_deepslate", new Block(new Block.Traits()));
    public static final Block POLISHED_TUFF = block("polished_tuff", new Block(new Block.Traits()));
    public static final Block POPPY = flower("poppy");
    /**
     * Never collides here, while in the game whether an entity sinks depends on the entity;
     * leather boots, for example, let it stand on top.
     */
    public static final Block POWDER_SNOW = block("powder_snow", new Block(new Block.Traits().noCollision().sound(SoundType.SNOW)));
    public static final Block PRISMARINE = block("prismarine", new Block(new Block.Traits()));
    public static final Block PRISMARINE_BRICKS = block("prismarine_bricks", new Block(new Block.Traits()));
    public static final Block PURPUR_BLOCK = block("purpur_block", new Block(new Block.Traits()));
    public static final Block PURPUR_PILLAR = block("purpur_pillar", new Block(new Block.Traits()));
    public static final Block PURPUR_STAIRS = block("purpur_stairs", new Block(new Block.Traits()), FACING);
    public static final Block QUARTZ_BLOCK = block("quartz_block", new Block(new Block.Traits()));
    public static final Block QUARTZ_BRICKS = block("quartz_bricks", new Block(new Block.Traits()));
    public static final Block QUARTZ_PILLAR = block("quartz_pillar", new Block(new Block.Traits()));
    public static final Block QUARTZ_SLAB = block("quartz_slab", new Block(new Block.Traits()));
    public static final Block QUARTZ_STAIRS = block("quartz_stairs", new Block(new Block.Traits()), FACING);
    public static final Block RAW_COPPER_BLOCK = block("raw_copper_block", new Block(new Block.Traits()));
    public static final Block RAW_IRON_BLOCK = block("raw_iron_block", new Block(new Block.Traits()));
    public static final Block REDSTONE_BLOCK = block("redstone_block", new Block(new Block.Traits()));
    public static final Block REDSTONE_LAMP = block("redstone_lamp", new Block(new Block.Traits()), LIT);
    /**
     * Only facing is added here, while the game's bed also has part and occupied, and each bed
     * takes two blocks.
     */
    public static final Block RED_BED = block("red_bed", new Block(new Block.Traits()), FACING);
    public static final Block RED_NETHER_BRICKS = block("red_nether_bricks", new Block(new Block.Traits()));
    public static final Block RED_NETHER_BRICK_SLAB = block("red_nether_brick_slab", new Block(new Block.Traits()));
    public static final Block RED_SANDSTONE = block("red_sandstone", new Block(new Block.Traits()));
    public static final Block SEA_LANTERN = block("sea_lantern", new Block(new Block.Traits()));
    public static final Block SHROOMLIGHT = block("shroomlight", new Block(new Block.Traits()));
    public static final Block SMITHING_TABLE = block("smithing_table", new Block(new Block.Traits()));
    public static final Block SMOOTH_QUARTZ = block("smooth_quartz", new Block(new Block.Traits()));
    public static final Block SMOOTH_RED_SANDSTONE = block("smooth_red_sandstone", new Block(new Block.Traits()));
    public static final Block SNOW_BLOCK = block("snow_block", new Block(new Block.Traits().sound(SoundType.SNOW)));
    public static final Block SOUL_CAMPFIRE = block("soul_campfire", new Block(new Block.Traits()), FACING, LIT);
    public static final Block SOUL_FIRE = block("soul_fire", new Block(new Block.Traits().noCollision().replaceable()));
    public static final Block SPRUCE_FENCE = block("spruce_fence", new Block(new Block.Traits()));
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block SPRUCE_LOG = block("spruce_log", new Block(new Block.Traits()));
    public static final Block SPRUCE_PLANKS = block("spruce_planks", new Block(new Block.Traits()));
    public static final Block SPRUCE_SLAB = block("spruce_slab", new Block(new Block.Traits()));
    public static final Block SPRUCE_STAIRS = block("spruce_stairs", new Block(new Block.Traits()), FACING);
    public static final ColorSet STAINED_GLASS = new ColorSet("stained_glass", true, false);
    public static final Block STONE = block("stone", new Block(new Block.Traits()));
    public static final Block STONE_BRICKS = block("stone_bricks", new Block(new Block.Traits()));
    public static final Block STONE_BRICK_SLAB = block("stone_brick_slab", new Block(new Block.Traits()));
    public static final Block STONE_BUTTON = block("stone_button", new ButtonBlock(new Block.Traits().noCollision()));
    /**
     * No age property here, unlike the game's berry bush.
     */
    public static final Block SWEET_BERRY_BUSH = block("sweet_berry_bush", new Block(new Block.Traits().noCollision()));
    public static final Block TARGET = block("target", new Block(new Block.Traits()));
    public static final Block TINTED_GLASS = block("tinted_glass", new Block(new Block.Traits().sound(SoundType.GLASS)));
    public static final Block TUFF = block("tuff", new Block(new Block.Traits()));
    /**
     * No level property here, unlike the game's water.
     */
    public static final Block WATER = block("water", new Block(new Block.Traits().noCollision().replaceable().fluid(FluidState.WATER)));
    public static final Block WITHER_ROSE = flower("wither_rose");
    public static final ColorSet WOOL = new ColorSet("wool", false, false);

    private Blocks() {}

    private static Block block(String name, Block block, int... properties) {
        for (int p : properties) {
            if (p == FACING) block.addProperty(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
            if (p == LIT) block.addProperty(BlockStateProperties.LIT, false);
        }
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    private static Block flower(String name) {
        return block(name, new FlowerBlock(new Block.Traits().noCollision()));
    }

    private static Block leaves(String name) {
        return block(name, new LeavesBlock(new Block.Traits()));
    }

    // A copper block kind: the plain (unaffected) block and its waxed form.
    public static final class CopperSet {
        private final Block unaffected;
        private final CopperSet waxed;

        CopperSet(Block unaffected, CopperSet waxed) {
            this.unaffected = unaffected;
            this.waxed = waxed == null ? this : waxed;
        }

        public Block unaffected() { return unaffected; }

        public CopperSet waxed() { return waxed; }
    }

    // One block per dye colour, registered as <colour>_<suffix>.
    public static final class ColorSet {
        private final Map<String, Block> byColor = new HashMap<>();

        ColorSet(String suffix, boolean glass, boolean facing) {
            // Twelve colours are made here, while the game's sixteen dyes also include brown,
            // light_blue, light_gray and magenta, whose blocks do not exist here.
            for (String c : new String[] {"black", "blue", "cyan", "gray", "green", "lime", "orange", "pink", "purple", "red", "white", "yellow"}) {
                Block b = new Block(glass ? new Block.Traits().sound(SoundType.GLASS) : new Block.Traits());
                byColor.put(c, facing ? block(c + "_" + suffix, b, FACING) : block(c + "_" + suffix, b));
            }
        }

        public Block black() { return byColor.get("black"); }
        public Block blue() { return byColor.get("blue"); }
        public Block cyan() { return byColor.get("cyan"); }
        public Block gray() { return byColor.get("gray"); }
        public Block green() { return byColor.get("green"); }
        public Block lime() { return byColor.get("lime"); }
        public Block orange() { return byColor.get("orange"); }
        public Block pink() { return byColor.get("pink"); }
        public Block purple() { return byColor.get("purple"); }
        public Block red() { return byColor.get("red"); }
        public Block white() { return byColor.get("white"); }
        public Block yellow() { return byColor.get("yellow"); }
    }
}
