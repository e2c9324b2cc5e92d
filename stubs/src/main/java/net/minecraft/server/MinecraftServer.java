// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: its levels by key, the player list, a tick counter and saved data.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Commands commands = new Commands();
    private int tickCount;

    // Makes a level for the key (the host calls this for each dimension it wants).
    public ServerLevel createLevel(ResourceKey<Level> key, long seed) {
        ServerLevel level = new ServerLevel(this, key, seed);
        levels.put(key, level);
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public Commands getCommands() { return commands; }

    public int getTickCount() { return tickCount; }

    // One server tick: the counter and every level's clock move on.
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    // Waits until the condition holds; the stand-in has no background work, so it only re-checks.
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) Thread.onSpinWait();
    }
}
