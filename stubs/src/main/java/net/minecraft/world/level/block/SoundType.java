// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the sounds a block makes.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType STONE = new SoundType(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.stone.break")));
    public static final SoundType GLASS = new SoundType(SoundEvents.GLASS_BREAK);
    public static final SoundType SNOW = new SoundType(SoundEvents.SNOW_BREAK);

    /**
     * Keeps only the break sound; Minecraft's adds volume, pitch and other sounds.
     */
    private final SoundEvent breakSound;

    public SoundType(SoundEvent breakSound) { this.breakSound = breakSound; }

    public SoundEvent getBreakSound() { return breakSound; }
}
