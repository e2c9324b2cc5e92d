/*
 * Gives each boss entrance a fixed role number (1 to 36), a display label, a length in ticks, the
 * tick of its main beat, a color value and a description line. EntranceMath.motion asks of(role)
 * for a spec and takes only duration and impact from it. A null spec, or an age outside [0,
 * duration), makes motion return Motion.REST. duration also drives the closing fade, and impact
 * sets when the reveal ends.
 */
package com.quavano.undertalepowers;

/**
 * Descriptive constants for every boss entrance, looked up by {@code role} (1 to 36).
 */
public enum EntranceSpec {
    /**
     * Arguments follow the constructor's order: role, label, duration, impact, color, description.
     * That is not the field order. For CHARA, 60 is the duration and 24 the impact. In every
     * constant the impact comes before the duration.
     */
    CHARA(1, "Chara", 60, 24, 0xEE454E,
            "A red soul takes shape; Chara draws the Real Knife and smiles."),
    SANS(2, "Sans", 56, 20, 0x81DAFF,
            "A shortcut opens; Sans steps out, shrugs, sips ketchup and closes it."),
    FLOWERY(3, "Flowery", 76, 30, 0xFFE163,
            "Flowery drops onto a cosmetic Ralsei, squashes him flat and fixes his hair."),
    ASGORE(4, "Asgore", 88, 38, 0xFFD077,
            "Asgore pauses before a golden SPARE button, raises his trident and shatters it before taking his battle stance."),
    UNDYNE(5, "Undyne", 84, 39, 0x79D9EF,
            "Undyne crouches on a Waterfall cliff, leaps with her spear pointed down, lands in a water shockwave and rises into her guard."),
    PAPYRUS(6, "Papyrus", 68, 30, 0xF7F1DC,
            "Papyrus descends a bone staircase, strikes a heroic pose and presents spaghetti."),
    TORIEL(7, "Toriel", 68, 28, 0xEAADFF,
            "A gentle fire arch opens; Toriel steps forward and offers a slice of pie."),
    MUFFET(8, "Muffet", 72, 32, 0xD49EF4,
            "Muffet lowers herself on silk and raises a spider tea tray."),
    METTATON(9, "Mettaton", 78, 36, 0xF69CCC,
            "Spotlights reveal Mettaton on a rising stage with a dramatic wing flourish."),
    NAPSTABLOOK(10, "Napstablook", 68, 32, 0xCBD9FF,
            "Napstablook drifts out of the floor, cries ghost tears and forms a dapper top hat."),
    ASRIEL(11, "Asriel", 76, 36, 0xF8E7A0,
            "A shower of stars gathers around Asriel before a hopeful open-arm pose."),
    OMEGA(12, "Omega Flowey", 96, 52, 0xA6E884,
            "Roots assemble the giant beneath a crackling TV and six orbiting souls."),
    DUMMY(13, "Mad Dummy", 62, 24, 0xE2A56D,
            "A hanging dummy swings in, shakes its stuffing and snaps upright."),
    MEWMEW(14, "Mad Mew Mew", 64, 28, 0xFF9DD4,
            "Pink and cyan hearts split apart as Mew Mew leaps between them."),
    DOGGO(15, "Doggo", 58, 24, 0xBAC7EE,
            "Doggo waits perfectly still, perks his ears and reveals both swords."),
    LESSERDOG(16, "Lesser Dog", 66, 30, 0xF2DFC1,
            "A shield lands; Lesser Dog peeks up on a stretching neck."),
    DOGAMY(17, "Dogamy", 66, 30, 0x9EC9FF,
            "Blue ribbons and a half-heart orbit Dogamy's returning axes."),
    DOGARESSA(18, "Dogaressa", 66, 34, 0xF4AFCB,
            "Dogaressa crosses her axes as a matching heart closes around her."),
    GREATERDOG(19, "Greater Dog", 72, 32, 0xD7E0ED,
            "Heavy armor drops with a clang; the little dog pops out of its helmet."),
    ANNOYINGDOG(20, "Annoying Dog", 62, 24, 0xFAF3DE,
            "The dog steals a floating bone, circles once and sits innocently."),
    ENDOGENY(21, "Endogeny", 78, 38, 0xDDE6EB,
            "Six paws and a melting body rise from a pale puddle."),
    MEMORYHEAD(22, "Memoryhead", 74, 34, 0xAFD6E4,
            "Six flickering faces gather out of broken static."),
    REAPERBIRD(23, "Reaper Bird", 78, 36, 0xE6DAF3,
            "Feathers spiral inward as the long creature unfolds its wings."),
    LEMONBREAD(24, "Lemon Bread", 72, 32, 0xE9C37A,
            "A melting mound rises and opens into an enormous mouth."),
    SNOWMOTHER(25, "Snowdrake's Mother", 80, 38, 0xC1EAF5,
            "Snowflakes gather into a slow, gently melting figure."),
    KING(26, "King", 72, 34, 0x77BFF1,
            "A royal spade and belly-chain haul King into a crowned challenge."),
    JEVIL(27, "Jevil", 72, 30, 0xCC95FF,
            "A playing-card box springs open; Jevil jumps out and spins twice."),
    QUEEN(28, "Queen", 72, 32, 0x9DDDFF,
            "Queen glides over an acid crossing and raises her glass with a laugh."),
    GIGAQUEEN(29, "GIGA Queen", 86, 42, 0x83C8FF,
            "Engine panels assemble around GIGA Queen before a giant fist bump."),
    SPAMTON(30, "Spamton NEO", 82, 38, 0xF5D193,
            "Green strings lift the puppet, unfold its wings and power the cannon."),
    TENNA(31, "Tenna", 78, 34, 0xF1A8D3,
            "Red curtains part; a TV switches from static to Tenna's grin."),
    KNIGHT(32, "Roaring Knight", 78, 36, 0xD2BAF2,
            "A silent dark rift opens; Knight drops out and draws the void blade."),
    TITAN(33, "Titan", 96, 50, 0xE0E8FF,
            "An enormous eye opens while stone fragments and white wings assemble."),
    GERSON(34, "Hammer of Justice", 78, 34, 0xF1B6CB,
            "A hammer strikes an anvil and Gerson steps through the forging sparks."),
    MANTLE(35, "Shadow Mantle Holder", 74, 34, 0xB4A0DF,
            "A floating feather unfolds into a dark, living mantle."),
    PINK(36, "Pink", 74, 32, 0xFFA3D1,
            "A heart portal releases Pink and her ghost; bells ring as they reunite.");

    public final int role;
    /**
     * Length in ticks. EntranceMath.motion returns REST once age reaches it, and its hold factor
     * fades over the last 14 ticks. For ASGORE, with 88, the fade runs from tick 74 to 88.
     */
    public final int duration;
    /** Tick of the entrance's main beat; the reveal finishes 8 ticks after it. */
    public final int impact;
    /**
     * Written as six hex digits in every constant, so the top byte is always zero.
     */
    public final int color;
    public final String label;
    public final String description;

    /**
     * Sized 37 so a role can index the table directly. Slot 0 is never filled and stays null.
     */
    private static final EntranceSpec[] BY_ROLE = new EntranceSpec[37];
    static {
        // Runs after all constants are built, because this block comes after them in the enum.
        // Each constant writes to its own role's slot; roles 1 to 36 each appear once, so every
        // slot from 1 to 36 is filled.
        for (EntranceSpec spec : values()) BY_ROLE[spec.role] = spec;
    }

    /**
     * Stores the arguments unchanged and does no range check. A role of 37 or more would fail in
     * the static block, with an array index exception, when the class loads.
     */
    EntranceSpec(int role, String label, int duration, int impact, int color, String description) {
        this.role = role;
        this.label = label;
        this.duration = duration;
        this.impact = impact;
        this.color = color;
        this.description = description;
    }

    /**
     * The bounds check means zero, negative or too-large roles give null and never throw. For
     * example, of(0) and of(37) both return null, and of(4) returns ASGORE. EntranceMath.motion
     * turns that null into Motion.REST.
     */
    public static EntranceSpec of(int role) {
        return role > 0 && role < BY_ROLE.length ? BY_ROLE[role] : null;
    }
}
