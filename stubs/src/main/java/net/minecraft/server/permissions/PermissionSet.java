// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: what a command source may do.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = forLevel(0);
    PermissionSet ALL_PERMISSIONS = forLevel(4);

    boolean hasPermission(Permission permission);

    // Grants every permission whose level is at most the given operator level.
    static PermissionSet forLevel(int level) {
        return permission -> level >= permission.level();
    }
}
