// Stand-in for Minecraft's net.minecraft.core.particles.ColorParticleOption: a particle tinted by an ARGB colour.
package net.minecraft.core.particles;

public record ColorParticleOption(ParticleType<ColorParticleOption> type, int argb) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        int argb = (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
        return new ColorParticleOption(type, argb);
    }
}
