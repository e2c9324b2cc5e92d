/*
 * Supplies the fixed boss names, actor placements and player-facing text of the campaign as static
 * data and functions that only read a Progress record. controlHint labels a control by zone and
 * index, and objective picks the journal goal from the checkpoint. greeting picks an actor's line
 * by testing cycle, carried memories, timeline, ending and actor id in a fixed order, so an
 * earlier test hides later ones. Nothing here changes state, and the private constructor prevents
 * instances.
 */
package com.quavano.undertalepowers;

import java.util.List;

final class CampaignStory {
    /**
     * Six names, one per boss index 0..5, matching the six three-bit memory groups in
     * CampaignState.
     */
    static final String[] BOSSES = {
        "The Snowstorm Sentinel", "The Echo Conductor", "The Origami Curator",
        "The Last Archivist", "The Forgotten Host", "The Broken SAVE Warden"
    };

    /**
     * greeting matches some actors by id and others by role or zone; both Sans entries share role
     * 2.
     */
    record Actor(int id, int zone, int role, String name, int x, int z) {}

    /**
     * Fifteen actors whose ids equal their list positions; zone 7 holds four of them, ids 11 to
     * 14.
     */
    static final List<Actor> ACTORS = List.of(
        new Actor(0, 0, 2, "Sans", -18, 25), new Actor(1, 0, 15, "Doggo", -25, -8),
        new Actor(2, 0, 6, "Papyrus", 23, -12), new Actor(3, 1, 5, "Undyne", -16, 25),
        new Actor(4, 1, 10, "Napstablook", 20, 9), new Actor(5, 2, 7, "Toriel", 10, 25),
        new Actor(6, 2, 28, "Queen", 23, -10), new Actor(7, 3, 27, "Jevil", -22, 24),
        new Actor(8, 4, 34, "Gerson", -20, 24), new Actor(9, 5, 31, "Tenna", 22, 24),
        new Actor(10, 6, 11, "Asriel", -20, 26), new Actor(11, 7, 2, "Sans", -10, 24),
        new Actor(12, 7, 6, "Papyrus", 10, 24), new Actor(13, 7, 5, "Undyne", -20, 4),
        new Actor(14, 7, 7, "Toriel", 20, 4)
    );

    private CampaignStory() {}

    static String controlHint(int zone, int index) {
        // Zones 0 to 3 and 6 and the default index a three-entry array, so an index outside 0..2
        // throws ArrayIndexOutOfBoundsException. Zones 4 and 5 accept any index and count from 1.
        // The default covers zone 7 and any zone outside 0..6.
        return switch (zone) {
            case 0 -> new String[] {
                "Inspect the footprints", "Inspect the old timetable",
                "Inspect the future nameplate"
            }[index];
            case 1 -> new String[] {"West echo pad", "Echo instructions", "East echo pad"}[index];
            case 2 -> new String[] {
                "School Dark World", "Library Dark World", "Television Dark World"
            }[index];
            case 3 -> new String[] {"Fold the left sheet", "Paper bridge instructions",
                "Fold the right sheet"}[index];
            // Index 0 gives "Return archive page 1".
            case 4 -> "Return archive page " + (index + 1);
            case 5 -> "Tune channel " + (index + 1) + " when lit";
            case 6 -> new String[] {"Remember the past", "Record your attacks",
                "Remember your allies"}[index];
            default -> new String[] {"Read your ending", "RESET confirmation",
                "Leave this timeline"}[index];
        };
    }

    static String objective(CampaignState.Progress progress) {
        // Checkpoints 0 to 6 have their own goal; 7 and any other value fall to the ending text.
        return switch (progress.checkpoint) {
            case 0 -> "Inspect the footprints in the present, the timetable before the fracture "
                + "and the nameplate in the future. Solve the broken crossing, then challenge "
                + "the Snowstorm Sentinel.";
            case 1 -> "Wait on the west emerald pad for ten seconds. Walk to the east pad while "
                + "your echo remains on the west. Then face the Echo Conductor.";
            case 2 -> "Explore the school, library and television after closing. Resolve all "
                + "three Dark World guardians to open the Broken SAVE.";
            case 3 -> "Fold the left sheet east and the right sheet west to make a paper bridge. "
                + "Cross it, then meet the Origami Curator.";
            case 4 -> "Read the order on the archive wall. Return the three pages in that order. "
                + "The order changes after RESET.";
            case 5 -> "Tune all three channels while their signal is lit. The signal changes "
                + "every two seconds. Then confront the Forgotten Host.";
            case 6 -> "Face the Broken SAVE Warden. Your successful attacks leave traces that "
                + "replay after ten seconds. Recover its three memories and survive two clean "
                + "patterns to SPARE it.";
            default -> "Your ending is saved. Speak to your friends, explore the epilogue or "
                + "confirm RESET in the journal to begin another cycle.";
        };
    }

    static String greeting(Actor actor, CampaignState.Progress progress) {
        // The role test catches both Sans actors, ids 0 and 11, so on any later cycle it comes
        // before the zone 7 ending line for id 11. Index 0 of previousChoices is the first boss's
        // choice in the completed cycle.
        if (actor.role == 2 && progress.cycle > 0) {
            return progress.previousChoices.get(0) == 1
                ? "hey. this time you stayed a little longer. i remember a brother coming home. let's keep that part."
                : "you came back. the snow remembers footsteps even when we pretend it doesn't. what happens next is still yours.";
        }
        if (actor.id == 10 && progress.pastMemories != 0) {
            // For example, pastMemories with bits 0, 4 and 5 set gives "You brought 3 memory
            // fragments".
            return "You brought " + Integer.bitCount(progress.pastMemories)
                + " memory fragments through RESET. They still matter. Let us see what you save this time.";
        }
        if (actor.id == 2) {
            // Timeline 1 gets the late line; timelines 0 and 2 share the other.
            return progress.timeline == 1
                ? "HUMAN! I AM LATE FOR MY TIMETABLE! If the future forgets my name, please remind it. Preferably in capitals!"
                : "NYEH HEH HEH! SOMEONE REMEMBERED ME! I have saved a place for you at the table.";
        }
        // This switch has no default, so the compiler requires it to cover every ending constant;
        // adding an ending breaks compilation here until it has a line.
        if (actor.zone == 7) return switch (CampaignRules.ending(progress.choices)) {
            case TETHERED_DAWN -> "Everyone you brought back is here. The SAVE star is whole because you let other people hold a piece of it.";
            case FRACTURED_RESOLVE -> "Some seats are empty. Some are filled. We can remember both, and still decide what to do with tomorrow.";
            case SOLITARY_LOOP -> "The star works. The town is quiet. RESET is waiting, and you are the one who can choose a different answer.";
        };
        // Id 2 has already returned and ids 11 to 14 returned through zone 7, so within ACTORS
        // only id 10 without carried memories reaches the default.
        return switch (actor.id) {
            case 0 -> "papyrus is missing from the story. three versions of this town kept three different clues. the broken star lets you visit them.";
            case 1 -> "I can hear footsteps stop at the broken crossing. Check the footprints, the old timetable and the future nameplate.";
            // Depends on the value stored for boss 0 in the current cycle's choices being 1.
            case 3 -> progress.choices.get(0) == 1
                ? "Papyrus sent me. Your kindness reached Waterfall before you did. Learn to work with your echo, then we will face what stole these memories."
                : "A rival echo followed your footsteps here. It will make the next fight harder. You can still choose how this chapter ends.";
            case 4 -> "i was standing here... then ten seconds later, there were two of me. the other me is very good at holding a switch.";
            case 5 -> "The school is closed, dear. Yet the closet is humming. The library and television have their own forgotten stories tonight.";
            case 6 -> "THREE DOORS. THREE BADLY ORGANIZED MEMORIES. PLEASE RETURN THE ARCHIVE PAGES IN THEIR ACTUAL ORDER.";
            case 7 -> "FOLD A FLOOR! UNFOLD A WALL! The left sheet goes east, the right sheet west. Then walk across the joke!";
            // Any cycle after the first gives the reset-aware line.
            case 8 -> progress.cycle > 0
                ? "Another cycle, another order to the pages. I remember what you chose. Read the wall before you reach for a book."
                : "A story can survive losing a page. It cannot survive someone insisting the missing page never mattered.";
            case 9 -> "THE AUDIENCE LEFT, BUT THE CHANNELS KEPT PLAYING! Tune each signal while it is lit. Let us hear the forgotten broadcast properly.";
            default -> "The Warden saves positions and rewinds them. Your attacks leave echoes in its arena. Fight from two moments, or recover the memories it is trying to delete.";
        };
    }
}
