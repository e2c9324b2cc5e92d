// Stand-in for Minecraft's net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer: places the held items in first
// person and submits them (SansFirstPersonMixin wraps submitArmWithItem).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * Only the held item is submitted, with one fixed offset and swing for every item. partialTick and
 * pitch are ignored, whereas Minecraft draws the bare arm for an empty hand and poses maps, bows
 * and others differently.
 */
public class FirstPersonHandsAndItemsRenderer {
    public static final int NO_OVERLAY = 10 << 16;

    public void submitArmWithItem(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState handsState,
                                  float partialTick, float pitch, InteractionHand hand, float swingProgress,
                                  ItemStack stack, float equipProgress, PoseStack poses, SubmitNodeCollector collector,
                                  int light) {
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        boolean right = mainHand == (playerState.mainArm == HumanoidArm.RIGHT);
        float side = right ? 1.0F : -1.0F;
        poses.pushPose();
        poses.translate(side * 0.56F, -0.52F - equipProgress * 0.6F, -0.72F);
        if (swingProgress > 0.0F) {
            float swing = (float) Math.sin(Math.sqrt(swingProgress) * Math.PI);
            poses.rotate(Axis.XP.rotationDegrees(-swing * 80.0F));
        }
        ItemStackRenderState item = mainHand ? handsState.mainHandItem : handsState.offHandItem;
        item.submit(poses, collector, light, NO_OVERLAY, 0);
        poses.popPose();
    }
}
