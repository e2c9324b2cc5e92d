// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlotGroup: which slots an item modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup { ANY, MAINHAND, OFFHAND, HAND }
