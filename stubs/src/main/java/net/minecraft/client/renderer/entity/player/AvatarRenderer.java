// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.AvatarRenderer: renders player-shaped entities with
// a PlayerModel (AvatarAnimationMixin and PlayerRendererMixin hook extractRenderState and getTextureLocation).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Every avatar gets the fixed default skin, unlike Minecraft, which takes the skin carried in the
 * render state.
 */
public class AvatarRenderer<A extends Avatar> extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {
    public static final Identifier DEFAULT_SKIN =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(slim), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(A avatar, AvatarRenderState state, float partialTick) {
        // attackTime is never filled in and stays 0, while Minecraft sets it from the avatar's
        // attack animation.
        super.extractRenderState(avatar, state, partialTick);
        state.isSpectator = avatar.isSpectator();
        state.isCrouching = avatar.isCrouching();
        state.isPassenger = avatar.isPassenger();
        state.isFallFlying = avatar.isFallFlying();
        state.isVisuallySwimming = avatar.isVisuallySwimming();
        HumanoidArm mainArm = avatar.getMainArm();
        boolean rightIsMain = mainArm == HumanoidArm.RIGHT;
        state.attackArm = mainArm;
        state.rightHandItemStack = avatar.getItemInHand(rightIsMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND).copy();
        state.leftHandItemStack = avatar.getItemInHand(rightIsMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).copy();
        state.name = avatar.getName().getString();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return DEFAULT_SKIN;
    }

    @Override
    protected void setupModel(AvatarRenderState state) {
        model.setupAnim(state);
    }
}
