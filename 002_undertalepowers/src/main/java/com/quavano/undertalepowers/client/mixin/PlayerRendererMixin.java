package com.quavano.undertalepowers.client.mixin;

import com.quavano.undertalepowers.client.UndertalePowersClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AvatarRenderer.class)
public class PlayerRendererMixin {
    private static final Identifier CHARA = Identifier.fromNamespaceAndPath("undertale_powers", "textures/entity/chara.png");
    private static final Identifier SANS = Identifier.fromNamespaceAndPath("undertale_powers", "textures/entity/sans.png");

    /**
     * Injected at HEAD and cancellable, so setting a return value replaces the skin and skips the
     * normal lookup; returning without one keeps the default.
     */
    @Inject(method = "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)Lnet/minecraft/resources/Identifier;", at = @At("HEAD"), cancellable = true)
    private void undertalePowers$texture(AvatarRenderState state, CallbackInfoReturnable<Identifier> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level, keep the default texture.
        if (level == null) return;
        // The render state holds only an entity id, so the entity comes from the client level and
        // may be missing or not a player.
        Object entity = level.getEntity(state.id);
        if (!(entity instanceof Player player)) return;

        // Role 1 renders with the Chara skin, role 2 with the Sans skin; others keep the default
        int role = UndertalePowersClient.role(player.getGameProfile().name());
        if (role == 1) cir.setReturnValue(CHARA);
        if (role == 2) cir.setReturnValue(SANS);
    }
}
