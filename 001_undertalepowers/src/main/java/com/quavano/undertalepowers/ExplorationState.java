/*
 * Persists each player's exploration progress in the server's saved-data storage, keyed by the
 * player's UUID string. Each player holds four sorted integer lists: solved regions, visited
 * rooms, met residents and claimed regions. The public mutators check ranges and then pass through
 * one shared add step, which rebuilds the immutable record and marks the data dirty so it gets
 * saved. A region can be claimed only after the player's progress is ready for it.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class ExplorationState extends SavedData {
    /**
     * Encodes the whole map as string-keyed entries; decoding goes through the private
     * constructor, which copies the map into a mutable HashMap.
     */
    static final Codec<ExplorationState> CODEC = Codec.unboundedMap(Codec.STRING, Progress.CODEC)
            .xmap(ExplorationState::new, state -> state.players);
    /**
     * get uses this type to load the single stored instance, or to create an empty one.
     */
    private static final SavedDataType<ExplorationState> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath(
            "undertale_powers", "exploration"), ExplorationState::new, CODEC, null);
    /**
     * Progress values are never changed in place; add replaces a player's whole record.
     */
    private final Map<String, Progress> players;

    ExplorationState() {
        this(Map.of());
    }

    private ExplorationState(Map<String, Progress> data) {
        players = new HashMap<>(data); }

    static ExplorationState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    Progress player(UUID id) {
        // Unknown players get the shared EMPTY record, and nothing is stored for them until their
        // first successful add.
        return players.getOrDefault(id.toString(), Progress.EMPTY);
    }

    /**
     * field picks a list by position: 0 solved, 1 visited, 2 met, 3 claimed. A duplicate returns
     * false without marking dirty, and every other call keeps the list in ascending order.
     */
    private boolean add(UUID id, int value, int field) {
        Progress old = player(id);
        List<List<Integer>> lists = List.of(old.solved, old.visited, old.met, old.claimed);
        if (lists.get(field).contains(value)) {
            return false;
        }
        ArrayList<Integer> next = new ArrayList<>(lists.get(field));
        next.add(value);
        next.sort(Integer::compare);
        ArrayList<List<Integer>> all = new ArrayList<>(lists);
        // List.copyOf stores an unmodifiable list, so the record's lists stay immutable.
        all.set(field, List.copyOf(next));
        players.put(id.toString(), new Progress(all.get(0), all.get(1), all.get(2), all.get(3)));
        setDirty();
        return true;
    }

    boolean solve(UUID id, int region) {
        return region >= 0 && region < 12 && add(id, region, 0);
    }

    boolean visit(UUID id, int region, int room) {
        // Rooms are flattened to region * 3 + room, so region 4 room 2 becomes 14, within the
        // codec's 0..35 range.
        return region >= 0 && region < 12 && room >= 0 && room < 3 && add(id, region * 3 + room, 1);
    }

    boolean meet(UUID id, int resident) {
        // A resident id is accepted only when ExplorationCatalog.resident returns non-null for it.
        return ExplorationCatalog.resident(resident) != null && add(id, resident, 2);
    }

    boolean claim(UUID id, int region) {
        // The && order checks readiness before add, so an unready region is never recorded.
        return region >= 0 && region < 12 && player(id).ready(region) && add(id, region, 3);
    }

    record Progress(List<Integer> solved, List<Integer> visited, List<Integer> met, List<Integer> claimed) {
        static final Progress EMPTY = new Progress(List.of(), List.of(), List.of(), List.of());
        /**
         * Allowed values are 0..11 for solved and claimed, 0..35 for visited and 0..26 for met; a
         * missing field decodes as an empty list.
         */
        static final Codec<Progress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 11).listOf().optionalFieldOf("solved", List.of()).forGetter(Progress::solved),
                Codec.intRange(0, 35).listOf().optionalFieldOf("visited", List.of()).forGetter(Progress::visited),
                Codec.intRange(0, 26).listOf().optionalFieldOf("met", List.of()).forGetter(Progress::met),
                Codec.intRange(0, 11).listOf().optionalFieldOf("claimed", List.of()).forGetter(Progress::claimed)
        ).apply(instance, Progress::new));

        /**
         * Needs the region solved, all three of its rooms visited and residents region * 2 and
         * region * 2 + 1 met; for region 5 that means rooms 15, 16 and 17 and residents 10 and 11.
         */
        boolean ready(int region) {
            return solved.contains(region) && visited.containsAll(List.of(region * 3, region * 3 + 1, region * 3 + 2))
                    && met.containsAll(List.of(region * 2, region * 2 + 1));
        }
    }
}
