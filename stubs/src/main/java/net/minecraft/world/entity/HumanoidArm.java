// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: plain state, only the members the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
