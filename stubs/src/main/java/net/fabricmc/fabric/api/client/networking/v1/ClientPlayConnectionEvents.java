// Stand-in for Fabric API's ClientPlayConnectionEvents: callbacks the host fires when the client joins or leaves a server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Fabric API also fires JOIN, with a packet sender, between these two events; this stub lacks it.
 */
public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public static final Event<Init> INIT = Event.create(Init.class, listeners -> (handler, client) -> {
        for (Init listener : listeners) listener.onPlayInit(handler, client);
    });

    public static final Event<Disconnect> DISCONNECT = Event.create(Disconnect.class, listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) listener.onPlayDisconnect(handler, client);
    });

    @FunctionalInterface
    public interface Init {
        void onPlayInit(ClientPacketListener handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
