// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: limb swing speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    // Eases the speed toward the target and advances the limb position by it.
    public void update(float targetSpeed, float factor, float positionScale) {
        speed += (Math.min(targetSpeed, 1.0F) - speed) * factor;
        position += speed * positionScale;
    }

    public float speed() { return speed; }

    public float position() { return position; }
}
