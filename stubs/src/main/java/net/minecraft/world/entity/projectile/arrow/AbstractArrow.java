// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow: a flying arrow with an owner.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Entity {
    private Entity owner;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }

    /**
     * This only stores the owner; Minecraft's also sets the arrow's pickup rule.
     */
    public void setOwner(Entity owner) { this.owner = owner; }
}
