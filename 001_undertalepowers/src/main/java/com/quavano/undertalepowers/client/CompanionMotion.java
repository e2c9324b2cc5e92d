/*
 * Computes the procedural cast pose for companion roles 37 to 46 from the ability slot in use and
 * the cast progress. Progress is turned into elapsed ability time using the boss kit's duration
 * for that slot. From that time come a hit pulse, a summon pulse and a slow sine ripple, and each
 * role blends these into its own limb angles. The result is packed into a SansPose, with most
 * channels scaled by the cast envelope so the pose fades in and out with progress.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.CompanionKit;

public final class CompanionMotion {
   private CompanionMotion() {}

   public static SansPose pose(int roleId, int slot, float progress) {
      CompanionKit kit = CompanionKit.of(roleId);
      // Any role without a companion kit, any slot outside 0 to 3, and any progress that is
      // non-finite or outside the open range 0 to 1 returns the rest pose.
      if (kit == null || slot < 0 || slot > 3 || !Float.isFinite(progress)
         || progress <= 0.0F || progress >= 1.0F) return SansPose.REST;

      // Elapsed time within the ability. For example, progress 0.5 with a duration of 40 gives 20,
      // and the ripple is then sin(4), about -0.76.
      float ability = progress * BossKit.ofRole(roleId).duration(slot);
      float envelope = CastMotion.envelope(progress);
      // The hit pulse depends on the kit's release value for this slot, so different slots of the
      // same role can pulse differently.
      float hit = CastMotion.pulses(ability, 4.0F, 7.0F, kit.releases(slot));
      float summon = CastMotion.pulse(ability, 8.0F, 8.0F, 12.0F);
      float ripple = (float)Math.sin(ability * 0.20D);

      // Starting values. A companion role without a case below keeps them, and each case
      // overwrites only the channels it needs.
      float arm = -0.70F;
      float other = -0.40F;
      float wide = 0.30F;
      float twist = 0.0F;
      float lean = 0.05F;
      float roll = 0.0F;
      float lift = 0.0F;
      float step = 0.0F;
      float stride = 0.10F;
      float height = 0.80F;
      switch (roleId) {
         case 37 -> {
            arm = -0.65F - hit * 0.55F;
            other = -0.65F;
            wide = slot == 3 ? 0.80F : 0.25F;
            lean = -0.08F * hit;
            twist = 0.10F * ripple;
            height = 0.55F;
         }
         case 38 -> {
            // In slot 2 the arm is held fixed at -1.10. In other slots it starts raised at -1.80
            // and swings down by up to 1.30 with each hit.
            arm = slot == 2 ? -1.10F : -1.80F + hit * 1.30F;
            other = slot == 1 ? -1.30F : -0.40F;
            twist = slot == 0 ? 0.50F * ripple : 0.10F;
            lean = 0.12F * hit;
            step = hit * 0.70F;
            stride = -0.35F * hit;
         }
         case 39 -> {
            arm = -2.50F * summon - 0.40F + hit * 1.50F;
            other = -0.80F - summon * 0.80F;
            twist = 0.40F * ripple;
            lean = 0.30F * hit - 0.20F * summon;
            wide = 0.55F;
            stride = -0.60F * hit;
            height = 1.35F;
         }
         case 40 -> {
            arm = -0.90F - hit * 0.40F;
            // Both arms move together, because other copies the already hit-adjusted arm value.
            other = arm;
            wide = slot == 3 ? 1.10F : 0.38F;
            lean = -0.06F;
            roll = 0.035F * ripple;
            height = 0.45F;
         }
         case 41 -> {
            arm = -1.80F * summon + 0.20F * hit;
            other = -0.70F;
            wide = 0.50F;
            twist = -0.18F * summon + 0.30F * hit;
            lean = -0.12F * summon + 0.12F * hit;
            stride = 0.20F;
         }
         case 42 -> {
            arm = slot == 0 ? -1.15F : -0.80F - ripple * 0.50F;
            other = slot == 0 ? -1.15F : -0.40F;
            wide = 0.65F;
            lean = slot == 0 ? 0.28F : 0.15F * hit;
            roll = 0.12F * ripple;
            stride = slot == 0 ? 0.80F * ripple : -0.40F * hit;
            height = 1.10F;
         }
         case 43 -> {
            arm = slot == 0 ? -1.30F : -1.80F * summon + 0.70F * hit;
            other = slot == 0 ? -1.30F : -0.80F;
            wide = slot == 0 ? 1.50F : 0.45F;
            twist = slot == 1 ? 0.50F * ripple : 0.15F;
            lean = 0.15F * hit;
            lift = slot == 0 ? 1.10F : 0.0F;
            height = 0.90F;
         }
         case 44 -> {
            arm = -0.50F - hit * 0.80F;
            other = -0.50F + hit * 0.30F;
            wide = 0.80F;
            twist = 0.35F * ripple;
            lean = slot == 2 ? 0.25F * hit : -0.10F * summon;
            roll = 0.10F * ripple;
            stride = -0.20F * ripple;
         }
         case 45 -> {
            arm = -1.0F - hit * 0.35F;
            other = -0.60F;
            wide = 0.50F;
            twist = 0.16F * ripple;
            lean = 0.12F * summon;
            roll = 0.07F * ripple;
            height = 0.55F;
         }
         case 46 -> {
            arm = -1.50F - hit * 0.20F;
            other = -1.0F;
            wide = slot == 0 ? 0.70F : 1.10F;
            lean = -0.08F * summon + 0.13F * hit;
            twist = 0.08F * ripple;
            lift = 0.30F * ripple;
            height = 0.50F;
         }
         default -> {}
      }
      // The first five values (arm, a quarter of twist, wide, other and mirrored wide) are passed
      // without the envelope, while every later value is multiplied by it. Lean also feeds a
      // half-strength opposite channel, and stride a 0.7-strength opposite channel.
      return new SansPose(arm, 0.25F * twist, wide, other, -wide, twist * envelope,
         0.03F * ripple * envelope, 0.0F, roll * envelope, envelope, lean * envelope,
         roll * envelope, -lean * 0.5F * envelope, lift * envelope, step * envelope,
         stride * envelope, -stride * 0.7F * envelope, 0.04F * envelope,
         -0.04F * envelope, height * envelope);
   }
}
