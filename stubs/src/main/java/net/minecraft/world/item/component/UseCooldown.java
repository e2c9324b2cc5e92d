// Stand-in for Minecraft's net.minecraft.world.item.component.UseCooldown: seconds of cooldown after use, with an optional group.
package net.minecraft.world.item.component;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

public record UseCooldown(float seconds, Optional<Identifier> cooldownGroup) {
    /**
     * Any float passes as seconds here, while the game's codec requires a positive value.
     */
    public static final Codec<UseCooldown> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("seconds").forGetter(UseCooldown::seconds),
            Identifier.CODEC.optionalFieldOf("cooldown_group").forGetter(UseCooldown::cooldownGroup)
    ).apply(i, UseCooldown::new));

    public UseCooldown(float seconds) {
        this(seconds, Optional.empty());
    }

    public int ticks() {
        return (int) (seconds * 20.0F);
    }
}
