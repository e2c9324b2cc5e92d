// Stand-in for Mojang brigadier's com.mojang.brigadier.ImmutableStringReader: read-only view of a reader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
