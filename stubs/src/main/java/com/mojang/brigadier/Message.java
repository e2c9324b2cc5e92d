// Stand-in for Mojang brigadier's com.mojang.brigadier.Message: text of a command message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
