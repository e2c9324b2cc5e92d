/*
 * Holds a fixed table of fifty-one entrance presets. Each preset pairs a role number with a
 * display label, two integers named duration and impact, a colour and a one-sentence description
 * of the scene. After all constants exist, the static initializer copies each one into an array
 * indexed by role, so that of can find a preset in constant time. For any role it does not hold,
 * of returns null.
 */
package com.quavano.undertalepowers;

/**
 * Constants are declared in role order 1 to 51 with no gaps, so ordinal() equals role minus one;
 * lookups still go through role, which is what the array and of use.
 */
public enum EntranceSpec {
    /**
     * Arguments follow the constructor order: role, label, duration, impact, color, description.
     * In every constant impact is smaller than duration.
     */
    CHARA(1, "Chara", 60, 24, 0xEE454E, "A red soul takes shape; Chara draws the Real Knife and smiles."),
    SANS(2, "Sans", 56, 20, 0x81DAFF, "A shortcut opens; Sans steps out, shrugs, sips ketchup and closes it."),
    FLOWERY(3, "Flowery", 76, 30, 0xFFE163, "Flowery drops onto a cosmetic Ralsei, squashes him flat and fixes his hair."),
    ASGORE(4, "Asgore", 88, 38, 0xFFD077, "Asgore pauses before a golden SPARE button, raises his trident and shatters it before taking his battle stance."),
    UNDYNE(5, "Undyne", 84, 39, 0x79D9EF, "Undyne crouches on a Waterfall cliff, leaps with her spear pointed down, lands in a water shockwave and rises into her guard."),
    PAPYRUS(6, "Papyrus", 68, 30, 0xF7F1DC, "Papyrus descends a bone staircase, strikes a heroic pose and presents spaghetti."),
    TORIEL(7, "Toriel", 68, 28, 0xEAADFF, "A gentle fire arch opens; Toriel steps forward and offers a slice of pie."),
    MUFFET(8, "Muffet", 72, 32, 0xD49EF4, "Muffet lowers herself on silk and raises a spider tea tray."),
    METTATON(9, "Mettaton", 78, 36, 0xF69CCC, "Spotlights reveal Mettaton on a rising stage with a dramatic wing flourish."),
    NAPSTABLOOK(10, "Napstablook", 68, 32, 0xCBD9FF, "Napstablook drifts out of the floor, cries ghost tears and forms a dapper top hat."),
    ASRIEL(11, "Asriel", 76, 36, 0xF8E7A0, "A shower of stars gathers around Asriel before a hopeful open-arm pose."),
    OMEGA(12, "Omega Flowey", 96, 52, 0xA6E884, "Roots assemble the giant beneath a crackling TV and six orbiting souls."),
    DUMMY(13, "Mad Dummy", 62, 24, 0xE2A56D, "A hanging dummy swings in, shakes its stuffing and snaps upright."),
    MEWMEW(14, "Mad Mew Mew", 64, 28, 0xFF9DD4, "Pink and cyan hearts split apart as Mew Mew leaps between them."),
    DOGGO(15, "Doggo", 58, 24, 0xBAC7EE, "Doggo waits perfectly still, perks his ears and reveals both swords."),
    LESSERDOG(16, "Lesser Dog", 66, 30, 0xF2DFC1, "A shield lands; Lesser Dog peeks up on a stretching neck."),
    DOGAMY(17, "Dogamy", 66, 30, 0x9EC9FF, "Blue ribbons and a half-heart orbit Dogamy's returning axes."),
    DOGARESSA(18, "Dogaressa", 66, 34, 0xF4AFCB, "Dogaressa crosses her axes as a matching heart closes around her."),
    GREATERDOG(19, "Greater Dog", 72, 32, 0xD7E0ED, "Heavy armor drops with a clang; the little dog pops out of its helmet."),
    ANNOYINGDOG(20, "Annoying Dog", 62, 24, 0xFAF3DE, "The dog steals a floating bone, circles once and sits innocently."),
    ENDOGENY(21, "Endogeny", 78, 38, 0xDDE6EB, "Six paws and a melting body rise from a pale puddle."),
    MEMORYHEAD(22, "Memoryhead", 74, 34, 0xAFD6E4, "Six flickering faces gather out of broken static."),
    REAPERBIRD(23, "Reaper Bird", 78, 36, 0xE6DAF3, "Feathers spiral inward as the long creature unfolds its wings."),
    LEMONBREAD(24, "Lemon Bread", 72, 32, 0xE9C37A, "A melting mound rises and opens into an enormous mouth."),
    SNOWMOTHER(25, "Snowdrake's Mother", 80, 38, 0xC1EAF5, "Snowflakes gather into a slow, gently melting figure."),
    KING(26, "King", 72, 34, 0x77BFF1, "A royal spade and belly-chain haul King into a crowned challenge."),
    JEVIL(27, "Jevil", 72, 30, 0xCC95FF, "A playing-card box springs open; Jevil jumps out and spins twice."),
    QUEEN(28, "Queen", 72, 32, 0x9DDDFF, "Queen glides over an acid crossing and raises her glass with a laugh."),
    GIGAQUEEN(29, "GIGA Queen", 86, 42, 0x83C8FF, "Engine panels assemble around GIGA Queen before a giant fist bump."),
    SPAMTON(30, "Spamton NEO", 82, 38, 0xF5D193, "Green strings lift the puppet, unfold its wings and power the cannon."),
    TENNA(31, "Tenna", 78, 34, 0xF1A8D3, "Red curtains part; a TV switches from static to Tenna's grin."),
    KNIGHT(32, "Roaring Knight", 78, 36, 0xD2BAF2, "A silent dark rift opens; Knight drops out and draws the void blade."),
    TITAN(33, "Titan", 96, 50, 0xE0E8FF, "An enormous eye opens while stone fragments and white wings assemble."),
    GERSON(34, "Hammer of Justice", 78, 34, 0xF1B6CB, "A hammer strikes an anvil and Gerson steps through the forging sparks."),
    MANTLE(35, "Shadow Mantle Holder", 74, 34, 0xB4A0DF, "A floating feather unfolds into a dark, living mantle."),
    PINK(36, "Pink", 74, 32, 0xFFA3D1, "A heart portal releases Pink and her ghost; bells ring as they reunite."),
    FRISK(37, "Frisk", 70, 30, 0xFFD84A, "A golden SAVE star opens around a determined red soul."),
    KRIS(38, "Kris", 70, 30, 0x63B5EE, "A red soul returns to a waiting knight, who draws a sword."),
    SUSIE(39, "Susie", 70, 30, 0xEC87C7, "An axe lands, Susie shoulders it and bares her teeth."),
    RALSEI(40, "Ralsei", 70, 30, 0x6EE4AE, "A green scarf unfurls as Ralsei offers a healing heart."),
    NOELLE(41, "Noelle", 70, 30, 0xBDEBFF, "Snow crystals gather around Noelle and drift from her antlers."),
    LANCER(42, "Lancer", 70, 30, 0x5B99FF, "Lancer skids in on a bicycle and pops a triumphant wheelie."),
    BERDLY(43, "Berdly", 70, 30, 0x6CDCEB, "An updraft carries Berdly down behind a spinning halberd."),
    ROUXLS(44, "Rouxls Kaard", 70, 30, 0x82A9FF, "Puzzle tiles build a staircase before a theatrical bow."),
    SEAM(45, "Seam", 70, 30, 0xE4AA75, "Stitches close around a cloth puppet and its glowing button eye."),
    GASTER(46, "W.D. Gaster", 70, 30, 0x69FF7D, "Seven hands assemble around Gaster as a green skull opens overhead."),
    LASTBREATH(47, "Last Breath Sans", 82, 34, 0x9DDDFF, "Sans catches a broken bone, steadies himself and refuses to fall."),
    VIOLET(48, "Violet Knight", 86, 38, 0xBD78FF, "Violet star lines tear open a rift as the Knight unfolds its long blade."),
    KAIZO(49, "Kaizo Knight", 88, 36, 0xF4F4FF, "White afterimages lunge together into a towering crowned silhouette."),
    NMD(50, "No More Deals Chara", 80, 34, 0xFF6578, "A contract heart cracks; Chara cuts through the bargain and draws a real knife."),
    REJUVENATION(51, "Rejuvenation Papyrus", 84, 36, 0xF49A66, "A cracked heart reforms; Papyrus raises a blue bone and Sans answers from behind him.");

    /**
     * Sized 52 so that the highest role, 51, is a valid index. Slot 0 stays null because no
     * constant has role 0. A constant with role 52 or more would throw
     * ArrayIndexOutOfBoundsException during class initialization unless this size grows with it.
     */
    private static final EntranceSpec[] BY_ROLE = new EntranceSpec[52];
    static {
        // This runs after every constant is built, because enum constants are initialized before
        // the static fields and blocks that follow them. If two constants shared a role, only the
        // later one would stay reachable through of.
        for (EntranceSpec spec : values()) BY_ROLE[spec.role] = spec;
    }

    /**
     * role is the lookup key for of. color is written as a 24-bit 0xRRGGBB literal with no alpha
     * byte in any constant. The fields are final and set once in the constructor.
     */
    public final int role, duration, impact, color;
    public final String label, description;

    EntranceSpec(int role, String label, int duration, int impact, int color, String description) {
        this.role = role;
        this.label = label;
        this.duration = duration;
        this.impact = impact;
        this.color = color;
        this.description = description;
    }

    /**
     * The bounds check keeps out-of-range roles from throwing. For example, of(0), of(-3) and
     * of(52) all return null, while of(27) returns JEVIL. Callers must therefore handle null.
     */
    public static EntranceSpec of(int role) {
        return role > 0 && role < BY_ROLE.length ? BY_ROLE[role] : null;
    }
}
