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

/**
 * Carries no position, rotation or output source. Minecraft's stack has all three and routes its
 * messages through that source.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final PermissionSet permissions;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, PermissionSet permissions,
                              String textName) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissions = permissions;
        this.textName = textName;
    }

    // The source of a command typed by that player, with the player's own permissions.
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.level().getServer(), player.level(), player, player.permissions(),
                player.getGameProfile().name());
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException(Component.literal("A player is required to run this command here"));
    }

    public PermissionSet permissions() { return permissions; }

    public boolean hasPermission(Permission permission) { return permissions.hasPermission(permission); }

    /**
     * broadcastToAdmins is ignored and the supplier is always called. Minecraft calls it only when
     * the source accepts success output, and with broadcastToAdmins it also informs operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.literal("").append(message).withStyle(ChatFormatting.RED));
    }

    // Players get the message in chat; without a player it is printed to the console.
    public void sendSystemMessage(Component message) {
        // Without a player the text goes to standard output. Minecraft sends it to the source's
        // own output, such as the server console.
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else System.out.println("[" + textName + "] " + message.getString());
    }
}
