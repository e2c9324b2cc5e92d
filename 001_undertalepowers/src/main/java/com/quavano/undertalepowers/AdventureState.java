/*
 * Stores each player's campaign progress as an immutable Progress record in a map keyed by UUID
 * string, persisted through the saved-data codec. Each mutator reads the current record (or
 * EMPTY), builds a replacement with the changed fields, stores it and marks the data dirty.
 * Essence and mastery are capped at 1,000,000, and fragments and costumes are bit masks. The add
 * helper keeps id lists sorted and free of duplicates. lockReason combines region order, per-role
 * prerequisites, puzzles and fragments into a message explaining why an encounter is closed, or an
 * empty string when nothing blocks it.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persisted per-player campaign progress: unlocks, routes and rewards. */
final class AdventureState extends SavedData {
    /**
     * Location to send a player back to. NONE, with an empty dimension, is the default when none
     * is stored.
     */
    record ReturnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
        static final ReturnPoint NONE = new ReturnPoint("", 0, 0, 0, 0, 0);
        static final Codec<ReturnPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(ReturnPoint::dimension),
                Codec.DOUBLE.fieldOf("x").forGetter(ReturnPoint::x),
                Codec.DOUBLE.fieldOf("y").forGetter(ReturnPoint::y),
                Codec.DOUBLE.fieldOf("z").forGetter(ReturnPoint::z),
                Codec.FLOAT.fieldOf("yaw").forGetter(ReturnPoint::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(ReturnPoint::pitch)).apply(i, ReturnPoint::new));
    }

    record Progress(List<Integer> unlocked, List<Integer> defeated, List<Integer> spared,
                    List<Integer> puzzles, List<Integer> trained, int essence, int fragments,
                    int checkpoint, int mastery, int costumes, int style, ReturnPoint returnTo) {
        /**
         * Starting record. costumes is 1, so bit 0 (style 0) is owned from the start and matches
         * the initial style 0.
         */
        static final Progress EMPTY = new Progress(List.of(), List.of(), List.of(), List.of(), List.of(),
                0, 0, 0, 0, 1, 0, ReturnPoint.NONE);
        /**
         * Every key is optional, so a save missing a key decodes to its default. The ranges bound
         * decoded values: role ids 1–71, regions 0–11, fragments a six-bit mask up to 63, and
         * costumes bits 0–3 up to 15.
         */
        static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 71).listOf().optionalFieldOf("unlocked", List.of()).forGetter(Progress::unlocked),
                Codec.intRange(1, 71).listOf().optionalFieldOf("defeated", List.of()).forGetter(Progress::defeated),
                Codec.intRange(1, 71).listOf().optionalFieldOf("spared", List.of()).forGetter(Progress::spared),
                Codec.intRange(0, 11).listOf().optionalFieldOf("puzzles", List.of()).forGetter(Progress::puzzles),
                Codec.intRange(1, 71).listOf().optionalFieldOf("trained", List.of()).forGetter(Progress::trained),
                Codec.intRange(0, 1_000_000).optionalFieldOf("essence", 0).forGetter(Progress::essence),
                Codec.intRange(0, 63).optionalFieldOf("fragments", 0).forGetter(Progress::fragments),
                Codec.intRange(0, 11).optionalFieldOf("checkpoint", 0).forGetter(Progress::checkpoint),
                Codec.intRange(0, 1_000_000).optionalFieldOf("mastery", 0).forGetter(Progress::mastery),
                Codec.intRange(1, 15).optionalFieldOf("costumes", 1).forGetter(Progress::costumes),
                Codec.intRange(0, 3).optionalFieldOf("style", 0).forGetter(Progress::style),
                ReturnPoint.CODEC.optionalFieldOf("return", ReturnPoint.NONE).forGetter(Progress::returnTo)
        ).apply(i, Progress::new));
        /**
         * A role counts as completed whether it was defeated or spared.
         */
        boolean completed(int role) { return defeated.contains(role) || spared.contains(role); }
        /**
         * Regions 0 and 6 start their chains and are always open; any later
         * region needs every earlier main boss in the same chain completed.
         */
        boolean regionOpen(int region) {
            if (region < 0 || region >= 12) return false;
            if (region == 0 || region == 6) return true;
            // Regions 6–11 check from 6 and regions 1–5 from 0. For example, region 8 needs the
            // main bosses of regions 6 and 7 completed.
            for (int i = region >= 6 ? 6 : 0; i < region; i++) {
                if (!completed(AdventureCatalog.REGIONS[i].mainBoss())) return false;
            }
            return true;
        }
        boolean unlocked(int role) { return unlocked.contains(role); }
        /**
         * Ties count as peaceful, so a player with no fights at all is on Mercy.
         */
        boolean peaceful() { return spared.size() >= defeated.size(); }
        /**
         * Judgment needs zero spares and at least five defeats. For example, 5 defeated and 0
         * spared gives Judgment, 4 defeated and 0 spared gives Resolve, and 2 defeated and 2
         * spared gives Mercy.
         */
        String route() { return spared.isEmpty() && defeated.size() >= 5 ? "Judgment"
                : peaceful() ? "Mercy" : "Resolve"; }
    }
    /**
     * The saved form maps each player's UUID string to a Progress. Decoding goes through the
     * private constructor, which copies into a mutable HashMap.
     */
    static final Codec<AdventureState> CODEC = Codec.unboundedMap(Codec.STRING, Progress.CODEC)
            .xmap(AdventureState::new, s -> s.players);
    /**
     * Registered under undertale_powers:adventure. A world without this data starts from the
     * no-argument constructor.
     */
    private static final SavedDataType<AdventureState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "adventure"),
            AdventureState::new, CODEC, null);
    private final Map<String, Progress> players;
    AdventureState() { this(Map.of()); }
    /**
     * Copies into a HashMap so put can mutate the map even when the source is immutable, as
     * Map.of() is.
     */
    private AdventureState(Map<String, Progress> players) { this.players = new HashMap<>(players); }
    /**
     * computeIfAbsent returns the instance already held by the server's data storage, or creates
     * one.
     */
    static AdventureState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }
    /**
     * Unknown players get EMPTY without being stored. Nothing is written until a mutator calls
     * put.
     */
    Progress player(UUID id) { return players.getOrDefault(id.toString(), Progress.EMPTY); }
    /**
     * setDirty flags the data so the changed map is written on the next save.
     */
    private void put(UUID id, Progress p) { players.put(id.toString(), p); setDirty(); }
    /**
     * Returns the same list when the value is already present. Otherwise it returns a sorted
     * immutable copy, so [3,9] plus 5 gives [3,5,9].
     */
    private static List<Integer> add(List<Integer> list, int value) {
        if (list.contains(value)) return list;
        ArrayList<Integer> out = new ArrayList<>(list);
        out.add(value);
        out.sort(Integer::compareTo);
        return List.copyOf(out);
    }
    /**
     * Returns false for invalid roles or ones already unlocked, so callers can tell whether
     * anything changed.
     */
    boolean unlock(UUID id, int role) {
        if (!AdventureCatalog.valid(role)) return false;
        Progress p = player(id);
        if (p.unlocked(role)) return false;
        put(id, new Progress(add(p.unlocked, role), p.defeated, p.spared, p.puzzles, p.trained,
                p.essence, p.fragments, p.checkpoint, p.mastery, p.costumes, p.style, p.returnTo));
        return true;
    }
    /**
     * Essence gain is 3 on the first completion or 1 on a repeat, plus 1 for mercy: a first-time
     * spare adds 4 and a repeat defeat adds 1. Mastery rises by 1 only on a first completion.
     */
    void victory(UUID id, int role, boolean mercy) {
        Progress p = player(id);
        boolean fresh = !p.completed(role);
        put(id, new Progress(p.unlocked, mercy ? p.defeated : add(p.defeated, role),
                mercy ? add(p.spared, role) : p.spared, p.puzzles, p.trained,
                Math.min(1_000_000, p.essence + (fresh ? 3 : 1) + (mercy ? 1 : 0)), p.fragments,
                p.checkpoint, Math.min(1_000_000, p.mastery + (fresh ? 1 : 0)), p.costumes,
                p.style, p.returnTo));
    }
    /**
     * Works once per region. The first call adds 3 essence, and later calls return false with no
     * change.
     */
    boolean puzzle(UUID id, int region) {
        Progress p = player(id);
        if (p.puzzles.contains(region)) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, add(p.puzzles, region), p.trained,
                Math.min(1_000_000, p.essence + 3), p.fragments, p.checkpoint, p.mastery,
                p.costumes, p.style, p.returnTo));
        return true;
    }
    /**
     * The first training for a role gives 2 essence and 1 mastery. Repeats return false and change
     * nothing.
     */
    boolean training(UUID id, int role) {
        Progress p = player(id);
        if (p.trained.contains(role)) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, add(p.trained, role),
                Math.min(1_000_000, p.essence + 2), p.fragments, p.checkpoint,
                Math.min(1_000_000, p.mastery + 1), p.costumes, p.style, p.returnTo));
        return true;
    }
    /**
     * Soul indices 0–5 map to bits 1 through 32. All six set gives 63, which is the value
     * lockReason checks for role 12.
     */
    boolean fragment(UUID id, int soul) {
        if (soul < 0 || soul > 5) return false;
        Progress p = player(id);
        int bit = 1 << soul;
        if ((p.fragments & bit) != 0) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence,
                p.fragments | bit, p.checkpoint, p.mastery, p.costumes, p.style, p.returnTo));
        return true;
    }
    /**
     * amount may be negative, and the sum is clamped to 0–1,000,000. For example, 5 plus -8 stores
     * 0.
     */
    void essence(UUID id, int amount) {
        Progress p = player(id);
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained,
                Math.clamp(p.essence + amount, 0, 1_000_000), p.fragments, p.checkpoint,
                p.mastery, p.costumes, p.style, p.returnTo));
    }
    /**
     * Out-of-range regions are ignored, which keeps checkpoint within the codec's 0–11.
     */
    void checkpoint(UUID id, int region) {
        if (region < 0 || region >= 12) return;
        Progress p = player(id);
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence,
                p.fragments, region, p.mastery, p.costumes, p.style, p.returnTo));
    }
    void returnPoint(UUID id, ReturnPoint point) {
        Progress p = player(id);
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence,
                p.fragments, p.checkpoint, p.mastery, p.costumes, p.style, point));
    }
    /**
     * Costs 8 essence and requires mastery of at least 3, which is not spent. A purchase also
     * switches the player to the new style.
     */
    boolean buyStyle(UUID id, int style) {
        if (style < 1 || style > 3) return false;
        Progress p = player(id);
        int bit = 1 << style;
        if ((p.costumes & bit) != 0 || p.essence < 8 || p.mastery < 3) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence - 8,
                p.fragments, p.checkpoint, p.mastery, p.costumes | bit, style, p.returnTo));
        return true;
    }
    /**
     * Switches only to an owned style. For example, costumes 5 (bits 0 and 2) allows styles 0 and
     * 2.
     */
    boolean style(UUID id, int style) {
        Progress p = player(id);
        if (style < 0 || style > 3 || (p.costumes & (1 << style)) == 0) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence,
                p.fragments, p.checkpoint, p.mastery, p.costumes, style, p.returnTo));
        return true;
    }
    /** Grants a style without cost and without switching to it. */
    void awardStyle(UUID id, int style) {
        if (style < 1 || style > 3) return;
        Progress p = player(id);
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence,
                p.fragments, p.checkpoint, p.mastery, p.costumes | (1 << style), p.style, p.returnTo));
    }
    /**
     * Checks run in order: unknown role, closed region, prerequisite, lamp puzzle, fragments. The
     * first failure's message is returned, and an empty string means no lock applies.
     */
    String lockReason(UUID id, int role) {
        Progress p = player(id);
        if (!AdventureCatalog.valid(role)) return "Unknown character.";
        AdventureCatalog.Region r = AdventureCatalog.region(role);
        if (!p.regionOpen(r.index())) {
            // regionOpen is true for regions 0 and 6, so a closed region has an index of at least
            // 1. index - 1 therefore names the preceding region's main boss.
            return "Complete " + AdventureCatalog.name(AdventureCatalog.REGIONS[r.index() - 1].mainBoss())
                    + " to reach " + r.name() + ".";
        }
        // Role that must be completed first, where 0 means none. For example, role 29 waits on 28,
        // and roles 48, 49 and 33 wait on 32.
        int prerequisite = switch (role) {
            case 1 -> 11;
            case 2 -> 6;
            case 47 -> 2;
            case 51 -> 6;
            case 50 -> 1;
            case 29, 30 -> 28;
            case 48, 49, 33 -> 32;
            case 35 -> 34;
            case 11 -> 4;
            case 27 -> 26;
            default -> 0;
        };
        if (prerequisite > 0 && !p.completed(prerequisite)) {
            return "First spare or defeat " + AdventureCatalog.name(prerequisite) + ".";
        }
        // These secret roles also need their own region's lamp puzzle recorded in puzzles.
        if (Set.of(2, 27, 30, 33, 35).contains(role) && !p.puzzles.contains(r.index())) {
            return "Solve the lamp puzzle in " + r.name() + " to reveal this secret encounter.";
        }
        // Role 12 needs all six fragment bits (63) and role 11 completed.
        if (role == 12 && (p.fragments != 63 || !p.completed(11))) {
            return "Collect all six human soul fragments and complete Asriel's encounter.";
        }
        return "";
    }
}
