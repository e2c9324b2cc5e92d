/*
 * Per-server saved data holding player progress, personal worlds, named battle designs and share
 * codes. get loads or creates the instance through the server's data storage with CODEC. Every
 * mutator reads the current immutable record, builds a replacement with one part changed and
 * stores it through put or a direct map write. setDirty then marks the data for saving. Maps are
 * keyed by strings: player UUIDs, world ids as text, "uuid/name" for designs and share codes for
 * shared design JSON.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SoulboundState extends SavedData {
    /**
     * Keyed by UUID.toString(). Missing players read back as Player.EMPTY rather than null.
     */
    private final Map<String, Player> players;
    private final Map<String, World> worlds;
    /**
     * Keys are the player's UUID, a slash and the design name. Values are the JSON text from
     * BattleDesign.json.
     */
    private final Map<String, String> designs;
    /**
     * Maps a share code to a JSON snapshot taken when the code is made, so later edits or
     * deletions of the owner's design do not change what the code imports.
     */
    private final Map<String, String> shares;
    /**
     * The next world id to hand out. It only grows, and both create and the codec range stop it at
     * 10000.
     */
    private int next;

    /**
     * Every field is optional, so an empty or partial save decodes to empty maps and next 0.
     */
    public static final Codec<SoulboundState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Player.CODEC).optionalFieldOf("players", Map.of()).forGetter(s -> s.players),
            Codec.unboundedMap(Codec.STRING, World.CODEC).optionalFieldOf("worlds", Map.of()).forGetter(s -> s.worlds),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("designs", Map.of()).forGetter(s -> s.designs),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("shares", Map.of()).forGetter(s -> s.shares),
            Codec.intRange(0, 10000).optionalFieldOf("next", 0).forGetter(s -> s.next))
            .apply(i, (players, worlds, designs, shares, next) -> new SoulboundState(players, worlds, designs, shares, next)));

    private static final SavedDataType<SoulboundState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "soulbound"),
            SoulboundState::new, CODEC, null);

    public SoulboundState() {
        this(Map.of(), Map.of(), Map.of(), Map.of(), 0);
    }

    /**
     * The maps are copied into HashMaps because decoded or default maps such as Map.of are
     * immutable, while the mutators write into them.
     */
    private SoulboundState(Map<String, Player> players, Map<String, World> worlds,
                           Map<String, String> designs, Map<String, String> shares, int next) {
        this.players = new HashMap<>(players);
        this.worlds = new HashMap<>(worlds);
        this.designs = new HashMap<>(designs);
        this.shares = new HashMap<>(shares);
        this.next = next;
    }

    /**
     * Returns the stored instance, or a new empty one built with the no-argument constructor when
     * none has been saved yet.
     */
    public static SoulboundState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Player player(UUID player) {
        return players.getOrDefault(player.toString(), Player.EMPTY);
    }

    /**
     * Returns null for an unknown id.
     */
    public World world(int id) {
        return worlds.get(String.valueOf(id));
    }

    /**
     * Matches on the owner's UUID string and sorts by id ascending. Stream.toList gives an
     * unmodifiable list.
     */
    public List<World> worlds(UUID owner) {
        return worlds.values().stream().filter(world -> world.owner.equals(owner.toString()))
                .sorted(Comparator.comparingInt(World::id)).toList();
    }

    /**
     * Copies the values so callers cannot change the live map.
     */
    public Collection<World> worlds() {
        return List.copyOf(worlds.values());
    }

    void put(UUID player, Player data) {
        players.put(player.toString(), data);
        setDirty();
    }

    void put(World world) {
        worlds.put(String.valueOf(world.id), world);
        setDirty();
    }

    /**
     * Returns null once 10000 ids have been used, and ids are never reused. The theme is clamped
     * to 0 to 2 to stay inside the World codec range. The safe flag becomes the town component,
     * and the world starts unbuilt, unsolved and uncleared.
     */
    World create(UUID owner, String dimension, long origin, int theme, long seed, boolean safe) {
        if (next >= 10000) return null;
        World created = new World(next++, owner.toString(), dimension, origin, Math.clamp(theme, 0, 2), seed, false, 0, false, safe);
        put(created);
        return created;
    }

    /**
     * Records the visited world id and where to send the player back, copying every other field.
     */
    void visit(UUID player, int world, AdventureState.ReturnPoint target) {
        Player current = player(player);
        put(player, new Player(current.recruited, current.following, current.counters, current.xp, current.styles,
                current.talents, current.coins, current.town, current.homes, world, target));
    }

    /**
     * The counter is clamped to 0 to 1,000,000, the range the INTS codec accepts. A counter of 5
     * with delta -8 becomes 0.
     */
    void count(UUID player, String metric, int delta) {
        Player current = player(player);
        HashMap<String, Integer> counters = new HashMap<>(current.counters);
        counters.put(metric, Math.clamp(current.count(metric) + delta, 0, 1000000));
        put(player, new Player(current.recruited, current.following, counters, current.xp, current.styles,
                current.talents, current.coins, current.town, current.homes, current.visit, current.returnTo));
    }

    /**
     * Experience is kept per role under the role id as text. Both it and coins are clamped to 0 to
     * 1,000,000, so a negative gain cannot push either below zero.
     */
    void award(UUID player, int role, int experience, int coinGain) {
        Player current = player(player);
        HashMap<String, Integer> values = new HashMap<>(current.xp);
        values.put(String.valueOf(role), Math.clamp(current.experience(role) + experience, 0, 1000000));
        put(player, new Player(current.recruited, current.following, current.counters, values, current.styles,
                current.talents, Math.clamp(current.coins + coinGain, 0, 1000000), current.town, current.homes,
                current.visit, current.returnTo));
    }

    /**
     * On false nothing is written. A negative cost is refused so it cannot add coins.
     */
    boolean spend(UUID player, int cost) {
        Player current = player(player);
        if (cost < 0 || current.coins < cost) return false;
        put(player, new Player(current.recruited, current.following, current.counters, current.xp, current.styles,
                current.talents, current.coins - cost, current.town, current.homes, current.visit, current.returnTo));
        return true;
    }

    /**
     * Only ids listed in SoulboundRules.RECRUITS can be recruited, each at most once, and the list
     * keeps recruitment order.
     */
    boolean recruit(UUID player, int role) {
        Player current = player(player);
        if (!SoulboundRules.recruitable(role) || current.recruited.contains(role)) return false;
        ArrayList<Integer> recruited = new ArrayList<>(current.recruited);
        recruited.add(role);
        put(player, new Player(List.copyOf(recruited), current.following, current.counters,
                current.xp, current.styles, current.talents, current.coins, current.town, current.homes, current.visit, current.returnTo));
        return true;
    }

    /**
     * Toggles following: a role already following is removed, otherwise it is added if fewer than
     * three follow. The role must be recruited in both cases.
     */
    boolean follow(UUID player, int role) {
        Player current = player(player);
        if (!current.recruited.contains(role)) return false;
        ArrayList<Integer> following = new ArrayList<>(current.following);
        if (!following.remove(Integer.valueOf(role))) {
            if (following.size() >= 3) return false;
            following.add(role);
        }
        put(player, new Player(current.recruited, List.copyOf(following), current.counters,
                current.xp, current.styles, current.talents, current.coins, current.town, current.homes, current.visit, current.returnTo));
        return true;
    }

    /**
     * The job index is stored as given. EMPTY starts it at -1.
     */
    void town(UUID player, int job) {
        Player current = player(player);
        put(player, new Player(current.recruited, current.following, current.counters, current.xp,
                current.styles, current.talents, current.coins, job, current.homes, current.visit, current.returnTo));
    }

    /**
     * Stores one time per role, replacing any earlier value for that role.
     */
    void home(UUID player, int role, long time) {
        Player current = player(player);
        HashMap<String, Long> homes = new HashMap<>(current.homes);
        homes.put(String.valueOf(role), time);
        put(player, new Player(current.recruited, current.following, current.counters, current.xp, current.styles,
                current.talents, current.coins, current.town, homes, current.visit, current.returnTo));
    }

    /**
     * Style 0 is always allowed for roles 1 to 71. Styles 1 to 3 need at least one talent level in
     * that role.
     */
    boolean style(UUID player, int role, int style) {
        Player current = player(player);
        if (role < 1 || role > 71 || style < 0 || style > 3) return false;
        if (style > 0 && current.talent(role) == 0) return false;
        HashMap<String, Integer> values = new HashMap<>(current.styles);
        values.put(String.valueOf(role), style);
        put(player, new Player(current.recruited, current.following, current.counters, current.xp, values,
                current.talents, current.coins, current.town, current.homes, current.visit, current.returnTo));
        return true;
    }

    /**
     * The cost comes from the current level. For example, at level 1 with 50 experience the cost
     * is 40, leaving 10 experience, level 2 and 5 fewer coins. Every check must pass before
     * anything changes.
     */
    boolean train(UUID player, int role) {
        Player current = player(player);
        int level = current.talent(role);
        int cost = SoulboundRules.xpCost(level);
        if (role < 1 || role > 71 || level >= 3 || current.experience(role) < cost || current.coins < 5) return false;
        HashMap<String, Integer> experience = new HashMap<>(current.xp);
        experience.put(String.valueOf(role), current.experience(role) - cost);
        HashMap<String, Integer> talents = new HashMap<>(current.talents);
        talents.put(String.valueOf(role), level + 1);
        put(player, new Player(current.recruited, current.following, current.counters, experience,
                current.styles, talents, current.coins - 5, current.town, current.homes, current.visit, current.returnTo));
        return true;
    }

    /**
     * A UUID string is 36 characters, so substring(37) drops it and the slash, leaving the design
     * name. Names come back in alphabetical order.
     */
    public List<String> designNames(UUID player) {
        return designs.keySet().stream().filter(key -> key.startsWith(player + "/"))
                .map(key -> key.substring(37)).sorted().toList();
    }

    /**
     * A stored string that fails to parse yields null instead of an exception.
     */
    public BattleDesign design(UUID player, String name) {
        String raw = designs.get(player + "/" + name);
        try { return raw == null ? null : BattleDesign.parse(raw); } catch (RuntimeException e) { return null; }
    }

    boolean saveDesign(UUID player, BattleDesign design) {
        // Precedence reads as invalid, or (at 24 designs and the name is new). So a player at the
        // limit can still overwrite an existing name.
        if (!design.valid() || designNames(player).size() >= 24 && !designs.containsKey(player + "/" + design.name())) return false;
        designs.put(player + "/" + design.name(), BattleDesign.json(design));
        setDirty();
        return true;
    }

    boolean deleteDesign(UUID player, String name) {
        boolean removed = designs.remove(player + "/" + name) != null;
        if (removed) setDirty();
        return removed;
    }

    String share(UUID player, String name) {
        BattleDesign design = design(player, name);
        if (design == null || shares.size() >= 4096) return "";
        // A code is the first eight characters of a random UUID in upper case, redrawn until
        // unused. An empty string reports a missing design or a full table of 4096 codes.
        String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        while (shares.containsKey(code)) code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        shares.put(code, BattleDesign.json(design));
        setDirty();
        return code;
    }

    BattleDesign sharedDesign(String code) {
        // Codes are stored upper case, so lookups ignore the case the player typed.
        String raw = shares.get(code.toUpperCase(Locale.ROOT));
        return raw == null ? null : BattleDesign.parse(raw);
    }

    boolean importShare(UUID player, String code) {
        String raw = shares.get(code.toUpperCase(Locale.ROOT));
        // The design is saved under its own name and counts toward the 24-design limit. An unknown
        // code returns false.
        return raw != null && saveDesign(player, BattleDesign.parse(raw));
    }

    /**
     * solved is a bit set. The codec allows 0 to 31, so five flags fit.
     */
    public record World(int id, String owner, String dimension, long origin, int theme,
                        long seed, boolean built, int solved, boolean cleared, boolean town) {
        static final Codec<World> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("id").forGetter(World::id),
                Codec.STRING.fieldOf("owner").forGetter(World::owner),
                Codec.STRING.fieldOf("dimension").forGetter(World::dimension),
                Codec.LONG.fieldOf("origin").forGetter(World::origin),
                Codec.intRange(0, 2).fieldOf("theme").forGetter(World::theme),
                Codec.LONG.fieldOf("seed").forGetter(World::seed),
                Codec.BOOL.optionalFieldOf("built", false).forGetter(World::built),
                Codec.intRange(0, 31).optionalFieldOf("solved", 0).forGetter(World::solved),
                Codec.BOOL.optionalFieldOf("cleared", false).forGetter(World::cleared),
                Codec.BOOL.optionalFieldOf("town", false).forGetter(World::town))
                .apply(i, World::new));

        World built(boolean value) { return new World(id, owner, dimension, origin, theme, seed, value, solved, cleared, town); }
        /**
         * Combines bits with OR, so solved(4) on a value of 1 gives 5, and setting a bit twice
         * changes nothing.
         */
        World solved(int bit) { return new World(id, owner, dimension, origin, theme, seed, built, solved | bit, cleared, town); }
        World cleared(boolean value) { return new World(id, owner, dimension, origin, theme, seed, built, solved, value, town); }
    }

    /**
     * Lists hold role ids 1 to 71, and the maps key by role id as text. In EMPTY, town and visit
     * are -1 and returnTo is ReturnPoint.NONE.
     */
    public record Player(List<Integer> recruited, List<Integer> following,
                         Map<String, Integer> counters,
                         Map<String, Integer> xp,
                         Map<String, Integer> styles,
                         Map<String, Integer> talents,
                         int coins,
                         int town, Map<String, Long> homes,
                         int visit, AdventureState.ReturnPoint returnTo) {
        public static final Player EMPTY = new Player(List.of(), List.of(), Map.of(), Map.of(), Map.of(),
                Map.of(), 0, -1, Map.of(), -1, AdventureState.ReturnPoint.NONE);

        /**
         * Shared range for counters, experience, styles and talents, matching the clamps in count
         * and award.
         */
        static final Codec<Map<String, Integer>> INTS =
                Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 1000000));
        static final Codec<Player> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 71).listOf().optionalFieldOf("recruited", List.of()).forGetter(Player::recruited),
                Codec.intRange(1, 71).listOf().optionalFieldOf("following", List.of()).forGetter(Player::following),
                INTS.optionalFieldOf("counters", Map.of()).forGetter(Player::counters),
                INTS.optionalFieldOf("xp", Map.of()).forGetter(Player::xp),
                INTS.optionalFieldOf("styles", Map.of()).forGetter(Player::styles),
                INTS.optionalFieldOf("talents", Map.of()).forGetter(Player::talents),
                Codec.intRange(0, 1000000).optionalFieldOf("coins", 0).forGetter(Player::coins),
                Codec.INT.optionalFieldOf("town", -1).forGetter(Player::town),
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("homes", Map.of()).forGetter(Player::homes),
                Codec.INT.optionalFieldOf("visit", -1).forGetter(Player::visit),
                AdventureState.ReturnPoint.CODEC.optionalFieldOf("return", AdventureState.ReturnPoint.NONE).forGetter(Player::returnTo))
                .apply(i, Player::new));

        public int count(String metric) { return counters.getOrDefault(metric, 0); }
        /**
         * The stored value is clamped on read, so style and talent always report 0 to 3 whatever
         * the map holds.
         */
        public int style(int role) { return Math.clamp(styles.getOrDefault(String.valueOf(role), 0), 0, 3); }
        public int talent(int role) { return Math.clamp(talents.getOrDefault(String.valueOf(role), 0), 0, 3); }
        public int experience(int role) { return xp.getOrDefault(String.valueOf(role), 0); }
    }
}
