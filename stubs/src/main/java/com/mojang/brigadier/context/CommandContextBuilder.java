// Stand-in for Mojang brigadier's com.mojang.brigadier.context.CommandContextBuilder: collects a parse in progress.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final CommandNode<S> rootNode;
    private final S source;
    private final int start;
    private Command<S> command;
    private CommandContextBuilder<S> child;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.source = source;
        this.rootNode = rootNode;
        this.start = start;
    }

    public S getSource() { return source; }

    public CommandNode<S> getRootNode() { return rootNode; }

    public int getStart() { return start; }

    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }

    public Command<S> getCommand() { return command; }

    public CommandContextBuilder<S> getChild() { return child; }

    public CommandContextBuilder<S> getLastChild() {
        CommandContextBuilder<S> b = this;
        while (b.child != null) b = b.child;
        return b;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, int from, int to) {
        nodes.add(new ParsedCommandNode<>(node, from, to));
        command = node.getCommand();
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, start);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        copy.child = child;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode, List.copyOf(nodes),
                child == null ? null : child.build(input));
    }
}
