/*
 * Builds and runs the Underground dimension, a row of up to twelve region hubs plus a grid of boss
 * arenas. Hubs and arenas are placed block by block the first time a player needs them, and a
 * saved key stops them being built again. Travel records where the player came from so that exit
 * can send them back, with checks that fall back to world spawn. Clicks on the shrine, the three
 * lamps and the boss altars are matched against the same offsets the hub builder used. Lamp puzzle
 * progress is kept per player in memory until it is solved or cleared.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Brightness;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class UndergroundWorld {
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("undertale_powers", "underground"));
    /**
     * Floor blocks sit at y 53 and everything standing on the floor starts at GROUND, y 54;
     * several loops below write 54 directly, so both values must change together.
     */
    public static final int FLOOR = 53;
    public static final int GROUND = FLOOR + 1;
    /**
     * One player's partial lamp sequence: the region it belongs to and how many correct presses
     * have been made so far (0 to 2).
     */
    private record Puzzle(int region, int step) {}
    /**
     * Server memory only; progress is lost on restart or clear(), and a solved puzzle is recorded
     * in AdventureState instead.
     */
    private static final Map<UUID, Puzzle> PUZZLES = new HashMap<>();
    private UndergroundWorld() {}

    public static boolean inside(ServerPlayer p) { return p.level().dimension().equals(KEY); }
    static ServerLevel level(MinecraftServer s) { return s.getLevel(KEY); }
    /**
     * Arenas are laid out six per row, 128 blocks apart, starting at z 512: role 1 gives (0.5, 54,
     * 512.5), role 6 gives x 640.5, and role 7 starts the next row at (0.5, 54, 640.5).
     */
    public static Vec3 arena(int role) { return new Vec3(((role - 1) % 6) * 128 + 0.5, GROUND, 512 + ((role - 1) / 6) * 128 + 0.5); }
    /**
     * The centre of the block above the beacon at z -12 in that region's hub.
     */
    public static Vec3 shrine(int region) { return new Vec3(AdventureCatalog.REGIONS[region].x() + 0.5, GROUND, -11.5); }

    public static boolean atSave(ServerPlayer p) {
        if (!inside(p)) return false;
        // A squared distance under 64 means within 8 blocks of any region's shrine.
        for (AdventureCatalog.Region r : AdventureCatalog.REGIONS) if (p.position().distanceToSqr(shrine(r.index())) < 64) return true;
        return false;
    }

    /**
     * Loads every chunk covering the square x±radius, z±radius before building, so the writes
     * below land in loaded chunks; >> 4 rounds down, so negative coordinates map correctly. For x
     * 256 and radius 34 this loads chunk columns 13 through 18.
     */
    private static void chunks(ServerLevel l, int x, int z, int radius) {
        for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++)
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) l.getChunk(cx, cz);
    }
    /**
     * Flag 2 sends the change to clients but skips neighbour updates, so fluids, plants and lamps
     * are not ticked while the hub is being built.
     */
    private static void block(ServerLevel l, int x, int y, int z, Block b) { l.setBlock(new BlockPos(x, y, z), b.defaultBlockState(), 2); }
    /**
     * Floating text that always turns to face the viewer, scaled evenly. The landmark tag marks
     * every entity these builders spawn.
     */
    private static void label(ServerLevel l, String text, double x, double y, double z, float scale) {
        Display.TextDisplay d = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, l);
        d.setText(Component.literal(text)); d.setPos(x, y, z); d.setYRot(0); d.setNoGravity(true); d.addTag("undertale_adventure_landmark");
        ((DisplayAnimationAccess)d).undertalePowers$billboard(Display.BillboardConstraints.CENTER);
        ((DisplayAnimationAccess)d).undertalePowers$viewRange(2);
        ((DisplayAnimationAccess)d).undertalePowers$transform(new Transformation(null, null, new Vector3f(scale), null));
        l.addFreshEntity(d);
    }
    /**
     * Shows the role's soul item floating above an altar at full brightness and 0.6 scale.
     */
    private static void altarItem(ServerLevel l, int role, Vec3 at) {
        Display.ItemDisplay d = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, l);
        d.getSlot(0).set(AdventureItems.soul(role)); d.setPos(at); d.setYRot(180); d.setNoGravity(true); d.addTag("undertale_adventure_landmark");
        DisplayAnimationAccess a = (DisplayAnimationAccess)d;
        a.undertalePowers$brightness(Brightness.FULL_BRIGHT); a.undertalePowers$transform(new Transformation(null, null, new Vector3f(.6f), null));
        l.addFreshEntity(d);
    }

    public static void hub(MinecraftServer s, int region) {
        // Only indices 0 to 11 are valid, matching the range checks in travel and nearestRegion.
        if (region < 0 || region >= 12) return;
        AdventureWorldState state = AdventureWorldState.get(s);
        String key = "hub/" + region;
        // Builds each region once per saved world; the key is only marked at the very end, so a
        // build that returns early is attempted again later.
        if (state.generated(key)) return;
        ServerLevel l = level(s); if (l == null) return;
        AdventureCatalog.Region r = AdventureCatalog.REGIONS[region]; int x0 = r.x();
        chunks(l, x0, 0, 34);
        for (int x = -30; x <= 30; x++) for (int z = -30; z <= 30; z++) {
            // An accent ring at distance 28 from the centre, with an 11-block gap on each axis
            // wherever |x| or |z| is 5 or less.
            Block floor = Math.abs(x) > 5 && Math.abs(z) > 5 && (Math.abs(x) == 28 || Math.abs(z) == 28) ? r.accent() : r.floor();
            block(l, x0 + x, FLOOR, z, floor);
            // Outer walls are 7 blocks high, with a 7-block doorway (|x| or |z| of 3 or less) in
            // the middle of each side.
            if ((Math.abs(x) == 30 || Math.abs(z) == 30) && Math.abs(x) >= 4 && Math.abs(z) >= 4) {
                for (int y = GROUND; y < GROUND + 7; y++) block(l, x0 + x, y, z, r.wall());
                // Java's % can return a negative number, but == 0 still picks every fifth
                // diagonal; for example, x 30 and z -25 gives 5, so that spot gets a lantern.
                if ((x + z) % 5 == 0) block(l, x0 + x, GROUND + 5, z, Blocks.SEA_LANTERN);
            }
        }
        // Sixteen short pillars on a grid at offsets ±8 and ±24, each topped with an end rod.
        for (int x : new int[]{-24, -8, 8, 24}) for (int z : new int[]{-24, -8, 8, 24}) { block(l, x0+x, GROUND, z, r.wall()); block(l, x0+x, GROUND+1, z, Blocks.END_ROD); }
        // Colonnades along x ±27: a roof row at GROUND+7 and full-height posts wherever z is a
        // multiple of 6, negatives included.
        for (int side : new int[]{-1, 1}) for (int z = -27; z <= 27; z++) {
            block(l, x0 + side * 27, GROUND + 7, z, r.wall());
            if (z % 6 == 0) for (int y = GROUND; y < GROUND + 7; y++) block(l, x0 + side * 27, y, z, r.wall());
        }
        // A 5×5 quartz pad centred on z -12 under the beacon; shrine(), protectedBlock and
        // useBlock all assume this position.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) block(l, x0+x, FLOOR, -12+z, Blocks.CHISELED_QUARTZ_BLOCK);
        block(l, x0, GROUND, -12, Blocks.BEACON); block(l, x0, GROUND+1, -12, Blocks.END_ROD);
        label(l, "✦ SAVE — " + r.name() + " ✦\nEmpty hand: heal, save and open your journal", x0 + .5, GROUND + 3, -12, .65f);
        label(l, r.name() + "\nSoul Compass: travel, encounters and unlocked forms", x0 + .5, GROUND + 7, -27, .9f);

        // Lamp i stands at x0-16+4i on z -20 (purple, cyan, gold). useBlock turns a click at that
        // spot back into button i.
        for (int i = 0; i < 3; i++) {
            Block color = i == 0 ? Blocks.CONCRETE.purple() : i == 1 ? Blocks.CONCRETE.cyan() : Blocks.GOLD_BLOCK;
            block(l, x0-16+i*4, GROUND, -20, color); block(l, x0-16+i*4, GROUND+1, -20, Blocks.END_ROD);
        }
        // Centred over the middle lamp at x0-12.
        label(l, "Lamp puzzle\n" + r.clue(), x0 - 11.5, GROUND + 3, -20, .55f);

        List<Integer> bosses = AdventureCatalog.bosses(region);
        for (int i = 0; i < bosses.size(); i++) {
            // Up to four altars per row, 12 apart starting at x0-18, with a new row every 14
            // blocks from z 12. useBlock repeats this formula to find which boss was clicked.
            int role = bosses.get(i); int x = x0 - 18 + (i % 4) * 12; int z = 12 + (i / 4) * 14;
            block(l, x, GROUND, z, Blocks.CHISELED_STONE_BRICKS); block(l, x, GROUND+1, z, Blocks.AMETHYST_BLOCK);
            altarItem(l, role, new Vec3(x+.5, GROUND + 2.4, z+.5));
            label(l, AdventureCatalog.name(role) + "\nTouch altar to challenge", x+.5, GROUND + 3.5, z, .55f);
        }

        if (region == 1 || region == 11) {
            for (int side : new int[]{-1, 1}) {
                int tx = x0 + side * 21, tz = -6;
                for (int y = 54; y < 59; y++) block(l, tx, y, tz, Blocks.SPRUCE_LOG);
                for (int y = 56; y < 61; y++) {
                    // The canopy shrinks with height: y 56 and 57 get radius 2, y 58 and 59 get
                    // radius 1, and y 60 is kept at 1 by max. Tiles where |dx|+|dz| ≤ rad+1 round
                    // the corners.
                    int rad = Math.max(1, 3 - (y - 54) / 2);
                    for (int dx = -rad; dx <= rad; dx++) for (int dz = -rad; dz <= rad; dz++)
                        if (Math.abs(dx) + Math.abs(dz) <= rad + 1) {
                            // PERSISTENT stops these leaves decaying, since no log touches most of
                            // them.
                            BlockState leaf = (region == 1 ? Blocks.SPRUCE_LEAVES : Blocks.OAK_LEAVES).defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                            l.setBlock(new BlockPos(tx + dx, y, tz + dz), leaf, 2);
                        }
                }
            }
        }
        // A 9×7 basin centred at x0+19, z -14 with a wall-block base and rim. The inside holds
        // water, magma or lime glass depending on the region.
        if (region == 2 || region == 3 || region == 7) {
            for (int x = -4; x <= 4; x++) for (int z = -3; z <= 3; z++) {
                block(l, x0+19+x, FLOOR-1, -14+z, r.wall());
                block(l, x0+19+x, FLOOR, -14+z, Math.abs(x) != 4 && Math.abs(z) != 3 ? (region == 3 ? Blocks.MAGMA_BLOCK : region == 7 ? Blocks.STAINED_GLASS.lime() : Blocks.WATER) : r.wall());
            }
            // A six-high pillar with a water source at its top edge forms a small waterfall into
            // the basin.
            if (region == 2) { for (int y = 54; y <= 59; y++) block(l, x0+23, y, -14, r.wall()); block(l, x0+22, 59, -14, Blocks.WATER); }
        }
        // A 7×7 moss patch with a flower on every tile where (x+z) is a multiple of 3.
        if (region == 0 || region == 11) {
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                block(l, x0+20+x, FLOOR, -14+z, Blocks.MOSS_BLOCK);
                if ((x+z) % 3 == 0) block(l, x0+20+x, GROUND, -14+z, region == 0 ? Blocks.POPPY : Blocks.DANDELION);
            }
        }


        // The chest is filled only if its block entity exists. Fixed slots are overwritten, so
        // region 0 gets a starter sword, shield and food plus one essence, and other regions get
        // three essence.
        block(l, x0 + 22, GROUND, -24, Blocks.CHEST);
        if (l.getBlockEntity(new BlockPos(x0 + 22, GROUND, -24)) instanceof Container chest) {
            chest.setItem(0, new ItemStack(Items.BREAD, 8));
            chest.setItem(1, new ItemStack(Items.TORCH, 16));
            chest.setItem(2, new ItemStack(AdventureItems.SOUL_ESSENCE, region == 0 ? 1 : 3));
            if (region == 0) {
                chest.setItem(3, new ItemStack(Items.IRON_SWORD));
                chest.setItem(4, new ItemStack(Items.SHIELD));
                chest.setItem(5, new ItemStack(Items.COOKED_BEEF, 4));
            }
        }
        // Every region except the last gets a 5-wide stone-brick road running east from x0+31 to
        // x0+225, with lantern posts every 16 blocks on z 3. The chunk load spans x0+26 to x0+230.
        if (region < 11) {
            chunks(l, x0 + 128, 0, 102);
            for (int x = x0 + 31; x < x0 + 226; x++) for (int z = -2; z <= 2; z++) block(l, x, FLOOR, z, Blocks.STONE_BRICKS);
            for (int x = x0 + 36; x < x0 + 226; x += 16) { block(l, x, GROUND, 3, r.wall()); block(l, x, GROUND+1, 3, Blocks.LANTERN); }
        }
        // Marked only after decoration, following the same once-only rule as the hub.
        AdventureArchitecture.decorate(l, r);
        state.mark(key);
    }

    static void arena(MinecraftServer s, int role) {
        String key = "arena/" + role;
        AdventureWorldState state = AdventureWorldState.get(s); if (state.generated(key)) return;
        ServerLevel l = level(s); if (l == null) return;
        // For role positions from arena(int), floor of x k·128+0.5 gives x0 k·128.
        Vec3 o = arena(role); int x0 = (int)Math.floor(o.x), z0 = (int)Math.floor(o.z);
        AdventureCatalog.Region r = AdventureCatalog.region(role);
        chunks(l, x0, z0, 35);
        for (int x = -30; x <= 30; x++) for (int z = -30; z <= 30; z++) {
            // Unlike the hub ring, this accent ring has no gaps, and the 18-high walls (y 54 to
            // 71) have no doorway.
            block(l, x0+x, FLOOR, z0+z, Math.abs(x) != 28 && Math.abs(z) != 28 ? r.floor() : r.accent());
            if (Math.abs(x) == 30 || Math.abs(z) == 30) {
                for (int y = 54; y <= 71; y++) block(l, x0+x, y, z0+z, r.wall());
                if ((x+z) % 6 == 0) for (int y = 58; y < 70; y += 5) block(l, x0+x, y, z0+z, Blocks.SEA_LANTERN);
            }
        }
        // Four corner pillars at ±22, each capped with a sea lantern at y 70.
        for (int x : new int[]{-22, 22}) for (int z : new int[]{-22, 22}) { for (int y = 54; y <= 69; y++) block(l, x0+x, y, z0+z, r.wall()); block(l, x0+x,70,z0+z, Blocks.SEA_LANTERN); }
        label(l, AdventureCatalog.name(role) + "\n" + AdventureCatalog.mercyHint(role), x0+.5, 63, z0+28, .9f);
        state.mark(key);
    }

    /**
     * Returns false without moving if the region is out of range or locked, travel is refused, or
     * the dimension is missing. Each check sends its own message or relies on canTravel.
     */
    static boolean travel(ServerPlayer p, int region) {
        if (region < 0 || region >= 12) return false;
        if (!AdventureState.get(p.level().getServer()).player(p.getUUID()).regionOpen(region)) {
            p.sendSystemMessage(Component.literal("Follow the journal's story objective to unlock that region."));
            return false;
        }
        if (!Adventure.canTravel(p)) return false;
        MinecraftServer s = p.level().getServer();
        if (level(s) == null) { p.sendSystemMessage(Component.literal("The Underground dimension is unavailable. Check the server datapack log.")); return false; }
        // The return point is saved only when coming from outside, so moving between hubs keeps
        // the original way home.
        if (!inside(p)) AdventureState.get(s).returnPoint(p.getUUID(), new AdventureState.ReturnPoint(p.level().dimension().identifier().toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        hub(s, region); p.closeContainer();
        AdventureCatalog.Region r = AdventureCatalog.REGIONS[region];
        // Arrival at (x+4.5, -8.5) is 5 blocks from the shrine centre (4 across, 3 along), which
        // is inside atSave's 8-block radius.
        boolean moved = p.teleportTo(level(s), r.x() + 4.5, GROUND, -8.5, Set.of(), 0, 0, true);
        if (moved) {
            AdventureState.get(s).checkpoint(p.getUUID(), region);
            CharacterEntrances.arrive(p);
            p.sendSystemMessage(Component.literal(r.name() + " — " + AdventureCatalog.name(r.mainBoss()) + " guards the path. Use your Soul Compass to open the journal."));
        }
        return moved;
    }

    /**
     * Saves whichever hub the player is standing in; outside any hub's bounds nothing is saved.
     * Healing refills health and food and clears fire and fall damage.
     */
    static void checkpoint(ServerPlayer p, boolean heal) {
        if (!inside(p)) return; int r = nearestRegion(p); if (r < 0) return;
        AdventureState.get(p.level().getServer()).checkpoint(p.getUUID(), r);
        if (heal) { p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.clearFire(); p.resetFallDistance(); p.sendSystemMessage(Component.literal("✦ Progress saved. " + AdventureState.get(p.level().getServer()).player(p.getUUID()).route() + " route.")); }
    }
    /**
     * Rebuilds the saved hub if needed, then uses the same arrival spot as travel.
     */
    static void returnToSave(ServerPlayer p) { int region = AdventureState.get(p.level().getServer()).player(p.getUUID()).checkpoint(); hub(p.level().getServer(), region); AdventureCatalog.Region r = AdventureCatalog.REGIONS[region]; p.closeContainer(); p.teleportTo(level(p.level().getServer()), r.x() + 4.5, GROUND, -8.5, Set.of(), 0, 0, true); CharacterEntrances.arrive(p); }
    static boolean exit(ServerPlayer p) {
        if (!inside(p) || !Adventure.canTravel(p)) return false;
        MinecraftServer server = p.level().getServer(); AdventureState.ReturnPoint point = AdventureState.get(server).player(p.getUUID()).returnTo();
        Identifier id = Identifier.tryParse(point.dimension()); ServerLevel dest = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        // Adding the values together checks all of them at once: a NaN or infinite coordinate or
        // angle makes the sum non-finite.
        boolean valid = dest != null && !dest.dimension().equals(KEY) && Double.isFinite(point.x() + point.y() + point.z()) && Float.isFinite(point.yaw() + point.pitch());
        // A missing dimension, or one pointing back into the Underground, falls back to the
        // overworld, and valid is already false in those cases.
        if (dest == null || dest.dimension().equals(KEY)) dest = server.overworld();
        Vec3 at; if (valid) { at = new Vec3(point.x(), point.y(), point.z()); dest.getChunk(BlockPos.containing(at));
            // The chunk is loaded first so the check sees real blocks. The player's box, lifted
            // 0.01 off the ground, must be inside the world border and not collide with any block.
            double half = p.getBbWidth() / 2; valid = dest.getWorldBorder().isWithinBounds(BlockPos.containing(at)) && dest.noBlockCollision(p, new AABB(at.add(-half,.01,-half), at.add(half,p.getBbHeight(),half)));
        } else at = Vec3.ZERO;
        // The fallback is the top non-leaf surface at the world spawn column, with yaw and pitch
        // reset to 0.
        if (!valid) { BlockPos spawn = dest.getRespawnData().pos(); dest.getChunk(spawn); int y = dest.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ()); at = new Vec3(spawn.getX()+.5, y+.1, spawn.getZ()+.5); }
        p.closeContainer(); boolean moved = p.teleportTo(dest, at.x, at.y, at.z, Set.of(), valid ? point.yaw() : 0, valid ? point.pitch() : 0, true);
        // Movement scaling is refreshed only once the player has left the dimension.
        if (moved) { MonsterScale.refresh(p); p.resetFallDistance(); CharacterEntrances.arrive(p); }
        return moved;
    }

    /**
     * Treats hub centres as multiples of 256 on x and accepts players within 64 of one and 48 of z
     * 0. For example, x 530 rounds to region 2 and is 18 away, so it counts, while x 600 is 88
     * away and returns -1.
     */
    static int nearestRegion(ServerPlayer p) { if (!inside(p) || Math.abs(p.getZ()) > 48) return -1; int r = (int)Math.round(p.getX() / 256.0); return r >= 0 && r < 12 && Math.abs(p.getX() - r * 256) < 64 ? r : -1; }
    /**
     * A squared distance under 12 from the block above the beacon covers the beacon, its end rod
     * and the whole quartz pad; during a battle, any block counts as protected.
     */
    static boolean protectedBlock(ServerPlayer p, BlockPos at) { if (!inside(p)) return false; for (AdventureCatalog.Region r : AdventureCatalog.REGIONS) if (at.distSqr(BlockPos.containing(shrine(r.index()))) < 12) return true; return AdventureBattles.engaged(p); }
    static boolean useBlock(ServerPlayer p, BlockPos at) {
        int region = nearestRegion(p); if (region < 0) return false; AdventureCatalog.Region r = AdventureCatalog.REGIONS[region];
        int dx = at.getX() - r.x(), z = at.getZ();
        // The shrine hit box is 3×3 around the beacon and three blocks high. Returning true marks
        // the click as handled even when resting is refused because of combat.
        if (Math.abs(dx) <= 1 && Math.abs(z + 12) <= 1 && at.getY() >= GROUND && at.getY() <= GROUND+2) { if (AdventureBattles.engaged(p) || Adventure.inCombat(p) || Teamwork.active(p.getUUID())) p.sendSystemMessage(Component.literal("Finish or flee the encounter and leave combat before resting.")); else { checkpoint(p, true); AdventureMenu.open(p, AdventureMenu.Page.HOME); } return true; }
        // Only the two blocks of each lamp (base and end rod) count as presses.
        if (z == -20 && at.getY() >= GROUND && at.getY() <= GROUND+1) for (int i = 0; i < 3; i++) if (dx == -16+i*4) { puzzle(p, region, i); return true; }
        List<Integer> bosses = AdventureCatalog.bosses(region);
        for (int i = 0; i < bosses.size(); i++) {
            int bx = -18 + (i % 4) * 12, bz = 12 + (i / 4) * 14;
            // The y range covers the altar base and the amethyst block on top of it.
            if (dx == bx && z == bz && at.getY() >= GROUND && at.getY() <= GROUND+2) { AdventureBattles.start(p, bosses.get(i), false); return true; }
        }
        return false;
    }

    /**
     * The region's puzzle array lists the three buttons in order.
     */
    static void puzzle(ServerPlayer p, int region, int button) {
        AdventureState state = AdventureState.get(p.level().getServer());
        if (state.player(p.getUUID()).puzzles().contains(region)) { p.sendSystemMessage(Component.literal("This lamp puzzle is already solved."), true); return; }
        // Progress carries over only within the same region; pressing a lamp in another hub starts
        // from step 0.
        Puzzle old = PUZZLES.get(p.getUUID()); int step = old != null && old.region == region ? old.step : 0;
        // For a sequence {2,0,1}, pressing 2 stores step 1, then pressing 1 fails against 0 and
        // clears the stored progress.
        if (AdventureCatalog.REGIONS[region].puzzle()[step] != button) { PUZZLES.remove(p.getUUID()); p.sendSystemMessage(Component.literal("The lamps dim. Read the clue and try again."), true); return; }
        step++;
        // The third correct press clears the in-memory entry and records the region as solved in
        // AdventureState.
        if (step == 3) { PUZZLES.remove(p.getUUID()); state.puzzle(p.getUUID(), region); p.sendSystemMessage(Component.literal("Lamp puzzle solved! +3 soul essence. Secret encounter paths are revealed.")); }
        else { PUZZLES.put(p.getUUID(), new Puzzle(region, step)); p.sendSystemMessage(Component.literal("Lamp sequence: " + step + "/3"), true); }
    }

    /**
     * Drops every player's partial lamp sequence at once.
     */
    static void clear() { PUZZLES.clear(); }
}
