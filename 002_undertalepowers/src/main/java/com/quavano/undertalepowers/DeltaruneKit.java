/*
 * Static table of eleven playable kits with roles 26 to 36. Each constant carries its role number,
 * a display label, an ARGB colour, a scale factor and four abilities; each ability has an id, name
 * and description, plus a cooldown and a duration at the same index. The instance methods derive
 * further per-ability data from the role number through switch tables: health, release points,
 * support flags, short labels, and model names built from key(). of maps a role number back to its
 * kit. Ability indices are expected to be 0 to 3.
 */
package com.quavano.undertalepowers;

import java.util.Locale;

public enum DeltaruneKit {
    /**
     * The arguments are role, label, colour, scale, the four {id, name, description} triples, then
     * cooldowns and durations in the same ability order: KING's hook has cooldown 85 and duration
     * 40.
     */
    KING(26, "King", 0xFF73B8F5, 1.45F, new String[][]{
            {"hook", "Spade Hook", "A belly-chain catches one enemy, then reels them toward you without pulling through walls."},
            {"court", "Iron Court", "Plant four chained stakes. The border hurts crossing foes and can be consumed by Crown Quake."},
            {"debt", "King's Debt", "Mark an enemy. Your next hits build royal debt before a delayed crown strike collects it."},
            {"quake", "Crown Quake", "Break your active court stakes into sequential crown impacts. Without a court, strike four nearby corners."}},
            new int[]{85, 150, 150, 180}, new int[]{40, 42, 48, 54}),
    JEVIL(27, "Jevil", 0xFFC98AFF, 0.72F, new String[][]{
            {"carousel", "Scythe Carousel", "Ride a safe circular path while a scythe sweeps alternately inside and outside your orbit."},
            {"suits", "Four-Suit Shuffle", "Four planted card suits take turns: a piercing spade, heart pulse, pushing club and bouncing diamond."},
            {"knife", "Devilsknife", "A huge scythe separates into three mirages, then closes on their meeting point."},
            {"chaos", "Chaos Cage", "A spinning checker cage changes its open corridor on each beat while you hop between its clear corners."}},
            new int[]{120, 150, 130, 210}, new int[]{48, 58, 48, 66}),
    QUEEN(28, "Queen", 0xFF72D6FF, 1.20F, new String[][]{
            {"acid", "Acid Puzzle", "Lay an acid crossing with moving safe stepping stones. Enemies standing in the gaps are burned."},
            {"plug", "Control Plug", "A cable plugs into one enemy, briefly silences their new casts, then attempts a safe position swap."},
            {"banana", "Potassium Batch", "Place three banana traps. Enemies trigger a slip and a pop; Toast Overclock can ignite the whole batch."},
            {"toast", "Toast Overclock", "Drink to gain a short speed boost and ignite your remaining bananas into outward acid arcs."}},
            new int[]{150, 150, 100, 180}, new int[]{48, 44, 38, 44}),
    /**
     * GIGA_QUEEN pairs a large scale (3.50) with health 100.
     */
    GIGA_QUEEN(29, "GIGA Queen", 0xFF8CCFFF, 3.50F, new String[][]{
            {"boxing", "Royal Boxing Combo", "A left jab and right cross build up a final uppercut. Landing the early punches strengthens the finisher."},
            {"rocket", "Rocket Sidestep", "Boost sideways behind two engine fists, leaving a delayed V-shaped backdraft."},
            {"parry", "Perfect Frame", "An eight-tick guard catches one frontal hit. A successful parry empowers your next boxing combo."},
            {"frame", "Final Frame", "Launch a giant fist around a rectangular course. It turns at the corners rather than spreading in a fan."}},
            new int[]{100, 120, 160, 210}, new int[]{50, 42, 38, 60}),
    SPAMTON_NEO(30, "Spamton NEO", 0xFFFFCF73, 1.55F, new String[][]{
            {"bigshot", "BIG SHOT", "Charge your arm cannon, then fire one growing shot that pierces up to three enemies."},
            {"strings", "Puppet Strings", "Attach green strings to three foes. Your cannon hits tug the linked group before the strings snap."},
            {"pipis", "Pipis Incubator", "Lay three eggs. Approaching enemies hatch small biting heads; unused eggs can be refunded or detonated."},
            {"refund", "Refund Policy", "Consume your active Pipis for healing. Sneak when casting to detonate them instead."}},
            new int[]{110, 160, 120, 140}, new int[]{54, 48, 42, 42}),
    TENNA(31, "Tenna", 0xFF74E9B9, 1.40F, new String[][]{
            {"spotlight", "Spotlight Ratings", "A sweeping spotlight follows your mark. Keeping enemies on camera builds ratings for Audience Vote."},
            {"channel", "Channel Hop", "Step through a clear TV portal, leaving a brief static connection between your old and new positions."},
            {"commercial", "Commercial Break", "Three rotating TV adverts intercept incoming projectiles. Each panel can absorb only two shots."},
            {"vote", "Audience Vote", "A large floor display cycles rows, columns and diagonals. Stored spotlight ratings strengthen the winning pattern."}},
            new int[]{120, 110, 180, 210}, new int[]{52, 38, 46, 64}),
    KNIGHT(32, "Roaring Knight", 0xFFD7B7F4, 1.80F, new String[][]{
            {"rend", "Void Rend", "Cut two persistent rifts through the air. Rift Step can consume a rift to reposition you."},
            {"tunnel", "Sword Tunnel", "Three rotating sword frames advance with changing high and low escape gaps."},
            {"rift", "Rift Step", "Teleport to your nearest clear rift and collapse it into an echo slash. Without a rift, make a shorter forward step."},
            {"echo", "Reverse Afterimages", "Three knight shadows repeat your recent rift positions in reverse order after individual warnings."}},
            new int[]{100, 180, 120, 220}, new int[]{44, 60, 38, 62}),
    /**
     * TITAN has the largest scale (4.80) and, in health, the most points (120).
     */
    TITAN(33, "Titan", 0xFFD9E1FF, 4.80F, new String[][]{
            {"palm", "Stone Palm", "A giant eye-covered hand rises, then sweeps sideways across the warned lane."},
            {"eye", "Prism Eye", "A central eye aims a beam through three floating lenses, creating a branching laser formation."},
            {"spawn", "Titan Spawn", "Place three eye cocoons that hatch and bite nearby enemies. Constellation can join their anchors."},
            {"constellation", "Roaring Constellation", "Connect your active Spawn anchors with damaging light, then collapse them into a giant eye. Creates a small formation if none exist."}},
            new int[]{130, 190, 160, 250}, new int[]{52, 62, 46, 68}),
    HAMMER_OF_JUSTICE(34, "Hammer of Justice", 0xFFF5AAC5, 1.30F, new String[][]{
            {"hammer", "Justice Hammer", "A heavy hammer cracks the ground in a travelling sequence, following the available floor."},
            {"anvil", "Smith's Pursuit", "Send one spinning anvil bouncing off solid walls. Each bounce changes its direction."},
            {"aegis", "Forged Aegis", "A frontal shield catches hostile shots and heats your weapon. Your next hammer strike consumes that heat."},
            {"bells", "Judgement Bells", "Three giant bells ring at different heights. Duck or jump through the alternating strike bands."}},
            new int[]{110, 140, 180, 220}, new int[]{48, 48, 42, 64}),
    SHADOW_MANTLE(35, "Shadow Mantle Holder", 0xFFBCA6F7, 1.05F, new String[][]{
            {"fold", "Mantle Fold", "Fold backward through clear space, leaving a short-lived shadow patch that catches pursuers."},
            {"feathers", "Feather Sigils", "Place three feather marks. Delayed cuts follow the connections between the recorded positions."},
            {"counter", "Countershade", "Catch one hostile hit during the stance and attempt a clear step behind the attacker, leaving a damaging shade."},
            {"loom", "Umbral Loom", "Weave your active feather sigils into a tightening web. With no sigils, create a smaller three-point weave."}},
            new int[]{110, 130, 180, 200}, new int[]{38, 48, 42, 60}),
    /**
     * Role 36 has no case of its own in health, releases or shortLabel, so each default branch
     * serves it.
     */
    PINK(36, "Pink", 0xFFFF9DCF, 1.05F, new String[][]{
            {"doki", "Doki Pulse", "A heart marker builds pressure around enemies, then bursts. A separated ghost adds a second pulse origin."},
            {"split", "Spirit Split", "Separate your ghost and step sideways. Your next Doki Pulse or Bell Relay also casts from the ghost's position."},
            {"bells", "Bell Relay", "Three cat bells sound in sequence. Each successful hit builds energy for Rainbow Reunion."},
            {"reunion", "Rainbow Reunion", "Recall your separated spirit through a bright ribbon path. Stored bell energy strengthens the reunion and its healing."}},
            new int[]{100, 160, 140, 210}, new int[]{48, 42, 54, 62});

    /**
     * Shared with the switch tables and with of; must stay unique for of to return the right kit.
     */
    public final int role;
    /**
     * Packed ARGB; every constant uses alpha FF.
     */
    public final int color;
    public final String label;
    public final float scale;
    /**
     * controls[i] is {id, name, description}; the id feeds model.
     */
    final String[][] controls;
    /**
     * These fields are package-private and not copied, so writing into them from this package
     * changes the kit for every caller.
     */
    final int[] cooldowns;
    final int[] durations;

    DeltaruneKit(int role, String label, int color, float scale, String[][] controls,
                 int[] cooldowns, int[] durations) {
        this.role = role; this.label = label; this.color = color; this.scale = scale;
        this.controls = controls; this.cooldowns = cooldowns; this.durations = durations;
    }

    /**
     * Lower-cases the constant name and drops underscores: GIGA_QUEEN gives "gigaqueen",
     * HAMMER_OF_JUSTICE gives "hammerofjustice".
     */
    public String key() { return name().toLowerCase(Locale.ROOT).replace("_", ""); }
    /**
     * Keyed on role instead of a field; role 35, role 36 and any other role get the default 32,
     * and the values range from 24 (Jevil) to 120 (Titan).
     */
    public int health() {
        return switch (role) {
            case 26 -> 48; case 27 -> 24; case 28 -> 28; case 29 -> 100; case 30 -> 40;
            case 31 -> 36; case 32 -> 60; case 33 -> 120; case 34 -> 44;
            default -> 32;
        };
    }
    /**
     * Joins key() and the ability id: GIGA_QUEEN with ability 2 gives "gigaqueen_parry"; an index
     * outside 0 to 3 throws from controls.
     */
    public String model(int ability) { return key() + "_" + controls[ability][0]; }
    /**
     * Builds a new array on each call; for every kit and ability 0 to 3 the values ascend and each
     * stays below durations[ability], e.g. KING ability 3 gives 18, 28, 38, 48 against duration
     * 54.
     */
    public int[] releases(int ability) {
        return switch (role) {
            case 26 -> (new int[][]{{12, 27},{16, 32},{12, 40},{18, 28, 38, 48}})[ability];
            // The ternary chains return their last branch for any unmatched index, so here ability
            // 3 or 9 both yield {12, 26, 40, 54}; the array-indexed cases throw outside 0 to 3.
            case 27 -> ability == 0 ? new int[]{12,24,36} : ability == 1 ? new int[]{12,24,36,48}
                            : ability == 2 ? new int[]{14,32} : new int[]{12,26,40,54};
            case 28 -> (new int[][]{{16, 32},{12, 28},{12, 28},{12, 18, 28}})[ability];
            case 29 -> (new int[][]{{12, 24, 38},{12, 28},{12, 20},{12, 30, 48}})[ability];
            case 30 -> (new int[][]{{30},{12, 42},{12, 30},{20, 22}})[ability];
            // Tenna's abilities 0 and 2 share {12, 28, 40}.
            case 31 -> ability == 1 ? new int[]{12} : ability == 3 ? new int[]{18, 30, 42, 54}
                            : new int[]{12, 28, 40};
            // Roaring Knight's abilities 1 and 3 share {14, 28, 42, 54}.
            case 32 -> ability == 0 ? new int[]{12, 26} : ability == 2 ? new int[]{12}
                            : new int[]{14, 28, 42, 54};
            case 33 -> (new int[][]{{16,32},{28,42,54},{24,36},{30,46,58}})[ability];
            // Hammer of Justice's abilities 1 and 2 share {12, 28}.
            case 34 -> ability == 0 ? new int[]{18, 26, 34} : ability == 3 ? new int[]{16,32,48}
                            : new int[]{12, 28};
            // Shadow Mantle's abilities 1 and 3 share {14, 28, 42}.
            case 35 -> ability == 0 ? new int[]{12} : ability == 2 ? new int[]{10,26}
                            : new int[]{14, 28, 42};
            default -> (new int[][]{{14,34},{12},{16,30,44},{18,30,42}})[ability];
        };
    }
    /**
     * True for exactly seven pairs: Queen 3 (toast), GIGA Queen 2 (parry), Spamton NEO 3 (refund),
     * Tenna 2 (commercial), Hammer of Justice 2 (aegis), Shadow Mantle 2 (counter) and Pink 1
     * (split); King, Jevil, Roaring Knight and Titan have none.
     */
    public boolean support(int ability) {
        return (role == 28 && ability == 3) || (role == 29 && ability == 2)
                || (role == 30 && ability == 3) || (role == 31 && ability == 2)
                || (role == 34 && ability == 2) || (role == 35 && ability == 2)
                || (role == 36 && ability == 1);
    }
    /**
     * Upper-case tags that often, but not always, match the control id: Jevil's carousel shows as
     * "RIDE" and Pink's reunion as "UNITE".
     */
    public String shortLabel(int ability) {
        return switch (role) {
            case 26 -> (new String[]{"HOOK","COURT","DEBT","QUAKE"})[ability];
            case 27 -> (new String[]{"RIDE","SUITS","KNIFE","CHAOS"})[ability];
            case 28 -> (new String[]{"ACID","PLUG","BANANA","TOAST"})[ability];
            case 29 -> (new String[]{"BOX","BOOST","PARRY","FRAME"})[ability];
            case 30 -> (new String[]{"BIGSHOT","STRING","PIPIS","REFUND"})[ability];
            case 31 -> (new String[]{"LIGHT","HOP","ADS","VOTE"})[ability];
            case 32 -> (new String[]{"REND","TUNNEL","STEP","ECHO"})[ability];
            case 33 -> (new String[]{"PALM","EYE","SPAWN","ROAR"})[ability];
            case 34 -> (new String[]{"HAMMER","ANVIL","AEGIS","BELLS"})[ability];
            case 35 -> (new String[]{"FOLD","SIGILS","SHADE","LOOM"})[ability];
            default -> (new String[]{"DOKI","SPLIT","BELLS","UNITE"})[ability];
        };
    }
    /**
     * Linear scan over values(); returns null for any role outside 26 to 36, so callers must
     * check.
     */
    public static DeltaruneKit of(int role) {
        for (DeltaruneKit kit : values()) if (kit.role == role) return kit;
        return null;
    }
}
