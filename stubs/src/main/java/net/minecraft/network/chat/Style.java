// Stand-in for Minecraft's net.minecraft.network.chat.Style: immutable colour and format flags of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Has only a colour and five flags, where Minecraft's Style also holds font, shadow colour, click
 * and hover events and insertion text.
 */
public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                    Boolean obfuscated) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }

    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated); }

    public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated); }

    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated); }

    public Style withStrikethrough(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated); }

    public Style withObfuscated(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }
}
