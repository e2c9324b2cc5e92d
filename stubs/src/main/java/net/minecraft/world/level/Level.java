// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension key, a block map, an entity list and a clock.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    /**
     * Every level spans y -64 to 319 here (384 rows), whatever its dimension, while the game takes
     * the range from the dimension type.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private DamageSources damageSources;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    public long getGameTime() { return gameTime; }

    public void setGameTime(long time) { gameTime = time; }

    public int getMinY() { return MIN_Y; }

    public int getMaxY() { return MIN_Y + HEIGHT - 1; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // Every chunk of a stand-in level counts as loaded.
    public boolean isLoaded(BlockPos pos) { return pos.getY() >= getMinY() && pos.getY() <= getMaxY(); }

    public boolean hasChunkAt(BlockPos pos) { return true; }

    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Each call builds a fresh LevelChunk, so two calls never return the same object, while the
     * game returns the chunk it already holds.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }

    // Only a server level has a server.
    public MinecraftServer getServer() { return null; }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * The flags argument is ignored, so no neighbour updates, shape updates or client sync run
     * here, unlike the game.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            BlockEntity be = state.getBlock().newBlockEntity(key, state);
            if (be != null) blockEntities.put(key, be);
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * Scans the column from the top on every call instead of reading a stored heightmap as the
     * game does. If the topmost block the predicate accepts is at y 63, it returns 64, and an
     * empty column gives -64.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    public Iterable<VoxelShape> getCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : positionsIn(box)) {
            BlockState state = getBlockState(pos);
            if (!state.getBlock().hasCollision()) continue;
            VoxelShape shape = state.getCollisionShape().move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : shape.toAabbs()) {
                if (part.intersects(box)) { shapes.add(shape); break; }
            }
        }
        return shapes;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return !getCollisions(entity, box).iterator().hasNext();
    }

    /**
     * Only blocks are checked here, while the game's noCollision also counts entity collision
     * boxes and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) { return noBlockCollision(entity, box); }

    private static List<BlockPos> positionsIn(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) out.add(new BlockPos(x, y, z));
        return out;
    }

    // Walks the unit cells along the segment and stops at the first block the context says blocks it.
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        boolean first = true;
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (ctx.blocks(state)) {
                // Hits come from collision boxes here, and a block without collision has none, so
                // a fluid accepted by Fluid.ANY never ends the ray. The game tests the fluid's own
                // shape.
                for (AABB part : state.getCollisionShape().move(x, y, z).toAabbs()) {
                    if (first && part.contains(from)) return new BlockHitResult(from, faceOf(d.reverse()), pos, true);
                    var hit = part.clip(from, to);
                    if (hit.isPresent()) return new BlockHitResult(hit.get(), faceAt(part, hit.get(), d), pos, false);
                }
            }
            first = false;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, faceOf(d.reverse()), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction faceAt(AABB box, Vec3 at, Vec3 d) {
        double eps = 1.0E-7;
        if (Math.abs(at.x - box.minX) < eps && d.x > 0) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < eps && d.x < 0) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < eps && d.y > 0) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < eps && d.y < 0) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < eps && d.z > 0) return Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < eps && d.z < 0) return Direction.SOUTH;
        return faceOf(d.reverse());
    }

    private static Direction faceOf(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ay >= ax && ay >= az) return v.y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.x >= 0 ? Direction.EAST : Direction.WEST;
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // The stand-in has no audio: nothing to play.
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    // Takes an entity out of the list (used when it is removed or changes level).
    public void removeEntity(Entity entity) { entities.remove(entity); }

    // All live entities in this level, in the order they were added.
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return java.util.Collections.unmodifiableList(entities);
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getNearestPlayer(Entity from, double maxDistance) {
        Player best = null;
        double bestSqr = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player p : players()) {
            if (p.isSpectator()) continue;
            double d = p.distanceToSqr(from);
            if (d < bestSqr) { bestSqr = d; best = p; }
        }
        return best;
    }
}
