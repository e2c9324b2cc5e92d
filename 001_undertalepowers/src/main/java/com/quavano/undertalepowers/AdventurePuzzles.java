/*
 * Runs per-player puzzle sessions in the generated underground regions. build lays out each
 * region's chamber during world generation. use turns a clicked block into START/RESET or a
 * numbered control, and begin creates a Run and claims the region. input (button presses) or tick
 * (position and clock) then advances the Run until complete gives the reward and cancel releases
 * it. ACTIVE (player to Run) and OWNERS (region to player) are the shared state and stay paired
 * through begin and cancel, while draw repaints the chamber from the Run after each change.
 */
package com.quavano.undertalepowers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Multi-puzzle challenges—one dedicated chamber for every neighbourhood. */
public final class AdventurePuzzles {

  /**
   * Holds only static members, so instances are never created.
   */
  private AdventurePuzzles() {
  }

  /**
   * Floor height of every chamber: floor tiles sit at G-1, posts at G and buttons at G+1; use
   * accepts clicks from G-1 to G+3 and protectedBlock covers G-1 to G+7.
   */
  static final int G = 54;

  /**
   * One player's session in one region; mask, values, step and last mean different things per
   * region, such as lit tiles, mirror flips, drawn threads, tank levels or the previous cell or
   * star.
   */
  static final class Run {
    final ServerPlayer player;
    final ServerLevel level;
    final int region;
    final long started;
    /**
     * The default {1, 2, 0, 1} is region 2's starting flower rotations, each an index into the
     * EAST/SOUTH/WEST/NORTH order used by draw; region 4 zeroes them as tank levels.
     */
    final int[] values = new int[4];
    int mask;
    int step;
    /**
     * -1 means no cell has been entered yet; region 0 compares each new cell against this.
     */
    int last = -1;
    /**
     * Ticks since begin, counted only by tick while the run stays valid; regions 5 and 8 time
     * their cues from it.
     */
    int age;
    int seals;
    /**
     * Position at the end of the previous tick, used by region 7 to detect movement.
     */
    Vec3 previous;

    Run(ServerPlayer p, int region) {
      player = p;
      level = p.level();
      this.region = region;
      // Taken from the overworld clock, so valid's 2400-tick limit uses the same clock whichever
      // level the region is in.
      started = level.getServer().overworld().getGameTime();
      previous = p.position();
      // Region 3 starts with mirrors 1 and 2 flipped; region 10 starts with all three weights on
      // the left, a 10 to 0 scale; regions without a case start at 0.
      mask = region == 1 ? ExplorationPuzzleMath.initialSnow()
          : region == 3 ? 0b11
              : region == 10 ? 0b111
                  : region == 11 ? ExplorationPuzzleMath.initialPetals() : 0;
      values[0] = 1;
      values[1] = 2;
      values[2] = 0;
      values[3] = 1;
      if (region == 4) {
        Arrays.fill(values, 0);
      }
      // Regions 6 and 9 start at index 0, so the first knight move or thread is checked from tile
      // 0 or Star 1.
      if (region == 6) {
        last = 0;
      }
      if (region == 9) {
        last = 0;
      }
    }

    /**
     * Centre of the chamber from the catalog; every post, tile and block here is an offset from
     * it.
     */
    BlockPos board() {
      return ExplorationCatalog.DISTRICTS[region].board();
    }
  }

  /**
   * At most one Run per player, keyed by UUID.
   */
  private static final Map<UUID, Run> ACTIVE = new HashMap<>();
  /**
   * Region index to the player holding it, so a second player cannot begin in a region while
   * another run there is live.
   */
  private static final Map<Integer, UUID> OWNERS = new HashMap<>();

  private static BlockPos offset(BlockPos b, int x, int z) {
    return b.offset(x, 0, z);
  }

  /**
   * START post, 5 blocks west and 14 south of the board; RESET sits 12 east on the same row.
   */
  static BlockPos start(int region) {
    return offset(ExplorationCatalog.DISTRICTS[region].board(), -5, 14);
  }

  static BlockPos reset(int region) {
    return offset(ExplorationCatalog.DISTRICTS[region].board(), 12, 14);
  }

  /**
   * Maps a control index to its column. Region 0 is a 5x5 grid one block apart, so index 7 gives
   * (0, -1). Region 1 is a 3x3 grid four apart, so index 5 gives (4, 0). Region 6 gives the corner
   * of a 3x3 tile. Region 11 spaces seven points on a radius-8 circle shifted 2 north, so index 0
   * gives (8, -2).
   */
  public static BlockPos control(int region, int index) {
    BlockPos b = ExplorationCatalog.DISTRICTS[region].board();
    return switch (region) {
      case 0 -> offset(b, -2 + index % 5, -2 + index / 5);
      case 1 -> offset(b, -4 + index % 3 * 4, -4 + index / 3 * 4);
      case 2 -> offset(b, -9 + index * 6, 7);
      case 3 -> offset(b, -7 + ExplorationPuzzleMath.MIRRORS[index][0] * 2,
          -5 + ExplorationPuzzleMath.MIRRORS[index][1] * 2);
      case 4 -> offset(b, index == 3 ? 16 : -8 + index * 8, 6);
      case 5 -> offset(b, -8 + index * 4, -2);
      case 6 -> offset(b, -8 + index % 5 * 4, -8 + index / 5 * 4);
      case 9 -> offset(b, ExplorationPuzzleMath.STARS[index][0], ExplorationPuzzleMath.STARS[index][1]);
      case 10 -> offset(b, -6 + index * 6, 5);
      case 11 -> offset(b, (int) Math.round(Math.cos(index * Math.PI * 2.0 / 7.0) * 8.0),
          (int) Math.round(Math.sin(index * Math.PI * 2.0 / 7.0) * 8.0) - 2);
      default -> b;
    };
  }

  /**
   * Number of indexed controls per region; regions without a case return 0, so use's loop never
   * matches them.
   */
  static int controls(int region) {
    return switch (region) {
      case 0, 6 -> 25;
      case 1 -> 9;
      case 2, 3, 4 -> 4;
      case 5, 9 -> 5;
      case 10 -> 3;
      case 11 -> 7;
      default -> 0;
    };
  }

  /**
   * A chiselled block at G with a button on top and a floating label above.
   */
  private static void post(ExplorationWorld.Build builder, BlockPos pos, String label) {
    builder.b(pos.getX(), G, pos.getZ(), Blocks.CHISELED_STONE_BRICKS);
    builder.b(pos.getX(), G + 1, pos.getZ(), Blocks.STONE_BUTTON);
    builder.label(label, pos.getX() + 0.5, G + 2.6, pos.getZ() + 0.5, 0.32f);
  }

  /**
   * Writes the static chamber into the builder without touching any Run; starting looks match what
   * draw paints for a fresh run, such as region 1's tiles from initialSnow.
   */
  static void build(ExplorationWorld.Build builder, int region) {
    ExplorationCatalog.District d = ExplorationCatalog.DISTRICTS[region];
    BlockPos at = d.board();
    int x = at.getX();
    int z = at.getZ();
    post(builder, start(region), "START / LISTEN");
    post(builder, reset(region), "RESET");
    builder.label(d.puzzle() + "\n" + d.hint(), x + 0.5, 61, z - 14, 0.45f);

    switch (region) {
      case 0 -> {
        builder.box(x - 18, G + 1, z - 6, 7, 7, 1, Blocks.STONE_BRICKS);
        for (int i = 0; i < 25; i++) {
          BlockPos cell = control(0, i);
          builder.b(cell.getX(), G - 1, cell.getZ(), Blocks.DYED_TERRACOTTA.purple());
          // Wall map: row i / 5 is drawn downward from y 60 to 56, moss marking cells that appear
          // in LEAF_PATH.
          builder.b(x - 17 + i % 5, 60 - i / 5, z - 5,
              Arrays.stream(ExplorationPuzzleMath.LEAF_PATH).boxed().toList().contains(i)
                  ? Blocks.MOSS_BLOCK : Blocks.POLISHED_TUFF);
        }
        // Gold block just south of the grid's cell 20 corner, the golden flower named in tick's
        // restart message.
        builder.b(x - 2, G - 1, z + 3, Blocks.GOLD_BLOCK);
        builder.label("Leaf map: begin at the bottom-left flower", x - 14.5, 62, z - 5, 0.4f);
      }
      case 1 -> {
        for (int i = 0; i < 9; i++) {
          BlockPos c = control(region, i);
          for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
              // Red where bit i of initialSnow is set, lime otherwise, the same rule draw applies
              // to the live mask.
              builder.b(c.getX() + dx, G - 1, c.getZ() + dz,
                  (ExplorationPuzzleMath.initialSnow() & 1 << i) == 0 ? Blocks.CONCRETE.lime()
                      : Blocks.CONCRETE.red());
            }
          }
          post(builder, c, Integer.toString(i + 1));
        }
        for (int side : new int[] {-1, 1}) {
          builder.tree(x + side * 21, z + 2, true);
        }
      }
      case 2 -> {
        // Water pool 27 blocks wide and 17 deep under the flowers and posts.
        for (int dx = -13; dx <= 13; dx++) {
          for (int dz = -13; dz <= 3; dz++) {
            builder.b(x + dx, G - 1, z + dz, Blocks.WATER);
          }
        }
        builder.flowers(x + 6, z - 9, 5, 5, false);
        for (int i = 0; i < 4; i++) {
          BlockPos bud = control(region, i);
          post(builder, bud, "Flower " + (i + 1) + " — turn");
          builder.b(bud.getX(), G, bud.getZ(), Blocks.MOSS_BLOCK);
          builder.b(bud.getX(), G + 2, bud.getZ(), Blocks.BLUE_ORCHID);
        }
      }
      case 3 -> {
        for (int xx = 0; xx < 8; xx++) {
          for (int zz = 0; zz < 6; zz++) {
            // Eight by six grid of 2x2 cells; cell zz * 8 + xx is the index draw checks against
            // the traced ray.
            builder.box(x - 7 + xx * 2, G - 1, z - 5 + zz * 2, 2, 1, 2, Blocks.CONCRETE.black());
          }
        }
        for (int i = 0; i < 4; i++) {
          post(builder, control(region, i), "Mirror " + (i + 1));
        }
        builder.label("SOURCE →", x - 9, G + 2, z + 1, 0.4f);
        builder.label("RECEIVER", x + 10, G + 2, z + 3, 0.4f);
        builder.b(x + 7, G, z + 3, Blocks.REDSTONE_LAMP);
      }
      case 4 -> {
        for (int i = 0; i < 3; i++) {
          // Three hollow glass tanks centred at x-8, x and x+8; draw fills their 3x3 interior up
          // to the stored level.
          int tx = x - 8 + i * 8;
          builder.box(tx - 2, G, z - 4, 5, 1, 5, Blocks.IRON_BLOCK);
          builder.box(tx - 2, G + 1, z - 4, 5, 5, 5, Blocks.GLASS);
          builder.box(tx - 1, G + 1, z - 3, 3, 4, 3, Blocks.AIR);
          builder.box(tx - 2, G + 6, z - 4, 5, 1, 5, Blocks.SMOOTH_QUARTZ);
          builder.b(tx, G + 5, z - 2, Blocks.SEA_LANTERN);
          post(builder, control(region, i), new String[] {"RED", "BLUE", "GREEN"}[i] + " +1");
        }
        // Index 3 is the CHECK post at x+16, which input treats as a test rather than a tank.
        post(builder, control(region, 3), "CHECK BALANCE");
      }
      case 5 -> {
        builder.box(x - 11, G, z - 7, 23, 3, 4, Blocks.CONCRETE.black());
        for (int i = 0; i < 5; i++) {
          BlockPos c = control(region, i);
          builder.box(c.getX() - 1, G, c.getZ(), 3, 1, 3, Blocks.QUARTZ_BLOCK);
          post(builder, c, "Note " + (i + 1));
        }
        builder.chair(x, z + 5, net.minecraft.core.Direction.NORTH);
        builder.label("Score: 1 · 3 · 2 · 5 · 4", x + 0.5, 58, z - 7, 0.5f);
      }
      case 6 -> {
        for (int i = 0; i < 25; i++) {
          BlockPos c = control(region, i);
          // Gold marks seal tiles, blue marks tile 2 (the exit), and the rest alternate by the
          // parity of index plus row.
          builder.box(c.getX(), G - 1, c.getZ(), 3, 1, 3,
              ExplorationPuzzleMath.seal(i) > 0 ? Blocks.GOLD_BLOCK
                  : i == 2 ? Blocks.CONCRETE.blue()
                      : (i + i / 5) % 2 == 0 ? Blocks.QUARTZ_BLOCK : Blocks.POLISHED_BLACKSTONE);
        }
        builder.b(x - 8, G, z - 8, Blocks.END_ROD);
      }
      case 7 -> {
        for (int zz = -9; zz <= 9; zz++) {
          for (int xx = -6; xx <= 6; xx++) {
            // Quartz stripes on even rows within three blocks of the centre line, black elsewhere;
            // tick counts progress from the player's z, not from these blocks.
            builder.b(x + xx, G - 1, z + zz,
                Math.abs(xx) < 4 && zz % 2 == 0 ? Blocks.QUARTZ_BLOCK : Blocks.CONCRETE.black());
          }
        }
        // Signal pole at (x-6, z+5); traffic rewrites the lamps at G+5 and G+3.
        builder.box(x - 6, G, z + 5, 1, 7, 1, Blocks.IRON_BARS);
        builder.b(x - 6, G + 5, z + 5, Blocks.CONCRETE.red());
        builder.b(x - 6, G + 3, z + 5, Blocks.CONCRETE.gray());
        builder.label("Wait for GREEN, then cross all six stripes", x + 0.5, 58, z + 10, 0.4f);
      }
      case 8 -> {
        builder.box(x - 18, G - 1, z - 9, 37, 1, 19, Blocks.SPRUCE_PLANKS);
        for (int i = 0; i < 3; i++) {
          // Three 3x3 marks centred at x-8, x and x+8, the same squares spotlight lights and tick
          // checks the player against.
          builder.box(x - 9 + i * 8, G - 1, z - 1, 3, 1, 3, Blocks.CONCRETE.white());
        }
        ExplorationWorld.screen(builder, x, z - 14, 17, 5);
        for (int side : new int[] {-1, 1}) {
          builder.box(x + side * 21, G, z - 12, 2, 8, 25, Blocks.CONCRETE.red());
        }
      }
      case 9 -> {
        for (int i = 0; i < 5; i++) {
          BlockPos c = control(region, i);
          post(builder, c, "Star " + (i + 1));
          builder.b(c.getX(), G, c.getZ(), Blocks.AMETHYST_BLOCK);
        }
        builder.label("Start and finish at Star 1", x + 0.5, 58, z + 9, 0.45f);
      }
      case 10 -> {
        // Scale post and beam; draw places the weight blocks at G+2 on either side.
        builder.box(x, G, z - 6, 1, 7, 1, Blocks.POLISHED_BASALT);
        builder.box(x - 10, G + 5, z - 6, 21, 1, 1, Blocks.IRON_BARS);
        for (int i = 0; i < 3; i++) {
          post(builder, control(region, i), "Move weight " + new int[] {2, 3, 5}[i]);
        }
        builder.label("LEFT       =       RIGHT", x + 0.5, 62, z - 6, 0.55f);
      }
      case 11 -> {
        for (int i = 0; i < 7; i++) {
          BlockPos c = control(region, i);
          post(builder, c, "Petal " + (i + 1));
          builder.b(c.getX(), G + 1, c.getZ(), Blocks.DANDELION);
        }
        // Flower beds on both sides of the petal ring.
        builder.flowers(x - 23, z - 15, 6, 28, true);
        builder.flowers(x + 18, z - 15, 6, 28, true);
      }
      default -> {
      }
    }
  }

  /**
   * True for blocks within 20 blocks in x, 16 in z and G-1 to G+7 of the board of the player's
   * nearest region, not the block's; a negative region means none.
   */
  static boolean protectedBlock(ServerPlayer p, BlockPos at) {
    int region = UndergroundWorld.nearestRegion(p);
    if (region < 0) {
      return false;
    }
    BlockPos b = ExplorationCatalog.DISTRICTS[region].board();
    return Math.abs(at.getX() - b.getX()) <= 20 && Math.abs(at.getZ() - b.getZ()) <= 16
        && at.getY() >= G - 1 && at.getY() <= G + 7;
  }

  /**
   * Returns true when the click belongs to this chamber and is consumed; the player must be in
   * that region's generated level and click between G-1 and G+3, so floor, post and button all
   * count.
   */
  static boolean use(ServerPlayer p, int region, BlockPos at) {
    if (region < 0 || region >= 12 || !ExplorationWorld.generated(
        p.level().getServer(), region) || p.level() != UndergroundWorld
        .level(p.level().getServer(), region) || at.getY() < G - 1 || at.getY() > G + 3) {
      return false;
    }
    // START and RESET both call begin, which cancels any current run first, so both restart from
    // scratch.
    if (sameColumn(at, start(region)) || sameColumn(at, reset(region))) {
      begin(p, region);
      return true;
    }
    // These regions have no buttons besides START and RESET; tick drives them.
    if (region == 0 || region == 7 || region == 8) {
      return false;
    }
    for (int i = 0; i < controls(region); i++) {
      // Region 6 tiles are 3x3, so any column from the control to control + 2 on each axis counts;
      // tile 0 at (-8, -8) covers -8 to -6.
      if (sameColumn(at, control(region, i)) || (region == 6 && at.getX() >= control(6, i).getX()
          && at.getX() <= control(6, i).getX() + 2 && at.getZ() >= control(6, i).getZ()
          && at.getZ() <= control(6, i).getZ() + 2)) {
        // Pressing a control with no run begins one and then applies the press; the click is
        // consumed even when begin refuses, and input rejects it if the active run is in another
        // region.
        if (ACTIVE.containsKey(p.getUUID()) || begin(p, region)) {
          input(p, region, i);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Compares x and z only, so any height over a post matches.
   */
  private static boolean sameColumn(BlockPos a, BlockPos b) {
    return a.getX() == b.getX() && a.getZ() == b.getZ();
  }

  /**
   * Refuses unless the player is alive, not spectating, in the region's level, has the region open
   * and generated, is within 32 blocks (1024 = 32²) of the START post and is in no battle,
   * teamwork or combat.
   */
  static boolean begin(ServerPlayer p, int region) {
    if (region < 0 || region >= 12 || p.isSpectator() || !p.isAlive()
        || p.level() != UndergroundWorld.level(p.level().getServer(), region)
        || !AdventureState.get(p.level().getServer()).player(p.getUUID()).regionOpen(region)
        || !ExplorationWorld.generated(p.level().getServer(), region)
        || p.position().distanceToSqr(Vec3.atCenterOf(start(region))) > 1024
        || AdventureBattles.engaged(p) || SoulBattles.active(p)
        || Teamwork.active(p.getUUID()) || Adventure.inCombat(p)) {
      return false;
    }
    // Only another player's claim blocks; the same player may begin again.
    UUID owner = OWNERS.get(region);
    if (owner != null && !owner.equals(p.getUUID())) {
      p.sendSystemMessage(Component.literal(
          "Someone is using this puzzle. Your own progress and reward stay separate."), true);
      return false;
    }
    // Drops the player's previous run and frees its region, keeping one run per player.
    cancel(p);
    AdventureTalk.close(p);
    Run run = new Run(p, region);
    ACTIVE.put(p.getUUID(), run);
    OWNERS.put(region, p.getUUID());
    // Movement-driven regions teleport the player to a fixed entry: region 0 beside the gold
    // block, region 7 south of the stripes, region 8 in front of the stage.
    if (region == 0) {
      place(run, run.board().getX() - 1.5, run.board().getZ() + 4.5);
    }
    if (region == 7) {
      place(run, run.board().getX() + 0.5, run.board().getZ() + 10.5);
    }
    if (region == 8) {
      place(run, run.board().getX() + 0.5, run.board().getZ() + 6.5);
    }
    // Reset after any teleport so region 7's first tick does not read the jump as moving more than
    // 2 blocks.
    run.previous = p.position();
    draw(run);
    tell(p, ExplorationCatalog.DISTRICTS[region].puzzle() + ": "
        + ExplorationCatalog.DISTRICTS[region].hint());
    return true;
  }

  /**
   * Puts the player on the floor facing yaw 180 with motion and fall distance cleared.
   */
  private static void place(Run r, double x, double z) {
    ServerPlayer p = r.player;
    p.teleportTo(r.level, x, G, z, Set.of(), 180, 0, true);
    p.setDeltaMovement(Vec3.ZERO);
    p.resetFallDistance();
  }

  /**
   * Returns false when a press is rejected, leaving the Run unchanged; otherwise updates the Run,
   * plays a click, redraws and completes when done.
   */
  static boolean input(ServerPlayer p, int region, int index) {
    Run r = ACTIVE.get(p.getUUID());
    if (r == null || r.region != region || index < 0 || index >= controls(region) || !valid(r)) {
      return false;
    }
    boolean done = false;
    switch (region) {
      case 1 -> {
        r.mask = ExplorationPuzzleMath.cross(r.mask, index);
        done = r.mask == 0;
      }
      case 2 -> {
        // Rotations cycle 0 to 3; the target {0, 0, 3, 0} is EAST, EAST, NORTH, EAST. From {1, 2,
        // 0, 1} that takes 3, 2, 3 and 3 presses.
        r.values[index] = (r.values[index] + 1) % 4;
        done = Arrays.equals(r.values, new int[] {0, 0, 3, 0});
      }
      case 3 -> {
        r.mask ^= 1 << index;
        done = ExplorationPuzzleMath.trace(r.mask).reached();
      }
      case 4 -> {
        // Index 3 checks the levels; other indexes raise a tank by one, wrapping from 4 to 0,
        // matching the four-block interior.
        if (index == 3) {
          done = ExplorationPuzzleMath.balancedTanks(r.values[0], r.values[1], r.values[2]);
          if (!done) {
            tell(p, "Not balanced: total must be 6; twice red + blue = 7; green must be at least 1.");
          }
        } else {
          r.values[index] = (r.values[index] + 1) % 5;
        }
      }
      case 5 -> {
        // The demo plays notes at ages 1, 13, 25, 37 and 49, so presses before age 65 are refused.
        if (r.age < 65) {
          tell(p, "Listen until all five notes finish.");
          return false;
        }
        note(r, index);
        // Each press must match MELODY[step]; a wrong note resets step to 0 without counting as a
        // new first note, and five correct notes in a row solve it.
        if (ExplorationPuzzleMath.MELODY[r.step] == index) {
          r.step++;
          done = r.step == 5;
        } else {
          r.step = 0;
          tell(p, "That note changed the melody. Begin again with note 1.");
        }
      }
      case 6 -> {
        // An illegal move is refused without changing position. Seal bits collect by OR, and the
        // run ends on reaching tile 2 holding all three (7).
        if (!ExplorationPuzzleMath.knight(r.last, index)) {
          tell(p, "A knight moves two tiles along one axis and one along the other.");
          return false;
        }
        r.last = index;
        r.seals |= ExplorationPuzzleMath.seal(index);
        done = r.seals == 7 && index == 2;
      }
      case 9 -> {
        // A negative thread means the stars are not connected; each thread may be drawn once, and
        // the puzzle needs all seven (127) ending on Star 1.
        int thread = ExplorationPuzzleMath.thread(r.last, index);
        if (thread < 0 || (r.mask & 1 << thread) != 0) {
          tell(p, "Choose a connected star using a thread you have not drawn. RESET restarts the loom.");
          return false;
        }
        r.mask |= 1 << thread;
        r.last = index;
        done = r.mask == 127 && r.last == 0;
      }
      case 10 -> {
        // Flips one weight between sides. The weights total 10, so balance is left == 5, only the
        // 5 alone or 2 + 3; from the start of 10 to 0, pressing weight 5 gives 5 to 5.
        r.mask ^= 1 << index;
        int left = 0;
        for (int i = 0; i < 3; i++) {
          if ((r.mask & 1 << i) != 0) {
            left += new int[] {2, 3, 5}[i];
          }
        }
        done = left == 5;
      }
      case 11 -> {
        r.mask = ExplorationPuzzleMath.petal(r.mask, index);
        done = r.mask == 0;
      }
      default -> {
        return false;
      }
    }
    // Runs for every accepted press, including a failed balance check.
    r.level.playSound(null, p.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(),
        SoundSource.BLOCKS, 0.35f, 1);
    draw(r);
    if (done) {
      complete(r);
    }
    return true;
  }

  /**
   * Holds while the player is alive, not spectating, in the run's level, still the online player
   * object for that UUID, within 35 blocks of the board (1225 = 35²), outside battles and combat,
   * and under 2400 overworld ticks since started.
   */
  private static boolean valid(Run r) {
    ServerPlayer p = r.player;
    return p.isAlive() && !p.isSpectator() && p.level() == r.level
        && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p
        && p.position().distanceToSqr(Vec3.atCenterOf(r.board())) < 1225
        && !AdventureBattles.engaged(p) && !SoulBattles.active(p)
        && !Teamwork.active(p.getUUID()) && !Adventure.inCombat(p)
        && r.level.getServer().overworld().getGameTime() - r.started < 2400;
  }

  static void tick(MinecraftServer server) {
    // Iterates a copy because cancel and complete remove entries from ACTIVE during the loop.
    for (Run r : List.copyOf(ACTIVE.values())) {
      if (r.level.getServer() != server) {
        continue;
      }
      if (!valid(r)) {
        cancel(r.player);
        continue;
      }
      r.age++;
      ServerPlayer p = r.player;
      BlockPos b = r.board();
      // Plays the demo: ages 1, 13, 25, 37 and 49 give n = 0 to 4.
      if (r.region == 5 && r.age <= 49 && (r.age - 1) % 12 == 0) {
        int n = (r.age - 1) / 12;
        note(r, ExplorationPuzzleMath.MELODY[n]);
        tell(p, "Listen: note " + (ExplorationPuzzleMath.MELODY[n] + 1));
      }
      // Every other tick, converts the player's block to grid coordinates with cell = z * 5 + x;
      // the height check treats jumping as leaving the grid.
      if (r.region == 0 && r.age % 2 == 0) {
        int x = (int) Math.floor(p.getX()) - (b.getX() - 2);
        int z = (int) Math.floor(p.getZ()) - (b.getZ() - 2);
        if (x >= 0 && x < 5 && z >= 0 && z < 5 && Math.abs(p.getY() - G) < 0.45) {
          int cell = z * 5 + x;
          // Only entering a new cell counts. A cell that is not the next LEAF_PATH entry resets
          // progress, repaints the tiles purple and returns the player to the entry.
          if (cell != r.last) {
            if (ExplorationPuzzleMath.LEAF_PATH[r.step] != cell) {
              r.step = 0;
              r.last = -1;
              draw(r);
              place(r, b.getX() - 1.5, b.getZ() + 4.5);
              tell(p, "The path folds back. Follow the leaf map one adjacent tile at a time.");
            } else {
              r.last = cell;
              r.step++;
              // Lights the tile under the cell's control with moss.
              put(r.level, control(0, cell).below(), Blocks.MOSS_BLOCK);
              if (r.step == ExplorationPuzzleMath.LEAF_PATH.length) {
                complete(r);
              }
            }
          }
        } else if (r.step > 0) {
          // Resets the counters without teleporting the player.
          r.step = 0;
          r.last = -1;
          tell(p, "You left the grid. Begin again at the golden flower.");
        }
      }
      if (r.region == 7) {
        // 160-tick cycle: green for ticks 60 to 149, red for 0 to 59 and 150 to 159.
        boolean green = r.level.getGameTime() % 160 >= 60 && r.level.getGameTime() % 160 < 150;
        double z = p.getZ() - b.getZ();
        // Checks only inside the crossing, within 4 blocks of the centre line and between z -9 and
        // 5.5 from the board.
        if (Math.abs(p.getX() - b.getX() - 0.5) < 4 && z <= 5.5 && z >= -9) {
          // Being in the crossing on red, or moving more than 2 blocks in one tick (distance² over
          // 4), sends the player back and resets the count.
          if (!green || p.position().distanceToSqr(r.previous) > 4) {
            r.step = 0;
            place(r, b.getX() + 0.5, b.getZ() + 10.5);
            tell(p, "Red light! Wait safely at the south gate.");
          } else {
            // Stripe k counts once z ≤ 4.5 − 2k; at z = 0 the thresholds 4.5, 2.5 and 0.5 pass and
            // -1.5 fails, giving 3. Completion needs 6 and z ≤ -8.
            while (r.step < 6 && z <= 4.5 - r.step * 2) {
              r.step++;
            }
            if (r.step == 6 && z <= -8) {
              complete(r);
            }
          }
        }
        // Every 10 ticks, refreshes the lights and status line.
        if (r.age % 10 == 0) {
          traffic(r.level, b);
          tell(p, (green ? "GREEN — cross! " : "RED — wait. ") + r.step + "/6 stripes");
        }
      }
      if (r.region == 8) {
        // Six 50-tick beats with cues 0, 1, 2, 1, 0, 1; the cued mark lights on the beat's first
        // tick, and at tick 44 the player must stand within 2 blocks of its centre. Cue 2 gives tx
        // = board x + 8.5.
        int beat = (r.age - 1) / 50;
        int[] pattern = {0, 1, 2, 1, 0, 1};
        if (beat < 6) {
          int cue = pattern[beat];
          if (r.age % 50 == 1) {
            spotlight(r.level, b, cue);
          }
          if (r.age % 50 == 44) {
            double tx = b.getX() - 7.5 + cue * 8;
            if (Math.abs(p.getX() - tx) > 2 || Math.abs(p.getZ() - b.getZ() - 0.5) > 2
                || Math.abs(p.getY() - G) > 0.6) {
              tell(p, "Missed your mark. Press START to rehearse again.");
              cancel(p);
            } else {
              r.step++;
              r.level.playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_PLING.value(),
                  SoundSource.BLOCKS, 0.4f, 1 + cue * 0.15f);
              if (r.step == 6) {
                complete(r);
              }
            }
          }
        }
      }
      // Stored for region 7's movement check on the next tick.
      r.previous = p.position();
    }
    // Every 10 overworld ticks, updates region 7's lights whenever its chunk is loaded and any
    // player is within 40 blocks (1600 = 40²), even with no run active.
    if (server.overworld().getGameTime() % 10 == 0) {
      ServerLevel level = UndergroundWorld.level(server, 7);
      BlockPos b = ExplorationCatalog.DISTRICTS[7].board();
      if (level != null && level.hasChunkAt(b) && level.players().stream().anyMatch(p ->
          p.position().distanceToSqr(Vec3.atCenterOf(b)) < 1600)) {
        traffic(level, b);
      }
    }
  }

  /**
   * solve returns true only for the player's first solve, which adds 3 essence. Region 2 lays its
   * bridge and marks world state on every solve.
   */
  private static void complete(Run r) {
    ServerPlayer p = r.player;
    boolean first = ExplorationState.get(p.level().getServer()).solve(p.getUUID(), r.region);
    if (first) {
      AdventureState.get(p.level().getServer()).essence(p.getUUID(), 3);
    }
    if (r.region == 2) {
      bridge(r.level, r.board());
      AdventureWorldState.get(p.level().getServer()).mark("bridge/v36/2");
    }
    p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
        SoundSource.PLAYERS, 0.6f, 1.25f);
    tell(p, first ? "Puzzle solved! +3 soul essence. Speak to a resident about the neighbourhood task."
        : "Puzzle solved again. Your original reward is already saved.");
    cancel(p);
  }

  /**
   * The two-argument remove frees the region only while this player still owns it.
   */
  static void cancel(ServerPlayer p) {
    Run old = ACTIVE.remove(p.getUUID());
    if (old != null) {
      OWNERS.remove(old.region, p.getUUID());
    }
  }

  static boolean active(ServerPlayer p) {
    return ACTIVE.containsKey(p.getUUID());
  }

  /**
   * Drops every run and claim without repainting any chamber blocks.
   */
  static void clear() {
    ACTIVE.clear();
    OWNERS.clear();
  }

  private static void tell(ServerPlayer p, String text) {
    p.sendSystemMessage(Component.literal(text), true);
  }

  /**
   * Each key is two semitones: pitch 2^((2k − 6) / 12), so key 3 plays 1.0 and key 0 about 0.71.
   */
  private static void note(Run r, int key) {
    r.level.playSound(null, r.board(), SoundEvents.NOTE_BLOCK_HARP.value(),
        SoundSource.BLOCKS, 0.9f, (float) Math.pow(2, (key * 2 - 6) / 12.0));
  }

  private static void put(ServerLevel level, BlockPos pos, Block block) {
    // Flag 2 sends the change to clients without neighbour updates.
    level.setBlock(pos, block.defaultBlockState(), 2);
  }

  /**
   * Repaints the live blocks from the Run; regions 5, 7 and 8 have no case here, and region 0 only
   * clears its tiles to purple because tick adds moss.
   */
  private static void draw(Run r) {
    BlockPos b = r.board();
    int x = b.getX();
    int z = b.getZ();
    switch (r.region) {
      case 0 -> {
        for (int i = 0; i < 25; i++) {
          put(r.level, control(0, i).below(), Blocks.DYED_TERRACOTTA.purple());
        }
      }
      case 1 -> {
        for (int i = 0; i < 9; i++) {
          BlockPos c = control(1, i);
          for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
              put(r.level, c.offset(dx, -1, dz), (r.mask & 1 << i) == 0 ? Blocks.CONCRETE.lime()
                  : Blocks.CONCRETE.red());
            }
          }
        }
      }
      case 2 -> {
        for (int i = 0; i < 4; i++) {
          BlockPos c = control(2, i);
          // values[i] indexes this table in the same order as the names printed below.
          net.minecraft.core.Direction facing = new net.minecraft.core.Direction[] {
              net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH,
              net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.NORTH
          }[r.values[i]];
          net.minecraft.world.level.block.state.BlockState state =
              Blocks.MOSSY_STONE_BRICK_STAIRS.defaultBlockState().setValue(
                  net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING,
                  facing);
          r.level.setBlock(c.above(), state, 2);
        }
        String[] names = {"EAST", "SOUTH", "WEST", "NORTH"};
        tell(r.player, "Flowers: " + names[r.values[0]] + " / " + names[r.values[1]]
            + " / " + names[r.values[2]] + " / " + names[r.values[3]]);
      }
      case 3 -> {
        // The traced cells light as sea lanterns; each mirror faces EAST when its bit is clear and
        // WEST when set.
        ExplorationPuzzleMath.Ray ray = ExplorationPuzzleMath.trace(r.mask);
        for (int xx = 0; xx < 8; xx++) {
          for (int zz = 0; zz < 6; zz++) {
            put(r.level, new BlockPos(x - 7 + xx * 2, G - 1, z - 5 + zz * 2),
                ray.cells().contains(zz * 8 + xx) ? Blocks.SEA_LANTERN : Blocks.CONCRETE.black());
          }
        }
        for (int i = 0; i < 4; i++) {
          BlockPos c = control(3, i);
          r.level.setBlock(c.above(), Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(
              net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING,
              (r.mask & 1 << i) == 0 ? net.minecraft.core.Direction.EAST
                  : net.minecraft.core.Direction.WEST), 2);
        }
        for (int cell : ray.cells()) {
          // Centres each particle on its 2x2 cell: cell % 8 * 2 + x − 6.5.
          r.level.sendParticles(ParticleTypes.END_ROD, x - 6.5 + cell % 8 * 2, G + 0.2,
              z - 4.5 + cell / 8 * 2, 1, 0, 0.02, 0, 0);
        }
      }
      case 4 -> {
        Block[] colors = {Blocks.STAINED_GLASS.red(), Blocks.STAINED_GLASS.blue(),
            Blocks.STAINED_GLASS.lime()};
        for (int i = 0; i < 3; i++) {
          for (int y = 1; y <= 4; y++) {
            for (int dx = -1; dx <= 1; dx++) {
              for (int dz = -1; dz <= 1; dz++) {
                // Fills each tank's interior from G+1 up to its level; level 0 leaves it all air.
                put(r.level, new BlockPos(x - 8 + i * 8 + dx, G + y, z - 2 + dz),
                    y <= r.values[i] ? colors[i] : Blocks.AIR);
              }
            }
          }
        }
        tell(r.player, "Tanks: red " + r.values[0] + ", blue " + r.values[1]
            + ", green " + r.values[2] + ". Use CHECK when ready.");
      }
      case 6 -> {
        for (int i = 0; i < 25; i++) {
          BlockPos c = control(6, i);
          for (int dx = 0; dx < 3; dx++) {
            for (int dz = 0; dz < 3; dz++) {
              // Tile order: the knight's current tile, then collected seals in lime, uncollected
              // seals in gold, the blue exit, then the checkerboard.
              put(r.level, c.offset(dx, -1, dz),
                  i == r.last ? Blocks.SHROOMLIGHT
                      : (r.seals & ExplorationPuzzleMath.seal(i)) != 0
                          && ExplorationPuzzleMath.seal(i) > 0 ? Blocks.CONCRETE.lime()
                          : ExplorationPuzzleMath.seal(i) > 0 ? Blocks.GOLD_BLOCK
                              : i == 2 ? Blocks.CONCRETE.blue()
                                  : (i + i / 5) % 2 == 0 ? Blocks.QUARTZ_BLOCK : Blocks.POLISHED_BLACKSTONE);
            }
          }
        }
        tell(r.player, "Knight seals: " + Integer.bitCount(r.seals) + "/3. Finish on the blue exit after collecting all three.");
      }
      case 9 -> {
        for (int i = 0; i < ExplorationPuzzleMath.THREADS.length; i++) {
          int[] edge = ExplorationPuzzleMath.THREADS[i];
          int[] a = ExplorationPuzzleMath.STARS[edge[0]];
          int[] c = ExplorationPuzzleMath.STARS[edge[1]];
          // Draws each thread as a line between its stars, skipping the endpoints. From (0, 0) to
          // (4, 2) the Chebyshev distance is 4, giving points (1, 1), (2, 1) and (3, 2).
          int steps = Math.max(Math.abs(a[0] - c[0]), Math.abs(a[1] - c[1]));
          for (int n = 1; n < steps; n++) {
            put(r.level, new BlockPos(x + (int) Math.round(a[0] + (double) (c[0] - a[0]) * n / steps),
                G - 1, z + (int) Math.round(a[1] + (double) (c[1] - a[1]) * n / steps)),
                (r.mask & 1 << i) != 0 ? Blocks.SEA_LANTERN : Blocks.AMETHYST_BLOCK);
          }
        }
        tell(r.player, "Threads: " + Integer.bitCount(r.mask) + "/7. Current star: " + (r.last + 1));
      }
      case 10 -> {
        int left = 0;
        for (int i = 0; i < 3; i++) {
          int weight = new int[]{2, 3, 5}[i];
          boolean lhs = (r.mask & 1 << i) != 0;
          if (lhs) {
            left += weight;
          }
          for (int side : new int[]{-1, 1}) {
            // Each weight sits at 4, 6 or 8 blocks left or right of the post, with air on the
            // other side; gold marks the 5.
            put(r.level, new BlockPos(x + side * (4 + i * 2), G + 2, z - 6),
                side == (lhs ? -1 : 1) ? i == 2 ? Blocks.GOLD_BLOCK : Blocks.RAW_IRON_BLOCK : Blocks.AIR);
          }
        }
        // The right side is 10 − left since the weights 2 + 3 + 5 total 10.
        tell(r.player, "Scales: " + left + " | " + (10 - left));
      }
      case 11 -> {
        for (int i = 0; i < 7; i++) {
          // Set bits show a dandelion and cleared bits an end rod; region 11 is solved once all
          // are cleared.
          put(r.level, control(11, i).above(), (r.mask & 1 << i) != 0
              ? Blocks.DANDELION : Blocks.END_ROD);
        }
      }
      default -> {
      }
    }
  }

  /**
   * Lays a two-wide moss path from 12 blocks west of the board: 12 steps east, 6 north, then 6
   * east, ending at (x + 6, z − 6).
   */
  private static void bridge(ServerLevel level, BlockPos b) {
    int x = b.getX() - 12;
    int z = b.getZ();
    for (int section = 0; section < 4; section++) {
      for (int n = 0; n < 6; n++) {
        if (section == 2) {
          z--;
        } else {
          x++;
        }
        put(level, new BlockPos(x, G - 1, z), Blocks.MOSS_BLOCK);
        put(level, new BlockPos(x, G - 1, z + 1), Blocks.MOSS_BLOCK);
      }
    }
  }

  private static void traffic(ServerLevel level, BlockPos b) {
    // Uses the same green window as tick, so the lamps agree with the crossing check.
    boolean green = level.getGameTime() % 160 >= 60 && level.getGameTime() % 160 < 150;
    put(level, b.offset(-6, 5, 5), green ? Blocks.CONCRETE.gray() : Blocks.REDSTONE_BLOCK);
    put(level, b.offset(-6, 3, 5), green ? Blocks.SEA_LANTERN : Blocks.CONCRETE.gray());
  }

  /**
   * Lights the cued 3x3 mark and grays the other two.
   */
  private static void spotlight(ServerLevel level, BlockPos b, int cue) {
    for (int i = 0; i < 3; i++) {
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          put(level, b.offset(-8 + i * 8 + dx, -1, dz), i == cue ? Blocks.SEA_LANTERN : Blocks.CONCRETE.gray());
        }
      }
    }
  }
}
