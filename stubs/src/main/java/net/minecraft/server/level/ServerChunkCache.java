// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: keeps the chunk tickets the mod adds.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final List<Ticket> tickets = new ArrayList<>();

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    // Every chunk of a stand-in level is already there, so the load finishes at once.
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        return CompletableFuture.completedFuture(null);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    public List<Ticket> getTickets() { return Collections.unmodifiableList(tickets); }

    public record Ticket(TicketType type, ChunkPos pos, int radius) {
    }
}
