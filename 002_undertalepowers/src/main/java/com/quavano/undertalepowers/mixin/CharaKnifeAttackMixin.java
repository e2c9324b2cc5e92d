package com.quavano.undertalepowers.mixin;

import com.quavano.undertalepowers.CharaKnife;
import com.quavano.undertalepowers.UndertalePowers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two knife behaviours hook the top of {@link Player#attack}:
 * <ul>
 *   <li>on the server, the knife state is updated before the swing;</li>
 *   <li>a swing with the knife at a target out of attack range is
 *       cancelled.</li>
 * </ul>
 */
@Mixin(Player.class)
public abstract class CharaKnifeAttackMixin {

  @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
  private void undertalePowers$knifeReach(Entity target, CallbackInfo callback) {
    Player self = (Player) (Object) this;
    // The knife state is updated on the server only. This happens when the main hand holds an iron
    // sword or the knife damage modifier is still attached.
    if (self instanceof ServerPlayer sp
        && (self.getMainHandItem().is(Items.IRON_SWORD)
            || self.getAttribute(Attributes.ATTACK_DAMAGE).hasModifier(CharaKnife.DAMAGE))) {
      CharaKnife.tick(sp, UndertalePowers.isChara(sp));
      // Refresh the equipment state right away, since the tick may have
      // changed the held item or its modifiers.
      ((CharaEquipmentAccess) self).undertalePowers$refreshEquipment();
    }
    // Knife swings only land on targets inside the attack range.
    ItemStack weapon = self.getMainHandItem();
    // The weapon is read after the tick, so the range check sees whatever item the tick left in
    // hand.
    if (CharaKnife.isKnife(weapon)
        && !self.isWithinAttackRange(weapon, target.getBoundingBox(), 0.0)) {
      // Cancelling at HEAD skips the whole attack method, so the swing does nothing.
      callback.cancel();
    }
  }
}
