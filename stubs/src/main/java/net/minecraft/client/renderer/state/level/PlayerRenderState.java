// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.PlayerRenderState: the local player for first person.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.entity.HumanoidArm;

public class PlayerRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public int lightCoords = 15728880;
}
