/*
 * After vanilla setupAnim, layers the render state's pose onto the player model. The main arm is
 * blended toward its X, Y and Z targets by the pose weight, and the other arm only in X and Z.
 * Body, head, legs and root get added offsets instead. The body, head and both arms are also swung
 * about a waist pivot. For left-handed players, sign mirrors every Y and Z rotation and the
 * sideways root shift, while X rotations stay as they are.
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.SansPose;
import com.quavano.undertalepowers.client.SansRenderState;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class SansPlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void undertalePowers$pose(AvatarRenderState state, CallbackInfo ci) {
        SansRenderState sans = (SansRenderState) state;
        SansPose pose = sans.undertalePowers$getPose();
        // With zero weight, the model keeps the vanilla pose entirely, including the additive
        // terms below.
        if (pose.weight() <= 0f) return;
        PlayerModel model = (PlayerModel) (Object) this;
        boolean left = sans.undertalePowers$isLeftHanded();
        float sign = left ? -1f : 1f;
        float w = pose.weight();
        // Blend the vanilla arm rotations toward the pose targets by its weight.
        ModelPart active = left ? model.leftArm : model.rightArm;
        ModelPart inactive = left ? model.rightArm : model.leftArm;
        active.xRot = SansPose.lerp(active.xRot, pose.armX(), w);
        active.yRot = SansPose.lerp(active.yRot, pose.armY() * sign, w);
        active.zRot = SansPose.lerp(active.zRot, pose.armZ() * sign, w);
        inactive.xRot = SansPose.lerp(inactive.xRot, pose.otherX(), w);
        inactive.zRot = SansPose.lerp(inactive.zRot, pose.otherZ() * sign, w);
        // Rotate the upper body parts about a waist pivot at y=9.12.
        model.body.yRot += pose.bodyY() * sign;
        model.head.zRot += pose.headZ() * sign;
        for (ModelPart part : new ModelPart[] {
                model.body, model.head, model.rightArm, model.leftArm
        }) {
            // Each part's position relative to the pivot is rotated Z, then X, then Y. For
            // example, a part at y=2 is moved as y=-7.12 and then shifted back by 9.12.
            Vector3f p = new Vector3f(part.x, part.y - 9.12f, part.z)
                    .rotateZ(pose.bodyZ() * sign)
                    .rotateX(pose.bodyX())
                    .rotateY(pose.bodyY() * sign);
            part.setPos(p.x, p.y + 9.12f, p.z);
            part.xRot += pose.bodyX();
            part.zRot += pose.bodyZ() * sign;
            // The arms and head turn with the body; the body already has its yaw.
            if (part != model.body) part.yRot += pose.bodyY() * sign;
        }
        // The head pitch is added after the loop, on top of the body pitch it already received.
        model.head.xRot += pose.headX();
        ModelPart forwardLeg = left ? model.leftLeg : model.rightLeg;
        ModelPart trailingLeg = left ? model.rightLeg : model.leftLeg;
        forwardLeg.xRot += pose.legX();
        trailingLeg.xRot += pose.otherLegX();
        forwardLeg.zRot += pose.legZ() * sign;
        trailingLeg.zRot += pose.otherLegZ() * sign;
        // A positive stance moves the right leg to lower x and the left leg to higher x, spreading
        // the feet apart.
        model.rightLeg.x -= pose.stance();
        model.leftLeg.x += pose.stance();
        // Only a negative root offset is applied to the legs.
        float planted = Math.min(0f, pose.rootY());
        model.rightLeg.y += planted;
        model.leftLeg.y += planted;
        model.root().x += pose.shiftX() * sign;
        model.root().y -= pose.rootY();
        model.root().z += pose.rootZ();
        model.root().zRot += pose.leanZ() * sign;
    }
}
