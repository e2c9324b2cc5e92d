// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, with which permissions.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final PermissionSet permissions;
    private final String textName;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, PermissionSet permissions,
                              String textName, boolean silent) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissions = permissions;
        this.textName = textName;
        this.silent = silent;
    }

    // The source of a command typed by that player, with the player's own permissions.
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.level().getServer(), player.level(), player, player.permissions(),
                player.getGameProfile().name(), false);
    }

    // The server console: no entity, every permission.
    public static CommandSourceStack forServer(MinecraftServer server) {
        return new CommandSourceStack(server, server.overworld(), null, PermissionSet.ALL_PERMISSIONS, "Server", false);
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Entity getEntity() { return entity; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw new CommandSyntaxException(Component.literal("An entity is required to run this command here"));
        return entity;
    }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException(Component.literal("A player is required to run this command here"));
    }

    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    public PermissionSet permissions() { return permissions; }

    public boolean hasPermission(Permission permission) { return permissions.hasPermission(permission); }

    public String getTextName() { return textName; }

    public Component getDisplayName() { return Component.literal(textName); }

    public CommandSourceStack withEntity(Entity newEntity) {
        return new CommandSourceStack(server, level, newEntity, permissions, textName, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, entity, permissions, textName, true);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(Component.literal("").append(message).withStyle(ChatFormatting.RED));
    }

    // Players get the message in chat; without a player it is printed to the console.
    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else System.out.println("[" + textName + "] " + message.getString());
    }
}
