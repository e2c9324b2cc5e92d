// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: turns the mob's head and body at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity) {
        double dx = entity.getX() - mob.getX();
        double dz = entity.getZ() - mob.getZ();
        double dy = entity.getEyePosition().y - mob.getEyePosition().y;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.yHeadRot = yaw;
        mob.yBodyRot = yaw;
        mob.setYRot(yaw);
        mob.setXRot(pitch);
    }

    /**
     * Ignores both limits and turns at once, where Minecraft's turns a bounded step each tick.
     */
    public void setLookAt(Entity entity, float maxYawChange, float maxPitchChange) {
        setLookAt(entity);
    }
}
