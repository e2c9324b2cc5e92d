// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock: a small plant without collision.
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
    public FlowerBlock(Traits traits) { super(traits); }
}
