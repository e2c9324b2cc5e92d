// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerPotBlock: an (empty) flower pot.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(Traits traits) { super(traits); }
}
