/*
 * Runs party-based soul battles on the server: it keeps adventure parties, their pending
 * invitations, and the live battle sessions indexed both by player and by boss. A battle starts
 * through startNpc/attachNpc for an existing adventure boss, through startWorld for a world
 * guardian, or through play for a single-player design, and all of these register one Session
 * under every human member. The server tick drives each Session through a choice stage, a dodge
 * stage and a result stage, while input packets feed button flags and menu choices into its
 * members. finish records the outcome, and close restores the players and drops every map entry
 * that points to the session.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.SoulboundBattlePayload;
import com.quavano.undertalepowers.network.SoulboundInputPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SoulboundBattles {
  /**
   * Party rosters keyed by the leader's UUID, in join order; the leader is always the first entry
   * because the set is seeded with the leader's own id.
   */
  private static final Map<UUID,LinkedHashSet<UUID>> PARTIES=new HashMap<>();
  /**
   * Maps every party member, the leader included, to the leader's UUID; a player without an entry
   * is in no party.
   */
  private static final Map<UUID,UUID> LEADERS=new HashMap<>();
  /**
   * At most one pending invitation per invitee: a newer invite overwrites the older one.
   */
  private static final Map<UUID,Invitation> INVITES=new HashMap<>();
  /**
   * The same Session object is stored under each human member in PLAYERS and, when it has a boss,
   * under that boss in BOSSES.
   */
  private static final Map<UUID,Session> PLAYERS=new HashMap<>(),BOSSES=new HashMap<>();
  /**
   * Incremented for each new session and sent to clients; input packets carrying a different
   * serial are ignored, so stale input from an earlier battle cannot reach a new one.
   */
  private static long serial;

  private SoulboundBattles() {}

  public static boolean busy(ServerPlayer p) {
    return PLAYERS.containsKey(p.getUUID());
  }

  static boolean worldBusy(int id) {
    return BOSSES.values().stream().anyMatch(s -> s.world != null && s.world.id() == id);
  }

  static Session of(ServerPlayer p) {
    return PLAYERS.get(p.getUUID());
  }

  static Session forBoss(AdventureBossEntity b) {
    return BOSSES.get(b.getUUID());
  }

  public static boolean sameParty(ServerPlayer a, ServerPlayer b) {
    // && binds tighter than ||, so two different players match only if both map to the same leader
    // and a actually has an entry; two party-less players both give null and are not counted as
    // one party.
    return a == b || Objects.equals(LEADERS.get(a.getUUID()), LEADERS.get(b.getUUID())) && LEADERS.containsKey(a.getUUID());
  }
  /**
   * Resolves the party through the leader's roster and keeps only members who are online; a player
   * with no roster gets a one-element list of themselves.
   */
  static List<ServerPlayer> party(ServerPlayer p) {
    UUID id = LEADERS.getOrDefault(p.getUUID(), p.getUUID());
    LinkedHashSet<UUID> ids = PARTIES.get(id);
    if (ids == null) return List.of(p);
    return ids.stream().map(p.level().getServer().getPlayerList()::getPlayer)
        .filter(Objects::nonNull).toList();
  }

  /**
   * Refuses to invite yourself, a non-ally, anyone already in a battle, or to invite while you are
   * a non-leader member of another party.
   */
  static boolean invite(ServerPlayer p, ServerPlayer q) {
    if (p == q || !Allies.explicit(p, q) || busy(p) || busy(q)
        || LEADERS.containsKey(p.getUUID()) && !LEADERS.get(p.getUUID()).equals(p.getUUID())) return false;
    // Creating the roster and the leader entry turns the inviter into a leader even when the
    // roster then proves full; with four members the check below fails without sending anything.
    LinkedHashSet<UUID> ids = PARTIES.computeIfAbsent(p.getUUID(), id -> new LinkedHashSet<>(List.of(id)));
    LEADERS.put(p.getUUID(), p.getUUID());
    if (ids.size() >= 4) return false;
    // Expiry is 20 * 60 = 1200 overworld game ticks ahead, one minute at the standard 20 ticks per
    // second.
    INVITES.put(q.getUUID(), new Invitation(p.getUUID(), p.level().getServer().overworld().getGameTime() + 20L * 60));
    Soulbound.say(q, p.getGameProfile().name()
        + " invites you to an adventure party. /adventure party join " + p.getGameProfile().name()
        + ". Every member must be an accepted ally.");
    Soulbound.say(p, "Party invitation sent."); return true;
  }

  static ServerPlayer invitation(ServerPlayer p) {
    Invitation i = INVITES.get(p.getUUID());
    return i == null ? null : p.level().getServer().getPlayerList().getPlayer(i.leader);
  }

  /**
   * Accepts only an unexpired invite from exactly this leader, and only for an invitee who is not
   * in a battle and not already in a party.
   */
  static boolean join(ServerPlayer q, ServerPlayer p) {
    Invitation i = INVITES.get(q.getUUID());
    if (i == null || !i.leader.equals(p.getUUID())
        || i.expires < p.level().getServer().overworld().getGameTime()
        || busy(q) || LEADERS.containsKey(q.getUUID())) return false;
    LinkedHashSet<UUID> ids = PARTIES.get(p.getUUID());
    if (ids == null || ids.size() >= 4) return false;
    // Every listed member must be online and an explicit ally of the newcomer; an offline member
    // blocks the join just like a missing alliance.
    for (UUID id : ids) {
      ServerPlayer other = p.level().getServer().getPlayerList().getPlayer(id);
      if (other == null || !Allies.explicit(q, other)) {
        Soulbound.say(q, "Accept an alliance with every current party member first.");
        return false;
      }
    }
    // The invite is consumed only after all checks pass, so a refused join leaves it usable until
    // it expires.
    INVITES.remove(q.getUUID());
    ids.add(q.getUUID()); LEADERS.put(q.getUUID(), p.getUUID());
    for (ServerPlayer member : party(p))
      Soulbound.say(member, q.getGameProfile().name()
          + " joined your party. Use the leader's world entry in the journal to travel together.");
    return true;
  }

  /**
   * Leaves any running battle first, then removes the caller's leader entry. A leader dissolves
   * the whole party and clears every member's entry; a plain member is only removed from the
   * roster.
   */
  static void disband(ServerPlayer p) {
    leave(p); UUID leader = LEADERS.remove(p.getUUID());
    if (leader == null) return;
    LinkedHashSet<UUID> ids = PARTIES.get(leader);
    if (ids == null) return;
    if (leader.equals(p.getUUID())) { for (UUID id : ids) LEADERS.remove(id); PARTIES.remove(leader); }
    else ids.remove(p.getUUID());
    INVITES.remove(p.getUUID());
  }

  /**
   * Returns true at once if the boss already has a session, so repeated calls are harmless.
   * Otherwise it refuses training battles, role 1 and any attackAge other than 1.
   */
  static boolean startNpc(AdventureBossEntity boss, AdventureBattles.Battle battle) {
    if (BOSSES.containsKey(boss.getUUID())) return true;
    if (battle.training || boss.role() == 1 || boss.attackAge() != 1) return false;
    SoulboundState data = SoulboundState.get(boss.level().getServer());
    // A soul battle needs either a party of two or more online members or at least one follower
    // companion.
    if (party(battle.owner).size() < 2 && data.player(battle.owner.getUUID()).following().isEmpty())
      return false;
    List<ServerPlayer> humans = battle.players();
    // Any human in legacy combat mode, in another battle or arena, or unable to receive the battle
    // payload cancels the whole start.
    if (humans.stream().anyMatch(p -> CombatModes.legacy(p) || busy(p)
        || CombatArenas.busy(p) || SoulBattles.active(p)
        || !ServerPlayNetworking.canSend(p, SoulboundBattlePayload.TYPE))) return false;
    boolean any = false;
    // Requires at least one offensive arena among the boss role's catalog entries.
    for (int a = 0; a < ArenaCatalog.count(boss.role()); a++)
      any |= ArenaCatalog.offensive(boss.role(), a);
    if (!any) return false;
    return attachNpc(boss, battle.owner, humans) != null;
  }

  /**
   * Validation shared with create: one to four humans, the owner among them, nobody already in a
   * session, the boss not yet registered, and every pair explicit allies of each other.
   */
  static Session attachNpc(AdventureBossEntity boss, ServerPlayer owner, List<ServerPlayer> humans) {
    if (humans.isEmpty() || humans.size() > 4 || !humans.contains(owner)
        || humans.stream().anyMatch(SoulboundBattles::busy) || BOSSES.containsKey(boss.getUUID()))
      return null;
    for (ServerPlayer a : humans) for (ServerPlayer b : humans)
      if (a != b && !Allies.explicit(a, b)) return null;
    // Uses the constructor overload that adopts the existing boss, which marks the session as
    // original and takes the turn from the boss's attack index.
    Session s = new Session(owner, null, null, humans, ++serial, boss);
    for (ServerPlayer p : humans) PLAYERS.put(p.getUUID(), s);
    BOSSES.put(boss.getUUID(), s); s.send(); return s;
  }

  /**
   * Needs a non-town world whose low three solved bits are all set (solved & 7 == 7), a caller
   * inside and allowed in it, and a caller free of other activity.
   */
  static boolean startWorld(ServerPlayer p, SoulboundState.World w) {
    if (w == null || w.town() || (w.solved() & 7) != 7
        || !SoulboundWorlds.inside(p) || !SoulboundWorlds.allowed(p, w) || !Soulbound.free(p)) return false;
    // 225 is 15 squared, so the caller must stand within 15 blocks of the centre of room 6.
    if (p.position().distanceToSqr(Vec3.atCenterOf(SoulboundWorlds.room(w.id(), 6))) > 225D) {
      Soulbound.say(p, "Meet your party at the final room's crystal."); return false;
    }
    // Only one guardian battle per world id may run at a time.
    if (BOSSES.values().stream().anyMatch(s -> s.world != null && s.world.id() == w.id())) {
      Soulbound.say(p, "This world's guardian is already in battle."); return false;
    }
    // Only party members in the same level and within 18 blocks are pulled in; the others stay out
    // of the battle.
    List<ServerPlayer> humans = party(p).stream()
        .filter(m -> m.level() == p.level()
            && m.distanceToSqr(p) < 18 * 18).toList();
    // A single member who is not free or cannot receive the payload cancels the start for
    // everyone.
    for (ServerPlayer q : humans)
      if (!Soulbound.free(q)
          || !ServerPlayNetworking.canSend(q, SoulboundBattlePayload.TYPE)) return false;
    return create(p, w, null, humans) != null;
  }

  /**
   * Runs a valid design as a solo battle; create then skips the choice stage because design is
   * set.
   */
  static boolean play(ServerPlayer p, BattleDesign design) {
    if (design == null || !design.valid() || !Soulbound.free(p)
        || !ServerPlayNetworking.canSend(p, SoulboundBattlePayload.TYPE)) return false;
    return create(p, null, design, List.of(p)) != null;
  }

  /**
   * Same membership rules as attachNpc, but the session builds or spawns its own boss, and a
   * design session has none.
   */
  static Session create(ServerPlayer p, SoulboundState.World world, BattleDesign design, List<ServerPlayer> humans) {
    if (humans.isEmpty() || humans.size() > 4 || !humans.contains(p) || humans.stream().anyMatch(SoulboundBattles::busy))
      return null;
    for (ServerPlayer a : humans) for (ServerPlayer b : humans)
      if (a != b && !Allies.explicit(a, b)) return null;
    Session s = new Session(p, world, design, humans, ++serial);
    for (ServerPlayer q : humans) PLAYERS.put(q.getUUID(), s);
    // Only a session that ended up with a boss is indexed in BOSSES.
    if (s.boss != null) BOSSES.put(s.boss.getUUID(), s);
    s.send(); return s;
  }

  static void input(ServerPlayer p, SoulboundInputPayload packet) {
    Session s = PLAYERS.get(p.getUUID());
    // Drops packets from another session, sequences outside 0..1,000,000, button masks outside six
    // bits (0..63) and actions outside -1..9.
    if (s == null || packet.serial() != s.serial || packet.sequence() < 0 || packet.sequence() > 1_000_000
        || packet.buttons() < 0 || packet.buttons() > 63 || packet.action() < -1 || packet.action() > 9) return;
    Member m = s.members.stream().filter(x -> x.player == p).findFirst().orElse(null);
    // Sequence numbers must rise strictly, so duplicated or reordered packets are ignored; a
    // member starts at -1, so a first packet with sequence 0 is accepted.
    if (m == null || packet.sequence() <= m.sequence) return;
    // lastInput feeds the 8-tick timeout in tick that clears held buttons when packets stop
    // arriving.
    m.sequence = packet.sequence(); m.lastInput = s.level.getGameTime();
    // Action 8 leaves before the flags are stored, so this packet's buttons are never applied.
    if (packet.action() == 8) { leave(p); return; }
    m.flags = packet.buttons();
    if (packet.action() == 9) {
      YellowEncounters.Context c = YellowEncounters.context(s); if (c != null) c.next(p); return; }
    // A menu choice counts only in the choice stage, only for a member who is up, and only once
    // per round; choiceAge records when it was made and send shows it to everyone.
    if (s.stage == 1 && packet.action() >= 0 && packet.action() <= 7 && !m.down && m.choice < 0) {
      m.choice = packet.action(); m.choiceAge = s.age; s.send();
    }
  }

  static void leave(ServerPlayer p) {
    Session s = PLAYERS.get(p.getUUID());
    if (s != null) s.close();
  }

  /**
   * Ends an unfinished session as a success when its boss dies outside the battle code.
   */
  static void bossDied(AdventureBossEntity b) {
    Session s = forBoss(b); if (s != null && !s.done) s.finish(false, true);
  }

  static boolean protect(LivingEntity e) {
    return e instanceof ServerPlayer p && busy(p);
  }

  /**
   * Iterates over a copy because close removes entries from PLAYERS; the HashSet also makes a
   * session shared by several players tick only once.
   */
  static void tick(MinecraftServer server) {
    for (Session s : new HashSet<>(PLAYERS.values())) if (s.level.getServer() == server) s.tick();
    INVITES.entrySet().removeIf(e -> e.getValue().expires < server.overworld().getGameTime());
  }

  static void clear() {
    // Closing first restores players and bosses, and the maps are then wiped to catch anything
    // close did not remove.
    for (Session s : new HashSet<>(PLAYERS.values())) s.close();
    PLAYERS.clear(); BOSSES.clear(); PARTIES.clear(); LEADERS.clear(); INVITES.clear(); serial = 0;
  }
  /**
   * Only hazards with sprite 2, 25, 0 or 38 can be blocked. A still hazard (|vx|+|vy| below 1e-5)
   * uses its direction toward the heart instead. The dominant axis picks the side: for vx=-0.02,
   * vy=0.005 the side is 1, and it blocks only when it equals heart.shield().
   */
  static boolean blocks(SoulBattleMath.Heart heart, ArenaPatterns.Hazard h) { if (h.sprite() != 2 && h.sprite() != 25 && h.sprite() != 0 && h.sprite() != 38) return false; float vx = h.vx(), vy = h.vy(); if (Math.abs(vx) + Math.abs(vy) < 1.0E-5f) { vx = heart.x() - h.x(); vy = heart.y() - h.y(); } int side = Math.abs(vx) > Math.abs(vy) ? (vx < 0 ? 1 : 3) : (vy > 0 ? 0 : 2); return side == heart.shield(); }

  static SoulBattleMath.Heart step(int mode, int age, SoulBattleMath.Heart h, int flags, List<ArenaPatterns.Hazard> hazards) {
    SoulBattleMath.Heart before = h;
    // Mode 4 keeps the heart where it is with zero velocity and takes only lane, shield,
    // invulnerability, flags, shots and fire age from the pattern step.
    if (mode == 4) { var n = ArenaPatterns.step(4, age, h, flags);
      return new SoulBattleMath.Heart(h.x(), h.y(), 0.0F, 0.0F, n.lane(), n.shield(), n.invulnerable(), n.lastFlags(), n.shots(), n.fireAge()); }
    // In mode 2, hazards with appearance bit 19 act as platforms. A heart resting within 0.03 of a
    // platform's y and inside its width, and not rising, is carried by the platform's vx.
    if (mode == 2)
      for (ArenaPatterns.Hazard platform : hazards)
        if ((platform.appearance() & (1 << 19)) != 0
            && Math.abs(h.y() - platform.y()) < 0.03F && Math.abs(h.x() - platform.x()) < platform.w()
            && h.vy() >= 0.0F) {
          // The jump is edge-triggered: bit 4 must be set now and clear in lastFlags, giving vy =
          // -0.0714; a held button does not jump again.
          h = new SoulBattleMath.Heart(SoulboundRules.clamp(h.x() + platform.vx()), h.y(), platform.vx(),
              (flags & 4) != 0 && (h.lastFlags() & 4) == 0 ? -0.0714F : h.vy(), h.lane(), h.shield(),
              h.invulnerable(), h.lastFlags(), h.shots(), h.fireAge());
          break;
        }
    var n = ArenaPatterns.step(mode, age, h, flags);
    // Landing check: unless bit 8 is held to drop through, a falling or still heart that started
    // at most 0.03 below a platform's y and now reaches or passes it snaps onto that y with vy 0.
    // The negative jump velocity shows that y grows downward.
    if (mode == 2 && (flags & 8) == 0 && n.vy() >= 0.0F)
      for (ArenaPatterns.Hazard platform : hazards)
        if ((platform.appearance() & (1 << 19)) != 0
            && before.y() <= platform.y() + 0.03F && n.y() >= platform.y()
            && Math.abs(n.x() - platform.x()) < platform.w())
          return new SoulBattleMath.Heart(n.x(), platform.y(), n.vx(), 0.0F, n.lane(),
              n.shield(), n.invulnerable(), n.lastFlags(), n.shots(), n.fireAge());
    return n;
  }

  private record Invitation(UUID leader, long expires) {}

  /**
   * Per-member battle state. A null player marks an AI follower companion; fx and fy are the
   * position that boss patterns aim at, which is updated only in certain windows of the dodge
   * stage.
   */
  static final class Member {
    final ServerPlayer player; final int role, color, index; final String name;
    Vec3 start; final boolean gravity; RoleState.Entry generation; float max; final float initial;
    SoulBattleMath.Heart heart; float hp; float fx, fy; int flags, sequence = -1, choice = -1, ai, lastGraze = -100, lastDash = -100; long lastInput; boolean down, guard; final YellowTrail decoy = new YellowTrail(); float decoyX, decoyY; int choiceAge, aura, roundHits, orderStep, orderFlags; boolean empowered;

    /**
     * Followers get the catalog name, 30 max HP and start at the origin. The heart x is 0.20 +
     * index * 0.20, so the four slots sit at 0.20, 0.40, 0.60 and 0.80, all at y 0.75.
     */
    Member(ServerPlayer p, int role, int color, int index) {
      // gravity keeps the player's earlier no-gravity flag so close can restore it after the
      // battle forces no-gravity.
      player = p; this.role = role; this.color = color; this.index = index; name = p == null
          ? AdventureCatalog.name(role) : p.getGameProfile().name(); start = p == null ? Vec3.ZERO : p.position(); gravity = p != null && p.isNoGravity();
      // generation is the role entry at the start; tick closes the battle if it later differs.
      generation = p == null ? null : RoleState.get(p.level().getServer()).entry(p.getUUID());
      max = p == null ? 30F : p.getMaxHealth();
      initial = p == null ? max : p.getHealth(); hp = initial; heart = new SoulBattleMath.Heart(.20f + index*.20f, .75f, 0, 0, 1, 0, 0, 0, 0, -100); fx = heart.x(); fy = heart.y(); if (p != null) { p.closeContainer(); p.setNoGravity(true); p.setDeltaMovement(Vec3.ZERO); CharacterEntrances.cancel(p); }
    }

    /**
     * A downed member comes back with max(4, amount) HP capped at max and 24 ticks of
     * invulnerability; an active member simply gains HP. The player's real health is written with
     * a floor of 1, so healing through here never lets a living player die.
     */
    void heal(float amount) { if (down) { down = false; hp = Math.min(max, Math.max(4, amount)); heart = new SoulBattleMath.Heart(heart.x(), heart.y(), 0, 0, heart.lane(), heart.shield(), 24, 0, 0, -100); } else hp = Math.min(max, hp + amount); if (player != null && player.isAlive()) player.setHealth(Math.max(1F, hp)); }
  }

  /**
   * One running battle. stage is 1 for choosing, 2 for dodging, 3 for the result screen and 4 for
   * counter handling. tp is the shared resource, capped at 100. mercy reaches 100 to spare. anger
   * (at most 3) raises the phase of non-original bosses, and cleared is a bitmask of destroyed
   * target nodes.
   */
  public static final class Session {
    final ServerPlayer owner; final ServerLevel level; final SoulboundState.World world; final BattleDesign design; final AdventureBossEntity boss; final List<Member> members = new ArrayList<>(); final long serial; final int theme, seed; final boolean original; int stage = 1, turn, age, tp, mercy, anger, hits, jobRole; long cleared; boolean done, closed, applyingDamage; String result = ""; String yellowReturn = ""; boolean yellowSafe;

    Session(ServerPlayer owner, SoulboundState.World world, BattleDesign design, List<ServerPlayer> humans, long serial) { this(owner, world, design, humans, serial, null); }
    Session(ServerPlayer owner, SoulboundState.World world, BattleDesign design, List<ServerPlayer> humans, long serial, AdventureBossEntity existing) {
      // theme is the adopted boss's role + 3, the world's theme, or 0 for a design; seed is the
      // serial for sessions without a world. The four colors are handed out by member index.
      this.owner = owner; original = existing != null; level = owner.level(); this.world = world; this.design = design; this.serial = serial; theme = existing != null ? existing.role() + 3 : world == null ? 0 : world.theme(); seed = world == null ? (int) serial : SoulboundRules.mix(world.seed(), 17); int[] colors = {0xFFFF344F, 0xFF55DDF1, 0xFFFFCD4B, 0xFFDA8AFF};
      for (ServerPlayer p : humans) members.add(new Member(p, Soulbound.role(p), colors[members.size()], members.size()));
      // Follower companions fill the empty slots up to four, but only in non-design battles.
      for (int role : SoulboundState.get(level.getServer()).player(owner.getUUID()).following()) if (design == null && members.size() < 4) members.add(new Member(null, role, colors[members.size()], members.size()));
      boss = existing != null ? existing : world == null ? null : SoulboundActors.boss(owner, world, members.size()); if (existing != null) turn = existing.attackIndex();
      // A design battle skips the choice stage: it starts in stage 2 with every member on choice 4
      // and the standard start heart.
      if (design != null) { stage = 2; for (Member m: members){ m.choice = 4; m.heart = SoulBattleMath.Heart.START; m.fx=.5f; m.fy=.75f; } } }

    /**
     * For designs the phase rises with elapsed time: with duration 240 and age 100, 100*3/240 = 1,
     * capped at 2. Other bosses use their health phase plus anger / 2, also capped at 2.
     */
    int bossPhase() { YellowEncounters.Context yc = YellowEncounters.context(this); if (yc != null) return yc.phase; return design != null ? Math.min(2, age * 3 / duration()) : boss == null ? 0 : original ? boss.phase() : Math.min(2, SoulboundRules.phase(boss.getHealth(), boss.getMaxHealth()) + anger / 2); }
    /**
     * For role 12 with ability 4, the pattern phase cycles through the turn modulo 6 instead of
     * following health.
     */
    int patternPhase() { return original && boss.role() == 12 && SoulboundRules.ability(12, turn) == 4 ? Math.floorMod(turn, 6) : bossPhase(); }
    /**
     * With role 12 and ability 5, the soul mode changes every 35 ticks after tick 18: age 88 gives
     * (88-18)/35 = 2. Mode 7 from the catalog is turned into 6.
     */
    int mode() { YellowEncounters.Context yc = YellowEncounters.context(this); if (yc != null && yc.blueprint != null) return yc.blueprint.phases().get(Math.min(2, yc.phase)).soul(); if (original) { int role = boss.role(), ability = SoulboundRules.ability(role, turn); int m = role == 12 && ability == 5 ? Math.floorMod(Math.max(0, age - 18) / 35, 6) : ArenaCatalog.soul(role, ability, patternPhase()); return m == 7 ? 6 : m; } return design == null ? SoulboundPatterns.mode(theme, turn) : design.soul(); }
    /**
     * Round length in ticks: the encounter phase's duration, else the design's, else a fixed 240.
     */
    int duration(){ YellowEncounters.Context c=YellowEncounters.context(this); return c != null && c.blueprint != null ? c.blueprint.phases().get(Math.min(2,c.phase)).duration() : design == null ? 240 : design.duration(); }
    List<SoulboundPatterns.Target> targets() { return members.stream().map(m -> new SoulboundPatterns.Target(m.fx, m.fy, !m.down)).toList(); }
    /**
     * local is the index of the receiving player in the member list, and downed members report 0
     * HP. The design JSON is attached only in the choice stage or during the first three ticks of
     * a round, otherwise an empty string is sent.
     */
    SoulboundBattlePayload snapshot(ServerPlayer p, int forcedStage) { ArrayList<SoulboundBattlePayload.Member> list = new ArrayList<>(); int local = 0; for (int i = 0; i < members.size(); i++) { Member m = members.get(i); if (m.player == p) local = i; list.add(new SoulboundBattlePayload.Member(m.name, m.role, m.color, m.heart, m.down ? 0F : m.hp, m.max, m.choice, m.down, m.fx, m.fy, m.guard || m.aura>0)); } return new SoulboundBattlePayload(serial, forcedStage, theme, turn, age, duration(), mode(), seed, tp, mercy, boss == null ? 100F : Math.max(0F, boss.getHealth()), boss == null ? 100F : boss.getMaxHealth(), patternPhase(), local, cleared, List.copyOf(list), done ? result : YellowEncounters.context(this) != null ? YellowEncounters.context(this).hint(p) : SoulboundRules.actHint(theme, turn), YellowEncounters.context(this) != null && YellowEncounters.context(this).blueprint != null ? BattleDesign.json(YellowEncounters.context(this).blueprint.phases().get(Math.min(2, bossPhase()))) : design != null && (age < 3 || stage == 1) ? BattleDesign.json(design) : "", boss == null ? design.name() : original ? YellowEncounters.title(this) : SoulboundRules.BOSSES[theme], design != null); }
    /**
     * Only human members whose client can take the payload receive a snapshot.
     */
    void send() { for (Member m: members) if (m.player != null && ServerPlayNetworking.canSend(m.player, SoulboundBattlePayload.TYPE)) ServerPlayNetworking.send(m.player, snapshot(m.player, stage)); }

    /**
     * tp never exceeds 100: with tp at 97 and a scaled gain of 6, only 3 is added and counted
     * toward the player's "tp" stat.
     */
    void gain(Member m, int amount) { int n = Math.min(100 - tp, YellowParty.gain(this,m,amount)); if (n <= 0) return; tp += n; if (m.player != null) SoulboundState.get(level.getServer()).count(m.player.getUUID(), "tp", n); }
    void tick() {
      if (closed) return;
      if (stage == 4 && YellowEncounters.counterTick(this)) return;
      // Any human who died, changed level, became a spectator, drifted more than 4 blocks
      // (distance squared 16) from the start, or whose role entry changed ends the battle for all.
      if (members.stream().filter(x -> x.player != null).anyMatch(m -> !m.player.isAlive() || m.player.level() != level
          || m.player.isSpectator() || m.player.position().distanceToSqr(m.start) > 16
          || !Objects.equals(m.generation, RoleState.get(level.getServer()).entry(m.player.getUUID())))) { close(); return; }
      for (Member m : members) if (m.player != null) {
        // A broken alliance between any two humans also closes the session.
        if (members.stream().anyMatch(other -> other.player != null && other.player != m.player && !Allies.explicit(other.player, m.player))) {
          close(); return;
        }
        m.player.setDeltaMovement(Vec3.ZERO);
        // Players are pinned every tick, and every 10 ticks a full teleport also re-syncs their
        // position.
        m.player.setPos(m.start);
        if (age % 10 == 0) m.player.teleportTo(m.start.x, m.start.y, m.start.z);
        // Buttons are dropped once 8 ticks pass without input, so a lost release packet cannot
        // leave keys held.
        if (level.getGameTime() - m.lastInput > 8) m.flags = 0;
      }
      // After finish, the result screen lasts until age 40, with a snapshot every other tick, and
      // then the session closes.
      if (done) { if (++age >= 40) close(); else if (age % 2 == 0) send(); return; }
      if (original && boss != null) {
        // An adopted boss that is finished or dead ends the battle as a success.
        if (boss.finished || !boss.isAlive()) { finish(false, true); return; }
        boss.soulboundClock(SoulboundRules.ability(boss.role(), turn), stage == 2 ? age : 0);
      }
      YellowEncounters.Context yc = YellowEncounters.context(this);
      if (yc != null && yc.transition > 0) { if (yc.transition % 2 == 0) send(); return; }
      if (stage == 1) {
        // Followers without a choice pick 5 when they have role 40, tp is at least 20 and someone
        // is below 60% HP or down; otherwise roles 6 and 40 pick 4 and the rest pick 0. A downed
        // member is set to 4.
        for (Member m: members) if (m.player == null && m.choice < 0) {
          m.choice = m.role == 40 && tp >= 20 && members.stream().anyMatch(a -> a.hp < a.max * .6F || a.down) ? 5 : m.role == 6 || m.role == 40 ? 4 : 0;
        } else if (m.down) m.choice = 4; if (++age >= 20*20) for (Member m: members) if (m.choice < 0) m.choice = 4;
        // The round resolves as soon as every member has chosen; until then a snapshot goes out
        // every 10 ticks.
        if (members.stream().allMatch(m -> m.choice >= 0)) resolve(); else if (age % 10 == 0) send();
        return;
      }
      YellowEncounters.beforeWave(this);
      List<ArenaPatterns.Hazard> hazards = YellowEncounters.hazards(this);
      for (Member m: members) {
        if (m.down) continue;
        YellowParty.tick(this,m);
        // Followers get their buttons from ai, which simulates a few ticks ahead.
        if (m.player == null) m.flags = ai(m, hazards);
        // In mode 5, only the four direction bits pass through and bit 32 is moved to bit 16.
        int input = m.flags; if (mode() == 5) input = input & 15 | ((input & 32) != 0 ? 16 : 0);
        m.heart = move(mode(), age, m.heart, input, hazards);
        // A guarding heart turns its shield toward the pressed direction, checking bits 4, 2, 8
        // and 1 in that order, and keeps its old side when none is pressed.
        if (m.guard) { int dir = (m.flags & 4) != 0 ? 0 : (m.flags & 2) != 0 ? 1 : (m.flags & 8) != 0 ? 2 : (m.flags & 1) != 0 ? 3 : m.heart.shield(); var h = m.heart; m.heart = new SoulBattleMath.Heart(h.x(), h.y(), h.vx(), h.vy(), h.lane(), dir, h.invulnerable(), h.lastFlags(), h.shots(), h.fireAge()); }
        // Targets are refreshed at age 12 and during a follow window of each cycle. Outside
        // adopted bosses the cycle is 96 ticks with an 8-tick window, so ages 18–25, 114–121 and
        // so on. Role 71 is tracked at its decoy instead of its heart.
        if (age == 12 || age >= 18 && ((age - 18) % (original ? Math.max(1, ArenaChoreography.cycle(boss.role(), SoulboundRules.ability(boss.role(), turn), boss.phase())) : 96)) < (original ? ArenaChoreography.follow(boss.role(), SoulboundRules.ability(boss.role(), turn), boss.phase()) : 8)) { m.fx = m.role == 71 ? m.decoyX : m.heart.x(); m.fy = m.role == 71 ? m.decoyY : m.heart.y(); }
        m.aura = Math.max(0, m.aura - 1);
        int style = m.player == null ? 0 : SoulboundState.get(level.getServer()).player(m.player.getUUID()).style(m.role);
        // Style 3 dash: bit 32 with a 40-tick cooldown and 8 tp moves the heart 0.16 in the
        // pressed direction with 4 ticks of invulnerability. No direction means no move and no tp
        // spent.
        if (style == 3 && (m.flags & 32) != 0 && age - m.lastDash >= 40 && tp >= 8) { float x = m.heart.x() + ((m.flags & 2) != 0 ? .16f : (m.flags & 1) != 0 ? -.16f : 0), y = m.heart.y() + ((m.flags & 8) != 0 ? .16f : (m.flags & 4) != 0 ? -.16f : 0); if (x != m.heart.x() || y != m.heart.y()) { tp -= 8; m.lastDash = age; m.heart = new SoulBattleMath.Heart(SoulboundRules.clamp(x), SoulboundRules.clamp(y), 0,0,m.heart.lane(),m.heart.shield(),4,input,m.heart.shots(),m.heart.fireAge()); } }
        long next = ArenaTargets.shoot(mode(), age, m.heart, cleared, hazards);
        // Each newly set bit in cleared is one node: for example 2 nodes give +8 mercy and a base
        // gain of 6 tp.
        if (next != cleared) { int nodes = Long.bitCount(next ^ cleared); cleared = next; mercy = Math.min(100, mercy + nodes * 4); gain(m, nodes * 3); YellowParty.node(this, m, nodes); YellowEncounters.node(this, m, nodes); if (m.player != null) SoulboundState.get(level.getServer()).count(m.player.getUUID(), "nodes", nodes); }
        // Holding bit 32 with at least 10 tp near a downed ally (within 0.09) revives one such
        // ally with 5 HP.
        if ((m.flags & 32) != 0 && tp >= 10) for (Member fallen: members) if (fallen.down && Math.hypot(m.heart.x() - fallen.heart.x(), m.heart.y() - fallen.heart.y()) < .09) { tp -= 10; fallen.heal(5); break; }
        boolean hit = false;
        // Cleared hazards, warnings and hazards aimed at another member (bit 20 set, bits 21–22
        // holding a different index) are skipped. A nearby guarding or aura ally, within 0.14 or
        // 0.23 for role 41, absorbs a hazard it faces or any hazard while its aura is on. At most
        // one hit lands per member per tick, and guarding halves the damage.
        for (ArenaPatterns.Hazard h: hazards) { if (ArenaTargets.cleared(cleared, h) || h.warning() || ((h.appearance() & (1 << 20)) != 0 && (((h.appearance() >>> 21) & 3) != m.index))) continue; boolean shield = members.stream().anyMatch(a -> !a.down && (a.guard || a.aura > 0) && Math.hypot(m.heart.x()-a.heart.x(), m.heart.y()-a.heart.y()) < (a.role == 41 ? .23 : .14) && (blocks(a.heart, h) || a.aura > 0)); if (!shield && ArenaPatterns.harmful(mode(), m.heart, h)) { m.heart = SoulBattleMath.struck(m.heart); float d = (original ? ArenaCatalog.damage(boss.role(), SoulboundRules.ability(boss.role(), turn), patternPhase()) : 2 + bossPhase()) * (m.guard ? .5f : 1) * (style == 1 ? 1.25f : 1) * YellowParty.scale(this,m); YellowParty.hit(this,m); hurtMember(m, d); hits++; hit = true; break; } }
        // A graze gives 2 base tp when the member was not hit, is not invulnerable, passes an
        // 8-tick cooldown and lies within max(w,h)+0.045 of a live hazard.
        if (!hit && m.heart.invulnerable() == 0 && age - m.lastGraze >= 8) for (ArenaPatterns.Hazard h: hazards) if (!h.warning() && !ArenaTargets.cleared(cleared,h) && Math.hypot(m.heart.x()-h.x(), m.heart.y()-h.y()) < Math.max(h.w(), h.h()) + .045f) { m.lastGraze = age; gain(m, 2); break; }
        if (m.guard && age % 30 == 0) gain(m, 1);
      }
      // A party that is entirely down loses.
      if (members.stream().allMatch(m -> m.down)) { finish(false, false); return; }
      if (++age < duration()) { if (age % 2 == 0) send(); return; }
      // A design battle that lasts its full duration counts as completed.
      if (design != null) { finish(false, true); return; }
      if (YellowEncounters.endRound(this)) return;
      // Starts the next round: back to the choice stage with choices, guard, buttons and cleared
      // nodes reset.
      turn++; age = 0; stage = 1; cleared = 0; for (Member m: members) { m.choice = -1; m.guard = false; m.flags = 0; } send();
    }

    private SoulBattleMath.Heart move(int mode, int age, SoulBattleMath.Heart h, int flags, List<ArenaPatterns.Hazard> hazards) {
      // Adopted bosses outside the yellow catalog use choreography movement except in mode 4;
      // everything else uses the shared step.
      if (original && !YellowCatalog.valid(boss.role()) && mode != 4)
        return ArenaChoreography.step(boss.role(), SoulboundRules.ability(boss.role(), turn),
            patternPhase(), mode, age, h, flags);
      return step(mode, age, h, flags, hazards);
    }
    /**
     * Tries nine button masks, each simulated for four ticks, and scores them by distance from
     * (0.5, 0.65) minus 2 for each harmful hazard at the end. A 0.001 bonus for the previous key
     * keeps the choice from flickering between equal options. In mode 5, bit 32 is always added.
     */
    private int ai(Member m, List<ArenaPatterns.Hazard> hazards) { int[] keys = {0, 1, 2, 4, 8, 5, 6, 9, 10}; int best = 0; double score = -1e9; for (int key : keys) { SoulBattleMath.Heart h = m.heart; for (int i = 0; i < 4; i++) h = move(mode(), age + i, h, key, hazards); double s = -Math.abs(h.x() - .5) * .1 - Math.abs(h.y() - .65) * .05; for (var hazard: hazards) if (ArenaPatterns.harmful(mode(), h, hazard)) s -= 2; if (key == m.ai) s += .001; if (s > score) { score = s; best = key; } } m.ai = best; return mode() == 5 ? best | 32 : best; }
    private void resolve() {
      // When any human acts (1–3) or spares (7), followers that chose to attack guard instead.
      boolean peaceful=members.stream().anyMatch(m->m.player!=null&&((m.choice>=1&&m.choice<=3)||m.choice==7));
      if(peaceful) for(Member a:members) if(a.player==null&&a.choice==0) a.choice=4;
      for (Member m: members) { if (m.down) continue; YellowParty.choose(this,m); int style = m.player == null ? 0 : SoulboundState.get(level.getServer()).player(m.player.getUUID()).style(m.role); int talent = m.player == null ? 0 : SoulboundState.get(level.getServer()).player(m.player.getUUID()).talent(m.role); switch (m.choice) {
        // Human attack power is 14 + 2 * talent, so talent 1 with style 1 gives 16 * 1.3 = 20.8
        // before strike scaling. Followers deal 4, or 9 for role 39.
        case 0 -> damage(m, YellowParty.strike(m, (m.player == null ? (m.role == 39 ? 9 : 4) : 14 + talent * 2) * (style == 1 ? 1.3f : style == 2 ? .85f : style == 3 ? .8f : 1)));
        // Only the act matching expectedAct for this theme and turn adds 25 mercy; a wrong act
        // raises anger, capped at 3.
        case 1,2,3 -> { if (m.choice - 1 == SoulboundRules.expectedAct(theme, turn)) { mercy = Math.min(100, mercy + 25); gain(m,4); YellowParty.act(this,m); YellowEncounters.Context c=YellowEncounters.context(this); if(c!=null) c.act(m.choice-1); } else anger = Math.min(3, anger + 1); }
        case 4 -> { m.guard = true; gain(m, 6); }
        // A spell costs 20 tp, or 14 for role 56. Without enough tp the member guards for 3 tp
        // instead. Role 2 guards unless SansLives.second is true for the player.
        case 5 -> { if (m.role == 2 && m.player != null && !SansLives.second(m.player)) { m.guard = true; gain(m,4); break; } if (tp >= (m.role == 56 ? 14 : 20)) { tp -= m.role == 56 ? 14 : 20; spell(m, style); } else { m.guard = true; gain(m, 3); } }
        // The item heals 8 for the first downed member, or else for the member with the lowest HP
        // ratio. It consumes a candy unless yellowSafe is set.
        case 6 -> { if (m.player != null && (yellowSafe || SoulboundActors.consume(m.player, SoulboundItems.CANDY, 1))) { Member t = members.stream().filter(x -> x.down).findFirst().orElseGet(() -> members.stream().min(Comparator.comparingDouble(x -> x.hp / x.max)).orElse(m)); t.heal(8); } else m.guard = true; }
        // Sparing needs exactly full mercy; the return skips the rest of the resolution.
        case 7 -> { if (mercy >= 100) { finish(true, true); return; } m.guard = true; gain(m, 2); }
      } if (done) return; }
      // Moves to the dodge stage. In mode 4 hearts are reset to x = 0.18 + 0.21 * index at y 0.55,
      // and style-2 humans start the wave guarding.
      stage = 2; age=0; cleared=0; if(mode()==4) for(Member m:members){ m.heart=new SoulBattleMath.Heart(.18f+m.index*.21f,.55f,0,0,1,0,0,0,0,-100); m.fx=m.heart.x(); m.fy=m.heart.y(); } for(Member m:members) if(m.player!=null&&SoulboundState.get(level.getServer()).player(m.player.getUUID()).style(m.role)==2) m.guard=true; send();
    }

    void hurtMember(Member member, float amount) {
      // Absorption hearts soak damage first, except in design or yellow-safe battles: absorption 4
      // against 6 damage leaves absorption 0 and 2 damage.
      if (member.player != null && design == null && !yellowSafe) {
        float ward = member.player.getAbsorptionAmount(), used = Math.min(ward, amount);
        if (used > 0F) { member.player.setAbsorptionAmount(ward - used); amount -= used; }
      }
      member.hp = Math.max(0F, member.hp - amount);
      if (member.hp <= 0F) {
        member.down = true;
        // Only real non-design battles try the role revive, after the member is marked down.
        if (design == null && member.player != null) revive(member, amount);
      }
      if (member.player != null) {
        // applyingDamage is true only while the health is written, and finally clears it even if
        // setHealth throws.
        applyingDamage = true;
        try { member.player.setHealth(Math.max(1F, member.hp)); } finally { applyingDamage = false; }
      }
    }

    void revive(Member member, float amount) {
      if(yellowSafe) return;
      ServerPlayer p=member.player; RoleState.Entry before=RoleState.get(level.getServer()).entry(p.getUUID());
      if(before==null) return;
      // Only these six roles can revive, and each only while its matching state value is 0.
      boolean eligible=switch(member.role){case 2->before.sansLife()==0; case 5->before.undyneForm()==0; case 11->before.asrielForm()==0; case 9->before.mettatonForm()==0; case 65->before.fanPhase()==0; case 3->before.floweryForm()==0; default->false;};
      if(!eligible) return;
      // Fabric's ALLOW_DEATH event decides; a false result means a listener stopped the death.
      boolean death=ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(p,level.damageSources().mobAttack(boss==null?owner:boss),amount);
      // The role entry is read again so that tick's generation check does not close the battle
      // over the revive. The member returns with the player's current health and 40 invulnerable
      // ticks.
      if(!death){ member.generation=RoleState.get(level.getServer()).entry(p.getUUID()); member.max=p.getMaxHealth(); member.hp=p.getHealth(); member.down=false; var h=member.heart; member.heart=new SoulBattleMath.Heart(h.x(),h.y(),0,0,h.lane(),h.shield(),40,0,0,-100); }
    }
    /**
     * Spell effects are checked in order and the first match wins: reviving a downed ally, party
     * heals for roles 40 and 7, aura shields, role 41's aura plus damage, and role 5 variants.
     * Otherwise it deals 38, 32 or 25 damage depending on role.
     */
    private void spell(Member caster, int style) { if(YellowParty.spell(this,caster)) return; Optional<Member> down=members.stream().filter(x->x.down).findFirst(); if(down.isPresent()){down.get().heal(8); return;} if(caster.role==40||caster.role==7){members.forEach(m->m.heal(caster.role==40?6:4)); return;} if(caster.role==6||caster.role==2&&style==2){members.forEach(m->{m.guard=true;m.aura=45;});return;} if(caster.role==41){caster.aura=70;damage(caster,12);return;} if(caster.role==5&&style==2){members.forEach(m->m.guard=true);caster.aura=80;return;} if(caster.role==5&&theme==1){cleared|=7;mercy=Math.min(100,mercy+12); if(caster.player!=null)SoulboundState.get(level.getServer()).count(caster.player.getUUID(),"nodes",3);} damage(caster, caster.role==2 ? 38 : caster.role==39 ? 32 : 25); }
    void damage(Member member, float amount) {
      // Resetting damageCooldownTime lets several hits in one resolution all land. Followers are
      // attributed to the owner, and a boss killed by this damage ends the battle.
      if(boss==null||done) return; applyingDamage=true; try{ boss.damageCooldownTime=0; boss.hurtServer(level,level.damageSources().indirectMagic(member.player==null?owner:member.player,owner),amount);} finally{applyingDamage=false;} if(!boss.isAlive()&&!done) finish(false,true); }

    void finish(boolean spared, boolean success) {
      // finish runs at most once and never after close; age resets so the result stage counts its
      // 40 ticks from zero.
      if (done || closed) return; done = true; stage = 3; age = 0;
      result = design != null ? success ? "PATTERN COMPLETE — hits: " + hits : "PATTERN ENDED — try another route" : success
                      ? (spared ? "SPARED " : "DEFEATED ") + (original ? YellowEncounters.title(this) : SoulboundRules.BOSSES[theme])
          : "YOUR PARTY FALLS — regroup at the fountain";
      if (design != null && success && jobRole == 72) YellowTown.training(owner, hits);
      if (design != null && success && jobRole == 6) SoulboundActors.finishAcademy(owner, hits);
      if (world != null && success) {
        SoulboundState data = SoulboundState.get(level.getServer()); SoulboundState.World current = data.world(world.id());
        if (current != null) data.put(current.cleared(true));
        for (Member m : members) if (m.player != null) {
          SoulboundState.Player progress = data.player(m.player.getUUID());
          String key = "worldClear" + world.id();
          // The first clear of a world, when the per-world count is still 0, awards 20 and 12 plus
          // 5 shards and a fountain; later clears award 4 and 2.
          boolean first = progress.count(key) == 0; data.count(m.player.getUUID(), key, 1); data.count(m.player.getUUID(), "wins", 1);
          data.count(m.player.getUUID(), spared ? "sparedWorlds" : "defeatedWorlds", 1); data.award(m.player.getUUID(), m.role, first ? 20 : 4, first ? 12 : 2);
          if (first) {
            AdventureBattles.give(m.player, new ItemStack(SoulboundItems.SHARD, 5));
            AdventureBattles.give(m.player, new ItemStack(SoulboundItems.FOUNTAIN));
          }
          Soulbound.say(m.player, result + ". Town coins and character XP awarded.");
        }
      }
      if (YellowEncounters.context(this) != null) YellowEncounters.finish(this, spared, success);
      // Adopted bosses of kind below 5 give an extra award and finish the matching adventure
      // battle.
      if (original && success && boss.soulboundKind() < 5) {
        for (Member m : members) if (m.player != null) SoulboundState.get(level.getServer()).award(m.player.getUUID(), m.role, 8, 3);
        if (AdventureBattles.of(boss) != null) AdventureBattles.finish(boss, spared);
      }
      // The boss is unregistered and discarded at once, so bossDied and close find no session for
      // it.
      if (boss != null) { BOSSES.remove(boss.getUUID()); boss.finished = true; boss.discard(); }
      send();
    }

    void close() {
      if (closed) return; closed = true;
      for (Member m : members) if (m.player != null) {
        // Removing with the session as the value only deletes the entry if it still points to this
        // session.
        PLAYERS.remove(m.player.getUUID(), this);
        m.player.setNoGravity(m.gravity);
        m.player.setDeltaMovement(Vec3.ZERO); Adventure.clearCombat(m.player);
        if (m.player.isAlive()) {
          // Design battles restore the health the player had at the start; other battles leave a
          // downed survivor at 2 HP.
          if (design != null) m.player.setHealth(Math.min(m.player.getMaxHealth(), m.initial));
          else if (m.down) m.player.setHealth(Math.min(m.player.getMaxHealth(), 2F));
        }
        // A stage-0 snapshot tells the client that the battle has ended.
        if (ServerPlayNetworking.canSend(m.player, SoulboundBattlePayload.TYPE))
          ServerPlayNetworking.send(m.player, snapshot(m.player, 0));
      }
      if (boss != null) {
        BOSSES.remove(boss.getUUID(), this);
        if (!boss.isRemoved()) { boss.finished = true; boss.discard(); }
      }
      YellowEncounters.Context yc = YellowEncounters.context(this);
      if (yc != null) { if (yc.test) for (Member m : members) if (m.player != null && m.player.isAlive()) m.player.setHealth(Math.min(m.player.getMaxHealth(), m.initial)); yc.clear(); }
      if (yellowSafe) {
        for (Member m : members) if (m.player != null && m.player.isAlive()) m.player.setHealth(Math.min(m.player.getMaxHealth(), m.initial));
        if (!yellowReturn.isEmpty()) YellowForge.open(owner, yellowReturn);
      }
      // An unfinished adopted battle also makes the owner leave the adventure battle.
      if (original && !done && AdventureBattles.of(owner) != null) AdventureBattles.leave(owner);
      // Design battles return the owner to the job menu when jobRole is set, otherwise to the
      // design's editor.
      if (design != null && owner.isAlive()) {
        if (jobRole > 0) SoulboundMenu.person(owner, jobRole);
        else Soulbound.openEditor(owner, design.name());
      }
    }
  }
}
