// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState: per-hand
// first-person animation values.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class FirstPersonHandsAndItemsRenderState {
    public float mainHandHeight;
    public float offHandHeight;
    public final ItemStackRenderState mainHandItem = new ItemStackRenderState();
    public final ItemStackRenderState offHandItem = new ItemStackRenderState();
}
