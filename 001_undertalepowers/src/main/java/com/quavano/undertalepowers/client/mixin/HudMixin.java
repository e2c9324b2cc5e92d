/*
 * Changes two parts of the vanilla HUD: the armor row count drops to one while a CharaHud player
 * or BossHud compact health is active, and the held-item name is skipped when the main-hand stack
 * is a YellowPowers control item.
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.YellowPowers;
import com.quavano.undertalepowers.client.BossHud;
import com.quavano.undertalepowers.client.CharaHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudMixin {
    /**
     * Rewrites the int argument at local index 3 before the method body reads it; the original
     * count passes through only when both checks are off.
     */
    @ModifyVariable(method = "extractArmor", at = @At("HEAD"), argsOnly = true, index = 3)
    private static int undertalePowers$compactArmorRowCount(int rows) {
        return CharaHud.activePlayer() == null && !BossHud.compactHealthActive() ? rows : 1;
    }

    @Inject(method = "extractSelectedItemName", at = @At("HEAD"), cancellable = true)
    private void undertalePowers$hideYellowControlName(CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && YellowPowers.isControl(player.getMainHandItem())) callback.cancel();
    }
}
