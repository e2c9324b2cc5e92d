// Stand-in for Mojang brigadier's com.mojang.brigadier.context.ParsedCommandNode: a matched node and its text range.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {}
