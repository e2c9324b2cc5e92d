/*
 * Keeps each player's adventure progress in world save data, keyed by the player's UUID string and
 * written through one map codec. Every mutator reads the player's current Progress, falling back
 * to EMPTY, and builds a whole new immutable Progress with one or two fields changed. It then
 * stores that Progress through put, which marks the data dirty so the server saves it. The boolean
 * mutators return false and store nothing when the change would repeat a reward, such as a role
 * already unlocked or a puzzle already solved. lockReason reads the same progress to explain why a
 * role is still locked.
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

final class AdventureState extends SavedData {
    /**
     * Where a player is sent back to. NONE, with an empty dimension and zero coordinates, stands
     * for no saved point and is also the default when the field is absent.
     */
    record ReturnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
        static final ReturnPoint NONE = new ReturnPoint("", 0, 0, 0, 0, 0);
        static final Codec<ReturnPoint> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.STRING.fieldOf("dimension").forGetter(ReturnPoint::dimension),
                Codec.DOUBLE.fieldOf("x").forGetter(ReturnPoint::x), Codec.DOUBLE.fieldOf("y").forGetter(ReturnPoint::y),
                Codec.DOUBLE.fieldOf("z").forGetter(ReturnPoint::z), Codec.FLOAT.fieldOf("yaw").forGetter(ReturnPoint::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(ReturnPoint::pitch)).apply(i, ReturnPoint::new));
    }
    /**
     * Immutable snapshot of one player's progress. The integer lists hold role or region ids, kept
     * sorted and without duplicates by add. fragments is a six-bit set with one bit per soul 0 to
     * 5. costumes is a bit set of owned styles, where bit 0 is style 0, and style is the equipped
     * style.
     */
    record Progress(List<Integer> unlocked, List<Integer> defeated, List<Integer> spared, List<Integer> puzzles, List<Integer> trained, int essence,
                    int fragments, int checkpoint, int mastery, int costumes, int style, ReturnPoint returnTo) {
        /**
         * costumes starts at 1, so style 0 is owned from the start; every other field starts empty
         * or zero.
         */
        static final Progress EMPTY = new Progress(List.of(), List.of(), List.of(), List.of(), List.of(), 0, 0, 0, 0, 1, 0, ReturnPoint.NONE);
        /**
         * Every field is optional with the same default as EMPTY, so a saved entry missing a field
         * still decodes. The intRange bounds match the ranges the mutators keep, for example
         * fragments up to 63 for six bits.
         */
        static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 36).listOf().optionalFieldOf("unlocked", List.of()).forGetter(Progress::unlocked),
                Codec.intRange(1, 36).listOf().optionalFieldOf("defeated", List.of()).forGetter(Progress::defeated),
                Codec.intRange(1, 36).listOf().optionalFieldOf("spared", List.of()).forGetter(Progress::spared),
                Codec.intRange(0, 11).listOf().optionalFieldOf("puzzles", List.of()).forGetter(Progress::puzzles),
                Codec.intRange(1, 36).listOf().optionalFieldOf("trained", List.of()).forGetter(Progress::trained),
                Codec.intRange(0, 1000000).optionalFieldOf("essence", 0).forGetter(Progress::essence),
                Codec.intRange(0, 63).optionalFieldOf("fragments", 0).forGetter(Progress::fragments),
                Codec.intRange(0, 11).optionalFieldOf("checkpoint", 0).forGetter(Progress::checkpoint),
                Codec.intRange(0, 1000000).optionalFieldOf("mastery", 0).forGetter(Progress::mastery),
                Codec.intRange(1, 15).optionalFieldOf("costumes", 1).forGetter(Progress::costumes),
                Codec.intRange(0, 3).optionalFieldOf("style", 0).forGetter(Progress::style),
                ReturnPoint.CODEC.optionalFieldOf("return", ReturnPoint.NONE).forGetter(Progress::returnTo)).apply(i, Progress::new));

        /**
         * A role counts as completed once it appears in either defeated or spared.
         */
        boolean completed(int role) { return defeated.contains(role) || spared.contains(role); }
        /**
         * Region n opens only when the main boss of each earlier region, 0 through n-1, is
         * completed; for example region 2 needs the bosses of regions 0 and 1. Region 0 is always
         * open.
         */
        boolean regionOpen(int region) {
            if (region == 0) return true;
            for (int i = 0; i < region; i++) if (!completed(AdventureCatalog.REGIONS[i].mainBoss())) return false;
            return true;
        }
        boolean unlocked(int role) { return unlocked.contains(role); }
        /**
         * Ties count as peaceful, so a player with no fights yet is peaceful.
         */
        boolean peaceful() { return spared.size() >= defeated.size(); }
        /**
         * Judgment needs no spares at all and at least five defeats. Otherwise spares at least
         * equal to defeats give Mercy, and anything else gives Resolve; for example 6 defeats and
         * 1 spare is Resolve, not Judgment.
         */
        String route() { return spared.isEmpty() && defeated.size() >= 5 ? "Judgment" : peaceful() ? "Mercy" : "Resolve"; }
    }

    /**
     * Saved as a map from UUID string to Progress. The constructor copies the decoded map into a
     * mutable HashMap so later put calls can change it.
     */
    static final Codec<AdventureState> CODEC = Codec.unboundedMap(Codec.STRING, Progress.CODEC).xmap(AdventureState::new, s -> s.players);
    private static final SavedDataType<AdventureState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "adventure"), AdventureState::new, CODEC, null);

    private final Map<String, Progress> players;
    AdventureState() { this(Map.of()); }
    private AdventureState(Map<String, Progress> players) { this.players = new HashMap<>(players); }
    /**
     * Loads the saved instance from the server's data storage, creating an empty one if none
     * exists.
     */
    static AdventureState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Reading a missing player returns EMPTY without storing it, so a player gains an entry only
     * after the first mutator call.
     */
    Progress player(UUID id) { return players.getOrDefault(id.toString(), Progress.EMPTY); }
    private void put(UUID id, Progress p) { players.put(id.toString(), p); setDirty(); }
    /**
     * Returns the same list when value is already present, otherwise an immutable sorted copy with
     * value added; for example [3, 7] plus 5 gives [3, 5, 7].
     */
    private static List<Integer> add(List<Integer> list, int value) {
        if (list.contains(value)) return list;
        ArrayList<Integer> out = new ArrayList<>(list); out.add(value); out.sort(Integer::compareTo); return List.copyOf(out);
    }
    boolean unlock(UUID id, int role) {
        if (!AdventureCatalog.valid(role)) return false;
        Progress p = player(id); if (p.unlocked(role)) return false;
        put(id, new Progress(add(p.unlocked, role), p.defeated, p.spared, p.puzzles, p.trained, p.essence, p.fragments, p.checkpoint, p.mastery, p.costumes, p.style, p.returnTo)); return true;
    }
    /**
     * Records a win over role, either as a spare when mercy is true or as a defeat. Essence rises
     * by 3 for a first completion or 1 for a repeat, plus 1 for mercy, capped at 1000000: a first
     * spare gives 4 and a repeat defeat gives 1. Mastery rises by 1 only on a first completion. A
     * role spared earlier and then defeated ends up in both lists.
     */
    void victory(UUID id, int role, boolean mercy) {
        Progress p = player(id); boolean fresh = !p.completed(role);
        put(id, new Progress(p.unlocked, mercy ? p.defeated : add(p.defeated, role), mercy ? add(p.spared, role) : p.spared, p.puzzles, p.trained,
                Math.min(1000000, p.essence + (fresh ? 3 : 1) + (mercy ? 1 : 0)), p.fragments, p.checkpoint, Math.min(1000000, p.mastery + (fresh ? 1 : 0)), p.costumes, p.style, p.returnTo));
    }
    /**
     * Each region's puzzle pays 3 essence once; a repeat returns false and changes nothing.
     */
    boolean puzzle(UUID id, int region) {
        Progress p = player(id); if (p.puzzles.contains(region)) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, add(p.puzzles, region), p.trained, Math.min(1000000, p.essence + 3), p.fragments, p.checkpoint, p.mastery, p.costumes, p.style, p.returnTo)); return true;
    }
    /**
     * The first completion of a role's training pays 2 essence and 1 mastery point; later ones
     * return false.
     */
    boolean training(UUID id, int role) {
        Progress p = player(id); if (p.trained.contains(role)) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, add(p.trained, role), Math.min(1000000, p.essence + 2), p.fragments, p.checkpoint, Math.min(1000000, p.mastery + 1), p.costumes, p.style, p.returnTo)); return true;
    }
    /**
     * Sets the bit for soul 0 to 5, so collecting all six gives 0b111111 (63). Out-of-range or
     * already-set souls return false.
     */
    boolean fragment(UUID id, int soul) {
        if (soul < 0 || soul > 5) return false; Progress p = player(id); int bit = 1 << soul; if ((p.fragments & bit) != 0) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence, p.fragments | bit, p.checkpoint, p.mastery, p.costumes, p.style, p.returnTo)); return true;
    }
    /**
     * amount may be negative; the result is clamped to 0 through 1000000.
     */
    void essence(UUID id, int amount) {
        Progress p = player(id); put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, Math.clamp(p.essence + amount, 0, 1000000), p.fragments, p.checkpoint, p.mastery, p.costumes, p.style, p.returnTo));
    }
    /**
     * Regions outside 0 to 11 are ignored with no change stored.
     */
    void checkpoint(UUID id, int region) {
        if (region < 0 || region >= 12) return; Progress p = player(id);
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence, p.fragments, region, p.mastery, p.costumes, p.style, p.returnTo));
    }
    void returnPoint(UUID id, ReturnPoint point) { Progress p = player(id); put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence, p.fragments, p.checkpoint, p.mastery, p.costumes, p.style, point)); }
    /**
     * Buying needs a style from 1 to 3 not yet owned, at least 8 essence and at least 3 mastery.
     * It spends 8 essence, keeps mastery, sets the style's bit and equips it; for example buying
     * style 2 with costumes 1 gives costumes 5.
     */
    boolean buyStyle(UUID id, int style) {
        if (style < 1 || style > 3) return false; Progress p = player(id); int bit = 1 << style;
        if ((p.costumes & bit) != 0 || p.essence < 8 || p.mastery < 3) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence - 8, p.fragments, p.checkpoint, p.mastery, p.costumes | bit, style, p.returnTo)); return true;
    }
    /**
     * Equips a style from 0 to 3 only if its bit is set in costumes.
     */
    boolean style(UUID id, int style) {
        Progress p = player(id); if (style < 0 || style > 3 || (p.costumes & (1 << style)) == 0) return false;
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence, p.fragments, p.checkpoint, p.mastery, p.costumes, style, p.returnTo)); return true;
    }
    /**
     * Grants style 1 to 3 at no cost, without equipping it and without checking whether it is
     * already owned.
     */
    void awardStyle(UUID id, int style) {
        if (style < 1 || style > 3) return; Progress p = player(id);
        put(id, new Progress(p.unlocked, p.defeated, p.spared, p.puzzles, p.trained, p.essence, p.fragments, p.checkpoint, p.mastery, p.costumes | (1 << style), p.style, p.returnTo));
    }

    /**
     * Returns an empty string when nothing blocks the role, otherwise the first reason found. The
     * checks run in order: unknown role, closed region, missing prerequisite encounter, unsolved
     * region puzzle, then the special conditions for role 12.
     */
    String lockReason(UUID id, int role) {
        Progress p = player(id); if (!AdventureCatalog.valid(role)) return "Unknown character.";
        AdventureCatalog.Region r = AdventureCatalog.region(role);
        // regionOpen is true for region 0, so REGIONS[r.index() - 1] is only read when the index
        // is at least 1.
        if (!p.regionOpen(r.index())) return "Complete " + AdventureCatalog.name(AdventureCatalog.REGIONS[r.index() - 1].mainBoss()) + " to reach " + r.name() + ".";
        // Maps roles that need another role spared or defeated first, where 0 means no
        // prerequisite; for example role 1 needs 11, and roles 29 and 30 both need 28.
        int prerequisite = switch (role) { case 2 -> 6; case 11 -> 4; case 27 -> 26; case 1 -> 11; case 29, 30 -> 28; case 33 -> 32; case 35 -> 34; default -> 0; };
        if (prerequisite > 0 && !p.completed(prerequisite)) return "First spare or defeat " + AdventureCatalog.name(prerequisite) + ".";
        // These roles also need the puzzle of their own region solved.
        if (Set.of(2, 27, 30, 33, 35).contains(role) && !p.puzzles.contains(r.index())) return "Solve the lamp puzzle in " + r.name() + " to reveal this secret encounter.";
        if (role == 12 && (p.fragments != 0b111111 || !p.completed(11))) return "Collect all six human soul fragments and complete Asriel's encounter.";
        return "";
    }
}
