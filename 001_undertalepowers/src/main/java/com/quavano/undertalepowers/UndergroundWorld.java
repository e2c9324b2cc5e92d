/*
 * Builds the underground adventure regions and moves players between them. Each region hub and
 * each boss arena is generated only the first time it is needed, and AdventureWorldState records a
 * key so it is not rebuilt. travel, returnToSave and exit handle movement between hubs, the saved
 * checkpoint and the player's stored return point; travel and returnToSave call hub before
 * teleporting, so the ground is there on arrival. useBlock turns clicks on the save shrine, lamp
 * buttons and boss altars into resting, puzzle steps or battles. Lamp-puzzle progress lives only
 * in the in-memory PUZZLES map until clear empties it.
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
     * Floor blocks are placed at this height; players stand, and most fixtures start, one block
     * higher at GROUND.
     */
    public static final int FLOOR = 53;
    public static final int GROUND = 54;
    /**
     * Progress through one region's lamp sequence: step counts correct presses so far and is only
     * ever stored as 1 or 2.
     */
    private record Puzzle(int region, int step) {}
    /**
     * Keyed by player UUID and held in memory only; an entry exists only between a correct press
     * and the sequence's end or a wrong press.
     */
    private static final Map<UUID, Puzzle> PUZZLES = new HashMap<>();
    private UndergroundWorld() {}

    /**
     * True in the campaign world or in any adventure dimension, not only in KEY.
     */
    public static boolean inside(ServerPlayer p) { return CampaignWorld.inside(p) || AdventureRealms.adventure(p.level().dimension()); }
    static ServerLevel level(MinecraftServer server) { return server.getLevel(KEY); }
    /**
     * Regions 6 and above are built in the dark-world dimension; regions 0 to 5 are built in KEY.
     */
    static ServerLevel level(MinecraftServer server, int region) { return server.getLevel(region >= 6 ? AdventureRealms.DARK_WORLD : KEY); }
    public static Vec3 arena(int role) {
        // Roles fill a grid six wide, 128 blocks apart, starting at z 512, for example role 1
        // gives (0.5, 54, 512.5) and role 8 gives (128.5, 54, 640.5); the numbering assumes roles
        // start at 1.
        return new Vec3(((role - 1) % 6) * 128 + 0.5, GROUND, 512 + ((role - 1) / 6) * 128 + 0.5);
    }
    /**
     * Returns the centre of the save block at (x, -12), which is the beacon column that hub
     * places.
     */
    public static Vec3 shrine(int region) { return new Vec3(AdventureCatalog.REGIONS[region].x() + 0.5, GROUND, -11.5); }
    public static boolean atSave(ServerPlayer p) {
        if (CampaignWorld.inside(p)) return CampaignWorld.atSave(p);
        if (!inside(p)) return false;
        // The distance must be under 8 blocks (squared 64), and the level is checked too because
        // dark-world regions may share x coordinates with overworld-style ones.
        for (var r : AdventureCatalog.REGIONS) if (p.level() == level(p.level().getServer(), r.index()) && p.position().distanceToSqr(shrine(r.index())) < 64) return true;
        return false;
    }

    /**
     * Loads every chunk that overlaps the square x±radius, z±radius; the shift floors negative
     * coordinates, so x 0 with radius 34 covers chunk columns -3 through 2.
     */
    private static void chunks(ServerLevel world, int x, int z, int radius) {
        for (int cx = (x-radius) >> 4; cx <= (x+radius) >> 4; cx++) for (int cz = (z-radius) >> 4; cz <= (z+radius) >> 4; cz++) world.getChunk(cx, cz);
    }
    /**
     * Flag 2 sends the change to clients without neighbour updates, so water, leaves and rods are
     * placed as they are written.
     */
    private static void block(ServerLevel world, int x, int y, int z, Block block) { world.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 2); }
    private static void label(ServerLevel world, String text, double x, double y, double z, float scale) {
        Display.TextDisplay display = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, world);
        display.setText(Component.literal(text));
        display.setPos(x, y, z);
        display.setYRot(0);
        display.setNoGravity(true);
        display.addTag("undertale_adventure_landmark");
        // The setters for billboard, view range, scale and brightness are reached through the
        // DisplayAnimationAccess interface, which the cast requires the display to carry.
        DisplayAnimationAccess access = (DisplayAnimationAccess) display;
        access.undertalePowers$billboard(Display.BillboardConstraints.CENTER);
        access.undertalePowers$viewRange(2);
        access.undertalePowers$transform(new Transformation(null, null, new Vector3f(scale), null));
        world.addFreshEntity(display);
    }
    /**
     * Shows the boss's soul item floating over its altar at full brightness and 0.6 scale, tagged
     * like the labels.
     */
    private static void altarItem(ServerLevel world, int role, Vec3 at) {
        Display.ItemDisplay display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, world);
        display.getSlot(0).set(AdventureItems.soul(role));
        display.setPos(at);
        display.setYRot(180);
        display.setNoGravity(true);
        display.addTag("undertale_adventure_landmark");
        DisplayAnimationAccess access = (DisplayAnimationAccess) display;
        access.undertalePowers$brightness(Brightness.FULL_BRIGHT);
        access.undertalePowers$transform(new Transformation(null, null, new Vector3f(.6f), null));
        world.addFreshEntity(display);
    }

    public static void hub(MinecraftServer server, int region) {
        // Only indexes 0 to 11 are valid; anything else builds nothing.
        if (region < 0 || region >= 12) return;
        AdventureWorldState state = AdventureWorldState.get(server);
        // Region 7, for example, is recorded as "darkworld/hub/7".
        String key = (region >= 6 ? "darkworld/hub/" : "hub/") + region;
        // An already built hub is not rebuilt, but its exploration district is still refreshed.
        if (state.generated(key)) { ExplorationWorld.district(server, region); return; }
        ServerLevel world = level(server, region);
        // If the dimension is missing, nothing is built or marked, so a later call tries again.
        if (world == null) return;
        AdventureCatalog.Region r = AdventureCatalog.REGIONS[region];
        int x0 = r.x();
        chunks(world, x0, 0, 34);
        for (int x = -30; x <= 30; x++) for (int z = -30; z <= 30; z++) {
            // The accent ring at 28 is broken wherever either coordinate is within 5 of the
            // centre, for example (28, 3) stays floor while (28, 10) becomes accent, leaving the
            // four cross paths plain.
            Block floor = Math.abs(x) > 5 && Math.abs(z) > 5 && (Math.abs(x) == 28 || Math.abs(z) == 28) ? r.accent() : r.floor();
            block(world, x0+x, FLOOR, z, floor);
            if (Math.abs(x) == 30 || Math.abs(z) == 30) {
                // Skipping |x| or |z| under 4 leaves a seven-block opening in the middle of each
                // wall.
                if (Math.abs(x) >= 4 && Math.abs(z) >= 4) {
                    for (int y = GROUND; y < GROUND+7; y++) block(world, x0+x, y, z, r.wall());
                    // Java's remainder can be negative, but it is zero exactly when x+z is a
                    // multiple of 5, so lanterns repeat every five blocks along each wall.
                    if ((x+z) % 5 == 0) block(world, x0+x, GROUND+5, z, Blocks.SEA_LANTERN);
                }
            }
        }
        for (int x : new int[]{-24,-8,8,24}) for (int z : new int[]{-24,-8,8,24}) {
            block(world, x0+x, 54, z, r.wall());
            block(world, x0+x, 55, z, Blocks.END_ROD);
        }
        // On both east and west sides a beam runs along the top at x ±27, with full-height posts
        // every sixth z.
        for (int side : new int[]{-1,1}) for (int z = -27; z <= 27; z++) {
            block(world, x0+side*27, GROUND+7, z, r.wall());
            if (z % 6 == 0) for (int y = GROUND; y < GROUND+7; y++) block(world, x0+side*27, y, z, r.wall());
        }
        // This 5x5 quartz pad is centred on the save block; useBlock's 3x3 check and shrine() both
        // rely on the centre being (x0, -12).
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) block(world, x0+x, FLOOR, -12+z, Blocks.CHISELED_QUARTZ_BLOCK);
        block(world, x0, GROUND, -12, Blocks.BEACON);
        block(world, x0, GROUND+1, -12, Blocks.END_ROD);
        label(world, "✦ SAVE — " + r.name() + " ✦\nEmpty hand: heal, save and open your journal", x0+.5, GROUND+3, -12, .65f);
        label(world, r.name() + "\nSoul Compass: travel, encounters and unlocked forms", x0+.5, GROUND+7, -27, .9f);
        for (int i = 0; i < 3; i++) {
            // The three lamps at x0-16, x0-12 and x0-8 are buttons 0, 1 and 2 in useBlock, which
            // uses the same -16+i*4 formula.
            Block color = i == 0 ? Blocks.CONCRETE.purple() : i == 1 ? Blocks.CONCRETE.cyan() : Blocks.GOLD_BLOCK;
            block(world, x0-16+i*4, GROUND, -20, color);
            block(world, x0-16+i*4, GROUND+1, -20, Blocks.END_ROD);
        }
        label(world, "Lamp puzzle\n" + r.clue(), x0-11.5, GROUND+3, -20, .55f);
        java.util.List<Integer> bosses = AdventureCatalog.bosses(region);
        for (int i = 0; i < bosses.size(); i++) {
            int role = bosses.get(i);
            // Altars run four to a row, 12 apart, with rows 14 apart, for example boss 5 sits at
            // (x0-6, 26); useBlock recomputes these offsets, so the two must change together.
            int x = x0 - 18 + (i % 4) * 12, z = 12 + (i / 4) * 14;
            block(world, x, GROUND, z, Blocks.CHISELED_STONE_BRICKS);
            block(world, x, GROUND+1, z, Blocks.AMETHYST_BLOCK);
            altarItem(world, role, new Vec3(x+.5, GROUND+2.4, z+.5));
            label(world, AdventureCatalog.name(role) + "\nTouch altar to challenge", x+.5, GROUND+3.5, z, .55f);
        }
        if (region == 1 || region == 11) {
            for (int side : new int[]{-1,1}) {
                int tx = x0 + side * 21, tz = -6;
                for (int y = GROUND; y < GROUND+5; y++) block(world, tx, y, tz, Blocks.SPRUCE_LOG);
                for (int y = GROUND+2; y < GROUND+7; y++) {
                    // The canopy narrows with height: offsets 2 and 3 give radius 2, offsets 4 to
                    // 6 give radius 1, and the diamond test allows |dx|+|dz| up to radius+1.
                    int rad = Math.max(1, 3 - ((y-GROUND)/2));
                    for (int dx = -rad; dx <= rad; dx++) for (int dz = -rad; dz <= rad; dz++) if (Math.abs(dx)+Math.abs(dz) <= rad+1) {
                        // Persistent leaves are not removed by natural decay, even though the
                        // trunk may not reach every leaf.
                        BlockState leaf = (region == 1 ? Blocks.SPRUCE_LEAVES : Blocks.OAK_LEAVES).defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                        world.setBlock(new BlockPos(tx+dx,y,tz+dz), leaf, 2);
                    }
                }
            }
        }
        if (region == 2 || region == 3 || region == 7) {
            // A 9x7 basin centred on (x0+19, -14), with a wall-block base beneath it and a rim;
            // region 3 fills it with magma, region 7 with lime glass and region 2 with water.
            for (int x = -4; x <= 4; x++) for (int z = -3; z <= 3; z++) {
                block(world, x0+19+x, FLOOR-1, -14+z, r.wall());
                block(world, x0+19+x, FLOOR, -14+z, Math.abs(x) == 4 || Math.abs(z) == 3 ? r.wall() : region == 3 ? Blocks.MAGMA_BLOCK : region == 7 ? Blocks.STAINED_GLASS.lime() : Blocks.WATER);
            }
            if (region == 2) for (int y = GROUND; y <= GROUND+5; y++) block(world, x0+23, y, -14, r.wall());
            // The water source sits above the basin's inner edge at x0+22, so it falls into the
            // pool.
            if (region == 2) block(world, x0+22, GROUND+5, -14, Blocks.WATER);
        }
        if (region == 0 || region == 11) for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            block(world, x0+20+x, FLOOR, -14+z, Blocks.MOSS_BLOCK);
            // Flowers go where x+z is a multiple of 3, which gives diagonal stripes.
            if ((x+z)%3 == 0) block(world, x0+20+x, GROUND, -14+z, region == 0 ? Blocks.POPPY : Blocks.DANDELION);
        }
        block(world, x0+22, GROUND, -24, Blocks.CHEST);
        // The chest is filled only if a container block entity exists after the block is placed.
        if (world.getBlockEntity(new BlockPos(x0+22, GROUND, -24)) instanceof Container chest) {
            chest.setItem(0, new ItemStack(Items.BREAD, 8));
            chest.setItem(1, new ItemStack(Items.TORCH, 16));
            // The first region gets one essence plus starting gear; every other region gets three
            // essence.
            chest.setItem(2, new ItemStack(AdventureItems.SOUL_ESSENCE, region == 0 ? 1 : 3));
            if (region == 0) {
                chest.setItem(3, new ItemStack(Items.IRON_SWORD));
                chest.setItem(4, new ItemStack(Items.SHIELD));
                chest.setItem(5, new ItemStack(Items.COOKED_BEEF, 4));
            }
        }
        if (region < 11) {
            // Road towards the next region's hub
            chunks(world, x0+128, 0, 102);
            for (int x = x0+31; x < x0+226; x++) for (int z=-2; z<=2; z++) block(world, x, FLOOR, z, Blocks.STONE_BRICKS);
            for (int x = x0+36; x < x0+226; x += 16) {
                block(world, x, GROUND, 3, r.wall());
                block(world, x, GROUND+1, 3, Blocks.LANTERN);
            }
        }
        AdventureArchitecture.decorate(world, r);
        // The key is marked only after everything is built, so a failure partway through leaves
        // the hub unmarked and it is rebuilt on the next call.
        state.mark(key);
        ExplorationWorld.district(server, region);
    }

    /**
     * Builds one boss's arena, at most once per role, in that role's region dimension.
     */
    static void arena(MinecraftServer server, int role) {
        String key = (AdventureCatalog.region(role).index() >= 6 ? "darkworld/arena/" : "arena/") + role;
        AdventureWorldState state = AdventureWorldState.get(server);
        if (state.generated(key)) return;
        ServerLevel world = level(server, AdventureCatalog.region(role).index());
        if (world == null) return;
        Vec3 origin = arena(role);
        // Flooring removes the +0.5 centring so block placement uses whole coordinates.
        int x0 = (int)Math.floor(origin.x), z0 = (int)Math.floor(origin.z);
        AdventureCatalog.Region r = AdventureCatalog.region(role);
        chunks(world, x0, z0, 35);
        for (int x=-30;x<=30;x++) for (int z=-30;z<=30;z++) {
            block(world, x0+x, FLOOR, z0+z, Math.abs(x)==28 || Math.abs(z)==28 ? r.accent() : r.floor());
            if (Math.abs(x)==30 || Math.abs(z)==30) {
                for (int y=GROUND;y<GROUND+18;y++) block(world, x0+x, y, z0+z, r.wall());
                // Lantern rows at heights +4, +9 and +14 appear every sixth step of x+z along the
                // 18-high walls.
                if ((x+z)%6 == 0) for (int y=GROUND+4;y<GROUND+16;y+=5) block(world,x0+x,y,z0+z,Blocks.SEA_LANTERN);
            }
        }
        for (int x : new int[]{-22,22}) for (int z:new int[]{-22,22}) {
            for (int y=GROUND;y<GROUND+16;y++) block(world,x0+x,y,z0+z,r.wall());
            block(world,x0+x,GROUND+16,z0+z,Blocks.SEA_LANTERN);
        }
        // The sign floats over the southern edge at z0+28 and shows the boss name with its mercy
        // hint.
        label(world, AdventureCatalog.name(role) + "\n" + AdventureCatalog.mercyHint(role), x0+.5, GROUND+9, z0+28, .9f);
        state.mark(key);
    }

    static boolean travel(ServerPlayer p, int region) {
        if (region < 0 || region >= 12) return false;
        // The checks run in this order: index range, unlock state, Adventure.canTravel, then
        // whether the dimension exists.
        if (!AdventureState.get(p.level().getServer()).player(p.getUUID()).regionOpen(region)) { p.sendSystemMessage(Component.literal("Follow the journal's story objective to unlock that region.")); return false; }
        if (!Adventure.canTravel(p)) return false;
        MinecraftServer server = p.level().getServer();
        if (level(server, region) == null) {
            p.sendSystemMessage(Component.literal("The destination dimension is unavailable. Check the server datapack log."));
            return false;
        }
        // The return point is stored only when arriving from outside the adventure areas, so
        // hopping between regions keeps the original way home.
        if (!inside(p)) AdventureState.get(server).returnPoint(p.getUUID(), new AdventureState.ReturnPoint(p.level().dimension().identifier().toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        hub(server, region);
        AdventurePuzzles.cancel(p);
        AdventureTalk.close(p); p.closeContainer();
        AdventureCatalog.Region r = AdventureCatalog.REGIONS[region];
        // Players arrive 4.5 blocks east of and 3.5 blocks south of the save block, facing yaw 0.
        boolean moved = p.teleportTo(level(server, region), r.x()+4.5, GROUND, -8.5, Set.of(), 0, 0, true);
        if (moved) {
            // The cooldown, checkpoint and arrival steps run only after a successful teleport.
            SaveResetCampaign.leaveForTravel(p);
            AdventureRealms.cooldown(p, 60);
            AdventureState.get(server).checkpoint(p.getUUID(), region);
            CharacterEntrances.arrive(p);
            p.sendSystemMessage(Component.literal(
                    r.name() + " — explore the north passage for residents and puzzles. "
                            + AdventureCatalog.name(r.mainBoss()) + " guards the path."));
        }
        return moved;
    }

    static void checkpoint(ServerPlayer p, boolean heal) {
        // In the campaign world the only effect is a heal, and only outside battles and combat; no
        // region checkpoint is written there.
        if (CampaignWorld.inside(p)) {
            if (CampaignBattles.active(p) || Adventure.inCombat(p)) return;
            if (heal) {
                p.setHealth(p.getMaxHealth());
                p.getFoodData().setFoodLevel(20);
            }
            return;
        }
        if (!inside(p)) return;
        int region = nearestRegion(p);
        // Outside every hub's area nothing is saved and nothing is healed.
        if (region < 0) return;
        AdventureState.get(p.level().getServer()).checkpoint(p.getUUID(), region);
        if (heal) {
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            p.clearFire();
            p.resetFallDistance();
            p.sendSystemMessage(Component.literal("✦ Progress saved. " + AdventureState.get(p.level().getServer()).player(p.getUUID()).route() + " route."));
        }
    }
    static void returnToSave(ServerPlayer p) {
        // An active save-reset campaign takes precedence over the stored region checkpoint.
        if (SaveResetCampaign.active(p)) { SaveResetCampaign.restore(p); return; }
        int region = AdventureState.get(p.level().getServer()).player(p.getUUID()).checkpoint();
        // The hub is generated before the teleport so the player does not land in ungenerated
        // space; unlike travel, this skips the unlock and canTravel checks.
        hub(p.level().getServer(), region);
        AdventureCatalog.Region r = AdventureCatalog.REGIONS[region];
        AdventurePuzzles.cancel(p);
        AdventureTalk.close(p); p.closeContainer();
        p.teleportTo(level(p.level().getServer(), region), r.x()+4.5, GROUND, -8.5, Set.of(), 0, 0, true);
        AdventureRealms.cooldown(p, 60);
        CharacterEntrances.arrive(p);
    }

    static boolean exit(ServerPlayer p) {
        if (CampaignWorld.inside(p)) return SaveResetCampaign.exit(p);
        if (!inside(p) || !Adventure.canTravel(p)) return false;
        MinecraftServer server = p.level().getServer();
        AdventureState.ReturnPoint point = AdventureState.get(server).player(p.getUUID()).returnTo();
        Identifier id = Identifier.tryParse(point.dimension());
        ServerLevel dest = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        // Adding the components means any NaN or infinite coordinate or angle makes its sum
        // non-finite and rejects the stored point.
        boolean valid = dest != null && !AdventureRealms.adventure(dest.dimension())
                && Double.isFinite(point.x() + point.y() + point.z()) && Float.isFinite(point.yaw() + point.pitch());
        // An unresolved or adventure dimension is replaced with the overworld; valid is already
        // false in that case.
        if (dest == null || AdventureRealms.adventure(dest.dimension())) dest = server.overworld();
        Vec3 at;
        if (valid) {
            at = new Vec3(point.x(), point.y(), point.z());
            // The chunk is loaded first so that the collision test sees the real blocks.
            dest.getChunk(BlockPos.containing(at));
            // The test box matches the player's width and height and starts 0.01 above the point,
            // so the floor underneath does not count as a collision.
            double half = p.getBbWidth() / 2;
            valid = dest.getWorldBorder().isWithinBounds(BlockPos.containing(at))
                    && dest.noBlockCollision(p, new AABB(at.add(-half, .01, -half), at.add(half, p.getBbHeight(), half)));
        } else {
            at = Vec3.ZERO;
        }
        if (!valid) {
            // Fall back to the surface at the destination's spawn
            BlockPos spawn = dest.getRespawnData().pos();
            dest.getChunk(spawn);
            int y = dest.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
            at = new Vec3(spawn.getX() + .5, y + .1, spawn.getZ() + .5);
        }
        AdventurePuzzles.cancel(p);
        AdventureTalk.close(p); p.closeContainer();
        // The saved yaw and pitch are reused only when the saved position itself was used.
        boolean moved = p.teleportTo(dest, at.x, at.y, at.z, Set.of(), valid ? point.yaw() : 0, valid ? point.pitch() : 0, true);
        if (moved) {
            MonsterScale.refresh(p);
            p.resetFallDistance();
            CharacterEntrances.arrive(p);
        }
        return moved;
    }

    // Region hubs lie 256 blocks apart along x
    static int nearestRegion(ServerPlayer p) {
        // Outside the band from z -184 to z 48, or in the hometown dimension, the player is not in
        // any region.
        if (!inside(p) || p.level().dimension().equals(AdventureRealms.HOMETOWN) || p.getZ() > 48 || p.getZ() < -184) return -1;
        int region = (int)Math.round(p.getX() / 256.0);
        // For example, x 300 rounds to region 1 and lies 44 blocks from 256, so it counts, while x
        // 400 rounds to 2 but lies 112 blocks from 512, so it gives -1.
        return region >= 0 && region < 12 && Math.abs(p.getX() - region * 256) < 64 ? region : -1;
    }
    static boolean protectedBlock(ServerPlayer p, BlockPos at) {
        if (!inside(p)) return false;
        for (var r : AdventureCatalog.REGIONS)
            if (at.distSqr(BlockPos.containing(shrine(r.index()))) < 12) return true;
        // Every block is protected while the player is engaged in a battle.
        return AdventureBattles.engaged(p);
    }

    static boolean useBlock(ServerPlayer p, BlockPos at) {
        int region = nearestRegion(p);
        if (region < 0) return false;
        AdventureCatalog.Region r = AdventureCatalog.REGIONS[region];
        int dx = at.getX() - r.x(), dz = at.getZ();
        // This matches the 3x3 quartz core around the save block, from ground level up to two
        // blocks above it.
        if (Math.abs(dx) <= 1 && Math.abs(dz + 12) <= 1 && at.getY() >= GROUND && at.getY() <= GROUND + 2) {
            if (AdventureBattles.engaged(p) || Adventure.inCombat(p)
                    || Teamwork.active(p.getUUID())) {
                p.sendSystemMessage(Component.literal("Finish or flee the encounter and leave combat before resting."));
                // Returning true still consumes the click, even though resting was refused.
                return true;
            }
            checkpoint(p, true);
            AdventureMenu.open(p, AdventureMenu.Page.HOME);
            return true;
        }
        // Each lamp answers on its coloured block or on the end rod above it.
        if (dz == -20 && at.getY() >= GROUND && at.getY() <= GROUND + 1) {
            for (int i=0;i<3;i++) if (dx == -16+i*4) { puzzle(p, region, i); return true; }
        }
        java.util.List<Integer> bosses = AdventureCatalog.bosses(region);
        for (int i=0;i<bosses.size();i++) {
            int x = -18 + (i%4) * 12, z = 12 + (i/4) * 14;
            // Height GROUND+2 is included so that clicking where the soul item floats also starts
            // the fight.
            if (dx == x && dz == z && at.getY() >= GROUND && at.getY() <= GROUND + 2) {
                AdventureBattles.start(p, bosses.get(i), false);
                return true;
            }
        }
        return false;
    }

    static void puzzle(ServerPlayer p, int region, int button) {
        AdventureState state = AdventureState.get(p.level().getServer());
        if (state.player(p.getUUID()).puzzles().contains(region)) { p.sendSystemMessage(Component.literal("This lamp puzzle is already solved."), true); return; }
        Puzzle previous = PUZZLES.get(p.getUUID());
        // Moving to another region's lamps restarts the sequence at step 0.
        int step = previous != null && previous.region == region ? previous.step : 0;
        // The region's puzzle array is read at indexes 0 to 2; for example, with {2,0,1}, pressing
        // 2 then 0 then 1 solves it, and any wrong press resets to 0.
        if (AdventureCatalog.REGIONS[region].puzzle()[step] != button) {
            PUZZLES.remove(p.getUUID());
            p.sendSystemMessage(Component.literal("The lamps dim. Read the clue and try again."), true);
            return;
        }
        step++;
        if (step == 3) {
            PUZZLES.remove(p.getUUID());
            // Solving is recorded in persistent state, so the check at the top refuses further
            // presses from then on.
            state.puzzle(p.getUUID(), region);
            p.sendSystemMessage(Component.literal("Lamp puzzle solved! +3 soul essence. Secret encounter paths are revealed."));
        } else {
            PUZZLES.put(p.getUUID(), new Puzzle(region, step));
            // The true flag shows the progress message on the action bar rather than in chat.
            p.sendSystemMessage(Component.literal("Lamp sequence: " + step + "/3"), true);
        }
    }
    /**
     * Drops every player's half-finished lamp sequence.
     */
    static void clear() { PUZZLES.clear(); }
}
