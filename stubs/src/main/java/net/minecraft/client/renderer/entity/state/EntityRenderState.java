// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: what a renderer read off an entity.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public static final int NO_OUTLINE = 0;
    public static final int FULL_BRIGHT = 15728880;

    public int id = -1;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int outlineColor = NO_OUTLINE;
    public int lightCoords = FULL_BRIGHT;

    public boolean appearsGlowing() {
        return outlineColor != NO_OUTLINE;
    }
}
