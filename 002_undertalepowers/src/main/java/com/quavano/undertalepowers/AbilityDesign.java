/*
 * Maps a numeric role and a zero-based ability slot to an ability Kind, then gives each Kind its
 * release values, a support flag, a display label and a description. The method of is the single
 * lookup that the per-slot methods build on. The methods releases and support first defer to
 * DeltaruneKit when it recognizes the role, and only otherwise resolve the Kind here and switch on
 * it. The methods label and description take a Kind directly, so callers resolve it with of first
 * and must skip null results. All tables are fixed code, and the class holds no state.
 */
package com.quavano.undertalepowers;

public final class AbilityDesign {
    /**
     * Static lookups only; the private constructor prevents instances.
     */
    private AbilityDesign() {}
    /**
     * Constants are listed role by role, 13 to 25, followed by the extra slots of roles 7 to 10.
     * The method of uses its kit arrays, not ordinal order, so reordering constants does not
     * change which slot maps to which Kind. The method of returns each constant for exactly one
     * role and ability pair: 43 come from the kit arrays and 7 from the fallback checks.
     */
    public enum Kind {
        PUPPET_CROSSFIRE, JET_BOTS, PINNING_KNIFE, ANGER_COUNTER, SPLIT_ARENA, SWITCH_STEP,
        TWIN_HEART_LINK, BEAT_DANCE,
        BLUE_SWEEP, CROSS_CUT, MOTION_HUNT, NECK_STRIKE, SHIELD_RUSH, FETCH_RICOCHET,
        RETURNING_AXES, MARRIAGE_BOND, CROSSED_VOW, GUILLOTINE_ANCHOR, VENGEFUL_HEART, WIDOW_SCISSORS,
        SPEAR_THRUST, BARKING_SENTRY, ARMORED_LEAP, BLUE_GATE, DOGSONG, ZOOMIES,
        ABSORB_BUBBLE, ROCKET_DOG, OOZE_POOL, FUSED_STAMPEDE, REGROUP,
        MEMORY_ECHO, BAD_CONNECTION, JOIN_US,
        EVERYMAN_HATCH, REAPER_GAZE, WING_UPDRAFT, MAW_CAGE, DIGESTIVE_GRIP, DISSONANT_ROAR,
        MELTING_SNOW, FROST_BREATH, SNOWGLOBE,
        FLAME_VORTEX, SILK_TRIPWIRE, HUNGRY_PET,
        ROBOT_TRIANGLE, GLAMOUR_SAW,
        TEAR_SPIRAL, GHOST_TIDE
    }
    /**
     * Returns null when the pair has no Kind here. That covers a negative slot, a slot past the
     * end of a kit, a role 7 to 10 slot not named below, and every role other than 7 to 10 and 13
     * to 25.
     */
    public static Kind of(int role, int ability) {
        // Roles 13 to 25 each own a kit of three or four Kinds, and the array index is the ability
        // slot. A new array is built on every call.
        Kind[] kit = switch (role) {
            case 13 -> new Kind[] { Kind.PUPPET_CROSSFIRE, Kind.JET_BOTS, Kind.PINNING_KNIFE, Kind.ANGER_COUNTER };
            case 14 -> new Kind[] { Kind.SPLIT_ARENA, Kind.SWITCH_STEP, Kind.TWIN_HEART_LINK, Kind.BEAT_DANCE };
            case 15 -> new Kind[] { Kind.BLUE_SWEEP, Kind.CROSS_CUT, Kind.MOTION_HUNT };
            case 16 -> new Kind[] { Kind.NECK_STRIKE, Kind.SHIELD_RUSH, Kind.FETCH_RICOCHET };
            case 17 -> new Kind[] { Kind.RETURNING_AXES, Kind.MARRIAGE_BOND, Kind.CROSSED_VOW };
            case 18 -> new Kind[] { Kind.GUILLOTINE_ANCHOR, Kind.VENGEFUL_HEART, Kind.WIDOW_SCISSORS };
            case 19 -> new Kind[] { Kind.SPEAR_THRUST, Kind.BARKING_SENTRY, Kind.ARMORED_LEAP, Kind.BLUE_GATE };
            case 20 -> new Kind[] { Kind.DOGSONG, Kind.ZOOMIES, Kind.ABSORB_BUBBLE };
            case 21 -> new Kind[] { Kind.ROCKET_DOG, Kind.OOZE_POOL, Kind.FUSED_STAMPEDE, Kind.REGROUP };
            case 22 -> new Kind[] { Kind.MEMORY_ECHO, Kind.BAD_CONNECTION, Kind.JOIN_US };
            case 23 -> new Kind[] { Kind.EVERYMAN_HATCH, Kind.REAPER_GAZE, Kind.WING_UPDRAFT };
            case 24 -> new Kind[] { Kind.MAW_CAGE, Kind.DIGESTIVE_GRIP, Kind.DISSONANT_ROAR };
            case 25 -> new Kind[] { Kind.MELTING_SNOW, Kind.FROST_BREATH, Kind.SNOWGLOBE };
            default -> null;
        };
        // Kit roles are bounds-checked and answered here, so they never reach the fallback checks
        // below. For example, of(14, 2) gives TWIN_HEART_LINK, while of(15, 3) gives null because
        // role 15's kit has only three entries.
        if (kit != null) return ability < 0 || ability >= kit.length ? null : kit[ability];
        // Roles 7 to 10 get a Kind only for the listed slots. For example, of(8, 4) is HUNGRY_PET
        // but of(8, 0) is null, so the other slots get the null-Kind defaults in releases and
        // support unless DeltaruneKit handles the role.
        if (role == 7 && ability == 3) return Kind.FLAME_VORTEX;
        if (role == 8 && ability == 3) return Kind.SILK_TRIPWIRE;
        if (role == 8 && ability == 4) return Kind.HUNGRY_PET;
        if (role == 9 && ability == 2) return Kind.ROBOT_TRIANGLE;
        if (role == 9 && ability == 4) return Kind.GLAMOUR_SAW;
        if (role == 10 && ability == 1) return Kind.TEAR_SPIRAL;
        if (role == 10 && ability == 4) return Kind.GHOST_TIDE;
        return null;
    }

    /**
     * Returns the ascending release values for a slot, from one to four entries long.
     */
    public static int[] releases(int role, int ability) {
        // A role that DeltaruneKit recognizes is answered entirely by that kit, even where of
        // would also resolve it. DeltaruneKit.of is called twice here, so a non-null first result
        // is assumed to repeat on the second call.
        if (DeltaruneKit.of(role) != null) return DeltaruneKit.of(role).releases(ability);
        Kind kind = of(role, ability);
        // Slots with no Kind get the default { 10, 22, 34 }, the same values DOGSONG uses. The
        // switch has no default branch, so adding a Kind constant without a case here fails to
        // compile. Every branch builds a new array, so a caller may change the result without
        // affecting later calls.
        return kind == null ? new int[] { 10, 22, 34 } : switch (kind) {
            case PUPPET_CROSSFIRE -> new int[] { 10, 20, 30 };
            case JET_BOTS -> new int[] { 12, 22, 32 };
            case PINNING_KNIFE -> new int[] { 12 };
            case ANGER_COUNTER -> new int[] { 10, 36 };
            case SPLIT_ARENA -> new int[] { 12, 26 };
            case SWITCH_STEP -> new int[] { 10, 26 };
            case TWIN_HEART_LINK -> new int[] { 12, 28 };
            case BEAT_DANCE -> new int[] { 10, 22, 34, 46 };
            case BLUE_SWEEP -> new int[] { 12, 24 };
            case CROSS_CUT -> new int[] { 12, 25 };
            case MOTION_HUNT -> new int[] { 16 };
            case NECK_STRIKE -> new int[] { 20, 32 };
            case SHIELD_RUSH -> new int[] { 12 };
            case FETCH_RICOCHET -> new int[] { 12, 24, 36 };
            case RETURNING_AXES -> new int[] { 12, 28 };
            case MARRIAGE_BOND -> new int[] { 12, 32 };
            case CROSSED_VOW -> new int[] { 16, 30 };
            case GUILLOTINE_ANCHOR -> new int[] { 12, 28 };
            case VENGEFUL_HEART -> new int[] { 12, 36 };
            case WIDOW_SCISSORS -> new int[] { 12, 26, 38 };
            case SPEAR_THRUST -> new int[] { 14 };
            case BARKING_SENTRY -> new int[] { 12, 24, 36 };
            case ARMORED_LEAP -> new int[] { 12, 32 };
            case BLUE_GATE -> new int[] { 14, 30 };
            case DOGSONG -> new int[] { 10, 22, 34 };
            case ZOOMIES -> new int[] { 10, 20, 30 };
            case ABSORB_BUBBLE -> new int[] { 10, 24 };
            case ROCKET_DOG -> new int[] { 18 };
            case OOZE_POOL -> new int[] { 12, 28 };
            case FUSED_STAMPEDE -> new int[] { 12, 20, 28, 36 };
            case REGROUP -> new int[] { 18, 30 };
            case MEMORY_ECHO -> new int[] { 10, 28 };
            case BAD_CONNECTION -> new int[] { 10, 30 };
            case JOIN_US -> new int[] { 12, 28 };
            case EVERYMAN_HATCH -> new int[] { 12, 28 };
            case REAPER_GAZE -> new int[] { 12, 26 };
            case WING_UPDRAFT -> new int[] { 12, 28 };
            case MAW_CAGE -> new int[] { 14, 30 };
            case DIGESTIVE_GRIP -> new int[] { 12, 28 };
            case DISSONANT_ROAR -> new int[] { 16 };
            case MELTING_SNOW -> new int[] { 12, 28 };
            case FROST_BREATH -> new int[] { 12, 24, 36 };
            case SNOWGLOBE -> new int[] { 14 };
            case FLAME_VORTEX -> new int[] { 12, 24, 36 };
            case SILK_TRIPWIRE -> new int[] { 12, 25 };
            case HUNGRY_PET -> new int[] { 14, 30 };
            case ROBOT_TRIANGLE -> new int[] { 12, 28 };
            case GLAMOUR_SAW -> new int[] { 18, 36 };
            case TEAR_SPIRAL -> new int[] { 12, 28 };
            case GHOST_TIDE -> new int[] { 12, 28 };
        };
    }
    /**
     * True only when the slot resolves to BAD_CONNECTION (role 22, slot 1) or SNOWGLOBE (role 25,
     * slot 2), unless DeltaruneKit recognizes the role and decides instead.
     */
    public static boolean support(int role, int ability) {
        if (DeltaruneKit.of(role) != null) return DeltaruneKit.of(role).support(ability);
        Kind kind = of(role, ability);
        // An unresolved slot gives a null Kind, which is unequal to both constants, so the result
        // is false rather than an exception.
        return kind == Kind.BAD_CONNECTION || kind == Kind.SNOWGLOBE;
    }
    /**
     * Display name for a Kind. Labels need not match constant names: ANGER_COUNTER shows as
     * Foolish Counter and HUNGRY_PET as Hungry Muffin, so trace a label through this switch. A
     * null Kind makes the switch throw NullPointerException. As in releases, the switch must cover
     * every constant.
     */
    public static String label(Kind kind) { return switch (kind) {
        case PUPPET_CROSSFIRE -> "Puppet Crossfire";
        case JET_BOTS -> "Jet-Bot Lock On";
        case PINNING_KNIFE -> "Pinning Knife";
        case ANGER_COUNTER -> "Foolish Counter";
        case SPLIT_ARENA -> "Split Arena";
        case SWITCH_STEP -> "Switch Step";
        case TWIN_HEART_LINK -> "Twin-Heart Link";
        case BEAT_DANCE -> "Furious Dance";
        case BLUE_SWEEP -> "Blue Sword Sweep";
        case CROSS_CUT -> "Cross Cut";
        case MOTION_HUNT -> "Motion Hunt";
        case NECK_STRIKE -> "Overhead Neck Strike";
        case SHIELD_RUSH -> "Shield Rush";
        case FETCH_RICOCHET -> "Fetch Ricochet";
        case RETURNING_AXES -> "Returning Axes";
        case MARRIAGE_BOND -> "Marriage Bond";
        case CROSSED_VOW -> "Crossed Vow";
        case GUILLOTINE_ANCHOR -> "Guillotine Axe";
        case VENGEFUL_HEART -> "Vengeful Heart";
        case WIDOW_SCISSORS -> "Widow's Scissors";
        case SPEAR_THRUST -> "Telescoping Thrust";
        case BARKING_SENTRY -> "Barking Sentry";
        case ARMORED_LEAP -> "Armored Leap";
        case BLUE_GATE -> "Blue Spear Gate";
        case DOGSONG -> "Dogsong";
        case ZOOMIES -> "Zoomies Trail";
        case ABSORB_BUBBLE -> "Artifact Absorption";
        case ROCKET_DOG -> "Rocket Dog";
        case OOZE_POOL -> "Melting Pool";
        case FUSED_STAMPEDE -> "Fused Stampede";
        case REGROUP -> "Regroup";
        case MEMORY_ECHO -> "Memory Echo";
        case BAD_CONNECTION -> "Bad Connection";
        case JOIN_US -> "Join Us";
        case EVERYMAN_HATCH -> "Everyman Hatching";
        case REAPER_GAZE -> "Watching Eye";
        case WING_UPDRAFT -> "Wing Updraft";
        case MAW_CAGE -> "Closing Maw";
        case DIGESTIVE_GRIP -> "Digestive Grip";
        case DISSONANT_ROAR -> "Dissonant Roar";
        case MELTING_SNOW -> "Melting Snow";
        case FROST_BREATH -> "Frost Breath";
        case SNOWGLOBE -> "Memory Snowglobe";
        case FLAME_VORTEX -> "Flame Vortex";
        case SILK_TRIPWIRE -> "Silk Tripwire";
        case HUNGRY_PET -> "Hungry Muffin";
        case ROBOT_TRIANGLE -> "Robot Triangle";
        case GLAMOUR_SAW -> "Glamour Saw";
        case TEAR_SPIRAL -> "Spiral Curtain";
        case GHOST_TIDE -> "Ghost Tide";
    }; }
    /**
     * Description text for a Kind, with the same null and exhaustiveness rules as label. Figures
     * in the text, such as five blocks, 35% echo damage or three HP, are fixed strings and are not
     * read from any value here. Changing the behaviour they describe therefore needs a matching
     * edit in this text.
     */
    public static String description(Kind kind) { return switch (kind) {
        case PUPPET_CROSSFIRE -> "Plant three puppet turrets. They take turns aiming and firing from different angles.";
        case JET_BOTS -> "Three bots lock onto the target position, then accelerate into straight ramming runs.";
        case PINNING_KNIFE -> "One powerful knife sticks in the first enemy it hits and briefly slows them.";
        case ANGER_COUNTER -> "Block one hostile hit during the gold stance. Its damage strengthens your returning shockwave.";
        case SPLIT_ARENA -> "Two moving walls of pink and cyan lanes cross the target area. Each leaves a different escape gap.";
        case SWITCH_STEP -> "Step five blocks sideways and leave a doll that bursts after a delay. Sneak to choose the other side.";
        case TWIN_HEART_LINK -> "Link two enemies. Separating breaks the hearts for bonus damage; stay close to reduce it.";
        case BEAT_DANCE -> "Four expanding ground rings follow your dance. Jump over them or follow the rotating safe gap.";
        case BLUE_SWEEP -> "Sweep two broad blue sword arcs at close range. Motionless enemies take no damage.";
        case CROSS_CUT -> "Two close sword cuts: a quick opener followed by a heavier reverse cut.";
        case MOTION_HUNT -> "Sense moving enemies nearby, reveal them and briefly slow them. Still enemies remain undetected.";
        case NECK_STRIKE -> "Stretch your neck in an overhead arc, then jab the warned target twice. Solid terrain blocks the neck.";
        case SHIELD_RUSH -> "Rush forward behind a shield, block frontal hits and knock enemies away. Stops at walls.";
        case FETCH_RICOCHET -> "Throw a sword that bounds between up to three different enemies, hitting each once.";
        case RETURNING_AXES -> "Throw two curved axes. They can strike once on the outward leg and again on the return.";
        case MARRIAGE_BOND -> "A heart tether draws two enemies together, then bursts between them.";
        case CROSSED_VOW -> "Plant two axes around the target. They close into two timed cutting lines.";
        case GUILLOTINE_ANCHOR -> "Mark one enemy's position with an axe overhead. A heavy chop falls after the warning.";
        case VENGEFUL_HEART -> "Mark an enemy. Damage they deal to you charges a delayed revenge burst, up to a limit.";
        case WIDOW_SCISSORS -> "Orbit two axes around your body, cutting nearby foes and intercepting hostile projectiles.";
        case SPEAR_THRUST -> "Extend and retract one long spear. Its narrow thrust hits the first enemy or wall.";
        case BARKING_SENTRY -> "Plant a dog-headed spear. Three directional barks damage and push enemies away.";
        case ARMORED_LEAP -> "Leap forward and slam down with a warned shockwave. Solid terrain stops your movement.";
        case BLUE_GATE -> "Two blue spear fences slide inward. Moving enemies are hurt; standing still is safe.";
        case DOGSONG -> "Three musical beats heal you and nearby allies while gently damaging and pushing enemies.";
        case ZOOMIES -> "Zigzag forward, leaving pawprint traps that damage each enemy once. Walls stop your dash.";
        case ABSORB_BUBBLE -> "Absorb hostile arrows and mod projectiles for health, then burst with stored energy. Never takes tridents or inventory items.";
        case ROCKET_DOG -> "Charge one large dog, lock its course, then launch a fast straight ram. Stops at terrain.";
        // Names Regroup by its label. Regroup is the REGROUP entry of the same role 21 kit, so a
        // label change must be mirrored here.
        case OOZE_POOL -> "A growing puddle slows enemies and deals periodic damage. Regroup can consume it.";
        case FUSED_STAMPEDE -> "Six staggered, warned dog stomps travel along two zigzag tracks on the ground.";
        // Refers to melting pools and rocket dogs, which match the labels of OOZE_POOL and
        // ROCKET_DOG in the same role 21 kit.
        case REGROUP -> "Consume your active melting pools and rocket dogs to build one larger, stronger charging dog.";
        case MEMORY_ECHO -> "Record enemy positions. The memories burst there after a delay: move away to escape.";
        case BAD_CONNECTION -> "Catch hostile projectiles, hold their frozen copies, then send them back. Needs incoming fire to counter.";
        case JOIN_US -> "Link up to three enemies. Your hits echo 35% damage to the others, capped and rate limited. Distance or cover breaks the link.";
        case EVERYMAN_HATCH -> "Summon Everyman. Its head hatches butterflies that circle first, then dive at the marked position.";
        case REAPER_GAZE -> "Place a watching eye. After its warning it hurts and slows enemies who look toward it. Look away to escape.";
        case WING_UPDRAFT -> "Two gusts lift enemies in front of you while winged insects rise through the wind.";
        case MAW_CAGE -> "Upper and lower teeth close on the warned area. Escape through the open side before the bite.";
        case DIGESTIVE_GRIP -> "A glob latches onto one enemy. Its short tether drains health and heals up to three HP; cover or distance breaks it.";
        case DISSONANT_ROAR -> "A close roar knocks enemies back and prevents players starting abilities for one second. Mobs are weakened instead.";
        case MELTING_SNOW -> "One slow, large snowflake shatters into a short-lived patch of chilling, damaging fragments.";
        case FROST_BREATH -> "Hold a cone of icy breath. Staying in the cone exposes enemies to stronger slowing and repeated small hits.";
        case SNOWGLOBE -> "Place a stationary snow dome. It heals you and allies, chills enemies and intercepts hostile projectiles.";
        case FLAME_VORTEX -> "A persistent vortex pulls enemies toward spiraling flames in the target area.";
        case SILK_TRIPWIRE -> "Two spiders anchor a low silk wire. Crossing it causes damage, slowing and a tug toward its center.";
        case HUNGRY_PET -> "A hungry muffin follows its marked enemy and performs three hopping bites.";
        case ROBOT_TRIANGLE -> "Three robots march into formation. Their triangle becomes a damaging laser fence after a warning.";
        case GLAMOUR_SAW -> "A close ring of rotating stars cuts and pushes enemies, with a second hit window.";
        case TEAR_SPIRAL -> "A rotating spiral curtain of tears fills the target area with moving hazards and gaps.";
        case GHOST_TIDE -> "An expanding circle of ghosts pushes enemies outward. Open gaps let careful targets slip through.";
    }; }
}
