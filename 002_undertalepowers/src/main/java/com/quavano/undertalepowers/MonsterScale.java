/*
 * Sets a player's body scale, interaction reach and extra max health from their role. Each
 * attribute modifier uses a fixed id, so applying it again replaces the old modifier instead of
 * stacking. `refresh` computes the scale factor and cancels growth when the enlarged box would
 * overlap blocks or reach an unloaded area, then applies the same factor to entity interaction
 * range. `health` gives a flat bonus that is computed separately from the scale.
 */
package com.quavano.undertalepowers;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

public final class MonsterScale {
    private static final Identifier SCALE = Identifier.fromNamespaceAndPath("undertale_powers", "monster_scale");
    private static final Identifier REACH = Identifier.fromNamespaceAndPath("undertale_powers", "monster_reach");
    private static final Identifier HEALTH = Identifier.fromNamespaceAndPath("undertale_powers", "omega_health");

    private MonsterScale() {}

    /**
     * A Deltarune kit's scale wins. Otherwise the first matching role in the chain decides, and a
     * player with any other role keeps 1. Role 11 grows only in Asriel's second form, and role 5
     * only while Undyne's undying form is active.
     */
    public static float desired(ServerPlayer p) {
        int role = RoleState.get(p.level().getServer()).role(p.getUUID());
        var delta = DeltaruneKit.of(role);
        return delta != null ? delta.scale
                : role == 12 ? 6f
                : role == 11 && AsrielForms.second(p) ? 2f
                : (role == 3 || role == 4) ? 1.4f
                : role == 5 && UndyneForms.undying(p) ? 1.25f
                : role == 20 ? 0.65f
                : role == 16 ? 0.8f
                : role == 19 ? 1.25f
                : role == 21 ? 1.5f
                : role == 24 ? 1.3f
                : 1f;
    }

    public static void refresh(ServerPlayer p) {
        AttributeInstance attribute = p.getAttribute(Attributes.SCALE);
        if (attribute == null) return;
        // Spectators are always forced to 1, which removes both modifiers.
        double factor = p.isSpectator() ? 1 : desired(p);
        AttributeModifier old = attribute.getModifier(SCALE);
        // Scale contributed by other sources than this modifier.
        double external = attribute.getValue() / (old == null ? 1 : 1 + old.amount());
        if (factor > 1) {
            double actual = p.getScale();
            // Dividing the current box by the current scale gives the unscaled size, which is then
            // scaled by the new total. For example, width 0.6 at scale 1, with external 1 and
            // factor 1.4, becomes 0.84.
            double width = p.getBbWidth() / actual * external * factor;
            double height = p.getBbHeight() / actual * external * factor;
            // The box starts 0.01 above the feet, so the block being stood on does not count as a
            // collision.
            AABB box = new AABB(p.getX() - width / 2, p.getY() + 0.01, p.getZ() - width / 2,
                    p.getX() + width / 2, p.getY() + height, p.getZ() + width / 2);
            // Growth is all or nothing: a blocked or unloaded box falls back to factor 1 rather
            // than to a partial size.
            if (!AttackGeometry.loaded(p.level(), box) || !p.level().noBlockCollision(p, box)) factor = 1;
        }
        double before = attribute.getValue();
        set(attribute, SCALE, factor);
        // Dimensions are recomputed only after a real change of more than 1e-6.
        if (Math.abs(before - attribute.getValue()) > 1e-6) p.refreshDimensions();
        set(p.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), REACH, factor);
    }

    public static void health(ServerPlayer p) {
        AttributeInstance attr = p.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return;
        int role = RoleState.get(p.level().getServer()).role(p.getUUID());
        var delta = DeltaruneKit.of(role);
        // Role 12 gets +120. A kit role gets its kit health minus 20, so a kit with 40 health
        // gives +20 and a kit with 20 health gives nothing. Every other role gets 0.
        int bonus = role == 12 ? 120 : delta == null ? 0 : delta.health() - 20;
        AttributeModifier previous = attr.getModifier(HEALTH);
        if (bonus == 0) attr.removeModifier(HEALTH);
        else if (previous == null || previous.amount() != bonus) {
            attr.removeModifier(HEALTH);
            attr.addPermanentModifier(new AttributeModifier(
                    HEALTH, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void set(AttributeInstance attribute, Identifier id, double factor) {
        if (attribute == null) return;
        AttributeModifier old = attribute.getModifier(id);
        // This returns early when the existing amount already matches the factor within 1e-6.
        if (old != null && Math.abs(old.amount() - (factor - 1)) < 1e-6) return;
        if (old != null) attribute.removeModifier(id);
        // A factor of 1 leaves no modifier at all. Otherwise the amount is factor minus 1, so 1.4
        // is stored as +0.4 and 0.65 as -0.35.
        if (factor != 1) attribute.addTransientModifier(new AttributeModifier(id, factor - 1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
