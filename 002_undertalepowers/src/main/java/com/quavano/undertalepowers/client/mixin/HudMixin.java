package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.BossHud;
import com.quavano.undertalepowers.client.CharaHud;

import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Hud.class)
public abstract class HudMixin {
    // Collapse the armour bar to a single row while a custom health HUD is active.
    @ModifyVariable(method = "extractArmor", at = @At("HEAD"), argsOnly = true, index = 3)
    private static int undertalePowers$compactArmorRowCount(int rows) {
        // The vanilla row count is kept unless the Chara HUD has an active player or the boss
        // HUD's compact health is on.
        return CharaHud.activePlayer() == null && !BossHud.compactHealthActive() ? rows : 1;
    }
}
