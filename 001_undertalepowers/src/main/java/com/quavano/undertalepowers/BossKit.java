/*
 * Catalogue of playable boss kits: each constant carries a role number, a display label, a color
 * value and per-ability tables of id, name, description, cooldown and duration, all read by
 * ability index. Constants from KING onward take all six values from a DeltaruneKit, CompanionKit
 * or FanKit entry. Display text is looked up in AbilityDesign by role and ability before falling
 * back to the local tables. Short labels are routed to the other kit types by role range, and
 * ofRole turns a stored role number back into a constant.
 */
package com.quavano.undertalepowers;

import java.util.Locale;

public enum BossKit {
    /**
     * Each directly defined kit lists, per ability, an id, a display name and a description, and
     * the cooldown and duration arrays that follow use the same index: Papyrus ability 2 is cage,
     * with cooldown 170 and duration 38. Adding an ability means extending all three arrays
     * together and, for roles 13 and up, the matching row of the shortLabel table.
     */
    PAPYRUS(6,"Papyrus",-1012893,new String[][]{{"row","Bone Row","A staggered row of real bones rises from the ground."},{"blue","Blue Bones","Blue bones only hurt targets that move. Stand still to avoid them."},{"cage","Bone Cage","Bones surround your target area, leaving an escape gap."},{"wave","Bone Wave","Three broad waves of bones travel along your aim."},{"great","Great Bone","Raise a giant bone from the ground after a visible warning."}},new int[]{70,110,170,140,190},new int[]{36,30,38,38,30}),
    TORIEL(7,"Toriel",-1652993,new String[][]{{"fan","Fireball Fan","Three fans of warm white fireballs."},{"orbit","Orbiting Flames","Gather a halo of flames, then send them forward."},{"rain","Fire Rain","Two staggered showers of fire over your target area."},{"spiral","Flame Spiral","Two streams of fire twist along your aim."},{"heal","Healing Flame","A gentle flame restores six health. A custom support ability."}},new int[]{100,150,190,160,400},new int[]{38,44,40,44,40}),
    MUFFET(8,"Muffet",-1598209,new String[][]{{"spiders","Spider Volley","Three volleys of modeled spiders."},{"web","Web Trap","A temporary web slows nearby enemies for a short time."},{"donuts","Donut Roll","Bouncing donuts roll forward in a wide fan."},{"cross","Spider Cross","Spiders close in from both sides of your target."},{"muffin","Muffin Pet","Send your hungry muffin monster hopping forward."}},new int[]{100,200,150,170,220},new int[]{38,30,38,38,44}),
    METTATON(9,"Mettaton EX",-32049,new String[][]{{"heart","Heart-to-Heart","Three fans of pink hearts from your soul core."},{"disco","Disco Break","Spotlights warn before four columns of pink light strike."},{"mini","Mini Mettatons","Send three waves of tiny robots along your aim."},{"bomb","Bomb Show","Timed bombs burst into bright crosses. Blocks are never destroyed."},{"glamour","Glamour Spin","A halo of stars spins around you, then flies forward."}},new int[]{90,170,130,180,200},new int[]{38,46,40,48,54}),
    NAPSTABLOOK(10,"Napstablook",-4855297,new String[][]{{"tears","Tear Rain","Three waves of blue tears travel forward."},{"spiral","Spiral Tears","Two winding streams of tears cross along your aim."},{"dapper","Dapper Blook","A dapper hat releases rings of musical notes."},{"fade","Ghost Fade","Three seconds of 80% damage reduction and extra speed."},{"wave","Spook Wave","A broad wave of little ghosts drifts forward."}},new int[]{90,130,180,300,170},new int[]{38,44,50,26,42}),
    ASRIEL(11,"Asriel",-4970,new String[][]{{"stars","Star Blazing","Rainbow stars rain down around your target."},{"shocker","Shocker Breaker","Visible warnings mark a sequence of lightning pillars."},{"saber","Chaos Saber","Two rainbow blades sweep a close arc in front of you."},{"buster","Chaos Buster","A floating cannon charges above you, then fires a rainbow beam."},{"goner","Hyper Goner","A huge skull draws enemies inward before a final pulse."}},new int[]{130,190,100,240,400},new int[]{44,54,38,64,78}),
    /**
     * Omega Flowey has seven abilities, the most of any kit defined here; the animation ids give
     * each role ten slots, which covers all seven.
     */
    OMEGA_FLOWEY(12,"Omega Flowey",-4722557,new String[][]{{"pellets","Friendly Pellets","Three rings of white pellets converge on your aim."},{"vines","Thorn Vines","Three waves of thorned vines rise around your target."},{"beam","TV Death Ray","Your TV core charges and releases three white-green beams."},{"bombs","Bomb Rain","Explosive flowers fall around your target without breaking blocks."},{"soul","Soul Roulette","Use the current soul's attack. Six distinct human-soul powers shuffle automatically."},{"finale","Six-Soul Finale","Six human souls release six different attacks in sequence."},{"flames","Flame Cannons","Two plant cannons release crossing streams of fire."}},new int[]{90,150,200,170,90,320,180},new int[]{42,48,64,50,48,90,50}),
    /**
     * Mad Dummy is role 13, the first role that shortLabel reads from its inline table and that
     * animation maps into the 1000-based id range.
     */
    MAD_DUMMY(13,"Mad Dummy",-805022,new String[][]{{"dummies","Dummy Volley","Little dummies launch waves of magic bullets."},{"bots","Homing Dummy Bots","Three waves of bots curve toward nearby enemies."},{"knife","Final Knife","Throw your one knife straight along your aim."},{"rage","Foolish! Foolish!","Rock your dummy body and release twisting bullet streams."}},new int[]{90,150,140,190},new int[]{42,48,36,52}),
    MAD_MEW_MEW(14,"Mad Mew Mew",-28215,new String[][]{{"split","Split-Soul Barrage","Alternating pink and cyan bullet lanes, inspired by the Switch fight."},{"arrows","Switch Arrows","Paired arrows close in from opposite sides."},{"hearts","Heart Spiral","Pink and cyan hearts twist together along your aim."},{"dance","Furious Dance","Dance and release four widening waves of colored bullets."}},new int[]{100,150,140,200},new int[]{44,44,48,54}),
    DOGGO(15,"Doggo",-6498049,new String[][]{{"blue","Blue Blades","Two blue blades hurt moving enemies. Still targets are safe."},{"cross","Twin Swords","Two white sword volleys cross along your aim."},{"bark","Watchdog Bark","A broad fan of barks travels ahead."}},new int[]{90,120,150},new int[]{38,40,44}),
    LESSER_DOG(16,"Lesser Dog",-1774089,new String[][]{{"neck","Long Neck","Your neck stretches up as dog-headed attacks hop forward."},{"spear","Little Sword","Three little swords fly along your aim."},{"bark","Excited Bark","Jumping dog-shaped bullets spread forward."}},new int[]{100,110,150},new int[]{46,38,46}),
    DOGAMY(17,"Dogamy",-4600336,new String[][]{{"axes","Paired Axes","Two spinning axes sweep toward the target."},{"hearts","Dog Marriage","Three waves of paired heart bullets."},{"cross","Crossing Axes","A staggered axe formation crosses your target."}},new int[]{100,140,170},new int[]{40,44,46}),
    DOGARESSA(18,"Dogaressa",-870188,new String[][]{{"axes","Axe Fan","A wide fan of heavy spinning axes."},{"hearts","Heart Chase","Paired hearts gently follow nearby enemies."},{"cross","Marriage Cross","Axes close in from both sides of the target."}},new int[]{110,150,170},new int[]{42,46,46}),
    GREATER_DOG(19,"Greater Dog",-2300433,new String[][]{{"spear","Armored Spear","Launch a large spear from your armored paw."},{"bark","Barking Spear","Your little spear-dog sends out jumping dog bullets."},{"paws","Heavy Paws","Three broad paw-shaped waves stomp forward."},{"blue","Blue Spear","Blue spears hurt moving enemies; stand still to avoid them."}},new int[]{110,150,170,150},new int[]{40,46,48,42}),
    ANNOYING_DOG(20,"Annoying Dog",-1,new String[][]{{"bark","Dogsong","Three playful waves of musical barks. A custom Minecraft ability."},{"zoom","Dog Zoomies","Send a pack of bouncing little dogs forward. A custom ability."},{"absorb","Artifact Absorption","Briefly gain resistance and speed without taking anyone's items."}},new int[]{100,150,300},new int[]{42,46,30}),
    ENDOGENY(21,"Endogeny",-1381654,new String[][]{{"dogs","Homing Dogs","Dog-shaped amalgamate bullets chase nearby targets."},{"faces","Face Rain","Melting dog faces fall around your target."},{"charge","Amalgamate Rush","A broad pack of dripping dogs bounds forward."},{"melt","Melting Howl","Your melting body shudders and sends out winding white attacks."}},new int[]{120,170,150,190},new int[]{48,48,46,54}),
    MEMORYHEAD(22,"Memoryhead",-2821912,new String[][]{{"faces","Bad Memories","Three waves of distorted faces drift forward."},{"static","Static Spiral","Two winding streams of glitching faces."},{"join","Join Us","Faces converge from opposite sides of your target."}},new int[]{100,150,180},new int[]{44,48,48}),
    REAPER_BIRD(23,"Reaper Bird",-1647381,new String[][]{{"flies","Butterfly Swarm","White fly-like butterflies spread out, then curve forward."},{"eyes","Watching Eyes","Distorted eyes converge on your target."},{"prayer","Reaper's Prayer","A rain of insect-shaped magic falls around your target."}},new int[]{100,150,180},new int[]{44,46,48}),
    LEMON_BREAD(24,"Lemon Bread",-1450551,new String[][]{{"teeth","Tooth Cage","A warning ring is followed by closing teeth, with an escape gap."},{"drops","Dripping Rain","Melting droplets rain around your target."},{"shudder","Shudder Wave","Shudder and send out three broad waves of teeth."}},new int[]{170,140,160},new int[]{48,46,46}),
    SNOWDRAKE_MOTHER(25,"Snowdrake's Mother",-2691329,new String[][]{{"snow","Melting Snow","Slow, uneven waves of melting snowflakes."},{"flakes","Broken Snowflakes","Broken snowflakes drift in two winding streams."},{"cold","Cold Memory","A slowly falling blizzard surrounds your target."}},new int[]{100,140,180},new int[]{46,48,50}),
    /**
     * These constants, and the companion and fan constants below, take role, label, color and the
     * three ability tables from the named entry of another kit enum, so their values are defined
     * there.
     */
    KING(DeltaruneKit.KING),JEVIL(DeltaruneKit.JEVIL),QUEEN(DeltaruneKit.QUEEN),GIGA_QUEEN(DeltaruneKit.GIGA_QUEEN),SPAMTON_NEO(DeltaruneKit.SPAMTON_NEO),TENNA(DeltaruneKit.TENNA),KNIGHT(DeltaruneKit.KNIGHT),TITAN(DeltaruneKit.TITAN),HAMMER_OF_JUSTICE(DeltaruneKit.HAMMER_OF_JUSTICE),SHADOW_MANTLE(DeltaruneKit.SHADOW_MANTLE),PINK(DeltaruneKit.PINK),
    FRISK(CompanionKit.FRISK),KRIS(CompanionKit.KRIS),SUSIE(CompanionKit.SUSIE),RALSEI(CompanionKit.RALSEI),NOELLE(CompanionKit.NOELLE),LANCER(CompanionKit.LANCER),BERDLY(CompanionKit.BERDLY),ROUXLS(CompanionKit.ROUXLS),SEAM(CompanionKit.SEAM),GASTER(CompanionKit.GASTER),
    LAST_BREATH(FanKit.LAST_BREATH),VIOLET_KNIGHT(FanKit.VIOLET_KNIGHT),KAIZO_KNIGHT(FanKit.KAIZO_KNIGHT),NMD_CHARA(FanKit.NMD_CHARA),REJUVENATION(FanKit.REJUVENATION);
    /**
     * controls, cooldowns and durations are parallel by ability index; count() uses only the
     * length of controls, so the other two arrays must be at least as long.
     */
    public final int role; public final String label; public final int color; private final String[][] controls; private final int[] cooldowns; private final int[] durations;
    /**
     * Stores the arrays as given, with no check that their lengths agree.
     */
    BossKit(int r,String l,int c,String[][] k,int[] cd,int[] d){role=r;label=l;color=c;controls=k;cooldowns=cd;durations=d;}
    /**
     * One overload per other kit type, each reading the same six fields from that kit.
     */
    BossKit(DeltaruneKit k){this(k.role,k.label,k.color,k.controls,k.cooldowns,k.durations);}
    BossKit(FanKit k){this(k.role,k.label,k.color,k.controls,k.cooldowns,k.durations);}
    BossKit(CompanionKit k){this(k.role,k.label,k.color,k.controls,k.cooldowns,k.durations);}
    /**
     * Lowercases the constant name with root-locale rules and drops underscores, so OMEGA_FLOWEY
     * gives omegaflowey; model ids are built on this key.
     */
    public String key(){return name().toLowerCase(Locale.ROOT).replace("_","");}
    public int count(){return controls.length;}
    /**
     * The model id is key, underscore and ability id, so PAPYRUS ability 0 gives papyrus_row. An
     * ability outside 0 to count()-1 throws ArrayIndexOutOfBoundsException here and in the other
     * per-ability accessors.
     */
    public String model(int ability){return key()+"_"+controls[ability][0];}
    /**
     * When AbilityDesign returns a Kind for this role and ability, its label and description
     * replace the local text. Otherwise the second and third entries of the control row are used.
     */
    public String label(int ability){AbilityDesign.Kind k=AbilityDesign.of(role,ability);return k==null?controls[ability][1]:AbilityDesign.label(k);} public String description(int ability){AbilityDesign.Kind k=AbilityDesign.of(role,ability);return k==null?controls[ability][2]:AbilityDesign.description(k);}
    /**
     * The checks run in a fixed order: a FanKit match wins first, then roles 37 and up go to
     * CompanionKit and roles 26 and up to DeltaruneKit. Roles 13 to 25 index the inline table by
     * role minus 13, so Lemon Bread (role 24) ability 1 reads row 11 and gives GRIP; each row
     * needs as many entries as that kit has abilities. Lower roles uppercase the ability id, so
     * Toriel's orbit becomes ORBIT, while dummies and shudder are renamed.
     */
    public String shortLabel(int ability){if(FanKit.of(role)!=null)return FanKit.of(role).shortLabel(ability);if(role>=37)return CompanionKit.of(role).shortLabel(ability);if(role>=26)return DeltaruneKit.of(role).shortLabel(ability);if(role>=13)return new String[][]{{"PUPPET","BOTS","KNIFE","COUNTER"},{"SPLIT","STEP","LINK","DANCE"},{"BLUE","CUT","HUNT"},{"NECK","RUSH","FETCH"},{"RETURN","BOND","VOW"},{"CHOP","REVENGE","ORBIT"},{"THRUST","SENTRY","LEAP","GATE"},{"SONG","ZOOM","ABSORB"},{"ROCKET","POOL","STOMP","REGROUP"},{"ECHO","COUNTER","JOIN"},{"HATCH","GAZE","GUST"},{"BITE","GRIP","ROAR"},{"SNOW","BREATH","DOME"}}[role-13][ability];return switch(controls[ability][0]){case "dummies"->"DUMMY";case "shudder"->"SHAKE";default->controls[ability][0].toUpperCase(Locale.ROOT);};}
    /**
     * Animation ids give each role a block of ten. Roles below 13 start at 300, so Papyrus (role
     * 6) ability 2 is 302 and Omega Flowey (role 12) ability 6 is 366. Roles 13 and up start at
     * 1000, so Mad Dummy ability 3 is 1003 and Snowdrake's Mother (role 25) ability 0 is 1120.
     */
    public int cooldown(int ability){return cooldowns[ability];} public int duration(int ability){return durations[ability];} public int animation(int ability){return role>=13?1000+(role-13)*10+ability:300+(role-6)*10+ability;}
    /**
     * Scans every constant in declaration order and returns the first one whose role matches, or
     * null when none does, so callers must handle null.
     */
    public static BossKit ofRole(int r){for(BossKit k:values())if(k.role==r)return k;return null;}
}
