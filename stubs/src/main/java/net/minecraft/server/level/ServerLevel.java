// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level with its server, tickets and spawn.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final long seed;
    private LevelData.RespawnData respawnData = new LevelData.RespawnData(new BlockPos(0, 64, 0));
    private boolean pvpAllowed = true;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public long getSeed() { return seed; }

    public LevelData.RespawnData getRespawnData() { return respawnData; }

    public void setRespawnData(LevelData.RespawnData respawnData) { this.respawnData = respawnData; }

    public boolean isPvpAllowed() { return pvpAllowed; }

    public void setPvpAllowed(boolean pvpAllowed) { this.pvpAllowed = pvpAllowed; }

    // Advances the clock by one tick.
    public void tick() { setGameTime(getGameTime() + 1); }

    // New entities pass the mod's load checks first, as the game's entity loading does.
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(entity, this, EntitySpawnReason.EVENT, false)
                || !super.addFreshEntity(entity)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        boolean present = !entity.isRemoved() && getAllEntities().contains(entity);
        super.removeEntity(entity);
        if (present) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    // No clients to show particles to: reports how many would have been sent.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        // Minecraft returns how many players the particles were sent to, but this stub returns the
        // requested count.
        return count;
    }
}
