// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher and builder helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);

        public final boolean includeIntegrated;
        public final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<UUID, List<String>> sentCommands = new HashMap<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    // Stands for sending the command tree to the player's client: records the top-level commands the player may
    // use now (their requires checks are evaluated here, as when the real tree is sent).
    public void sendCommands(ServerPlayer player) {
        CommandSourceStack source = CommandSourceStack.forPlayer(player);
        List<String> usable = new ArrayList<>();
        for (CommandNode<CommandSourceStack> node : dispatcher.getRoot().getChildren()) {
            if (node.canUse(source)) usable.add(node.getName());
        }
        sentCommands.put(player.getUUID(), List.copyOf(usable));
    }

    public List<String> getSentCommands(ServerPlayer player) {
        return sentCommands.getOrDefault(player.getUUID(), List.of());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    // Runs a typed line ("/name args" or "name args"). Errors go back to the source as failure messages; returns
    // the command's result, or 0 when it failed.
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        return performCommand(source, command.startsWith("/") ? command.substring(1) : command);
    }

    public int performCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
