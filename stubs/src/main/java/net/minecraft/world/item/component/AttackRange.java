// Stand-in for Minecraft's net.minecraft.world.item.component.AttackRange: melee reach limits of a weapon.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record AttackRange(float minReach, float maxReach, float minCreativeReach, float maxCreativeReach,
        float hitboxMargin, float mobFactor) {
    /**
     * All fields are required and unbounded here, while the game's codec gives them defaults and
     * range limits.
     */
    public static final Codec<AttackRange> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("min_reach").forGetter(AttackRange::minReach),
            Codec.FLOAT.fieldOf("max_reach").forGetter(AttackRange::maxReach),
            Codec.FLOAT.fieldOf("min_creative_reach").forGetter(AttackRange::minCreativeReach),
            Codec.FLOAT.fieldOf("max_creative_reach").forGetter(AttackRange::maxCreativeReach),
            Codec.FLOAT.fieldOf("hitbox_margin").forGetter(AttackRange::hitboxMargin),
            Codec.FLOAT.fieldOf("mob_factor").forGetter(AttackRange::mobFactor)
    ).apply(i, AttackRange::new));
}
