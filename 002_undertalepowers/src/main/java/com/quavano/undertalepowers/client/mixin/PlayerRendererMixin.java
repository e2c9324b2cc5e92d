/*
 * Swaps the skin texture for player avatars on the client: the rendered player is looked up by
 * name in CharacterSkins, and the normal texture is used when no skin is found.
 */
package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.CharacterSkins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AvatarRenderer.class)
public class PlayerRendererMixin {
    /**
     * Runs before the vanilla getTextureLocation body; setting a return value cancels it, while a
     * plain return keeps the vanilla texture.
     */
    @Inject(method = "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)Lnet/minecraft/resources/Identifier;", at = @At("HEAD"), cancellable = true)
    private void undertalePowers$texture(AvatarRenderState state, CallbackInfoReturnable<Identifier> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The render state carries only an entity id, so the entity is fetched from the client
        // level; a missing or non-player entity keeps the default.
        Object entity = level.getEntity(state.id);
        if (!(entity instanceof Player player)) return;

        // Each role renders with its CharacterSkins skin; roles without one keep the default
        PlayerSkin skin = CharacterSkins.forPlayer(player.getGameProfile().name());
        if (skin != null) cir.setReturnValue(skin.body().texturePath());
    }
}
