// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level (entities, time).
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ClientLevel() {
        this(Level.OVERWORLD);
    }

    public List<Entity> entitiesForRendering() {
        return getAllEntities();
    }
}
