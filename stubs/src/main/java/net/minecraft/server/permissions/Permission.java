// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: a named check that needs an operator level.
package net.minecraft.server.permissions;

public record Permission(String name, int level) {
}
