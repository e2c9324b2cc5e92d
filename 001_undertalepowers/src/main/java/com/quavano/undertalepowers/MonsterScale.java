/*
 * Gives a player the body size, reach and max health of the role stored for them in RoleState,
 * through attribute modifiers. desired maps the role to a size factor. refresh applies that factor
 * as a transient multiplier on scale and interaction range, and falls back to 1 when the larger
 * body would hit blocks or unloaded space. health adds a permanent flat max-health bonus. Both
 * compare against the modifier already present, so repeated calls change nothing when the role is
 * unchanged.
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
     * Lookups run in order (catalog form, FanKit, CompanionKit, DeltaruneKit, then fixed role
     * numbers), so the first source that knows the role wins; role 65 with a fan phase above 0 is
     * scaled a further 1.35×.
     */
    public static float desired(ServerPlayer p) {
        int role = RoleState.get(p.level().getServer()).role(p.getUUID());
        if (YellowCatalog.valid(role)) return YellowCatalog.form(role).scale()
                * (role == 65 && RoleState.get(p.level().getServer()).fanPhase(p.getUUID()) > 0 ? 1.35f : 1);
        if (FanKit.of(role) != null) return FanKit.of(role).scale;
        if (CompanionKit.of(role) != null) return CompanionKit.of(role).scale;
        if (DeltaruneKit.of(role) != null) return DeltaruneKit.of(role).scale;
        return role == 12 ? 6 : role == 11 && AsrielForms.second(p) ? 2 : role == 3 || role == 4 ? 1.4f :
                role == 5 && UndyneForms.undying(p) ? 1.25f : role == 20 ? .65f : role == 16 ? .8f : role == 19 ? 1.25f : role == 21 ? 1.5f : role == 24 ? 1.3f : 1;
    }

    /**
     * Transient modifiers are not saved with the player, so the scale has to be reapplied by
     * calling this again.
     */
    public static void refresh(ServerPlayer p) {
        AttributeInstance a = p.getAttribute(Attributes.SCALE);
        if (a == null) return;
        double factor = p.isSpectator() ? 1 : desired(p);
        AttributeModifier old = a.getModifier(SCALE);
        // Divides out this class's own multiplier to recover the scale set by other sources: a
        // value of 2.6 with an own amount of .3 gives external 2.0.
        double external = a.getValue() / (old == null ? 1 : 1 + old.amount());
        if (factor > 1) {
            // Only grow when the enlarged box is loaded and free of blocks
            double actual = p.getScale();
            // Current box divided by current scale gives the unscaled size, which is then
            // multiplied by the target scale; a 0.6-wide box at scale 1 with external 1 and factor
            // 1.4 becomes 0.84 wide.
            double w = p.getBbWidth() / actual * external * factor, h = p.getBbHeight() / actual * external * factor;
            // The box starts .01 above the feet so the block being stood on does not count as a
            // collision.
            AABB body = new AABB(p.getX() - w / 2, p.getY() + .01D, p.getZ() - w / 2,
                    p.getX() + w / 2, p.getY() + h, p.getZ() + w / 2);
            if (!AttackGeometry.loaded(p.level(), body) || !p.level().noBlockCollision(p, body)) factor = 1;
        }
        double before = a.getValue();
        set(a, SCALE, factor);
        // Dimensions are recomputed only when the scale value actually moved, not on every call.
        if (Math.abs(before - a.getValue()) > 1.0E-6) p.refreshDimensions();
        set(p.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), REACH, factor);
    }

    public static void health(ServerPlayer p) {
        AttributeInstance a = p.getAttribute(Attributes.MAX_HEALTH);
        if (a == null) return;
        int role = RoleState.get(p.level().getServer()).role(p.getUUID());
        DeltaruneKit delta = DeltaruneKit.of(role);
        // The role's health minus the base 20 gives the flat bonus: a form with 40 health adds 20,
        // role 65 in a fan phase adds 16 more, and role 12 adds 120.
        int bonus = YellowCatalog.valid(role) ? YellowCatalog.form(role).health() - 20
                + (role == 65 && RoleState.get(p.level().getServer()).fanPhase(p.getUUID()) > 0 ? 16 : 0) :
                FanKit.of(role) != null ? FanKit.of(role).playerHealth(RoleState.get(p.level().getServer()).fanPhase(p.getUUID())) - 20 : CompanionKit.of(role) != null ? CompanionKit.of(role).health - 20 : role == 12 ? 120 : delta == null ? 0 : delta.health() - 20;
        AttributeModifier old = a.getModifier(HEALTH);
        if (bonus == 0) a.removeModifier(HEALTH);
        else if (old == null || old.amount() != bonus) {
            a.removeModifier(HEALTH);
            a.addPermanentModifier(new AttributeModifier(HEALTH, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void set(AttributeInstance a, Identifier id, double factor) {
        if (a == null) return;
        AttributeModifier old = a.getModifier(id);
        // ADD_MULTIPLIED_TOTAL with amount factor − 1 multiplies the total by factor (1.4 gives
        // .4); an equal amount already present is left as is, and a factor of 1 leaves no
        // modifier.
        if (old != null && Math.abs(old.amount() - (factor - 1)) < 1.0E-6) return;
        if (old != null) a.removeModifier(id);
        if (factor != 1) a.addTransientModifier(new AttributeModifier(id, factor - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
