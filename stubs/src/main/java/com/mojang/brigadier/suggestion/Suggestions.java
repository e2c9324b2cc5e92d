// Stand-in for Mojang brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions for a line.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public record Suggestions(List<Suggestion> list) {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    public List<Suggestion> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }
}
