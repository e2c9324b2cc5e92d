/*
 * Holds five fan character kits, each with a numeric role id, label, color, scale, health and four
 * abilities described by control text (id, title, description), cooldowns and durations. The
 * instance methods switch on `role` rather than on the constant, so each role id must stay unique
 * and match its switch cases. Callers pass an ability index of 0–3 or a phase number, and the
 * methods map it to labels, timings and health. An ability index outside 0–3 throws
 * ArrayIndexOutOfBoundsException from the array lookups.
 */
package com.quavano.undertalepowers;

/** Fan-sourced character kits with their abilities, cooldowns, durations and phase data. */
public enum FanKit {
    /**
     * Arguments run role, label, color, scale, health, controls, cooldowns, durations; the
     * controls rows, cooldowns and durations are all indexed by the same ability number, so each
     * needs four entries in matching order.
     */
    LAST_BREATH(47, "Last Breath Sans", 0xFF9DDDFF, 0.92F, 24,
            new String[][]{
                    {"corridor", "Unfinished Judgement", "Floor and ceiling bones close in staggered lanes. Each wave leaves a warned escape gap."},
                    {"pendulum", "Blaster Pendulum", "Two hinged skull cannons sweep alternating beams. Later phases add a counter-sweep."},
                    {"gravity", "The Slaughter Continues", "Mark visible enemies blue, lift them briefly, then strike their warned landing lanes."},
                    {"interference", "An Enigmatic Encounter", "Gaster's silhouette appears behind you and sends delayed interference through recorded enemy positions."}
            }, new int[]{100, 140, 120, 220}, new int[]{94, 112, 102, 124}),
    VIOLET_KNIGHT(48, "Violet Knight", 0xFFBD78FF, 1.3F, 36,
            new String[][]{
                    {"crescent", "Tracking Crescents", "Crossing crescents pair with tracking swords. Side B returns the crescents and launches opposing swords."},
                    {"starlines", "Starlines", "Side A sends three star streams; Side B converges a gapped ring of stars through recorded positions."},
                    {"hail", "Sword Hail", "Four sword-tunnel slices leave open lanes. Side B rotates the slices and locks side swords onto visible targets."},
                    {"flames", "Roaring Flames", "Side A advances flame curtains with gaps; Side B sends curved flame streams. Sneak-right-click switches Side A/B."}
            }, new int[]{130, 150, 170, 220}, new int[]{104, 108, 120, 124}),
    KAIZO_KNIGHT(49, "Kaizo Knight", 0xFFF4F4FF, 1.4F, 40,
            new String[][]{
                    {"piercing", "Piercing Blades", "Afterimages announce thrusts and cross-cuts. Weird blades take a dogleg before cutting back through recorded targets."},
                    {"splitter", "Boxsplitter", "Normal cuts leave a safe row or column; Weird diagonal cuts alternate across a checkerboard of safe cells."},
                    {"storm", "Sword Storm", "Normal combines falling swords and travelling stars. Weird adds rising blades and tracking side thrusts."},
                    {"delta", "Roaring DELTA", "Normal DELTA collapses; Weird inverted DELTA expands with inward counter-thrusts. Sneak-right-click switches patterns."}
            }, new int[]{140, 160, 180, 240}, new int[]{112, 120, 124, 128}),
    NMD_CHARA(50, "No More Deals Chara", 0xFFFF6578, 0.9F, 28,
            new String[][]{
                    {"knives", "Knife Requiem", "FIGHT throws and returns four knives; ACT releases gapped orbital volleys through recorded positions."},
                    {"hands", "Demon Hands", "FIGHT closes hands around floor-and-ceiling knife rows; ACT sends opposing knife volleys at alternating heights."},
                    {"slash", "Crimson Refusal", "FIGHT alternates low, high and middle cuts. ACT follows recorded positions with staggered diagonal cross-cuts."},
                    {"contract", "No More Deals", "FIGHT combines contract cross-cuts and surrounding knives; ACT splits false SPARE into edge volleys. Sneak-right-click switches patterns."}
            }, new int[]{140, 160, 150, 230}, new int[]{124, 124, 120, 128}),
    REJUVENATION(51, "Rejuvenation Papyrus", 0xFFF49A66, 1.15F, 36,
            new String[][]{
                    {"ride", "Bone Platform Ride", "Ride an articulated bone platform through clear space, leaving blue and white bone wakes."},
                    {"shield", "Bone Shield", "Raise a front-facing bone curtain, catch hostile shots and return stored power in a timed bone barrage."},
                    {"bertha", "BIG BERTHA", "Lift a huge bone overhead and smash a warned lane; three ground fractures knock visible enemies upward."},
                    {"reunion", "Reunion", "Summon a Sans echo for an alternating bone-and-blaster duet, inspired by Rejuvenation's Reunion chapter."}
            }, new int[]{160, 200, 240, 420}, new int[]{84, 80, 100, 110});

    /**
     * The constructor stores the given arrays directly, so `controls`, `cooldowns` and `durations`
     * refer to the arrays written in each constant.
     */
    public final int role, color, health; public final String label; public final float scale; final String[][] controls;
    final int[] cooldowns, durations;
    FanKit(int role, String label, int color, float scale, int health, String[][] controls, int[] cooldowns, int[] durations) {
        this.role = role; this.label = label; this.color = color; this.scale = scale; this.health = health;
        this.controls = controls; this.cooldowns = cooldowns; this.durations = durations;
    }
    /**
     * Any role outside 47–50 falls to the default, which is how role 51 gets its key.
     */
    public String key() { return switch (role) { case 47 -> "lastbreath"; case 48 -> "violetknight"; case 49 -> "kaizoknight"; case 50 -> "nmdchara"; default -> "rejuvenation"; }; }
    /**
     * Index order matches the controls rows, so `shortLabel(2)` for role 47 gives "BONES"'s third
     * sibling "GRAVITY".
     */
    public String shortLabel(int ability) { return switch (role) { case 47 -> new String[]{"BONES", "BLASTER", "GRAVITY", "GASTER"}[ability];
            case 48 -> new String[]{"CRESCENT", "STARS", "HAIL", "FLAMES"}[ability]; case 49 -> new String[]{"PIERCE", "SPLIT", "STORM", "DELTA"}[ability];
            case 50 -> new String[]{"KNIVES", "HANDS", "SLASH", "NO DEAL"}[ability]; default -> new String[]{"RIDE", "SHIELD", "BERTHA", "REUNION"}[ability]; }; }
    /**
     * Returns a per-ability array of 3 or 4 ascending values. In the shown data each value is
     * below that ability's `durations` entry; for example, role 48 ability 0 gives {20, 44, 68}
     * against a duration of 104. A new table is allocated on every call.
     */
    public int[] releases(int ability) { return switch (role) { case 47 -> new int[][]{{20, 36, 52, 68}, {26, 48, 70, 92}, {18, 38, 62, 82}, {28, 52, 76, 100}}[ability];
            case 48 -> new int[][]{{20, 44, 68}, {28, 52, 76}, {26, 50, 74, 98}, {36, 60, 84, 108}}[ability]; case 49 -> new int[][]{{24, 48, 72}, {24, 48, 72, 96}, {28, 52, 76, 100}, {38, 64, 90, 110}}[ability];
            case 50 -> new int[][]{{20, 48, 72, 100}, {30, 54, 78, 102}, {24, 48, 72, 96}, {32, 56, 80, 104}}[ability]; default -> new int[][]{{22, 38, 54, 70}, {44, 56, 68}, {42, 62, 82}, {30, 50, 70, 90}}[ability]; }; }
    /**
     * Role 47 has phases 0–2, role 51 only phase 0, and every other role has phases 0–1.
     */
    public int maxPhase() { return role == 47 ? 2 : role == 51 ? 0 : 1; }
    /**
     * Only role 47 varies with phase, and the phase is clamped into 0..2 first. For example, phase
     * 1 gives 12, phase 5 gives 1 and phase -1 gives 24. Other roles return their fixed `health`.
     */
    public int playerHealth(int phase) { return role == 47 ? switch (Math.clamp(phase, 0, 2)) { case 0 -> 24; case 1 -> 12; default -> 1; } : health; }
    /**
     * Role 51 ignores the phase and role 47 clamps it into three labels. Roles 50, 48 and 49 treat
     * any positive phase as the second pattern set.
     */
    public String phaseLabel(int phase) { return role == 51 ? "THE GREAT PAPYRUS" : role == 47
            ? new String[]{"Not A Slacker Anymore", "The Slaughter Continues", "An Enigmatic Encounter"}[Math.clamp(phase, 0, 2)]
            : role == 50 ? (phase > 0 ? "ACT patterns" : "FIGHT patterns") : (phase > 0 ? "Side B / Weird" : "Side A"); }
    /**
     * Linear scan over the constants; returns null for an unknown role, so callers must check the
     * result.
     */
    public static FanKit of(int role) { for (FanKit kit : values()) if (kit.role == role) return kit; return null; }
}
