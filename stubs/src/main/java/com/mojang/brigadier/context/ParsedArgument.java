// Stand-in for Mojang brigadier's com.mojang.brigadier.context.ParsedArgument: an argument value and where it was read.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(int start, int end, T result) {
    public T getResult() { return result; }
}
