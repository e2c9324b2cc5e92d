// Stand-in for Minecraft's net.minecraft.util.Brightness: a block light and sky light pair (0..15 each).
package net.minecraft.util;

public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);

    public int pack() { return block << 4 | sky << 20; }

    public static Brightness unpack(int packed) { return new Brightness(packed >> 4 & 0xFFFF, packed >> 20 & 0xFFFF); }
}
