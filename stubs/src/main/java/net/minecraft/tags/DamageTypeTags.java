// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: damage type tags with their members.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_FIRE = TagKey.create(DamageTypes.REGISTRY, Identifier.withDefaultNamespace("is_fire"));

    /**
     * Membership is fixed here; Minecraft loads tags from data, and its is_fire holds more types.
     */
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> MEMBERS =
            Map.of(IS_FIRE, Set.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE));

    private DamageTypeTags() {}

    public static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        return MEMBERS.getOrDefault(tag, Set.of()).contains(type);
    }
}
