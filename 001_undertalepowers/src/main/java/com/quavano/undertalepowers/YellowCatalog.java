/*
 * Holds the fixed data for twenty yellow forms and sixteen boss encounters, plus lookups and small
 * rules over them. Forms are stored in role order, so a role number minus FIRST is its array
 * index; encounters list their member roles and a district index into DISTRICTS. Lookups return
 * null, or 0 from parse, for anything out of range, and callers such as YellowCast.score check
 * valid before calling form. The remaining methods derive a code from role and ability, rotate the
 * expected ACT each turn, build clue text from it, and split health into three phases.
 */
package com.quavano.undertalepowers;

/** Yellow-SOUL roster, ability timings, and encounter data. */
public final class YellowCatalog {
    /**
     * Roles run inclusively from 52 to 71, which is COUNT values and matches the length of FORMS;
     * ENCOUNTERS matches the length of BOSSES.
     */
    public static final int FIRST = 52, LAST = 71, COUNT = 20, ENCOUNTERS = 16;

    private YellowCatalog() {
    }

    /**
     * Indexed by Encounter.district, whose values in BOSSES are 0 to 3.
     */
    public static final String[] DISTRICTS = {"Royal Outpost", "Cyber Backstreets", "Western Underground", "The Unwritten Wilds"};

    /**
     * supportMask holds one bit per ability, where bit i set means ability i counts as support;
     * every non-zero mask in FORMS is 0b0100, which marks only ability 2.
     */
    public record Form(int role, String key, String name, int color, float scale, int health, String passive,
                       String passiveHelp, String[] moves, int supportMask) {
        public boolean support(int ability) {
            // Example: mask 0b0100 with ability 2 gives 1 << 2 = 4, and 4 & 4 is non-zero, so
            // true; ability 1 gives 2 & 4 = 0, so false.
            return (supportMask & (1 << ability)) != 0;
        }

        public int cooldown(int ability) {
            // Base value per ability plus an offset of 0, 5, 10 or 15 that cycles every four
            // roles. Example: role 57, ability 1 gives 140 + (5 % 4) * 5 = 145. An ability outside
            // 0..3 throws ArrayIndexOutOfBoundsException.
            return new int[]{90, 140, 180, 240}[ability] + ((role - FIRST) % 4) * 5;
        }

        public int duration(int ability) {
            // The same for every form; YellowCast.score divides age by this to get progress, so it
            // must stay non-zero.
            return new int[]{96, 112, 80, 136}[ability];
        }
    }

    /**
     * acts has three entries in every BOSSES entry, matching the 0..2 range of expectedAct, and
     * index equals the entry's array position.
     */
    public record Encounter(int index, String key, String name, int district, int[] roles, int health, String clue,
                            String[] acts) {
        public int lead() {
            // Throws if roles is empty; every entry in BOSSES has at least one role.
            return roles[0];
        }

        public boolean group() {
            // True only for encounters 2, 3 and 7 in BOSSES.
            return roles.length > 1;
        }
    }

    /**
     * Order matters: each entry's role equals FIRST plus its position, and form relies on that
     * when indexing.
     */
    public static final Form[] FORMS = {
            new Form(52, "glyde", "Glyde", 0xFF66D5E8, 1.15f, 30, "Overconfidence", "Grazing at full health earns extra TP.", new String[]{"Shooting Stars", "Smug Swoop", "Applause Ring", "Ego Overload"}, 0),
            new Form(53, "sosorry", "So Sorry", 0xFFE2A04C, 1.15f, 32, "Second Draft", "A perfect dodge turn repairs a little health.", new String[]{"Sketch Rush", "Ink Flood", "Eraser Sweep", "Living Doodle"}, 0),
            new Form(54, "rg01", "Royal Guard 01", 0xFF70D68B, 1.30f, 40, "Stand Together", "Defending near an accepted ally strengthens protection.", new String[]{"Sword Formation", "Shield Ricochet", "Shared Cover", "Crossed Duty"}, 0b0100),
            new Form(55, "rg02", "Royal Guard 02", 0xFFF5A673, 1.30f, 40, "Heartfelt Counter", "An ally being hurt empowers your next strike.", new String[]{"Blade March", "Shoulder Charge", "Rally Partner", "Heart Formation"}, 0b0100),
            new Form(56, "madjick", "Madjick", 0xFFB89AEE, 1.15f, 28, "Spell Scholar", "Your party spell costs less TP.", new String[]{"Orbiting Orbs", "Abracadabra Ray", "Sleep Cloud", "Reverse Spell"}, 0b0100),
            new Form(57, "knightknight", "Knight Knight", 0xFFD6B6A2, 1.50f, 44, "Restful Armour", "A defended turn without a hit restores health.", new String[]{"Morning Sun", "Moon Shards", "Resting Guard", "Heavy Crescent"}, 0b0100),
            new Form(58, "kround", "K. Round", 0xFFE9637B, 1.55f, 38, "Royal Spring", "Higher jumps and reduced falling damage.", new String[]{"Crown Bounce", "Royal Stomp", "King Milk", "Checkerquake"}, 0b0100),
            new Form(59, "clover", "Clover", 0xFFDBDDDF, 1.20f, 32, "Three Opinions", "The speaking head changes your ACT bonus.", new String[]{"Red Head Blaze", "Blue Head Gust", "Green Head Bite", "Birthday Argument"}, 0),
            new Form(60, "tasquemanager", "Tasque Manager", 0xFFEFE7C0, 1.15f, 30, "Perfect Order", "Following a clean input sequence builds extra TP.", new String[]{"Number Order", "Whip Grid", "Manage Tasks", "Reset Queue"}, 0b0100),
            new Form(61, "sweet", "Sweet", 0xFFB788FF, 1.00f, 30, "On The Beat", "Precisely timed actions earn a rhythm bonus.", new String[]{"Bass Drop", "Vinyl Spiral", "Dance Break", "Chorus Cannon"}, 0b0100),
            new Form(62, "capn", "Cap'n", 0xFF70CFE8, 1.00f, 30, "Keep Moving", "Grazing while moving builds extra TP.", new String[]{"Crossfader", "Beat Skate", "Encore", "Stereo Swap"}, 0b0100),
            new Form(63, "kk", "K_K", 0xFF8EE69B, 1.30f, 36, "Good Vibes", "Nearby accepted allies periodically recover health.", new String[]{"Speaker Wall", "Cable Loop", "Smooth Groove", "Subwoofer Ride"}, 0b0100),
            new Form(64, "ceroba", "Ceroba", 0xFFED6F65, 1.10f, 34, "Spirit Mask", "Successful ACTs build a protective mask ward.", new String[]{"Foxfire", "Spirit Petals", "Mask Ward", "Soul Seal"}, 0b0100),
            new Form(65, "martlet", "Martlet", 0xFF65B4F7, 1.15f, 32, "Featherweight", "Gentle falls; first defeat awakens Zenith Martlet.", new String[]{"Feather Flights", "Talon Dive", "Glide Rest", "Zenith Storm"}, 0b0100),
            new Form(66, "starlo", "Starlo", 0xFFF5D24F, 1.10f, 32, "Steady Hand", "A clean yellow-SOUL hit rewards careful aim.", new String[]{"Draw!", "Ricochet Trick", "Deadeye", "Posse Crossfire"}, 0b0100),
            new Form(67, "axis", "Axis", 0xFF6BDFC2, 1.05f, 38, "Standby Armour", "Standing still briefly powers your armour.", new String[]{"Green Energy", "Tracking Bomb", "Polarity Shield", "Reactor Overload"}, 0b0100),
            new Form(68, "candleking", "Candle King", 0xFFF3BA64, 2.10f, 48, "Living Wax", "Fire damage feeds a bounded wax ward.", new String[]{"Wax March", "Crown Flames", "Extinguish", "Molten Throne"}, 0b0100),
            new Form(69, "riftleviathan", "Rift Leviathan", 0xFF78BAEF, 2.40f, 52, "Tidal Weight", "A heavy body resists knockback.", new String[]{"Rift Bite", "Segmented Tide", "Portal Dive", "World Coil"}, 0b0100),
            new Form(70, "puppeteer", "The Puppeteer", 0xFFD1A5E8, 1.40f, 34, "Loose Strings", "Breaking a target briefly protects your SOUL.", new String[]{"Needle Strings", "Marionette Steps", "Cut Free", "Thousand Hands"}, 0b0100),
            new Form(71, "hollowheart", "Hollow Heart", 0xFFCBDCF3, 1.25f, 28, "Delayed Presence", "Your previous position can draw aimed fire.", new String[]{"Echo Trail", "Borrowed Beat", "Empty Step", "Last Reflection"}, 0b0100)
    };

    /**
     * Every role from 52 to 71 appears in exactly one entry's roles.
     */
    public static final Encounter[] BOSSES = {
            new Encounter(0, "glyde", "Glyde", 0, new int[]{52}, 260, "A boast echoes behind a frozen waterfall.", new String[]{"Ignore", "Applaud", "Question"}),
            new Encounter(1, "sosorry", "So Sorry", 0, new int[]{53}, 320, "Find the misplaced sketchbook in the art annex.", new String[]{"Watch", "Encourage", "Erase"}),
            new Encounter(2, "royalguards", "Royal Guards", 0, new int[]{54, 55}, 520, "Repair the training yard shield stands.", new String[]{"Polish", "Whisper", "Encourage"}),
            new Encounter(3, "sages", "Madjick & Knight Knight", 0, new int[]{56, 57}, 560, "Recover the moon lens from the old observatory.", new String[]{"Hum", "Stare", "Listen"}),
            new Encounter(4, "kround", "K. Round", 1, new int[]{58}, 360, "Follow the checkerboard footprints.", new String[]{"Bow", "Deep Bow", "Compliment"}),
            new Encounter(5, "clover", "Clover", 1, new int[]{59}, 380, "Find three invitations for three disagreeing heads.", new String[]{"Animals", "Birthday", "Trees"}),
            new Encounter(6, "tasque", "Tasque Manager", 1, new int[]{60}, 440, "Restore the numbered terminal sequence.", new String[]{"Order", "Wait", "Pet Tasque"}),
            new Encounter(7, "sweetcapncakes", "Sweet Cap'n Cakes", 1, new int[]{61, 62, 63}, 600, "Power the abandoned outdoor stage.", new String[]{"Dance", "Clap", "Remix"}),
            new Encounter(8, "ceroba", "Ceroba", 2, new int[]{64}, 620, "Gather the scattered shrine petals.", new String[]{"Listen", "Remember", "Lower Guard"}),
            new Encounter(9, "martlet", "Martlet / Zenith Martlet", 2, new int[]{65}, 640, "Rebuild the broken watchtower stair.", new String[]{"Reassure", "Persist", "Reach Out"}),
            new Encounter(10, "starlo", "Starlo", 2, new int[]{66}, 440, "Answer the Wild East challenge notice.", new String[]{"Holster", "Compliment", "Challenge"}),
            new Encounter(11, "axis", "Axis", 2, new int[]{67}, 560, "Reconnect the factory polarity terminals.", new String[]{"Reflect", "Inspect", "Ground"}),
            new Encounter(12, "candleking", "Candle King", 3, new int[]{68}, 800, "Light the four candles without burning the offering.", new String[]{"Dim", "Cool Wax", "Bow"}),
            new Encounter(13, "riftleviathan", "Rift Leviathan", 3, new int[]{69}, 1024, "Align the rift anchors around the flooded gate.", new String[]{"Anchor", "Wait", "Call"}),
            new Encounter(14, "puppeteer", "The Puppeteer", 3, new int[]{70}, 760, "Follow the loose thread through the empty theatre.", new String[]{"Cut Strings", "Refuse", "Release"}),
            new Encounter(15, "hollowheart", "Hollow Heart", 3, new int[]{71}, 980, "Collect one victory from each district and open the echo gate.", new String[]{"Remember", "Stand Apart", "Forgive"})
    };

    public static boolean valid(int role) {
        // Both ends of the range are inclusive.
        return role >= FIRST && role <= LAST;
    }

    public static Form form(int role) {
        // Returns null outside FIRST..LAST instead of throwing.
        return valid(role) ? FORMS[role - FIRST] : null;
    }

    public static Encounter encounter(int index) {
        // Looks up by array position, not by the index field, and gives null for anything outside
        // 0..15.
        return index >= 0 && index < BOSSES.length ? BOSSES[index] : null;
    }

    public static Encounter encounterFor(int role) {
        // Scans every encounter's roles in order and returns the first one containing the role;
        // for a group member such as 55 that is the shared encounter 2, and an unknown role gives
        // null.
        for (Encounter e : BOSSES) for (int r : e.roles) if (r == role) return e;
        return null;
    }

    public static int parse(String name) {
        // Matches against the key, not the display name, and ignores case, so "KK" gives 63; no
        // match, including a null name, returns 0, which valid rejects.
        for (Form f : FORMS) if (f.key.equalsIgnoreCase(name)) return f.role;
        return 0;
    }

    /**
     * Checks run top to bottom and the first match wins, falling back to 6.
     */
    public static int soul(int role, int ability, int phase) {
        // Roles 66 and 67 give 5 for every ability.
        if (role == 66 || role == 67) return 5;
        // && binds tighter than ||, so role 54 gives 4 for any ability while role 55 gives 4 only
        // for ability 3.
        if (role == 54 || role == 55 && ability == 3) return 4;
        // Same grouping: role 58 gives 2 for any ability, while roles 57 and 63 give 2 only for
        // ability 3.
        if (role == 58 || role == 57 && ability == 3 || role == 63 && ability == 3) return 2;
        // Only ability 1 of role 70 gives 3; its other abilities fall through to 6.
        if (role == 70 && ability == 1) return 3;
        return 6;
    }

    public static int expectedAct(int encounter, int turn) {
        // floorMod keeps the result in 0..2 even for a negative sum, so it always indexes acts in
        // range, and the expected ACT advances by one each turn. Example: encounter 7, turn 4
        // gives 11 mod 3 = 2, the third act.
        return Math.floorMod(encounter + turn, 3);
    }

    public static String hint(int encounter, int turn) {
        Encounter e = encounter(encounter);
        // An out-of-range encounter gets a generic line. Example: encounter 0, turn 0 picks
        // acts[0] and yields "ACT clue: Ignore. A boast echoes behind a frozen waterfall."
        return e == null ? "Read the warning and move deliberately." : "ACT clue: " + e.acts[expectedAct(encounter, turn)] + ". " + e.clue;
    }

    public static int phase(float hp, float max) {
        // The comparisons are strict, so a value exactly on a threshold falls into the later
        // phase. Example with max 260: hp 200 is above 171.6, so phase 0; hp 100 is above 85.8, so
        // phase 1; hp 80 is phase 2.
        return hp > max * .66f ? 0 : hp > max * .33f ? 1 : 2;
    }
}
