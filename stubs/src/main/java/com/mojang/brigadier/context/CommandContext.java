// Stand-in for Mojang brigadier's com.mojang.brigadier.context.CommandContext: a parsed command with its source.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandContext<S> child;

    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command, CommandContext<S> child) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.child = child;
    }

    public S getSource() { return source; }

    public Command<S> getCommand() { return command; }

    public CommandContext<S> getLastChild() {
        CommandContext<S> c = this;
        while (c.child != null) c = c.child;
        return c;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = argument.getResult();
        Class<?> boxed = type.isPrimitive() ? boxed(type) : type;
        if (!boxed.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName()
                    + ", not " + type);
        }
        return (V) result;
    }

    /**
     * Byte, short and char are not mapped, so getArgument with short.class always throws here;
     * brigadier maps those to Short, Byte and Character too.
     */
    private static Class<?> boxed(Class<?> p) {
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == double.class) return Double.class;
        if (p == float.class) return Float.class;
        return p;
    }
}
