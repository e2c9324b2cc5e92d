// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: a pose (offset, rotation) and named children; no cubes.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Unlike Minecraft's ModelPart, this one holds no cubes and cannot render. Its resetPose always
 * sets scale back to 1, where Minecraft restores the scale kept in the initial pose.
 */
public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final Map<String, ModelPart> children;
    private float[] initialPose = new float[6];

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new LinkedHashMap<>(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    // The current pose becomes the one resetPose() returns to.
    public void setInitialPose() {
        // Minecraft's setInitialPose takes a PartPose argument rather than copying the current
        // pose.
        initialPose = new float[] {x, y, z, xRot, yRot, zRot};
    }

    public void resetPose() {
        setPos(initialPose[0], initialPose[1], initialPose[2]);
        setRotation(initialPose[3], initialPose[4], initialPose[5]);
        xScale = yScale = zScale = 1.0F;
    }

    // Resets this part and every descendant.
    public void resetAllPoses() {
        resetPose();
        for (ModelPart child : children.values()) child.resetAllPoses();
    }
}
