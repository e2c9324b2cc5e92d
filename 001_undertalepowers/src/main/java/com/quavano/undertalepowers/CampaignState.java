/*
 * Persists each player's campaign progress in the server's saved data, keyed by the player's UUID
 * string, with one mutable Progress record per player. Callers get the shared instance through
 * get, then read or change a record through player, edit, resolve or reset. edit, resolve and
 * reset call setDirty after a change, and player calls it when it creates a record, so these
 * changes are written on the next save. Progress keeps bit masks and counters whose codec ranges
 * limit what can load from disk, and it works out the player's position from the per-boss choice
 * list. reset closes a finished cycle by carrying choices and memories forward and clearing the
 * per-cycle fields.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class CampaignState extends SavedData {
    /**
     * One player's record. Its fields are changed in place, so a change made outside edit, resolve
     * or reset must call setDirty on its own or it is not saved.
     */
    static final class Progress {
        /**
         * Assigned once by player() as one more than the highest slot in use, and never changed by
         * reset; the 0..16383 codec range matches the limit player() enforces.
         */
        final int slot;
        int cycle;
        /**
         * Picks the text in CampaignStory.objective; reset sets it back to 0.
         */
        int checkpoint;
        int clues;
        /**
         * One bit per zone, read by puzzleSolved; eight bits cover zones 0 to 7.
         */
        int puzzles;
        /**
         * One entry per boss, each 0..2 on disk, and always read through CampaignRules.
         */
        List<Integer> choices;
        /**
         * Eighteen bits: three for each of the six bosses.
         */
        int memories;
        /**
         * One bit per ending ordinal, set by resolve; reset keeps it, so endings build up across
         * cycles.
         */
        int endings;
        boolean active;
        AdventureState.ReturnPoint entry;
        // Choices of the most recently completed cycle.
        List<Integer> previousChoices;
        /**
         * Six bits; reset keeps them.
         */
        int rewards;
        int timeline;
        int visitedTimelines;
        // Memories found before RESET.
        int pastMemories;

        /**
         * Every field is optional, and its default equals what Progress(int) sets, so missing
         * fields load as a fresh record; a number outside its range fails decoding.
         */
        static final Codec<Progress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, 16383)
                .optionalFieldOf("slot", 0).forGetter(progress -> progress.slot),
            Codec.intRange(0, 1000000)
                .optionalFieldOf("cycle", 0).forGetter(progress -> progress.cycle),
            Codec.intRange(0, 7)
                .optionalFieldOf("checkpoint", 0).forGetter(progress -> progress.checkpoint),
            Codec.intRange(0, 0xFFFFF)
                .optionalFieldOf("clues", 0).forGetter(progress -> progress.clues),
            Codec.intRange(0, 0xFF)
                .optionalFieldOf("puzzles", 0).forGetter(progress -> progress.puzzles),
            Codec.intRange(0, 2).listOf()
                .optionalFieldOf("choices", CampaignRules.NO_CHOICES)
                .forGetter(progress -> progress.choices),
            Codec.intRange(0, 0x3FFFF)
                .optionalFieldOf("memories", 0).forGetter(progress -> progress.memories),
            Codec.intRange(0, 7)
                .optionalFieldOf("endings", 0).forGetter(progress -> progress.endings),
            Codec.BOOL
                .optionalFieldOf("active", false).forGetter(progress -> progress.active),
            AdventureState.ReturnPoint.CODEC
                .optionalFieldOf("entry", AdventureState.ReturnPoint.NONE)
                .forGetter(progress -> progress.entry),
            Codec.intRange(0, 2).listOf()
                .optionalFieldOf("previous_choices", CampaignRules.NO_CHOICES)
                .forGetter(progress -> progress.previousChoices),
            Codec.intRange(0, 0x3F)
                .optionalFieldOf("rewards", 0).forGetter(progress -> progress.rewards),
            Codec.intRange(0, 2)
                .optionalFieldOf("timeline", 0).forGetter(progress -> progress.timeline),
            Codec.intRange(0, 7)
                .optionalFieldOf("visited_timelines", 0)
                .forGetter(progress -> progress.visitedTimelines),
            Codec.intRange(0, 0x3FFFF)
                .optionalFieldOf("past_memories", 0)
                .forGetter(progress -> progress.pastMemories)
        ).apply(instance, (slot, cycle, checkpoint, clues, puzzles, choices,
                           memories, endings, active, entry, previousChoices,
                           rewards, timeline, visitedTimelines, pastMemories) ->
            new Progress(slot, cycle, checkpoint, clues, puzzles, choices, memories,
                endings, active, entry, previousChoices, rewards, timeline,
                visitedTimelines, pastMemories)));

        Progress(int slot) {
            this(slot, 0, 0, 0, 0, CampaignRules.NO_CHOICES, 0, 0, false,
                AdventureState.ReturnPoint.NONE, CampaignRules.NO_CHOICES,
                0, 0, 0, 0);
        }

        private Progress(int slot, int cycle, int checkpoint, int clues, int puzzles,
                         List<Integer> choices, int memories, int endings,
                         boolean active, AdventureState.ReturnPoint entry,
                         List<Integer> previousChoices, int rewards, int timeline,
                         int visitedTimelines, int pastMemories) {
            this.slot = slot;
            this.cycle = cycle;
            this.checkpoint = checkpoint;
            this.clues = clues;
            this.puzzles = puzzles;
            // Decoded and fresh records both pass through this constructor, so both lists are
            // normalized either way.
            this.choices = CampaignRules.normalizeChoices(choices);
            this.memories = memories;
            this.endings = endings;
            this.active = active;
            this.entry = entry;
            this.previousChoices = CampaignRules.normalizeChoices(previousChoices);
            this.rewards = rewards;
            this.timeline = timeline;
            this.visitedTimelines = visitedTimelines;
            this.pastMemories = pastMemories;
        }

        boolean finished() {
            // Only boss index 5 is checked, so resolving the last boss alone counts as finished.
            return CampaignRules.resolved(choices, 5);
        }

        boolean puzzleSolved(int zone) {
            // For example, zone 3 tests mask 8.
            return (puzzles & (1 << zone)) != 0;
        }

        boolean memoryRecovered(int boss, int memory) {
            // Three memory bits per boss.
            return (memories & (1 << (boss * 3 + memory))) != 0;
        }

        int memoryCount(int boss) {
            // For example, memories = 40 (binary 101000) and boss 1: shifting by 3 gives 101,
            // masking with 7 keeps it, bitCount gives 2.
            return Integer.bitCount((memories >> (boss * 3)) & 7);
        }

        /**
         * Bosses 0 and 1 each have their own zone; bosses 2 to 4 share zone 2 until all three are
         * resolved; then 6 while boss 5 is open and 7 once finished. For example, bosses 0 and 1
         * resolved and boss 3 open gives 2.
         */
        int nextZone() {
            if (!CampaignRules.resolved(choices, 0)) return 0;
            if (!CampaignRules.resolved(choices, 1)) return 1;
            for (int boss = 2; boss < 5; boss++) {
                if (!CampaignRules.resolved(choices, boss)) return 2;
            }
            return finished() ? 7 : 6;
        }
    }

    /**
     * Encodes the map from UUID string to record; decoding builds the state through the private
     * constructor.
     */
    static final Codec<CampaignState> CODEC = Codec.unboundedMap(Codec.STRING, Progress.CODEC)
        .xmap(CampaignState::new, state -> state.players);
    private static final SavedDataType<CampaignState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("undertale_powers", "save_reset_campaign"),
        CampaignState::new, CODEC, null);

    private final Map<String, Progress> players;

    CampaignState() {
        this(Map.of());
    }

    private CampaignState(Map<String, Progress> players) {
        // Copied into a HashMap so that player() can insert even when the source is immutable,
        // such as the Map.of() from the no-argument constructor.
        this.players = new HashMap<>(players);
    }

    static CampaignState get(MinecraftServer server) {
        // Returns the one instance stored for the server, loading it or creating an empty one on
        // first use.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    Progress player(UUID id) {
        Progress progress = players.get(id.toString());
        if (progress == null) {
            // Slots in use are never reused: with slots 0, 1 and 4 taken, a new player gets 5; on
            // an empty map orElse(-1) gives 0.
            int slot = players.values().stream()
                .mapToInt(value -> value.slot)
                .max()
                .orElse(-1) + 1;
            if (slot > 16383) {
                throw new IllegalStateException("All campaign instance slots are allocated");
            }
            progress = new Progress(slot);
            players.put(id.toString(), progress);
            setDirty();
        }
        return progress;
    }

    Progress existing(UUID id) {
        // Unlike player(), returns null for an unknown id and neither allocates a slot nor marks
        // the state dirty.
        return players.get(id.toString());
    }

    void edit(UUID id, Consumer<Progress> change) {
        change.accept(player(id));
        // Marks dirty even if the change did nothing.
        setDirty();
    }

    boolean resolve(UUID id, int boss, boolean mercy) {
        Progress progress = player(id);
        // The first choice recorded for a boss stands; a repeat call changes nothing and returns
        // false.
        if (CampaignRules.resolved(progress.choices, boss)) return false;
        progress.choices = CampaignRules.choose(progress.choices, boss, mercy);
        if (progress.finished()) {
            // For example, an ending with ordinal 1 sets bit 2, so endings becomes 3 if ordinal 0
            // was already reached.
            progress.endings |= 1 << CampaignRules.ending(progress.choices).ordinal();
        }
        setDirty();
        return true;
    }

    boolean reset(UUID id) {
        Progress progress = player(id);
        // Refuses unfinished cycles and stops at the cycle codec's upper limit, so the saved value
        // stays decodable.
        if (!progress.finished() || progress.cycle >= 1000000) return false;
        // choices is then replaced rather than mutated, so previousChoices keeps the finished
        // cycle's list.
        progress.previousChoices = progress.choices;
        progress.pastMemories |= progress.memories;
        progress.cycle++;
        progress.checkpoint = 0;
        progress.clues = 0;
        progress.puzzles = 0;
        progress.choices = CampaignRules.NO_CHOICES;
        progress.memories = 0;
        progress.timeline = 0;
        progress.visitedTimelines = 0;
        setDirty();
        return true;
    }
}
