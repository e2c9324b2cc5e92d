// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelType: the two player arm models.
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
