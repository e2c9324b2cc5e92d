// Stand-in for Mojang's com.mojang.math.Transformation: translation, left rotation, scale and right rotation.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(null, null, null, null);

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    // A null part means none: zero translation, no rotation, scale 1.
    public Transformation(Vector3fc translation, Quaternionfc leftRotation, Vector3fc scale, Quaternionfc rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1.0F) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    public static Transformation identity() { return IDENTITY; }

    public Vector3f getTranslation() { return new Vector3f(translation); }

    public Quaternionf getLeftRotation() { return new Quaternionf(leftRotation); }

    public Vector3f getScale() { return new Vector3f(scale); }

    public Quaternionf getRightRotation() { return new Quaternionf(rightRotation); }

    public Matrix4f getMatrix() {
        return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }

    /**
     * This compares the four parts one by one, while Minecraft's class compares the composed
     * matrix. Rotations q and -q give the same matrix, so they are equal there but unequal here.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Transformation t && translation.equals(t.translation) && leftRotation.equals(t.leftRotation)
                && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }

    @Override public int hashCode() { return java.util.Objects.hash(translation, leftRotation, scale, rightRotation); }
}
