// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: walks straight to a goal, no pathfinding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /**
     * Always true, with no path search; Minecraft's returns false when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        goal = new Vec3(x, y, z);
        speed = speedModifier;
        return true;
    }

    public void stop() { goal = null; }

    public void tick() {
        if (goal == null) return;
        Vec3 to = goal.subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed;
        if (to.length() <= step) {
            mob.setPos(goal);
            goal = null;
        } else {
            mob.setPos(mob.position().add(to.normalize().scale(step)));
        }
    }
}
