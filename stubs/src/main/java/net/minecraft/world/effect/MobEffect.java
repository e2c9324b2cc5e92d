// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a named effect kind with a category.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() { return descriptionId; }
}
