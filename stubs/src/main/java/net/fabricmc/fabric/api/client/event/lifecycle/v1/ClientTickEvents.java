// Stand-in for Fabric API's ClientTickEvents: callbacks the host fires around each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Fabric API also has START_WORLD_TICK and END_WORLD_TICK, which this stub lacks.
 */
public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<StartTick> START_CLIENT_TICK = Event.create(StartTick.class, listeners -> client -> {
        for (StartTick listener : listeners) listener.onStartTick(client);
    });

    public static final Event<EndTick> END_CLIENT_TICK = Event.create(EndTick.class, listeners -> client -> {
        for (EndTick listener : listeners) listener.onEndTick(client);
    });

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
