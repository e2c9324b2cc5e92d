// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: default base values per attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

/**
 * Minecraft's version holds attribute instances with lookups and has no applyTo; here only base
 * values are kept.
 */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    // Sets the entity's base values to these defaults.
    public void applyTo(LivingEntity entity) {
        baseValues.forEach((attribute, value) -> entity.getAttribute(attribute).setBaseValue(value));
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            baseValues.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(baseValues); }
    }
}
