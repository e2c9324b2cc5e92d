// Stand-in for Mojang brigadier's com.mojang.brigadier.suggestion.Suggestion: one completion and where it applies.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {}
