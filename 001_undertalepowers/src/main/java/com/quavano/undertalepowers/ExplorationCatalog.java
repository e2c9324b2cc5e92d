/*
 * Holds static world-layout and dialogue data: twelve districts and twenty-seven residents. Each
 * district has three named rooms, a puzzle name and a hint, and each resident has a greeting and a
 * small-talk line. District turns a region index and a room number into world coordinates. It
 * takes its x from AdventureCatalog.REGIONS and spaces the rooms 48 apart toward negative z.
 * Resident places itself inside one of those rooms or, for region -1, at fixed spots chosen by id.
 * Residents are fetched by id, which equals their position in the list.
 */
package com.quavano.undertalepowers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class ExplorationCatalog {
    private ExplorationCatalog() {}

    /**
     * region indexes both AdventureCatalog.REGIONS and DISTRICTS, since each district's region
     * equals its array position. In every district, firstRole matches the role of the resident
     * standing in room 0 and secondRole the role of the resident in room 2.
     */
    public record District(int region, String[] rooms, String puzzle, String hint, int firstRole, int secondRole) {
        public int x() { return AdventureCatalog.REGIONS[region].x(); }
        /**
         * Room 0 lies at z -64, room 1 at -112 and room 2 at -160. Any int is accepted, so room 3
         * would give -208 even though rooms names only three.
         */
        public int z(int room) { return -64 - room * 48; }
        /**
         * The entry point is centred on the block in x, at height 54 and 14.5 past the room's z.
         * For room 0 that is (x+0.5, 54, -49.5).
         */
        public Vec3 entry(int room) { return new Vec3(x() + .5, 54, z(room) + 14.5); }
        /**
         * The board is anchored in room 1, the middle of the three rooms, at (x, 54, -112).
         */
        public BlockPos board() { return new BlockPos(x(), 54, z(1)); }
    }

    /**
     * region is a DISTRICTS index, or -1 for residents placed outside the districts. room is read
     * only when region is not negative, and only the test room == 0 is made, so any other room
     * value is placed like room 2. name need not match the EntranceSpec label for role: Card
     * Traveller has role 26, which EntranceSpec labels King.
     */
    public record Resident(int id, int region, int room, int role, String name, String greeting, String smallTalk) {
        public Vec3 position() {
            // Residents with a negative region get hard-coded spots by id. Id 24 goes to x -24.5,
            // id 25 to x 24.5 and any other id to x 0.5. Id 26 goes to z -42.5 and the rest to z
            // 8.5, so id 26 ends up at (0.5, 54, -42.5).
            if (region < 0) return new Vec3(id == 24 ? -24.5 : id == 25 ? 24.5 : .5, 54, id == 26 ? -42.5 : 8.5);
            // A region of 12 or more throws ArrayIndexOutOfBoundsException here, since DISTRICTS
            // holds twelve entries.
            District d = DISTRICTS[region];
            // Room 0 residents stand 12.5 below the district x and all others 12.5 above it, 4.5
            // into the room along z. Toriel in region 0, room 0 therefore stands at (x-12.5, 54,
            // -59.5).
            return new Vec3(d.x() + (room == 0 ? -12.5 : 12.5), 54, d.z(room) + 4.5);
        }
    }

    /**
     * Order matters: Resident.position indexes this array by region, and each entry's region
     * equals its position. Every rooms array lists exactly three names, matching room numbers 0 to
     * 2.
     */
    public static final District[] DISTRICTS = {
        new District(0, new String[]{"Toriel's Home", "Faded Leaf Path", "Quiet Courtyard"}, "Faded Leaf Path",
            "Enter at the golden flower. Follow the leaves on the wall map, one adjacent tile at a time.", 7, 10),
        new District(1, new String[]{"Snowdin Town & Inn", "Papyrus's Switch Court", "Brothers' House"}, "Nine Snow Switches",
            "Each switch turns itself and its neighbours. Make every X green. The reset bell lets you start again.", 2, 6),
        new District(2, new String[]{"Echo Marsh", "Bridge-Flower Pond", "Undyne's Refuge"}, "Bridge Flowers",
            "Turn the four flower buds east, east, north, east. The echo flowers remember the way.", 10, 5),
        new District(3, new String[]{"Hotland Walkways", "CORE Mirror Chamber", "MTT Lounge"}, "CORE Light Routing",
            "Guide the source into the receiver. Each mirror switches between / and backslash; trace the light before turning it.", 9, 8),
        new District(4, new String[]{"Laboratory Reception", "Specimen Cooling Room", "True Lab Archives"}, "Coolant Balance",
            "The three tanks total six units. Twice red plus blue equals seven. Green must contain at least one unit.", 24, 22),
        new District(5, new String[]{"New Home", "Royal Music Hall", "Throne Garden"}, "Royal Melody",
            "Listen to the five notes, then play them back: 1, 3, 2, 5, 4. The score is also written beside the piano.", 7, 4),
        new District(6, new String[]{"Castle Town", "Checkerboard Court", "Card Castle Gate"}, "Knight's Route",
            "Move the token like a chess knight. Collect all three gold seals, then return to the blue exit tile.", 26, 27),
        new District(7, new String[]{"Cyber Streets", "Traffic Crossing", "Queen's Arcade"}, "Traffic Crossing",
            "Start at the south gate. Cross the six stripes only while the signal is green. Red returns you safely to the start.", 30, 28),
        new District(8, new String[]{"Green Room", "Spotlight Stage", "Tenna's Control Room"}, "Spotlight Rehearsal",
            "Start the rehearsal, then stand on the lit stage mark at each beat. Six correct cues finish the show.", 31, 36),
        new District(9, new String[]{"Silent Sanctuary", "Constellation Loom", "Fountain Overlook"}, "Constellation Loom",
            "Begin at the north-west star. Draw every thread once and return to the beginning. You may revisit a star, never a thread.", 32, 35),
        new District(10, new String[]{"Old Workshop", "Balance Forge", "Gerson's Reading Room"}, "Forge Scales",
            "Divide the weights into two equal piles. The weights are two, three and five; move one with each switch.", 34, 26),
        new District(11, new String[]{"Golden Garden", "Petal Conservatory", "Flower Fountain"}, "Petal Harvest",
            "Harvest every petal exactly once. Cutting a petal also cuts its two neighbours; the garden must end empty.", 3, 36)
    };

    /**
     * List.of yields an unmodifiable list. Each id equals its index, which lets resident(id) call
     * get directly, so new entries must continue that numbering. Ids 24 to 26 use region -1 and
     * the positions hard-coded in Resident.position.
     */
    public static final List<Resident> RESIDENTS = List.of(
        r(0, 0, 0, 7, "Toriel", "Come inside. There is no hurry when the kettle is warm.", "I prepared this little house for travellers. A quiet conversation can be as useful as a sharp sword."),
        r(1, 0, 2, 10, "Napstablook", "oh... i was listening to the courtyard...", "the leaves make a nice rhythm... when nobody is running over them..."),
        r(2, 1, 0, 2, "Sans", "welcome to town. the snow is on the house.", "the inn has beds, the library has books, and my brother has enough enthusiasm for both."),
        r(3, 1, 2, 6, "Papyrus", "HUMAN! MY PUZZLE HAS BEEN INSPECTED BY ITS OWN DESIGNER!", "I HAVE PREPARED A CHAIR FOR ANYONE WHO NEEDS TO THINK DRAMATICALLY."),
        r(4, 2, 0, 10, "Napstablook", "the flowers keep repeating things... i don't mind...", "i tried teaching the pond a song... it only learned the wet parts..."),
        r(5, 2, 2, 5, "Undyne", "You made it through the marsh! Now show me you can think on your feet.", "Those bridges are training for your brain. The spear rack is training for everything else."),
        r(6, 3, 0, 9, "Mettaton", "WELCOME TO HOTLAND, DARLING. PLEASE KEEP YOUR BEST SIDE TOWARD THE CAMERAS.", "The lounge is open, the lights are bright, and the mirrors are absolutely part of the production budget."),
        r(7, 3, 2, 8, "Muffet", "A little puzzle break? How delightful.", "The tea is warm. The bill is imaginary. The webs, however, are quite real."),
        r(8, 4, 0, 24, "Lemon Bread", "The glass remembers faces. The pipes remember water.", "We are safe behind the warm lights. Please do not turn the tanks off."),
        r(9, 4, 2, 22, "Memoryhead", "A signal becomes a memory. A memory becomes a path.", "Read the three archive desks. Some answers become clearer when placed beside each other."),
        r(10, 5, 0, 7, "Toriel", "This home is quieter than I remembered. You are welcome to sit.", "The hall leads to a small music room. Nothing in that room requires a weapon."),
        r(11, 5, 2, 4, "Asgore", "Would you like to rest among the flowers for a moment?", "I water the garden each morning. Small things still deserve care, even at the end of a long journey."),
        r(12, 6, 0, 26, "King", "The court permits visitors. It does not permit careless moves.", "A proper castle has banners, towers, and at least one extremely particular board game."),
        r(13, 6, 2, 27, "Jevil", "ROUND THE BOARD, ROUND AGAIN! EVEN A KNIGHT CAN CHANGE ITS MIND!", "THE LITTLE TOKEN HAS NO LEGS! THAT MAKES ITS FOOTWORK VERY IMPRESSIVE!"),
        r(14, 7, 0, 30, "Spamton", "HEY CUSTOMER! THESE CROSSWALKS ARE A LIMITED [Safety Offer]!", "THE ARCADE TAKES SKILL. MY ADVICE TAKES ABSOLUTELY NO REFUNDS."),
        r(15, 7, 2, 28, "Queen", "Welcome To The City Please Enjoy The Extremely Normal Traffic", "I Installed An Arcade And Then Declared Myself Its Most Important Customer"),
        r(16, 8, 0, 31, "Tenna", "The audience is waiting! Let's get those feet onto their marks.", "A show needs a green room, a stage, and someone responsible enough to watch the cue lights."),
        r(17, 8, 2, 36, "Pink", "The control room is calmer than the stage. Usually.", "You can hear every rehearsal through the glass. Even the ones that go wonderfully wrong."),
        r(18, 9, 0, 32, "Roaring Knight", "The fountain hums. A silent blade points toward the stars.", "The figure watches the constellation, then lowers the blade. For now, the path is peaceful."),
        r(19, 9, 2, 35, "Shadow Mantle Holder", "A thread can turn without breaking. Remember where you have been.", "The overlook is a good place to wait for your thoughts to catch up."),
        r(20, 10, 0, 34, "Gerson", "A good workshop keeps its books as carefully as its tools.", "Heavy things are easier to understand once you stop trying to carry all of them at once."),
        r(21, 10, 2, 26, "Card Traveller", "The old smith left a reading chair for travellers.", "There is a lesson in every balance. Sometimes it is simply that five is equal to two plus three."),
        r(22, 11, 0, 3, "Flowery", "There you are! I was beginning to think the flowers had stolen the show.", "The conservatory is very particular about its petals. I admire a garden with standards."),
        r(23, 11, 2, 36, "Garden Visitor", "The fountain looks different through every flowerbed.", "I came here for the colours. I stayed because the bench was comfortable."),
        r(24, -1, 0, 2, "Sans", "different town. same excellent customer service.", "school on one side, library on the other. if a doorway gets unusually dark, bring your compass."),
        r(25, -1, 0, 7, "Toriel", "Welcome to Hometown. Please look both ways before crossing the street.", "The school closet, the library computer room and the television each lead somewhere very different."),
        r(26, -1, 0, 6, "Papyrus", "I HAVE ARRIVED TO INSPECT THIS TOWN'S PUZZLE POTENTIAL!", "THREE DARK DOORWAYS! AN EXTREMELY EFFICIENT USE OF A SMALL TOWN!")
    );

    /**
     * A shorthand that keeps the table rows short; it passes its arguments to the record in the
     * same order.
     */
    private static Resident r(int id, int region, int room, int role, String name, String greeting, String smallTalk) {
        return new Resident(id, region, room, role, name, greeting, smallTalk);
    }

    /**
     * Returns null instead of throwing for ids outside 0 to 26, such as resident(27) or
     * resident(-1).
     */
    public static Resident resident(int id) {
        return id >= 0 && id < RESIDENTS.size() ? RESIDENTS.get(id) : null;
    }
}
