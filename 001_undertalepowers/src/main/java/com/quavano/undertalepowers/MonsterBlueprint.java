/*
 * A boss description that can be authored by a player, with one Codec used both to write it as
 * JSON and to read it back. parse caps the text length, decodes it and then rejects anything
 * valid() refuses, while json is the reverse step. starter builds a default with three identical
 * starter phases and three dialogue lines.
 */
package com.quavano.undertalepowers;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

public record MonsterBlueprint(String name, String id, int body, float size, int hp, String intro,
                               List<String> dialogues, List<BattleDesign> phases, int reward) {
    public static final Codec<MonsterBlueprint> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(MonsterBlueprint::name),
            Codec.STRING.fieldOf("id").forGetter(MonsterBlueprint::id),
            Codec.INT.fieldOf("body").forGetter(MonsterBlueprint::body),
            Codec.FLOAT.fieldOf("size").forGetter(MonsterBlueprint::size),
            Codec.INT.fieldOf("hp").forGetter(MonsterBlueprint::hp),
            Codec.STRING.fieldOf("intro").forGetter(MonsterBlueprint::intro),
            Codec.STRING.listOf().fieldOf("dialogues").forGetter(MonsterBlueprint::dialogues),
            BattleDesign.CODEC.listOf().fieldOf("phases").forGetter(MonsterBlueprint::phases),
            Codec.INT.fieldOf("reward").forGetter(MonsterBlueprint::reward)
    ).apply(i, MonsterBlueprint::new));
    /**
     * List.copyOf stores unmodifiable snapshots and throws on a null list or null element, so
     * decoded data containing nulls fails here.
     */
    public MonsterBlueprint {
        dialogues = List.copyOf(dialogues);
        phases = List.copyOf(phases);
    }

    /**
     * Bounds: name is 1–32 letters, digits, spaces, underscores or hyphens; id is 36
     * lowercase-hex-or-hyphen characters, the shape UUID.toString() gives; size is finite in
     * 0.5–4; hp is 80–1024; exactly 3 dialogues of at most 160 characters; exactly 3 phases, each
     * valid; reward is 0 or 1.
     */
    public boolean valid() {
        return name != null && BattleDesign.starter().name() != null && name.matches("[\\p{L}\\p{N} _-]{1,32}")
                && id != null && id.matches("[a-f0-9-]{36}") && YellowCatalog.valid(body)
                && Float.isFinite(size) && size >= .5f && size <= 4 && hp >= 80 && hp <= 1024
                && intro.length() <= 120 && dialogues.size() == 3
                && dialogues.stream().allMatch(s -> s.length() <= 160)
                && phases.size() == 3 && phases.stream().allMatch(BattleDesign::valid)
                && reward >= 0 && reward <= 1;
    }

    public static MonsterBlueprint starter() {
        return new MonsterBlueprint("My Monster", UUID.randomUUID().toString(), 52, 1.3f, 320,
                "A new challenger enters.",
                List.of("Observe the warning.", "The stance changes.", "One last pattern."),
                List.of(BattleDesign.starter(), BattleDesign.starter(), BattleDesign.starter()), 0);
    }

    public static String json(MonsterBlueprint b) {
        // getOrThrow throws if encoding fails; JsonOps produces a JsonElement, which is then
        // printed as compact JSON text.
        return ((JsonElement) CODEC.encodeStart(JsonOps.INSTANCE, b).getOrThrow()).toString();
    }

    public static MonsterBlueprint parse(String text) {
        // The length cap of 36,000 characters is checked before any JSON parsing is done.
        if (text == null || text.length() > 36_000) throw new IllegalArgumentException("Boss blueprint exceeds36KB");
        // Malformed JSON throws from JsonParser, and missing or mistyped fields throw from
        // getOrThrow, before valid() is reached.
        MonsterBlueprint b = CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(text)).getOrThrow();
        if (!b.valid()) throw new IllegalArgumentException("Invalid or unbounded boss blueprint");
        return b;
    }
}
