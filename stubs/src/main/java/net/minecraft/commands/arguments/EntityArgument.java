// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: a player argument (name or @s/@p/@a/@r).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() { return new EntityArgument(true); }

    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException(net.minecraft.network.chat.Component.literal("No player was found"));
        return players;
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int max = single ? 1 : Integer.MAX_VALUE;
        // Only @s, @p, @a and @r are read, with no bracketed options; the game also accepts forms
        // such as @a[distance=..5].
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw CommandSyntaxException.create("Missing selector type", reader);
            char kind = reader.read();
            if (kind != 's' && kind != 'p' && kind != 'a' && kind != 'r') {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Unknown selector type '@" + kind + "'", reader);
            }
            if (single && kind == 'a') {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Only one player is allowed, but the provided selector allows more than one", reader);
            }
            return new EntitySelector(null, kind, kind == 'a' ? max : 1);
        }
        String name = reader.readUnquotedString();
        // A UUID, which the game accepts here, is longer than 16 characters and so is rejected.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Invalid name or UUID", reader);
        }
        return new EntitySelector(name, ' ', 1);
    }
}
