// Stand-in for Fabric API's ServerLifecycleEvents: server starting, stopping and stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric API also has SERVER_STARTED and the data pack reload events, which this stub lacks.
 */
public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarting> SERVER_STARTING = Event.create(ServerStarting.class, listeners -> server -> {
        for (ServerStarting l : listeners) l.onServerStarting(server);
    });
    public static final Event<ServerStopping> SERVER_STOPPING = Event.create(ServerStopping.class, listeners -> server -> {
        for (ServerStopping l : listeners) l.onServerStopping(server);
    });
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(ServerStopped.class, listeners -> server -> {
        for (ServerStopped l : listeners) l.onServerStopped(server);
    });

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
