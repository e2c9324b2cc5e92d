package com.quavano.undertalepowers.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code detectEquipmentUpdates} so the knife's attribute changes are applied right after its tick. */
@Mixin(LivingEntity.class)
public interface CharaEquipmentAccess {
    /**
     * The string must match the LivingEntity method name exactly, or the invoker fails when the
     * mixin is applied.
     */
    @Invoker("detectEquipmentUpdates")
    void undertalePowers$refreshEquipment();
}
