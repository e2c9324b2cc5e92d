/*
 * Saves the yellow content's progress for the whole server: a Progress record per player keyed by
 * UUID string, blueprint texts, share codes and the numbers of built regions. Progress is
 * immutable, so each mutator reads the current record through player(), builds a copy with one
 * field changed and stores it with put(), which calls setDirty so the change is saved. get()
 * returns the single instance, and CODEC with Progress.CODEC defines how it is saved.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class YellowState extends SavedData {
    private final Map<String, Progress> players;
    /**
     * Keys are "<uuid>/<name>", so every player's blueprints share one map and the prefix tells
     * owners apart.
     */
    private final Map<String, String> blueprints;
    /**
     * Maps a share code to the blueprint text as it was when the code was made; later edits to
     * that blueprint do not change it.
     */
    private final Map<String, String> shares;
    private final List<Integer> built;
    /**
     * Every field is optional on load and defaults to empty; built entries must be 0..3, the same
     * bound markBuilt enforces.
     */
    public static final Codec<YellowState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Progress.CODEC).optionalFieldOf("players", Map.of()).forGetter(s -> s.players),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("blueprints", Map.of()).forGetter(s -> s.blueprints),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("shares", Map.of()).forGetter(s -> s.shares),
            Codec.intRange(0, 3).listOf().optionalFieldOf("built", List.of()).forGetter(s -> s.built)
    ).apply(i, (p, b, s, built) -> new YellowState(p, b, s, built)));
    /**
     * Saved under undertale_powers:yellow_plus, with the no-argument constructor creating the
     * first instance.
     */
    private static final SavedDataType<YellowState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "yellow_plus"),
            YellowState::new, YellowState.CODEC, null
    );

    public YellowState() {
        this(Map.of(), Map.of(), Map.of(), List.of());
    }
    /**
     * Copies into mutable collections because the Map.of()/List.of() defaults cannot be modified,
     * and put, markBuilt and the blueprint methods change these in place.
     */
    private YellowState(Map<String, Progress> players, Map<String, String> blueprints,
                        Map<String, String> shares, List<Integer> built) {
        this.players = new HashMap<>(players);
        this.blueprints = new HashMap<>(blueprints);
        this.shares = new HashMap<>(shares);
        this.built = new ArrayList<>(built);
    }
    public static YellowState get(MinecraftServer server) {
        // computeIfAbsent returns the loaded instance, reads it from the world's data storage, or
        // creates an empty one through TYPE.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }
    public Progress player(UUID id) {
        return players.getOrDefault(id.toString(), Progress.EMPTY);
    }
    private void put(UUID id, Progress p) {
        players.put(id.toString(), p);
        setDirty();
    }
    public boolean built(int region) {
        return built.contains(region);
    }
    /**
     * Out-of-range regions and repeats are ignored, so each region appears at most once.
     */
    void markBuilt(int region) {
        if (region >= 0 && region < 4 && !built.contains(region)) {
            built.add(region);
            setDirty();
        }
    }

    /**
     * Returns the same list when value is already present, otherwise a new unmodifiable list with
     * value appended; e.g. [2,5] plus 7 gives [2,5,7], plus 5 gives [2,5].
     */
    static List<Integer> add(List<Integer> old, int value) {
        if (old.contains(value)) return old;
        ArrayList<Integer> n = new ArrayList<>(old);
        n.add(value);
        return List.copyOf(n);
    }

    void discover(UUID id, int e) {
        if (e < 0 || e >= 16) return;
        Progress p = player(id);
        put(id, new Progress(add(p.discovered, e), p.prepared, p.defeated, p.spared, p.counters,
                p.buildings, p.hunt, p.district, p.back));
    }
    void prepare(UUID id, int e) {
        // discover runs first so an in-range e is also marked discovered; player() is then re-read
        // so that change is not lost.
        discover(id, e);
        Progress p = player(id);
        put(id, new Progress(p.discovered, add(p.prepared, e), p.defeated, p.spared, p.counters, p.buildings,
                p.hunt, p.district, p.back));
    }
    void victory(UUID id, int e, boolean spare) {
        discover(id, e);
        Progress p = player(id);
        // A fight adds e to defeated and a spare adds it to spared; either way an active hunt on e
        // is cleared to -1.
        put(id, new Progress(p.discovered, p.prepared, spare ? p.defeated : add(p.defeated, e),
                spare ? add(p.spared, e) : p.spared, p.counters, p.buildings,
                p.hunt == e ? -1 : p.hunt, p.district, p.back));
        count(id, "wins", 1);
        count(id, spare ? "mercyWins" : "fightWins", 1);
    }
    void hunt(UUID id, int e) {
        // -1 clears the hunt, matching EMPTY and the codec default.
        if (e < -1 || e >= 16) return;
        Progress p = player(id);
        put(id, new Progress(p.discovered, p.prepared, p.defeated, p.spared, p.counters, p.buildings,
                e, p.district, p.back));
    }
    void travel(UUID id, int area, AdventureState.ReturnPoint back) {
        Progress p = player(id);
        put(id, new Progress(p.discovered, p.prepared, p.defeated, p.spared, p.counters, p.buildings,
                p.hunt, area, back));
    }
    void count(UUID id, String key, int n) {
        Progress p = player(id);
        HashMap<String, Integer> c = new HashMap<>(p.counters);
        // The long cast avoids int overflow before clamping to 0..1,000,000, e.g. 999,998 + 5
        // gives 1,000,000 and 3 - 10 gives 0.
        c.put(key, Math.clamp((long) p.count(key) + n, 0, 1_000_000));
        put(id, new Progress(p.discovered, p.prepared, p.defeated, p.spared, Map.copyOf(c), p.buildings,
                p.hunt, p.district, p.back));
    }
    void building(UUID id, String job, long at) {
        Progress p = player(id);
        HashMap<String, Long> b = new HashMap<>(p.buildings);
        b.put(job, at);
        put(id, new Progress(p.discovered, p.prepared, p.defeated, p.spared, p.counters,
                Map.copyOf(b), p.hunt, p.district, p.back));
    }
    List<String> blueprintNames(UUID id) {
        // Strips the owner prefix and sorts, e.g. keys id/tower and id/house give [house, tower].
        String prefix = id + "/";
        return blueprints.keySet().stream().filter(k -> k.startsWith(prefix)).map(k -> k.substring(prefix.length()))
                .sorted().toList();
    }
    String blueprint(UUID id, String name) {
        return blueprints.get(id + "/" + name);
    }
    boolean blueprint(UUID id, String name, String text) {
        // Refuses blank names, names over 32 characters and text over 36,000 characters; a new
        // name is also refused once the player has 16, but an existing name can still be
        // overwritten.
        if (name.isBlank() || name.length() > 32 || text.length() > 36_000 ||
                !blueprints.containsKey(id + "/" + name) && blueprintNames(id).size() >= 16) return false;
        blueprints.put(id + "/" + name, text);
        setDirty();
        return true;
    }
    boolean delete(UUID id, String name) {
        boolean changed = blueprints.remove(id + "/" + name) != null;
        if (changed) setDirty();
        return changed;
    }
    String share(UUID id, String name) {
        String text = blueprint(id, name);
        // Gives an empty string, not null, when the blueprint is missing or 2048 codes exist.
        if (text == null || shares.size() >= 2048) return "";
        String code;
        // Codes are "Y-" plus the first eight hex digits of a random UUID in upper case, drawn
        // again on a collision.
        do code = "Y-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        while (shares.containsKey(code));
        shares.put(code, text);
        setDirty();
        return code;
    }
    String shared(String code) {
        return shares.get(code);
    }

    /**
     * The codec keeps enemy lists and hunt in 0..15 (hunt may be -1), district in -1..3, and saves
     * back under the key "return".
     */
    public record Progress(List<Integer> discovered, List<Integer> prepared, List<Integer> defeated,
                           List<Integer> spared, Map<String, Integer> counters, Map<String, Long> buildings, int hunt, int district,
                           AdventureState.ReturnPoint back) {
        static final Progress EMPTY = new Progress(List.of(), List.of(), List.of(), List.of(), Map.of(), Map.of(), -1, -1, AdventureState.ReturnPoint.NONE);

    static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 15).listOf().optionalFieldOf("discovered", List.of()).forGetter(Progress::discovered),
                Codec.intRange(0, 15).listOf().optionalFieldOf("prepared", List.of()).forGetter(Progress::prepared),
                Codec.intRange(0, 15).listOf().optionalFieldOf("defeated", List.of()).forGetter(Progress::defeated),
                Codec.intRange(0, 15).listOf().optionalFieldOf("spared", List.of()).forGetter(Progress::spared),
                Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 1_000_000)).optionalFieldOf("counters", Map.of()).forGetter(Progress::counters),
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("buildings", Map.of()).forGetter(Progress::buildings),
                Codec.intRange(-1, 15).optionalFieldOf("hunt", -1).forGetter(Progress::hunt),
                Codec.intRange(-1, 3).optionalFieldOf("district", -1).forGetter(Progress::district),
                AdventureState.ReturnPoint.CODEC.optionalFieldOf("return", AdventureState.ReturnPoint.NONE).forGetter(Progress::back)
        ).apply(i, Progress::new));
        public boolean seen(int e) {
            return discovered.contains(e);
        }
        public boolean ready(int e) {
            return prepared.contains(e);
        }
        public boolean won(int e) {
            return defeated.contains(e) || spared.contains(e);
        }
        public int count(String key) {
            return counters.getOrDefault(key, 0);
        }
        public int victories() {
            // A set merges both lists, so an enemy both defeated and spared counts once.
            HashSet<Integer> all = new HashSet<>(defeated);
            all.addAll(spared);
            return all.size();
        }
    }
}
