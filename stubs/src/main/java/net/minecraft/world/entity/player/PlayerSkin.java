// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin: body, cape and elytra textures plus arm model.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape, ClientAsset.ResourceTexture elytra,
                         PlayerModelType model, boolean secure) {
    public static PlayerSkin insecure(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape, ClientAsset.ResourceTexture elytra,
                                      PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
