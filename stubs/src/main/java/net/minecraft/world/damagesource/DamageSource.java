// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: damage type key plus direct and causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    /**
     * Holds only the key, unlike Minecraft's, which holds a registry Holder and a source position.
     */
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) { return type == key; }

    public boolean is(TagKey<DamageType> tag) { return DamageTypeTags.contains(tag, type); }

    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }
}
