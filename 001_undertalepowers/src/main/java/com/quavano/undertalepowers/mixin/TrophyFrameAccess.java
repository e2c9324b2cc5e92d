/*
 * Mixin accessor that lets code read and set an ItemFrame's private fixed field by casting the
 * frame to this interface.
 */
package com.quavano.undertalepowers.mixin;

import net.minecraft.world.entity.decoration.ItemFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemFrame.class)
public interface TrophyFrameAccess {
    @Accessor("fixed")
    void undertalePowers$setFixed(boolean fixed);

    @Accessor("fixed")
    boolean undertalePowers$isFixed();
}
