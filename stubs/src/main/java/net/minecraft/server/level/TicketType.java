// Stand-in for Minecraft's net.minecraft.server.level.TicketType: how long a chunk ticket lasts and its flags.
package net.minecraft.server.level;

public class TicketType {
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() { return timeout; }

    public int flags() { return flags; }
}
