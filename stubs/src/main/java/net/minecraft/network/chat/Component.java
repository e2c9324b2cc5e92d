// Stand-in for Minecraft's net.minecraft.network.chat.Component: styled plain text with siblings.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import java.util.List;

public interface Component extends com.mojang.brigadier.Message {
    Codec<Component> CODEC = Codec.lazyInitialized(() -> ComponentSerialization.CODEC);

    /**
     * Gives the literal text as a String in this stub, where Minecraft returns a ComponentContents
     * object.
     */
    String getContents();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getContents());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }
}
