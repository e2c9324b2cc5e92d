// Stand-in for Mojang brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions for a line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<Suggestion> list) {}
