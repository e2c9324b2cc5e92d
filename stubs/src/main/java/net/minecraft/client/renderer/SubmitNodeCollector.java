// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: where renderers hand over what to draw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;

public interface SubmitNodeCollector {
    void submitItem(PoseStack poses, ItemStackRenderState item, int light, int overlay, int outlineColor);

    // A whole entity model, already posed for the state, drawn with the texture.
    void submitModel(PoseStack poses, Object model, EntityRenderState state, Identifier texture, int light, int overlay);
}
