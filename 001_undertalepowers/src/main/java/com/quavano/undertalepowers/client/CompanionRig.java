/*
 * Builds the jointed part rig that draws a companion role (37 to 46) in place of the player model.
 * It reads the SansPose stored on the render state, uses the pose weight as the cast strength, and
 * mixes it with the walk cycle and an idle bob. From these it lays out the body, head, optional
 * cape, arms, legs, held items or props, and per-role extras. It returns an immutable
 * MonsterRig.Frame with the parts, hands and root transform, or null in states where the rig is
 * not built.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossAbilities;
import com.quavano.undertalepowers.CompanionKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

final class CompanionRig {
   private CompanionRig() {
   }

   static MonsterRig.Frame capture(AbstractClientPlayer player, AvatarRenderState avatar, float partialTick, int role) {
      CompanionKit kit = CompanionKit.of(role);
      // Returns null for roles without a companion kit, and while the player is spectating,
      // riding, gliding, swimming or sleeping.
      if (kit == null || avatar.isSpectator || avatar.isPassenger
         || avatar.isFallFlying || avatar.isVisuallySwimming || player.isSleeping()) return null;
      // Assumes the render state also implements SansRenderState, and the cast fails if it does
      // not.
      SansPose pose = ((SansRenderState)avatar).undertalePowers$getPose();
      float ticks = avatar.ageInTicks;
      float swing = pose.weight();
      // The walk cycle is capped at full amplitude once walk speed reaches 1. The idle bob moves
      // every part up and down by 0.015 at most.
      float walk = (float)Math.sin(avatar.walkAnimationPos * 0.7F) * Math.min(1.0F, avatar.walkAnimationSpeed);
      float idle = (float)Math.sin(ticks * 0.07D) * 0.015F;
      String noun = "monster_" + kit.key();
      String name = player.getGameProfile().name();
      int ability = BossAnimations.activeAbility(name, role);
      // Role 42 sits lower, with hips at 1.18 and neck at 1.43 in place of 1.36 and 1.62, and has
      // a shorter chest. Roles 39 and 42 have wider shoulders.
      float hipY = role == 42 ? 1.18F : 1.36F;
      float neckY = role == 42 ? 1.43F : 1.62F;
      float chestZ = role == 42 ? 0.86F : 1.0F;
      float shoulderX = role == 39 ? 0.36F
         : role == 42 ? 0.38F : 0.30F;
      List<MonsterRig.Part> parts = new ArrayList<>();
      List<MonsterRig.Hand> hands = new ArrayList<>();
      // A blink overrides the cast face, and the cast face only shows once swing passes 0.18.
      String face = LivingMotion.blink(role, ticks, player.getId()) ? "_blink"
         : swing > 0.18 ? "_cast" : "";
      // Only role 46 splits its body, and only during ability 3. At full swing the split is 0.15,
      // so the upper half moves up and sideways by 0.15, the lower half moves the opposite way,
      // and the head rises with the upper half.
      float split = role == 46 && ability == 3 ? 0.15F * swing : 0.0F;
      if (split > 0.0F) {
         add(parts, player, noun + "_body_upper", split, chestZ + idle + split,
            0.0F, 0.0F, pose.bodyY(), 0.08F * swing, 1.0F, false);
         add(parts, player, noun + "_body_lower", -split, chestZ + idle - split,
            0.0F, 0.0F, -pose.bodyY(), -0.08F * swing, 1.0F, false);
      } else {
         add(parts, player, noun + "_body", 0.0F, chestZ + idle, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F, false);
      }
      // The player's view pitch and yaw are converted from degrees to radians and negated before
      // the pose's own head tilt is applied. Role 46's head is emissive while swing is above 0.2.
      add(parts, player, noun + "_head" + face, 0.0F, neckY + idle + split, 0.0F,
         -avatar.xRot * 3.1415927F / 180.0F - pose.headX(), -avatar.yRot * 3.1415927F / 180.0F,
         pose.headZ(), 1.0F, role == 46 && swing > 0.2);
      if (role == 38 || role == 40
         || role == 41 || role == 44
         || role == 45 || role == 46) {
         // The cape sways on its own slow sine and lifts further as walk speed rises.
         add(parts, player, noun + "_cape", 0.0F, chestZ + idle, 0.18F,
            0.08F + (float)Math.sin(ticks * 0.08D) * 0.035F + avatar.walkAnimationSpeed * 0.15F,
            0.0F, pose.bodyZ() * 0.25F, 1.0F, false);
      }
      // Side -1 is the left limb and side 1 the right. Multiplying by side mirrors offsets and
      // swings, so the arms and legs swing against each other.
      for (int side : new int[] {-1, 1}) {
         boolean right = side > 0;
         String skin = right ? "right" : "left";
         // Pose arm angles scale with swing, so they fade out as the cast weight drops, while the
         // walk swing always stays. Only the right arm gets pose twist. The elbow bends from 0.13
         // at rest to 0.78 at full swing.
         float raise = -(right ? pose.armX() : pose.otherX()) * swing
            + walk * side * 0.5F;
         float cross = (right ? pose.armZ() : pose.otherZ()) * swing;
         float twist = right ? -pose.armY() * swing : 0.0F;
         float bend = 0.13F + swing * 0.65F;
         // During ability 0, role 42 overrides the pose with a fixed raised-arm stance.
         if (role == 42 && ability == 0) {
            raise = 1.0F;
            cross = side * 0.17F;
            bend = 0.4F;
         }
         // Role 46 draws no arms, and the orbiting hands below stand in for them.
         if (role != 46) {
            add(parts, player, noun + "_upperarm_" + skin, side * shoulderX,
               hipY + idle, 0.0F, raise, twist, cross, 1.0F, false);
            MonsterRig.joint(parts, player, noun + "_forearm_" + skin, side * shoulderX,
               hipY + idle, 0.0F, raise, twist, cross, 1.0F, false, 0.25F, bend);
         }
         float legSwing = walk * side * 0.55F - pose.legX() * side * swing;
         if (role == 42 && ability == 0) {
            // The side term offsets the two legs by 2 radians, so the legs alternate instead of
            // moving together.
            legSwing = (float)Math.sin(ticks * 0.30D + side) * 0.65F;
         }
         add(parts, player, noun + "_thigh", side * 0.16F, 0.60F + idle, 0.0F,
            legSwing, 0.0F, 0.0F, 1.0F, false);
         MonsterRig.joint(parts, player, noun + "_shin", side * 0.16F,
            0.60F + idle, 0.0F, legSwing, 0.0F, 0.0F, 1.0F, false, 0.25F,
            0.25F + Math.max(0.0F, legSwing) * 0.60F);
         ItemStack held = right ? avatar.rightHandItemStack : avatar.leftHandItemStack;
         // A held item that is not a control item is drawn through the item model resolver on the
         // same arm transform. Otherwise the right hand of some roles shows a built-in prop.
         if (held != null && !held.isEmpty() && !BossAbilities.isControl(held)) {
            ItemStackRenderState stack = new ItemStackRenderState();
            Minecraft.getInstance().getItemModelResolver().updateForLiving(stack, held,
               right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                  : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, player);
            hands.add(new MonsterRig.Hand(stack, side * shoulderX, hipY + idle,
               0.0F, raise, twist, cross, !right, 0.25F, bend));
         } else if (right && role != 46) {
            String prop = switch (role) {
               case 38 -> "sword";
               case 39 -> "axe";
               case 40 -> "scarf";
               case 41 -> "snowflake";
               case 43 -> "halberd";
               case 44 -> "puzzle";
               case 45 -> "button";
               default -> null;
            };
            if (prop != null) {
               // The prop is placed at the computed palm position so it follows the forearm bend,
               // and it is drawn at 0.70 alpha. Only role 41's prop is emissive.
               LivingMotion.Point palm = LivingMotion.palm(side, raise, twist, cross, bend, 0.25F);
               add(parts, player, "comp_" + prop, side * shoulderX + palm.x(),
                  hipY + idle + palm.y(), palm.z(), raise, twist, cross, 0.70F,
                  role == 41);
            }
         }
         if (role == 43) {
            // The left wing is turned by pi so it mirrors the right. During ability 0 both wings
            // spread to 0.80, and otherwise they flap gently around 0.10.
            add(parts, player, noun + "_wing", side * 0.08F, 1.30F, 0.14F, 0.0F,
               side < 0 ? 3.1415927F : 0.0F,
               side * (ability == 0 ? -0.80F
                  : 0.10F + (float)Math.sin(ticks * 0.08D) * 0.06F),
               0.8F, false);
         }
      }
      if (role == 46) {
         // Seven hands are spaced evenly, 2π/7 apart, and the ring turns 0.018 radians per tick.
         // The radius grows from 0.65 at rest to 1.0 at full swing, plus any body split. For
         // example, hand 0 at tick 0 sits at x equal to the radius and y at 1.10 plus the idle
         // bob.
         for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2.0D / 7.0D + ticks * 0.018D;
            float radius = 0.65F + swing * 0.35F + split;
            add(parts, player, "comp_hand_green", (float)Math.cos(angle) * radius,
               1.10F + (float)Math.sin(angle) * 0.65F + idle,
               0.15F + (float)Math.sin(ticks * 0.07D + i) * 0.12F,
               -swing * 0.45F, 0.0F, (float)angle * 0.12F, 0.5F, true);
         }
      }
      // The part lists are copied into immutable lists. The pose's shift, root height and root
      // depth are divided by 16, and crouching is passed as 1 or 0.
      return new MonsterRig.Frame(List.copyOf(parts), List.copyOf(hands), avatar.scale,
         avatar.bodyRot, -pose.shiftX() / 16.0F, pose.leanZ(),
         avatar.isCrouching ? 1.0F : 0.0F, pose.rootY() / 16.0F,
         pose.rootZ() / 16.0F, -pose.bodyX(), -pose.bodyY(), pose.bodyZ(), chestZ);
   }

   private static void add(List<MonsterRig.Part> parts, AbstractClientPlayer player,
      String model, float x, float y, float z, float xRot, float yRot, float zRot,
      float alpha, boolean emissive) {
      MonsterRig.add(parts, player, model, x, y, z, xRot, yRot, zRot, alpha, emissive);
   }
}
