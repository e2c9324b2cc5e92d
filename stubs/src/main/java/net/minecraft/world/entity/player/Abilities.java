// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: the player's ability flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
}
