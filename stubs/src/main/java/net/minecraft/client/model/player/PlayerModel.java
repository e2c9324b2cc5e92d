// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerModel: the player's part tree posed from a render state.
package net.minecraft.client.model.player;

import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Only the six base parts exist, without the hat, jacket, sleeve and trouser layers of Minecraft's
 * player model. The slim flag is only stored, so the arms are the same either way, while
 * Minecraft's slim model has narrower arms.
 */
public class PlayerModel {
    private final ModelPart root;
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        this.slim = slim;
        head = root.getChild("head");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    public PlayerModel(boolean slim) {
        this(createRoot(), slim);
    }

    // The default humanoid layout: parts at their pivot points, in model pixels.
    public static ModelPart createRoot() {
        ModelPart head = part(0, 0, 0);
        ModelPart body = part(0, 0, 0);
        ModelPart rightArm = part(-5, 2, 0);
        ModelPart leftArm = part(5, 2, 0);
        ModelPart rightLeg = part(-1.9F, 12, 0);
        ModelPart leftLeg = part(1.9F, 12, 0);
        ModelPart root = new ModelPart(Map.of("head", head, "body", body, "right_arm", rightArm, "left_arm", leftArm,
                "right_leg", rightLeg, "left_leg", leftLeg));
        root.setInitialPose();
        return root;
    }

    private static ModelPart part(float x, float y, float z) {
        ModelPart part = new ModelPart(Map.of());
        part.setPos(x, y, z);
        part.setInitialPose();
        return part;
    }

    public ModelPart root() {
        return root;
    }

    public boolean slim() {
        return slim;
    }

    // Head follows the look angles, arms and legs swing with the walk cycle, crouching bends the body.
    public void setupAnim(AvatarRenderState state) {
        // attackTime, isPassenger, isFallFlying and isVisuallySwimming are never read here, unlike
        // Minecraft, which uses them for attack swings, riding, gliding and swimming.
        root.resetAllPoses();
        head.yRot = state.yRot * (float) (Math.PI / 180.0);
        head.xRot = state.xRot * (float) (Math.PI / 180.0);
        float pos = state.walkAnimationPos;
        float speed = Math.min(1.0F, state.walkAnimationSpeed);
        rightArm.xRot = (float) Math.cos(pos * 0.6662F + Math.PI) * 2.0F * speed * 0.5F;
        leftArm.xRot = (float) Math.cos(pos * 0.6662F) * 2.0F * speed * 0.5F;
        rightLeg.xRot = (float) Math.cos(pos * 0.6662F) * 1.4F * speed;
        leftLeg.xRot = (float) Math.cos(pos * 0.6662F + Math.PI) * 1.4F * speed;
        if (state.isCrouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z += 4.0F;
            leftLeg.z += 4.0F;
            head.y += 4.2F;
            body.y += 3.2F;
            rightArm.y += 3.2F;
            leftArm.y += 3.2F;
        }
    }
}
