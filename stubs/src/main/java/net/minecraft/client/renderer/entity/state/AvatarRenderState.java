// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState: a player-shaped entity's render
// state (the mod's AvatarStateMixin adds its pose and rig fields here).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class AvatarRenderState extends LivingEntityRenderState {
    public boolean isSpectator;
    public boolean isCrouching;
    public boolean isPassenger;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public HumanoidArm attackArm = HumanoidArm.RIGHT;
    public float attackTime;
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public String name = "";
}
