// Stand-in for Fabric API's ServerEntityEvents: an entity about to load, loaded, or unloaded in a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

public final class ServerEntityEvents {
    private ServerEntityEvents() {}

    // Any listener returning false keeps the entity out of the level.
    public static final Event<AllowLoad> ALLOW_LOAD = Event.create(AllowLoad.class, listeners -> (entity, level, reason, fromDisk) -> {
        for (AllowLoad l : listeners) if (!l.allowLoad(entity, level, reason, fromDisk)) return false;
        return true;
    });
    public static final Event<Load> ENTITY_LOAD = Event.create(Load.class, listeners -> (entity, level) -> {
        for (Load l : listeners) l.onLoad(entity, level);
    });
    public static final Event<Unload> ENTITY_UNLOAD = Event.create(Unload.class, listeners -> (entity, level) -> {
        for (Unload l : listeners) l.onUnload(entity, level);
    });

    @FunctionalInterface
    public interface AllowLoad {
        boolean allowLoad(Entity entity, ServerLevel level, EntitySpawnReason reason, boolean fromDisk);
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
