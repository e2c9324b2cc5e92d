// Stand-in for Minecraft's net.minecraft.core.particles.ColorParticleOption: a particle tinted by an ARGB colour.
package net.minecraft.core.particles;

public record ColorParticleOption(ParticleType<ColorParticleOption> type, int argb) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        int argb = (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
        return new ColorParticleOption(type, argb);
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return create(type, 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255));
    }

    public float getRed() { return (argb >> 16 & 0xFF) / 255.0F; }

    public float getGreen() { return (argb >> 8 & 0xFF) / 255.0F; }

    public float getBlue() { return (argb & 0xFF) / 255.0F; }

    public float getAlpha() { return (argb >>> 24) / 255.0F; }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
