// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a player name or @s/@p/@a/@r.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String playerName;
    private final char kind;
    private final int maxResults;

    // playerName is null for a selector; kind is then one of s, p, a, r.
    public EntitySelector(String playerName, char kind, int maxResults) {
        this.playerName = playerName;
        this.kind = kind;
        this.maxResults = maxResults;
    }

    public int getMaxResults() { return maxResults; }

    public boolean isSelfSelector() { return playerName == null && kind == 's'; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.isEmpty()) throw new CommandSyntaxException(Component.literal("No player was found"));
        if (players.size() > 1) throw new CommandSyntaxException(Component.literal("Only one player is allowed, but the provided selector allows more than one"));
        return players.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (p != null) out.add(p);
            return out;
        }
        switch (kind) {
            case 's' -> {
                if (source.getEntity() instanceof ServerPlayer p) out.add(p);
            }
            case 'a' -> out.addAll(all);
            case 'r' -> {
                if (!all.isEmpty()) out.add(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            }
            case 'p' -> {
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                Entity from = source.getEntity();
                for (ServerPlayer p : all) {
                    // With no source entity every distance is 0, so the first listed player wins;
                    // the game measures from the source's position instead.
                    double d = from == null ? 0 : sq(p.getX() - from.getX()) + sq(p.getY() - from.getY()) + sq(p.getZ() - from.getZ());
                    if (nearest == null || d < best) {
                        nearest = p;
                        best = d;
                    }
                }
                if (nearest != null) out.add(nearest);
            }
            default -> { }
        }
        return out.size() > maxResults ? new ArrayList<>(out.subList(0, maxResults)) : out;
    }

    private static double sq(double v) { return v * v; }

    @Override public String toString() { return playerName != null ? playerName : "@" + kind; }
}
