// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: the permission the mod's commands ask for.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_MODERATOR = new Permission("commands.moderator", 1);

    private Permissions() {}
}
