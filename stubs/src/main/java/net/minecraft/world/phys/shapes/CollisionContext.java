// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: who is asking for a collision shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    Entity getEntity();

    static CollisionContext empty() { return EMPTY; }

    static CollisionContext of(Entity entity) { return () -> entity; }
}
