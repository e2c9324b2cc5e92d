// Stand-in for Fabric API's FabricDefaultAttributeRegistry: keeps the default attributes given per entity type.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier.Builder> DEFAULTS = new LinkedHashMap<>();

    private FabricDefaultAttributeRegistry() {}

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        if (DEFAULTS.putIfAbsent(type, builder) != null) throw new IllegalArgumentException("default attributes already registered for " + type);
    }

    // What the host applies to a new entity of that type (null when none was registered).
    public static AttributeSupplier.Builder get(EntityType<?> type) {
        return DEFAULTS.get(type);
    }
}
