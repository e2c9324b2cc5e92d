/*
 * Defines ten companion kits with role ids 37 to 46. Each kit has a display name, a colour, a
 * scale, a health value and exactly four skills. A skill is addressed by an index from 0 to 3, and
 * that index lines up across the controls rows, the cooldowns and durations arrays, and the
 * role-keyed switches in shortLabel, releases and support. Those switches, and of, all select by
 * role, so each role id must stay unique and match its switch cases.
 */
package com.quavano.undertalepowers;

import java.util.Locale;

public enum CompanionKit {
	/**
	 * Index alignment example for FRISK skill 2: control key "save", cooldown 80, duration 24,
	 * short label SAVE, release offsets {12}, and support returns true.
	 */
	FRISK(37, "Frisk", 0xFFFFD84A, 0.86F, 24,
		new String[][] {
			{"act", "ACT \u2014 Check and Encourage", "Mark visible enemies as tired and weaken their attacks. Sets up SPARE."},
			{"spare", "SPARE", "Pacify tired or low-health mobs without killing them. Players receive a short silence instead."},
			{"save", "SAVE Anchor", "First use records a safe position and health for ten seconds. Use again to return through clear space."},
			{"determination", "Determination", "For three seconds, survive one otherwise lethal hostile hit with one health."}
		}, new int[] {90, 140, 80, 300}, new int[] {30, 34, 24, 44}),
	/**
	 * Every release offset that releases lists is smaller than the durations entry at the same
	 * index. For example, KRIS combo releases at 12, 24 and 36, all within duration 46.
	 */
	KRIS(38, "Kris", 0xFF63B5EE, 1.0F, 28,
		new String[][] {
			{"combo", "Three-Cut Combo", "Three timed sword arcs strike close enemies. Turn between cuts to direct the next swing."},
			{"parry", "Soul Parry", "An eight-tick frontal parry reflects hostile arrows and catches one incoming hit."},
			{"soul", "SOUL Separation", "Stay at your body and guide a separate red heart with your aim. The heart presses reachable buttons."},
			{"xslash", "X-Slash", "Cross two sword cuts. A nearby accepted Susie ally empowers the finishing cut."}
		}, new int[] {80, 110, 170, 180}, new int[] {46, 36, 100, 50}),
	/**
	 * SUSIE (role 39) has no case in support, so its default makes all four Susie skills
	 * non-support.
	 */
	SUSIE(39, "Susie", 0xFFEC87C7, 1.16F, 36,
		new String[][] {
			{"buster", "Rude Buster", "A large curved axe wave accelerates along your aim and carves a broad path."},
			{"chop", "Heavy Chop", "Wind up an axe and crack the ground in six travelling impacts."},
			{"crash", "Leaping Crash", "Leap along a clear arc, then land with an expanding shockwave."},
			{"bite", "Monster Bite", "Bite one close enemy. Healing is earned only when the bite deals damage."}
		}, new int[] {110, 130, 180, 150}, new int[] {46, 52, 58, 34}),
	RALSEI(40, "Ralsei", 0xFF6EE4AE, 0.88F, 24,
		new String[][] {
			{"prayer", "Heal Prayer", "Heal yourself or the most injured accepted ally in sight. No automatic faction alliances."},
			{"lullaby", "Sleep Lullaby", "A cloud of musical notes makes nearby visible foes drowsy and slow."},
			{"pacify", "Pacify", "Put drowsy mobs to sleep without killing them. Drowsy hostile players are briefly silenced."},
			{"scarf", "Scarf Shelter", "Unfurl a scarf shelter that intercepts hostile projectiles and halves incoming damage for nearby accepted allies."}
		}, new int[] {180, 130, 170, 230}, new int[] {40, 48, 38, 50}),
	NOELLE(41, "Noelle", 0xFFBDEBFF, 1.03F, 24,
		new String[][] {
			{"iceshock", "IceShock", "A rising ice crystal chills its target. Repeated chilling sets up Frost Shatter."},
			{"bridge", "Ice Bridge", "Form a temporary three-wide ice crossing in empty space. Existing blocks are preserved."},
			{"snowgrave", "SnowGrave", "Warn an area, then raise a tall cage of ice and strike enemies inside."},
			{"shatter", "Frost Shatter", "Shatter your active chill marks for bonus damage and a burst of ice fragments."}
		}, new int[] {90, 220, 280, 160}, new int[] {40, 40, 66, 40}),
	LANCER(42, "Lancer", 0xFF5B99FF, 0.78F, 30,
		new String[][] {
			{"ride", "Bad Guy Bicycle", "Ride a summoned bicycle. Look left or right to steer; solid walls stop the ride."},
			{"spades", "Ricochet Spades", "Three spades bounce from solid surfaces along different paths."},
			{"hop", "Wheelie Hop", "Jump forward with your bicycle and land in a spade-shaped shockwave."},
			{"kegs", "Spade Kegs", "Leave three cartoon powder kegs. Enemies trigger them after a visible fuse."}
		}, new int[] {180, 100, 160, 170}, new int[] {120, 44, 54, 42}),
	BERDLY(43, "Berdly", 0xFF6CDCEB, 1.02F, 28,
		new String[][] {
			{"glide", "Genius Glide", "Glide forward on a controlled updraft, pushing enemies aside without passing through walls."},
			{"tornado", "Halberd Tornado", "A spiralling wind column draws enemies inward before three rising strikes."},
			{"drill", "Halberd Drill", "Lunge behind a spinning halberd. Stored Smartness increases the finisher."},
			{"answer", "Counterargument", "Orbit three books to catch hostile shots and convert them into Smartness for your next attack."}
		}, new int[] {160, 150, 110, 200}, new int[] {58, 62, 46, 48}),
	ROUXLS(44, "Rouxls Kaard", 0xFF82A9FF, 1.08F, 28,
		new String[][] {
			{"wall", "Puzzle Construction", "Build a temporary stepped wall from empty space, leaving an open middle passage."},
			{"trap", "Royal Tripwire", "Plant two connected puzzle stakes. Crossing the warned line triggers a snare."},
			{"challenge", "Rules of the Puzzle", "Three rounds mark a safe tile. Enemies who solve all rounds gain a small reward; mistakes trigger a penalty."},
			{"shuffle", "Board Shuffle", "Turn your current tripwire or challenge clockwise, then take a short collision-checked side step."}
		}, new int[] {200, 140, 220, 120}, new int[] {40, 40, 68, 34}),
	SEAM(45, "Seam", 0xFFE4AA75, 0.92F, 28,
		new String[][] {
			{"thread", "Puppet Thread", "Hook one enemy with a visible thread and pull them toward you through clear space."},
			{"portals", "Stitched Portals", "Sew a pair of portals. Your projectiles entering one leave through the other."},
			{"decoy", "Stuffed Decoy", "Leave a cloth double that catches your next hostile hit while you step back."},
			{"stitchback", "Stitchback", "Record an enemy's position, then pull them back along a clear path after a short warning."}
		}, new int[] {100, 220, 210, 160}, new int[] {48, 44, 42, 62}),
	/**
	 * GASTER's role 46 has no explicit case in shortLabel or releases and is served by their
	 * default branches, so any role without a case there gets Gaster's values.
	 */
	GASTER(46, "W.D. Gaster", 0xFF69FF7D, 1.12F, 32,
		new String[][] {
			{"blaster", "Green W.D. Gaster Blaster", "A skull rises overhead, opens its jaw, charges green energy and fires. Your portals can bend the beam."},
			{"portals", "Fracture Portals", "Open two green portals that turn incoming shots and your blaster beam through ninety degrees."},
			{"hands", "Seven Hands", "Seven floating hands gather around a target, then squeeze and lift enemies."},
			{"shatter", "Shattered Existence", "Dissolve into floating pieces. Two hostile hits can be absorbed during the short opening stance."}
		}, new int[] {180, 220, 150, 260}, new int[] {64, 44, 60, 52});

	/**
	 * Numeric id that of and every role switch match against. The constants use the consecutive
	 * values 37 to 46.
	 */
	public final int role;
	public final String label;
	/**
	 * Packed 32-bit colour value. The top byte is 0xFF in every constant.
	 */
	public final int color;
	public final float scale;
	public final int health;
	/**
	 * Four rows, one per skill index, each holding {key, title, description}.
	 */
	final String[][] controls;
	/**
	 * Both arrays are indexed by skill, 0 to 3, in the same order as controls.
	 */
	final int[] cooldowns;
	final int[] durations;

	CompanionKit(
		int role,
		String label,
		int color,
		float scale,
		int health,
		String[][] controls,
		int[] cooldowns,
		int[] durations
	) {
		this.role = role;
		this.label = label;
		this.color = color;
		this.scale = scale;
		this.health = health;
		this.controls = controls;
		this.cooldowns = cooldowns;
		this.durations = durations;
	}

	/**
	 * Lower-cases with Locale.ROOT so the result does not depend on the default locale. For
	 * example, ROUXLS gives "rouxls", while its label is "Rouxls Kaard".
	 */
	public String key() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * A compact skill name chosen by role, then by skill index. An index outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException. Each call builds a fresh array.
	 */
	public String shortLabel(int skill) {
		return switch (role) {
			// Frisk's fourth short label reads HOPE, while its control key is "determination".
			case 37 -> new String[] {"ACT", "SPARE", "SAVE", "HOPE"}[skill];
			case 38 -> new String[] {"CUT", "PARRY", "SOUL", "X-SLASH"}[skill];
			case 39 -> new String[] {"BUSTER", "CHOP", "CRASH", "BITE"}[skill];
			case 40 -> new String[] {"HEAL", "SLEEP", "PACIFY", "SCARF"}[skill];
			case 41 -> new String[] {"ICE", "BRIDGE", "GRAVE", "SHATTER"}[skill];
			case 42 -> new String[] {"RIDE", "SPADES", "HOP", "KEGS"}[skill];
			case 43 -> new String[] {"GLIDE", "WIND", "DRILL", "SMART"}[skill];
			case 44 -> new String[] {"BUILD", "TRAP", "RULES", "SHUFFLE"}[skill];
			case 45 -> new String[] {"THREAD", "PORTAL", "DECOY", "STITCH"}[skill];
			default -> new String[] {"BLASTER", "PORTAL", "HANDS", "SHATTER"}[skill];
		};
	}

	/**
	 * Returns the offsets for one skill in ascending order. A skill can have several entries, for
	 * example Susie chop's six impacts. The array is rebuilt on every call, so the caller receives
	 * a new instance. The same 0 to 3 index limit applies.
	 */
	public int[] releases(int skill) {
		return switch (role) {
			case 37 -> new int[][] {{12}, {12}, {12}, {8}}[skill];
			case 38 -> new int[][] {{12, 24, 36}, {12}, {8}, {16, 30}}[skill];
			// Six offsets five apart, from 20 to 45, one for each of the six travelling impacts
			// described for Heavy Chop.
			case 39 -> new int[][] {{16}, {20, 25, 30, 35, 40, 45}, {36}, {16}}[skill];
			case 40 -> new int[][] {{18}, {12, 28}, {12}, {8}}[skill];
			case 41 -> new int[][] {{14}, {12}, {36, 48}, {14}}[skill];
			case 42 -> new int[][] {{10}, {10}, {36}, {20, 30}}[skill];
			case 43 -> new int[][] {{8}, {24, 38, 52}, {16, 30}, {8}}[skill];
			case 44 -> new int[][] {{12}, {10, 20}, {22, 38, 54}, {12}}[skill];
			case 45 -> new int[][] {{12, 24}, {10}, {12}, {30, 50}}[skill];
			default -> new int[][] {{24, 36}, {10}, {32, 44}, {8, 24}}[skill];
		};
	}

	/**
	 * Reports whether a skill index is flagged as support for this kit. Frisk and Ralsei answer
	 * true for every index. Skill indexes outside 0 to 3 are not checked here and simply fall
	 * through to false for most roles.
	 */
	public boolean support(int skill) {
		return switch (role) {
			case 37 -> true;
			case 38 -> skill == 1 || skill == 2;
			case 40 -> true;
			case 41 -> skill == 1;
			case 42 -> skill == 0;
			case 43 -> skill == 0 || skill == 3;
			case 44 -> skill == 0 || skill == 3;
			case 45 -> skill == 1 || skill == 2;
			case 46 -> skill == 1 || skill == 3;
			// Reached only by role 39 among the constants, so every Susie skill answers false.
			default -> false;
		};
	}

	/**
	 * Linear scan over values(). With unique roles, the first match is the only match.
	 */
	public static CompanionKit of(int role) {
		for (CompanionKit kit : values()) {
			if (kit.role == role) {
				return kit;
			}
		}
		// An unknown role yields null, so callers must check before using the result.
		return null;
	}
}
