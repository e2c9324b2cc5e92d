// Stand-in for Minecraft's net.minecraft.util.Mth: float math constants.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);

    private Mth() {}
}
