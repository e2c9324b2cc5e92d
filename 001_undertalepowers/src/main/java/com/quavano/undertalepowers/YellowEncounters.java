/*
 * Runs the Yellow encounter layer on top of the Soulbound battle sessions: starting party hunts
 * and custom blueprint fights, spawning their boss actors, placing resident NPCs, and showing
 * timed blueprint previews. A Context is created by start or custom; its constructor spawns the
 * actors and registers them in ACTIVE and BY_ACTOR. From then on tick drives it: a 100-tick intro,
 * then attaching a battle session, then clocking the actors each tick. The session calls back
 * through hurt, beforeWave, hazards, node, endRound, counterTick and finish. Context.clear is the
 * single teardown that unregisters the context and discards its entities.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.SoulboundBattlePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Registry of Yellow encounters: active battles, their actors, resident NPCs and blueprint previews. */
public final class YellowEncounters {
  /**
   * Keyed by the lead actor's UUID, holding one entry per open context; the LinkedHashMap keeps
   * contexts in creation order for tick.
   */
  private static final java.util.Map<UUID, Context> ACTIVE = new java.util.LinkedHashMap<>();
  /**
   * Maps every actor and every counter weakspot back to its context, so entity callbacks can find
   * their encounter.
   */
  private static final java.util.Map<UUID, Context> BY_ACTOR = new java.util.HashMap<>();
  private static final java.util.Map<UUID, AdventureEffects> VISUALS = new java.util.HashMap<>();
  /**
   * Keyed as "district/slot", so each built district holds at most two resident NPCs.
   */
  private static final java.util.Map<String, AdventureBossEntity> RESIDENTS = new java.util.HashMap<>();
  /**
   * Holds the game time at which each preview entity expires; tickActor removes the entry and
   * discards the entity.
   */
  private static final java.util.Map<UUID, Long> PREVIEWS = new java.util.HashMap<>();

  private YellowEncounters() {}

  /**
   * Prefers the blueprint name, then the encounter name, and falls back to the catalog name of the
   * boss role when the session has no context.
   */
  static String title(SoulboundBattles.Session s) {
    var c = context(s);
    return c == null ? AdventureCatalog.name(s.boss.role()) : c.blueprint == null ? c.encounter.name() : c.blueprint.name();
  }

  /**
   * Two null entries count as equal; otherwise both role and generation must match, so reassigning
   * the same role still breaks the match.
   */
  static boolean sameRole(RoleState.Entry a, RoleState.Entry b) {
    return a == null ? b == null : b != null && a.role() == b.role() && a.generation().equals(b.generation());
  }

  /**
   * True only while a context is open and has not yet attached its session, which is the intro
   * window before tick calls attachNpc.
   */
  public static boolean pending(ServerPlayer p) {
    return ACTIVE.values().stream().anyMatch(c -> !c.closed && c.session == null && c.humans.contains(p));
  }

  static Context context(AdventureBossEntity b) { return BY_ACTOR.get(b.getUUID()); }
  static Context context(SoulboundBattles.Session s) { return s.boss == null ? null : context(s.boss); }

  /**
   * Every check must pass before anything is spawned. On success, constructing the Context
   * registers itself in ACTIVE and BY_ACTOR, so its result needs no variable.
   */
  public static boolean start(ServerPlayer p, int index) {
    var e = YellowCatalog.encounter(index);
    if (e == null || !Soulbound.free(p) || pending(p) || !YellowWorlds.inside(p) || YellowWorlds.district(p) != e.district()) return false;
    var data = YellowState.get(p.level().getServer());
    // Creative players skip the readiness check; everyone else gets the district instructions
    // instead of a fight.
    if (!p.isCreative() && !data.player(p.getUUID()).ready(index)) { Soulbound.say(p, YellowWorlds.instructions(index)); return false; }
    var at = net.minecraft.world.phys.Vec3.atBottomCenterOf(YellowWorlds.arena(index));
    // 1024 is 32 squared, so the starter must stand within 32 blocks of the arena crystal.
    if (p.position().distanceToSqr(at) > 1024) { Soulbound.say(p, "Gather at this hunt's arena crystal."); return false; }
    // Only catalog hunts block each other; blueprint contexts never occupy a hunt index.
    if (ACTIVE.values().stream().anyMatch(c -> c.encounter.index() == index && c.blueprint == null)) { Soulbound.say(p, "This hunt is currently occupied."); return false; }
    // 576 is 24 squared, so only party members on the same level within 24 blocks join the fight.
    var humans = SoulboundBattles.party(p).stream().filter(q -> q.level() == p.level() && q.distanceToSqr(p) < 576).toList();
    if (humans.isEmpty() || humans.stream().anyMatch(q -> !Soulbound.free(q) || pending(q)
        || !ServerPlayNetworking.canSend(q, SoulboundBattlePayload.TYPE))) return false;
    // Every ordered pair must be explicit allies; a single one-sided alliance cancels the start.
    for (var a : humans) for (var b : humans) if (a != b && !Allies.explicit(a, b)) return false;
    p.closeContainer();
    new Context(p, e, humans, at);
    data.discover(p.getUUID(), index);
    for (var q : humans) Soulbound.say(q, e.name() + " enters the arena. Prepare your SOUL.");
    return true;
  }

  /**
   * Iterates a copy because clear removes contexts from ACTIVE during the loop.
   */
  static void tick(net.minecraft.server.MinecraftServer s) {
    for (var c : List.copyOf(ACTIVE.values())) {
      if (c.closed) continue;
      // 4900 is 70 squared. The context is torn down when the owner dies, leaves the lead's level,
      // strays more than 70 blocks from the origin, or has had its Yellow role reassigned.
      if (!c.owner.isAlive() || c.owner.level() != c.lead().level()
          || c.owner.position().distanceToSqr(c.origin) > 4900 || !sameRole(c.generation, YellowPowers.entry(c.owner))) { if (c.session != null) c.session.close(); c.clear(); continue; }
      if (c.transition > 0) c.transition--;
      c.age++;
      // The session attaches only after the 100-tick intro and once every human's client has
      // loaded; a failed attach clears the context.
      if (c.session == null && c.age >= 100 && c.humans.stream().allMatch(p -> p.connection.hasClientLoaded())) {
        c.session = SoulboundBattles.attachNpc(c.lead(), c.owner, c.humans);
        if (c.session == null) c.clear();
        else if (c.blueprint != null) { c.session.yellowReturn = c.blueprint.name(); c.session.yellowSafe = c.test; }
      }
      if (c.session == null) continue;
      if (c.session.closed) { c.clear(); continue; }
      // The actors receive the stage-2 session age only during stage 2; at other times 10000 is
      // passed.
      for (var a : c.actors) a.yellowClock(c.phase, Math.floorMod(c.session.turn, 4), c.session.stage == 2 ? c.session.age : 10000, c.transition);
    }
  }

  /**
   * Runs every tick for each Yellow actor: it pins the actor to its anchor, expires previews,
   * turns it toward a viewer and rebuilds its model parts through AdventureEffects.
   */
  static void tickActor(AdventureBossEntity b) {
    b.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    if (b.position().distanceToSqr(b.anchor) > 1.0E-3) b.setPos(b.anchor);
    if (PREVIEWS.containsKey(b.getUUID()) && b.level().getGameTime() >= PREVIEWS.get(b.getUUID())) {
      PREVIEWS.remove(b.getUUID()); b.finished = true; b.discard(); return;
    }
    var c = context(b);
    // The viewer is the context owner, else the entity's owner if online, else any player within
    // 12 blocks.
    var viewer = c != null ? c.owner : b.owner == null ? null : ((net.minecraft.server.level.ServerLevel) b.level()).getServer().getPlayerList().getPlayer(b.owner);
    if (viewer == null && b.level().getNearestPlayer(b, 12) instanceof ServerPlayer near) viewer = near;
    // atan2(-dx, dz) turns the offset to the viewer into a yaw, so body, head and facing all point
    // at that player.
    if (viewer != null) { double dx = viewer.getX() - b.getX(), dz = viewer.getZ() - b.getZ(); float facing = (float) Math.toDegrees(Math.atan2(-dx, dz)); b.setYRot(facing); b.yBodyRot = facing; b.yHeadRot = facing; }
    // Kind 6 is the counter weakspot; it only shows a floating orb and skips the model animation.
    if (b.soulboundKind() == 6) {
      var fx = VISUALS.computeIfAbsent(b.getUUID(), id -> new AdventureEffects((net.minecraft.server.level.ServerLevel) b.level()));
      fx.begin(); fx.model("yellow_riftleviathan_orb", b.position().add(0, .3, 0), .7f); fx.end(); return;
    }
    // Kind 8 entities (residents and previews) live without a context; any other kind that has
    // lost its context is discarded.
    if (b.soulboundKind() != 8 && c == null) { b.finished = true; b.discard(); return; }
    int age = c == null ? b.tickCount : c.age;
    float size = b.getScale();
    boolean intro = c != null && c.age < 100;
    // During the intro the frame uses attack -1 and the context age. During a stance change it
    // uses 70 minus the remaining transition, so the clip runs 0 to 69; otherwise it uses the
    // attack age.
    var frame = YellowModel.frame(b.role(), intro ? -1 : b.attackIndex(), b.phase(), intro ? age
        : c != null && c.transition > 0 ? 70 - c.transition : b.attackAge(), b.tickCount, 0, 0, 0, intro || c != null && c.transition > 0);
    var fx = VISUALS.computeIfAbsent(b.getUUID(), id -> new AdventureEffects((net.minecraft.server.level.ServerLevel) b.level()));
    fx.begin();
    // Converts the yaw in degrees to radians and flips it by pi, so the model front faces the same
    // way as the entity.
    float yaw = (float) Math.PI - b.getYRot() * (float) Math.PI / 180f;
    var q = new org.joml.Quaternionf().rotationY(yaw).rotateZ(frame.lean()).rotateY(frame.twist());
    // An actor whose health share reached zero is marked out, and further down it blinks: hidden
    // for 4 of every 8 ticks.
    boolean out = c != null && c.actors.indexOf(b) >= 0 && c.hp[c.actors.indexOf(b)] <= 0;
    for (var part : frame.parts()) {
      if (c != null && b.role() == 68 && part.key().contains("_flame_")) {
        // The last character of the part key is read as a digit and used as the candle index into
        // persistent bits 32 and up.
        int candle = part.key().charAt(part.key().length() - 1) - '0';
        if ((c.persistent & (1L << (32 + candle))) != 0) continue;
      }
      if (c != null && b.role() == 70 && (part.key().contains("_upperarm_") || part.key().contains("_forearm_") || part.key().contains("_thread_"))) {
        int joint = part.key().charAt(part.key().length() - 1) - '0';
        if ((c.persistent & (1L << (32 + joint))) != 0) continue;
      }
      if (out && b.tickCount % 8 < 4) continue;
      // For role 68 the height shrinks 5.5% for each disabled candle among the low five bits; two
      // candles out gives a factor of 0.89.
      var v = new org.joml.Vector3f(part.x(), (part.y() + frame.lift() - frame.crouch() * .18f)
          * (b.role() == 68 && c != null ? 1f - .055f * Long.bitCount(c.persistent >>> 32 & 0x1F) : 1f),
          part.z() + frame.crouch() * .04f);
      q.transform(v);
      var rot = new org.joml.Quaternionf(q).rotateYXZ(part.ry(), part.rx(), part.rz()).rotateY((float) Math.PI);
      fx.place(part.key(), b.position().add(v.x * size, v.y * size, v.z * size), part.sx() * size, part.sy() * size, part.sz() * size, rot);
    }
    fx.end();
  }

  /**
   * Returns true only when the hit counts for the encounter; only players taking part can score a
   * hit.
   */
  static boolean hurt(AdventureBossEntity b, net.minecraft.server.level.ServerLevel l, net.minecraft.world.damagesource.DamageSource source, float amount) {
    var c = context(b);
    if (c == null || !(source.getEntity() instanceof ServerPlayer p) || !c.humans.contains(p)) return false;
    if (b.soulboundKind() == 6) {
      // A weakspot can be struck only in the counter stage (4) by a member who is not down, with
      // positive damage, from within 6 blocks (36 squared) and with line of sight.
      if (c.session == null || c.session.stage != 4 || c.session.members.stream().noneMatch(m -> m.player == p && !m.down)
          || amount <= 0 || p.distanceToSqr(b) > 36 || !p.hasLineOfSight(b)) return false;
      if (b.damageCooldownTime > 0) return false;
      int index = c.weakspots.indexOf(b);
      // For lead 70 the weakspot index 0 to 3 sets the matching hand bit, which tickActor then
      // reads to hide that arm.
      if (c.encounter.lead() == 70 && index >= 0) { c.persistent |= 1L << (32 + index); b.setCustomName(net.minecraft.network.chat.Component.literal("String cut — hand disabled")); }
      // Weakspot damage is clamped to 2..18 and then scaled by 1.5, so a 20-point hit deals 27 and
      // a 1-point hit deals 3; the 8-tick cooldown stops repeated strikes.
      c.counterHits++; c.damage(p, Math.clamp(amount, 2f, 18f) * 1.5f); b.damageCooldownTime = 8;
      return true;
    }
    // Normal actors take damage only while the session is applying menu damage; raw melee is
    // refused and the player is told to use the menu.
    if (c.session != null && c.session.applyingDamage) { c.damage(p, amount); return true; }
    Soulbound.say(p, "Choose FIGHT or SPELL in the encounter. Exposed rift anchors can be struck during the 3D counter phase."); return false;
  }

  static void interact(AdventureBossEntity b, ServerPlayer p) {
    if (b.soulboundKind() == 8) { YellowMenu.talk(p, b.role()); return; }
    var c = context(b);
    // Right-clicking an encounter actor during a session moves that player's target to the next
    // standing actor.
    if (c != null && c.humans.contains(p) && c.session != null) c.next(p);
  }

  static void residents(ServerPlayer p, int d) {
    if (!YellowState.get(p.level().getServer()).built(d)) return;
    // Two roles per district, read at d*2+i, so districts 0 to 3 map onto this eight-entry table.
    int[] roles = { 54, 53, 60, 61, 66, 65, 68, 70 };
    for (int i = 0; i < 2; i++) {
      String key = d + "/" + i;
      var old = RESIDENTS.get(key);
      // An existing resident that has not been removed is kept, so repeated calls do not duplicate
      // residents.
      if (old != null && !old.isRemoved()) continue;
      var c = YellowWorlds.center(d);
      var b = new AdventureBossEntity(AdventureContent.BOSS, p.level());
      b.configureSoulbound(8, roles[d * 2 + i], new UUID(0L, 0L),
          net.minecraft.world.phys.Vec3.atBottomCenterOf(c.offset(i == 0 ? -7 : 7, 0, 5)),
          YellowCatalog.form(roles[d * 2 + i]).name() + " — Talk");
      b.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(1);
      p.level().addFreshEntity(b); RESIDENTS.put(key, b);
    }
  }

  static void removed(AdventureBossEntity b) { var fx = VISUALS.remove(b.getUUID()); if (fx != null) fx.clear(); }

  /**
   * Closes every open context that contains the player, whether or not its session has started.
   */
  static void cancel(ServerPlayer p) { for (var c : List.copyOf(ACTIVE.values())) if (c.humans.contains(p)) { if (c.session != null) c.session.close(); c.clear(); } }

  static void finish(SoulboundBattles.Session s, boolean spared, boolean success) {
    var c = context(s); if (c == null) return;
    // Test runs put each living member's health back to their starting value, capped at max
    // health.
    if (c.test) { for (var m : s.members) if (m.player != null && m.player.isAlive()) m.player.setHealth(Math.min(m.player.getMaxHealth(), m.initial)); }
    if (success && !c.test && c.blueprint == null) {
      for (var m : s.members) if (m.player != null) {
        var p = m.player; var data = YellowState.get(s.level.getServer());
        var before = data.player(p.getUUID());
        // A clear is first when this encounter is not yet in the player's spared or defeated list
        // for the same outcome, so sparing and defeating are rewarded separately.
        boolean first = !(spared ? before.spared() : before.defeated()).contains(c.encounter.index());
        data.victory(p.getUUID(), c.encounter.index(), spared);
        for (int r : c.encounter.roles()) { AdventureState.get(s.level.getServer()).unlock(p.getUUID(), r); AdventureState.get(s.level.getServer()).victory(p.getUUID(), r, spared);
          if (first) AdventureBattles.give(p, AdventureItems.soul(r)); }
        // First clears award 24 and 14 to the member's role; repeats award 5 and 3.
        SoulboundState.get(s.level.getServer()).award(p.getUUID(), m.role, first ? 24 : 5, first ? 14 : 3);
        if (first) { AdventureBattles.give(p, new ItemStack(spared ? YellowItems.MERCY_THREAD : YellowItems.MONSTER_ALLOY, 3)); AdventureBattles.give(p, YellowItems.trophy(c.encounter.index(), spared)); }
        Soulbound.say(p, (spared ? "SPARED" : "DEFEATED") + " • " + c.encounter.name() + ". Forms unlocked; "
            + (first ? "route trophy and crafting materials awarded." : "repeat XP and coins awarded."));
      }
    } else if (success && c.blueprint != null && !c.test) {
      String key = "custom/" + c.blueprint.id();
      var data = YellowState.get(s.level.getServer());
      int day = (int) Math.min(999999, s.level.getServer().overworld().getGameTime() / 24000) + 1;
      // Custom blueprints reward once per blueprint, at most once per in-game day
      if (data.player(c.owner.getUUID()).count(key) == 0 && data.player(c.owner.getUUID()).count("customRewardDay") < day) {
        // The stored reward day is raised by today minus its old value; a stored 3 on day 5 adds
        // 2.
        data.count(c.owner.getUUID(), key, 1); data.count(c.owner.getUUID(), "customRewardDay", day - data.player(c.owner.getUUID()).count("customRewardDay"));
        AdventureBattles.give(c.owner, new ItemStack(c.blueprint.reward() == 0 ? YellowItems.MONSTER_ALLOY : YellowItems.MERCY_THREAD));
      }
    }
    // Runs on every outcome, including the test and failure paths, so the context always closes
    // here.
    c.clear();
  }

  /**
   * Builds a one-actor encounter from a blueprint 8 blocks ahead of the player and, when test is
   * set, marks it so finish restores health and grants no reward.
   */
  static boolean custom(ServerPlayer p, MonsterBlueprint blueprint, boolean test) {
    if (!YellowForge.allowed(p)) return false;
    var at = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(8));
    // Body 69 needs a wider clearance (size times 5) than other bodies (size times 2); the height
    // is always size times 3.
    double extent = blueprint.body() == 69 ? blueprint.size() * 5f : blueprint.size() * 2f;
    var area = new net.minecraft.world.phys.AABB(at.add(-extent, 0, -extent), at.add(extent, blueprint.size() * 3f, extent));
    if (!AttackGeometry.loaded(p.level(), area) || !p.level().noBlockCollision(null, area)) return false;
    // Index -1 keeps blueprint fights outside the catalog, so start's occupancy check and finish's
    // catalog rewards skip them.
    var e = new YellowCatalog.Encounter(-1, "custom", blueprint.name(), 0, new int[] { blueprint.body() }, blueprint.hp(),
        blueprint.intro(), new String[] { "Observe", "Encourage", "Listen" });
    var c = new Context(p, e, List.of(p), at); c.blueprint = blueprint; c.test = test;
    // Replaces the constructor's clamped 80..1024 health split with the blueprint's own health on
    // both the arrays and the entity.
    c.max[0] = c.hp[0] = blueprint.hp(); c.lead().getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(blueprint.hp());
    c.lead().setHealth(blueprint.hp()); c.lead().getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(blueprint.size());
    c.lead().setCustomName(net.minecraft.network.chat.Component.literal(blueprint.name())); p.closeContainer(); Soulbound.say(p, blueprint.intro());
    return true;
  }

  /**
   * Spawns a kind-8 preview 5 blocks ahead, provided a column inflated by 2 blocks is free, and
   * schedules its removal 160 ticks later.
   */
  static void preview(ServerPlayer p, MonsterBlueprint blueprint) {
    var at = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(5));
    if (!p.level().noBlockCollision(null, new net.minecraft.world.phys.AABB(at, at.add(0, blueprint.size() * 3f, 0)).inflate(2))) return;
    var b = new AdventureBossEntity(AdventureContent.BOSS, p.level());
    b.configureSoulbound(8, blueprint.body(), p.getUUID(), at, blueprint.name() + " — preview");
    b.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(blueprint.size());
    p.level().addFreshEntity(b); PREVIEWS.put(b.getUUID(), p.level().getGameTime() + 160); p.closeContainer();
  }

  /**
   * Fixes which arena cells count as cleared before each wave: lead 71 samples its trail at the
   * first standing member's heart (or the first member if all are down); other leads add their
   * persistent bits.
   */
  static void beforeWave(SoulboundBattles.Session s) {
    var c = context(s); if (c == null) return;
    if (c.encounter.lead() == 71) {
      var m = s.members.stream().filter(a -> !a.down).findFirst().orElse(s.members.getFirst());
      s.cleared = c.trail.sample(c.age, m.heart.x(), m.heart.y());
    } else s.cleared |= c.persistent;
  }

  static java.util.List<ArenaPatterns.Hazard> hazards(SoulboundBattles.Session s) {
    var c = context(s);
    // Blueprint fights use theme 0 and the blueprint's own pattern for the current phase, capped
    // at index 2.
    if (c != null && c.blueprint != null) return SoulboundPatterns.hazards(0, s.turn, c.phase, s.age, s.seed,
        s.targets(), s.cleared, c.blueprint.phases().get(Math.min(2, c.phase)));
    return SoulboundPatterns.hazards(s.theme, s.turn, s.patternPhase(), s.age, s.seed, s.targets(), s.cleared, s.design);
  }

  /**
   * Only during stage 2 do nodes hurt the boss: lead 67 takes 14 per node, and lead 66 takes 18
   * per node when the session age mod 84 is below 40, else 9. For example, two nodes at age 100
   * deal 36.
   */
  static void node(SoulboundBattles.Session s, SoulboundBattles.Member m, int count) {
    var c = context(s); if (c == null || s.stage != 2) return;
    if (c.encounter.lead() == 67) c.damage(m.player == null ? s.owner : m.player, 14 * count);
    else if (c.encounter.lead() == 66) c.damage(m.player == null ? s.owner : m.player, (s.age % 84 < 40 ? 18 : 9) * count);
  }

  /**
   * Returns true when it opens the counter stage instead of a normal round end. Lead 69 does so
   * every round, lead 70 only on odd turns.
   */
  static boolean endRound(SoulboundBattles.Session s) {
    YellowParty.end(s);
    var c = context(s); if (c == null) return false;
    if (c.encounter.lead() != 69 && !(c.encounter.lead() == 70 && s.turn % 2 == 1)) return false;
    s.stage = 4; s.age = 0; c.counterHits = 0;
    // Gives members back their saved gravity, so they can walk and jump in the 3D counter stage.
    for (var m : s.members) if (m.player != null) { m.player.setNoGravity(m.gravity); m.player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); }
    for (int i = 0; i < 4; i++) {
      var b = new AdventureBossEntity(AdventureContent.BOSS, s.level);
      // Lead 69 anchors alternate 3 blocks left and right at depths 4, 9, 14 and 19; lead 70 knots
      // sit in a row at x -4.5, -1.5, 1.5 and 4.5, three blocks behind the origin.
      var at = c.encounter.lead() == 69 ? c.origin.add(i % 2 == 0 ? -3 : 3, 1.3, 4 + i * 5)
          : c.origin.add((i - 1.5) * 3.0, 1.4, -3);
      b.configureSoulbound(6, 69, c.owner.getUUID(), at, c.encounter.lead() == 69 ? "Rift anchor — strike to counter"
          : "Marionette string — cut to disable");
      b.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(0.6);
      // Registering in BY_ACTOR lets hurt find the context when a weakspot is struck.
      b.setPermanentlyInvulnerable(false); s.level.addFreshEntity(b); c.weakspots.add(b); BY_ACTOR.put(b.getUUID(), c);
    }
    s.send(); return true;
  }

  /**
   * Runs the counter stage each tick and returns true while it handles the session. It ends the
   * whole encounter if any member becomes invalid.
   */
  static boolean counterTick(SoulboundBattles.Session s) {
    var c = context(s); if (c == null) return false;
    if (c.closed) { s.close(); return true; }
    for (var m : s.members) if (m.player != null) {
      // 4225 is 65 squared; leaving that radius, dying, changing level, spectating, a role change
      // or a broken alliance aborts the encounter.
      if (!m.player.isAlive() || m.player.level() != s.level
          || m.player.isSpectator() || m.player.position().distanceToSqr(c.origin) > 4225
          || !java.util.Objects.equals(m.generation, YellowPowers.entry(m.player))
          || s.members.stream().anyMatch(a -> a.player != null && a.player != m.player && !Allies.explicit(a.player, m.player))) {
        s.close(); c.clear(); return true;
      }
      m.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(c.encounter.lead() == 69
          ? "RIFT COUNTER • strike glowing anchors • jump over the tide"
          : "CUT STRINGS • strike glowing knots to disable the hands"), true);
    }
    c.counterFx.begin();
    // Repeats every 50 ticks: a fixed warning ring of radius 2 for 20 ticks, then a wave that
    // grows by 0.4 per tick, reaching 13.6 at tick 49.
    int e = s.age % 50; float radius = e < 20 ? 2 : 2 + (e - 20) * .4f;
    c.counterFx.ring(e < 20 ? "yellow_warning" : "yellow_projectile_75", c.origin.add(0, .15, 9), radius, 28, .32f, s.age * .01f);
    // Only grounded members within 0.45 of the wave's edge are hit, so jumping over it avoids
    // damage; lastDash limits hits to one per 20 ticks.
    if (e >= 20) for (var m : s.members) if (m.player != null && !m.down && m.player.onGround()
        && Math.abs(m.player.position().multiply(1, 0, 1).distanceTo(c.origin.add(0, 0, 9).multiply(1, 0, 1)) - radius) < .45
        && s.age - m.lastDash >= 20) { m.lastDash = s.age; YellowParty.hit(s, m); s.hurtMember(m, 3); s.hits++; }
    c.counterFx.end();
    if (s.members.stream().allMatch(m -> m.down)) { s.finish(false, false); return true; }
    // After 180 ticks the weakspots are removed, the turn advances back to stage 1, and members
    // are reset and floated again for menu play.
    if (++s.age >= 180) {
      for (var a : c.weakspots) { BY_ACTOR.remove(a.getUUID()); a.finished = true; a.discard(); }
      c.weakspots.clear(); c.counterFx.clear(); s.turn++; s.stage = 1; s.age = 0; s.cleared = c.persistent;
      for (var m : s.members) { m.choice = -1; m.flags = 0; m.guard = false; if (m.player != null) { m.start = m.player.position(); m.player.setNoGravity(true); m.player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); } }
      s.send();
    } else if (s.age % 10 == 0) s.send();
    return true;
  }

  /**
   * Global teardown: closes every context and discards all residents and tracked entities.
   */
  static void clear() {
    for (var c : List.copyOf(ACTIVE.values())) { if (c.session != null) c.session.close(); c.clear(); }
    for (var b : RESIDENTS.values()) { b.finished = true; b.discard(); }
    RESIDENTS.clear(); PREVIEWS.clear(); for (var fx : VISUALS.values()) fx.clear(); VISUALS.clear(); BY_ACTOR.clear(); ACTIVE.clear();
  }

  /**
   * Per-encounter state shared by the session callbacks. hp and max hold one health share per
   * role, and the lead entity's health mirrors their sum.
   */
  static final class Context {
    final ServerPlayer owner; final YellowCatalog.Encounter encounter; final List<ServerPlayer> humans;
    final List<AdventureBossEntity> actors = new ArrayList<>(); final List<AdventureBossEntity> weakspots = new ArrayList<>();
    /**
     * Maps each player to the index of the actor they are targeting.
     */
    final java.util.Map<UUID, Integer> selected = new java.util.HashMap<>(); final float[] hp; final float[] max;
    final RoleState.Entry generation;
    // persistent: bits 32+ mark disabled candles/hands, bits 48+ mark actors knocked out of the formation
    final net.minecraft.world.phys.Vec3 origin; SoulboundBattles.Session session; int age; int phase; int transition;
    int actCount; int counterHits; boolean zenith; boolean closed; boolean test; long persistent;
    final java.util.ArrayDeque<SoulboundPatterns.Target> history = new java.util.ArrayDeque<>();
    MonsterBlueprint blueprint;
    final YellowTrail trail = new YellowTrail();
    final AdventureEffects counterFx;

    /**
     * Total health is the encounter health plus 50% for each extra human, clamped to 80..1024; 200
     * health with three humans gives 400, split equally across the roles.
     */
    Context(ServerPlayer p, YellowCatalog.Encounter e, List<ServerPlayer> humans, net.minecraft.world.phys.Vec3 at) {
      this.owner = p; this.counterFx = new AdventureEffects(p.level()); this.encounter = e; this.humans = List.copyOf(humans); this.generation = YellowPowers.entry(p);
      this.origin = at; this.hp = new float[e.roles().length]; this.max = new float[hp.length];
      float total = Math.clamp(e.health() * (1 + .5f * Math.max(0, humans.size() - 1)), 80f, 1024f);
      for (int i = 0; i < hp.length; i++) {
        max[i] = hp[i] = total / hp.length;
        var b = new AdventureBossEntity(AdventureContent.BOSS, p.level());
        // Actors are spaced 3.2 blocks apart, centered on the origin, with followers set 1.2
        // blocks behind the lead.
        b.configureSoulbound(5, e.roles()[i], p.getUUID(), at.add((i - (hp.length - 1) * .5) * 3.2, 0, i == 0 ? 0 : 1.2),
            YellowCatalog.form(e.roles()[i]).name());
        b.setPermanentlyInvulnerable(false);
        b.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE)
            .setBaseValue(b.role() == 69 ? 6 : b.role() == 68 ? 2.45 : AdventureCatalog.scale(b.role(), 0));
        // The lead's max health is the whole total, so its health bar can show the summed shares.
        b.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(i == 0 ? total : hp[i]);
        b.setHealth(b.getMaxHealth()); p.level().addFreshEntity(b); actors.add(b); BY_ACTOR.put(b.getUUID(), this);
      }
      ACTIVE.put(actors.getFirst().getUUID(), this);
    }
    AdventureBossEntity lead() { return actors.getFirst(); }
    /**
     * Negative shares count as zero.
     */
    float sum() { float total = 0; for (float h : hp) total += Math.max(0, h); return total; }
    /**
     * Starting from the stored choice (0 by default), steps forward past defeated shares; if every
     * share is zero, the last index tried is returned.
     */
    int target(ServerPlayer p) { int v = selected.getOrDefault(p.getUUID(), 0); for (int i = 0; i < hp.length && hp[v] <= 0; i++) v = (v + 1) % hp.length; return v; }
    /**
     * At i equal to the array length the search returns to the current index, so a lone survivor
     * stays selected.
     */
    void next(ServerPlayer p) { int v = target(p); for (int i = 1; i <= hp.length; i++) { int q = (v + i) % hp.length; if (hp[q] > 0) { selected.put(p.getUUID(), q); break; } } if (session != null) session.send(); }
    String hint(ServerPlayer viewer) {
      if (transition > 0) return zenith ? "ZENITH AWAKENING — feathers shatter; the wings unfold."
          : "The encounter changes stance. Read the next warning.";
      // Blueprint dialogue is chosen by phase, capped at index 2.
      String base = blueprint != null ? blueprint.dialogues().get(Math.min(2, phase)) : YellowCatalog.hint(encounter.index(), session == null ? 0 : session.turn);
      if (blueprint != null && session != null) base += " ACT clue: " + SoulboundRules.acts(session.theme)[
          SoulboundRules.expectedAct(session.theme, session.turn)] + ".";
      if (!encounter.group()) return base;
      StringBuilder sb = new StringBuilder();
      // Each share's health is rounded up, so a share at 0.2 shows as 1.
      for (int i = 0; i < hp.length; i++) sb.append(" • ").append(YellowCatalog.form(encounter.roles()[i]).name()).append(' ').append((int) Math.ceil(hp[i]));
      return "Target: " + YellowCatalog.form(encounter.roles()[target(viewer)]).name() + ". TAB changes target. " + base + sb;
    }
    /**
     * Entering a new phase starts a 70-tick transition, during which damage blocks all damage;
     * phase 2 plays the wither sound.
     */
    void phase(int n) {
      if (n == phase) return; phase = n; transition = 70;
      for (var a : actors) a.yellowClock(n, Math.max(0, session == null ? 0 : session.turn % 4), 0, transition);
      owner.level().playSound(null, lead().blockPosition(), n == 2 ? net.minecraft.sounds.SoundEvents.WITHER_SPAWN
          : net.minecraft.sounds.SoundEvents.EVOKER_CAST_SPELL, net.minecraft.sounds.SoundSource.HOSTILE, .5f, .8f);
    }
    void damage(ServerPlayer p, float amount) {
      if (closed || transition > 0 || session == null || session.done) return;
      // A single hit removes at most 80 from the targeted share; a share that reaches zero sets
      // its out bit at 48 plus its index.
      int v = target(p); hp[v] = Math.max(0, hp[v] - Math.min(amount, 80));
      if (hp[v] <= 0) { persistent |= 1L << (48 + v); actors.get(v).setCustomName(net.minecraft.network.chat.Component.literal(YellowCatalog.form(encounter.roles()[v]).name() + " — out of the formation")); }
      float total = sum();
      // Lead 65's first knockout revives it once as Zenith with 1.25 times its max, capped at
      // 1024; a max of 300 becomes 375.
      if (total <= 0 && encounter.lead() == 65 && !zenith) { zenith = true; persistent &= ~(1L << 48); lead().setCustomName(net.minecraft.network.chat.Component.literal("Zenith Martlet"));
        max[0] = Math.min(1024, max[0] * 1.25f); hp[0] = max[0]; lead().getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(max[0]); lead().setHealth(max[0]); phase(1); return; }
      // The floor of 0.01 keeps the lead entity alive; only the session's finish call ends the
      // fight.
      lead().setHealth(Math.max(.01f, total));
      if (total <= 0) session.finish(false, true);
      else if (encounter.lead() != 65) phase(YellowCatalog.phase(total, lead().getMaxHealth()));
      else if (zenith && total < max[0] * .5f) phase(2);
    }
    void act(int choice) {
      actCount++; int r = encounter.lead();
      // Lead 56 choice 0 sets bit 40. Lead 68 choice 1 disables the next candle, counted from the
      // low five bits and capped at bit 36.
      if (r == 56 && choice == 0) persistent |= 1L << 40; if (r == 68 && choice == 1) persistent |= 1L << (32 + Math.min(4, Long.bitCount(persistent >>> 32 & 0x1F)));
      // Sets the lowest clear bit among the four hand bits: with bits 32 and 33 set it sets 34,
      // and with all four set nothing changes.
      if (r == 70 && choice == 0) persistent |= Long.lowestOneBit(~persistent >>> 32 & 0xF) << 32;
      // Lead 58 gives 15 mercy per choice-1 act from the second act on, capped at 100.
      if (r == 58 && choice == 1 && actCount >= 2) session.mercy = Math.min(100, session.mercy + 15);
    }
    void clear() {
      // The closed flag makes clear run only once, however many callers reach it.
      if (closed) return; closed = true; ACTIVE.remove(lead().getUUID());
      for (var a : actors) { BY_ACTOR.remove(a.getUUID()); a.finished = true; if (!a.isRemoved()) a.discard(); }
      for (var a : weakspots) { BY_ACTOR.remove(a.getUUID()); a.finished = true; a.discard(); }
      weakspots.clear(); counterFx.clear();
    }
  }
}
