// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher and builder helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    // Minecraft's own /give (operator): give <targets> <item id> [count], as a player would get an item any other way.
    public Commands() {
        ArgumentType<String> id = reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            return reader.getString().substring(start, reader.getCursor());
        };
        // The count is any int that readInt accepts, with no lower bound, unlike the game's /give,
        // whose count must be at least 1.
        dispatcher.register(literal("give").requires(s -> s.hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_MODERATOR))
                .then(argument("targets", net.minecraft.commands.arguments.EntityArgument.players()).then(argument("item", id)
                        .executes(c -> give(c, 1))
                        .then(argument("count", (ArgumentType<Integer>) com.mojang.brigadier.StringReader::readInt)
                                .executes(c -> give(c, c.getArgument("count", Integer.class)))))));
        // Minecraft's own /fill x1 y1 z1 x2 y2 z2 <block> (operator), so a player can stand on and cast at ground.
        com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> fill = argument("block", id).executes(Commands::fill);
        for (String n : new String[]{"z2", "y2", "x2", "z1", "y1", "x1"})
            fill = argument(n, (ArgumentType<Integer>) com.mojang.brigadier.StringReader::readInt).then(fill);
        dispatcher.register(literal("fill").requires(s -> s.hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_MODERATOR)).then(fill));
    }

    private static int fill(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = c.getArgument("block", String.class);
        net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(
                net.minecraft.resources.Identifier.parse(name.contains(":") ? name : "minecraft:" + name));
        if (block == null) throw new CommandSyntaxException(Component.literal("Unknown block '" + name + "'"));
        int n = 0;
        // No block-count limit is checked, unlike the game's /fill, which fails when the box holds
        // more blocks than its modification limit.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(
                new net.minecraft.core.BlockPos(c.getArgument("x1", Integer.class), c.getArgument("y1", Integer.class), c.getArgument("z1", Integer.class)),
                new net.minecraft.core.BlockPos(c.getArgument("x2", Integer.class), c.getArgument("y2", Integer.class), c.getArgument("z2", Integer.class))))
            if (c.getSource().getLevel().setBlock(pos, block.defaultBlockState(), 3)) n++;
        int filled = n;
        c.getSource().sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
        return filled;
    }

    private static int give(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        String name = c.getArgument("item", String.class);
        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                net.minecraft.resources.Identifier.parse(name.contains(":") ? name : "minecraft:" + name));
        if (item == null) throw new CommandSyntaxException(Component.literal("Unknown item '" + name + "'"));
        var targets = net.minecraft.commands.arguments.EntityArgument.getPlayers(c, "targets");
        // Each target gets one stack of the full count, whatever the item's stack size, and
        // nothing is dropped when the inventory refuses it, unlike the game's /give, which splits
        // counts into stacks and drops what does not fit.
        for (ServerPlayer p : targets) p.getInventory().add(new net.minecraft.world.item.ItemStack(item, count));
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + targets.size() + " player(s)"), true);
        return targets.size();
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    // Stands for sending the command tree to the player's client; there is no client to send it to.
    public void sendCommands(ServerPlayer player) {}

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
