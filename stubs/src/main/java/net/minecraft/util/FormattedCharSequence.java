// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one styled run of display text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("", Style.EMPTY);

    /**
     * Minecraft's version has no text or style getters and instead passes each character to a sink
     * through accept.
     */
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }
            @Override public Style style() { return style; }
            @Override public String toString() { return text; }
        };
    }
}
