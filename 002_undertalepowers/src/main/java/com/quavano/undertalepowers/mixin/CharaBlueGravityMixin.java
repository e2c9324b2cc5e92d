package com.quavano.undertalepowers.mixin;

import com.quavano.undertalepowers.CharaAbilities;
import com.quavano.undertalepowers.CharaSoulMath;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Blue Soul falling for players. Hooked at
 * {@link LivingEntity#getEffectiveGravity()} so the whole value is adjusted;
 * the scaling itself lives in {@code CharaSoulMath}. The blue jump attribute
 * modifier tells whether the blue state is active.
 */
@Mixin(LivingEntity.class)
public abstract class CharaBlueGravityMixin {

  /**
   * Runs on the final return value, so the scaling applies after every vanilla adjustment to
   * gravity.
   */
  @ModifyReturnValue(method = "getEffectiveGravity", at = @At("RETURN"))
  private double undertalePowers$blueFall(double gravity) {
    LivingEntity self = (LivingEntity) (Object) this;
    // Only players get the blue-soul scaling; every other entity keeps its gravity unchanged.
    if (!(self instanceof Player)) {
      return gravity;
    }
    // getAttribute can return null, and the null check then counts the blue state as off.
    AttributeInstance jump = self.getAttribute(Attributes.JUMP_STRENGTH);
    return CharaSoulMath.fallingGravity(
        gravity, self.getDeltaMovement().y,
        jump != null && jump.hasModifier(CharaAbilities.BLUE_JUMP));
  }
}
