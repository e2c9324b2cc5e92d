// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: the codec of text components.
// A component is a plain string when it has no style and no siblings, else a map {text, style fields, extra}.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.ChatFormatting;

public final class ComponentSerialization {
    /**
     * Writes every colour as #RRGGBB, where Minecraft writes a legacy colour by name, such as red;
     * hex input is masked to 24 bits, so #1000000 reads as black, while Minecraft rejects values
     * above 0xFFFFFF.
     */
    public static final Codec<TextColor> COLOR_CODEC = Codec.STRING.comapFlatMap(ComponentSerialization::parseColor,
            c -> String.format(Locale.ROOT, "#%06X", c.value()));

    public static final MapCodec<Style> STYLE_MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            COLOR_CODEC.optionalFieldOf("color").forGetter(s -> Optional.ofNullable(s.color())),
            Codec.BOOL.optionalFieldOf("bold").forGetter(s -> Optional.ofNullable(s.bold())),
            Codec.BOOL.optionalFieldOf("italic").forGetter(s -> Optional.ofNullable(s.italic())),
            Codec.BOOL.optionalFieldOf("underlined").forGetter(s -> Optional.ofNullable(s.underlined())),
            Codec.BOOL.optionalFieldOf("strikethrough").forGetter(s -> Optional.ofNullable(s.strikethrough())),
            Codec.BOOL.optionalFieldOf("obfuscated").forGetter(s -> Optional.ofNullable(s.obfuscated()))
    ).apply(i, (color, bold, italic, underlined, strikethrough, obfuscated) -> new Style(color.orElse(null),
            bold.orElse(null), italic.orElse(null), underlined.orElse(null), strikethrough.orElse(null), obfuscated.orElse(null))));

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component c) {
            if (c.getStyle().isEmpty() && c.getSiblings().isEmpty()) return DataResult.success(ops.createString(c.getContents()));
            Map<String, T> map = new LinkedHashMap<>();
            map.put("text", ops.createString(c.getContents()));
            DataResult<Map<String, T>> style = STYLE_MAP_CODEC.encode(c.getStyle(), ops, map);
            if (style.isError()) return style.map(m -> ops.empty());
            if (!c.getSiblings().isEmpty()) {
                DataResult<T> extra = this.listOf().encodeStart(ops, c.getSiblings());
                if (extra.isError()) return extra;
                map.put("extra", extra.getOrThrow());
            }
            return DataResult.success(ops.createMap(map));
        }

        // Accepts a string or a map; Minecraft's codec also parses a list, taking its first
        // element as the component and appending the rest as siblings, which fails here.
        @Override public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            if (plain.isSuccess()) return plain.map(Component::literal);
            return ops.getMap(input).flatMap(map -> {
                T text = map.get("text");
                DataResult<String> contents = text == null ? DataResult.success("") : ops.getStringValue(text);
                return contents.flatMap(s -> STYLE_MAP_CODEC.decode(ops, map).flatMap(style -> {
                    MutableComponent c = Component.literal(s).setStyle(style);
                    T extra = map.get("extra");
                    if (extra == null) return DataResult.success(c);
                    return this.listOf().parse(ops, extra).map(list -> {
                        list.forEach(c::append);
                        return (Component) c;
                    });
                }));
            });
        }
    };

    private ComponentSerialization() {}

    private static DataResult<TextColor> parseColor(String s) {
        if (s.startsWith("#")) {
            try {
                return DataResult.success(TextColor.fromRgb(Integer.parseInt(s.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + s);
            }
        }
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor() && f.getName().equals(s)) return DataResult.success(TextColor.fromLegacyFormat(f));
        }
        return DataResult.error(() -> "Invalid color name: " + s);
    }

}
