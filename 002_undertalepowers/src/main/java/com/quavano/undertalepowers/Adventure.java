/*
 * Wires the Underground Adventure mode into the Fabric server by registering item, entity, block,
 * damage, connection, respawn and tick callbacks plus the player commands. The server-player
 * branches of the item, entity and block callbacks all pass through use(), which handles the Soul
 * Compass, transformation souls, soul fragments and reward items. Three in-memory collections
 * keyed by player UUID hold short-lived state: a combat expiry tick, a boundary-notice throttle
 * tick, and a set of players waiting to be returned to a SAVE shrine after dying underground. The
 * once-per-tick loop drains that respawn set and keeps underground players out of sealed regions.
 * clear() empties this state, and the subsystems' state, when the server starts and when it stops.
 */
package com.quavano.undertalepowers;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public final class Adventure {
    /**
     * Game time until which a player counts as in combat. Damage writes current time plus 200;
     * disconnect, clearCombat and clear() remove entries.
     */
    private static final Map<UUID, Long> COMBAT = new HashMap<>();
    /**
     * Game time before which another sealed-cavern push-back is suppressed, so a player is
     * returned and messaged at most once per 80 ticks.
     */
    private static final Map<UUID, Long> BOUNDARY_NOTICE = new HashMap<>();
    /**
     * Players who died while inside the underground and still need to be sent back to their SAVE
     * once the new player entity is ready.
     */
    private static final Set<UUID> RESPAWN = new HashSet<>();

    private Adventure() {}

    static boolean hasCompass(ServerPlayer player) {
        // Creative players and anyone already underground count as holding a compass. Otherwise
        // every inventory slot is scanned, stopping at the first Soul Compass.
        if (player.isCreative() || UndergroundWorld.inside(player)) return true;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(AdventureItems.SOUL_COMPASS)) return true;
        }
        return false;
    }

    static boolean inCombat(ServerPlayer player) {
        // A missing entry defaults to 0, so a player never hit counts as out of combat. Damage at
        // tick 1000 stores 1200, so this is true through tick 1199.
        return player.level().getGameTime() < COMBAT.getOrDefault(player.getUUID(), 0L);
    }

    static void clearCombat(ServerPlayer player) {
        COMBAT.remove(player.getUUID());
    }

    static boolean canTravel(ServerPlayer player) {
        // The compass check runs first, so a player without one only sees the crafting hint, even
        // while in an encounter. Success sends nothing and changes nothing.
        if (!hasCompass(player)) {
            player.sendSystemMessage(Component.literal(
                    "Craft a Soul Compass first: compass + amethyst shard + ender pearl + two gold ingots."));
            return false;
        }
        if (AdventureBattles.engaged(player) || SoulBattles.active(player)
                || Teamwork.active(player.getUUID()) || inCombat(player)) {
            player.sendSystemMessage(Component.literal(
                    "Finish or flee your encounter and leave combat before travelling."));
            return false;
        }
        return true;
    }

    static boolean select(ServerPlayer player, int role) {
        // Because && binds tighter than ||, this reads as an invalid role OR (not unlocked AND not
        // creative). Creative players skip the unlock check but still need a valid role.
        if (!AdventureCatalog.valid(role)
                || !AdventureState.get(player.level().getServer()).player(player.getUUID()).unlocked(role)
                && !player.isCreative()) {
            player.sendSystemMessage(Component.literal(
                    "Learn this form by using its boss transformation soul."));
            return false;
        }
        // A second, separate gate: non-creative players must stand at a SAVE shrine, be out of
        // combat and not be engaged in an adventure battle.
        if (!player.isCreative()
                && (!UndergroundWorld.atSave(player) || inCombat(player) || AdventureBattles.engaged(player))) {
            player.sendSystemMessage(Component.literal("Choose learned forms at a SAVE shrine after combat."));
            return false;
        }
        UndertalePowers.setRole(player, role);
        return true;
    }

    static void learnLegacy(ServerPlayer player) {
        // Copies whatever role Teamwork currently reports into the permanent unlocks when the
        // catalog accepts it. Join, compass use and /journal all call this.
        int role = Teamwork.role(player);
        if (AdventureCatalog.valid(role)) {
            AdventureState.get(player.level().getServer()).unlock(player.getUUID(), role);
        }
    }

    static InteractionResult use(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The compass is handled before the combat gate below, so it still works in combat. Only
        // an active soul battle blocks it.
        if (stack.is(AdventureItems.SOUL_COMPASS)) {
            if (SoulBattles.active(player)) return InteractionResult.FAIL;
            learnLegacy(player);
            // Outside the underground the compass travels to region 0; inside, it opens the
            // journal home page instead.
            if (!UndergroundWorld.inside(player)) UndergroundWorld.travel(player, 0);
            else AdventureMenu.open(player, AdventureMenu.Page.HOME);
            return InteractionResult.SUCCESS;
        }
        int role = AdventureItems.soulRole(stack), fragment = AdventureItems.fragment(stack);
        boolean reward = stack.is(AdventureItems.SOUL_ESSENCE) || stack.is(AdventureItems.MERCY_SEAL)
                || stack.is(AdventureItems.RUSH_MEDAL);
        // Ordinary items return PASS so other handlers and vanilla behaviour continue.
        if (role == 0 && fragment < 0 && !reward) return InteractionResult.PASS;
        // FAIL, unlike PASS, stops the interaction, so reward items are not used during any
        // encounter or combat.
        if (inCombat(player) || AdventureBattles.engaged(player) || SoulBattles.active(player)
                || Teamwork.active(player.getUUID())) {
            player.sendSystemMessage(Component.literal("Use rewards after the encounter and combat have ended."));
            return InteractionResult.FAIL;
        }
        AdventureState state = AdventureState.get(player.level().getServer());
        if (role > 0) {
            // unlock returns true only when the form was not already known.
            boolean learned = state.unlock(player.getUUID(), role);
            // Sneak-using an already known soul trades it for two essence instead of switching
            // form.
            if (!learned && player.isShiftKeyDown()) {
                state.essence(player.getUUID(), 2);
                if (!player.isCreative()) stack.shrink(1);
                player.sendSystemMessage(Component.literal("Duplicate soul converted into two essence."));
                return InteractionResult.SUCCESS;
            }
            // The stack is used up only on first learning. A known soul used without sneaking is
            // kept and simply switches the player to that form.
            if (learned && !player.isCreative()) stack.shrink(1);
            UndertalePowers.setRole(player, role);
            player.sendSystemMessage(Component.literal("Form learned permanently: " + AdventureCatalog.name(role)
                    + ". Revisit a SAVE shrine to select it again."));
        } else if (fragment >= 0) {
            // fragment returns true for a newly collected index. A duplicate is still consumed but
            // pays one essence.
            boolean fresh = state.fragment(player.getUUID(), fragment);
            if (!fresh) state.essence(player.getUUID(), 1);
            if (!player.isCreative()) stack.shrink(1);
            player.sendSystemMessage(Component.literal(fresh
                    ? "Human soul fragment collected: " + SoulBattleMath.NAMES[fragment]
                    : "Duplicate fragment converted into essence."));
        } else {
            // Rush Medal pays 6, Mercy Seal 3 and Soul Essence 1. Only the medal also grants one
            // style point and re-broadcasts the player's cosmetics.
            int amount = stack.is(AdventureItems.RUSH_MEDAL) ? 6 : stack.is(AdventureItems.MERCY_SEAL) ? 3 : 1;
            state.essence(player.getUUID(), amount);
            if (stack.is(AdventureItems.RUSH_MEDAL)) {
                state.awardStyle(player.getUUID(), 1);
                AdventureCosmetics.broadcast(player);
            }
            if (!player.isCreative()) stack.shrink(1);
            player.sendSystemMessage(Component.literal("Collected " + amount + " soul essence."));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The subsystems are initialized before any callback is registered. Each call registers
     * another copy of every callback, so this belongs in one-time startup.
     */
    static void initialize() {
        AdventureItems.initialize();
        AdventureContent.initialize();
        Allies.initialize();
        Teamwork.initialize();
        SoulBattles.initialize();
        AdventureCosmetics.initialize();
        UseItemCallback.EVENT.register((p, l, h) -> p instanceof ServerPlayer s ? use(s, h) : InteractionResult.PASS);
        // Clicking an entity with a soul item acts as using it. Non-server players get SUCCESS for
        // handled items and PASS for everything else.
        UseEntityCallback.EVENT.register((p, l, h, e, hit) ->
                p instanceof ServerPlayer s ? use(s, h)
                        : handledItem(p.getItemInHand(h)) ? InteractionResult.SUCCESS : InteractionResult.PASS);
        UseBlockCallback.EVENT.register((p, l, h, hit) -> {
            if (!(p instanceof ServerPlayer s)) {
                return handledItem(p.getItemInHand(h)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            // Block clicks try item use first, then underground block interaction such as shrines.
            // Finally, placing blocks is refused while engaged in a battle underground.
            InteractionResult use = use(s, h);
            if (use != InteractionResult.PASS) return use;
            if (UndergroundWorld.useBlock(s, hit.getBlockPos())) return InteractionResult.SUCCESS;
            return UndergroundWorld.inside(s) && AdventureBattles.engaged(s)
                    && s.getItemInHand(h).getItem() instanceof BlockItem
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        // Returning false cancels the break. Only server players breaking blocks that
        // UndergroundWorld marks as protected are stopped.
        PlayerBlockBreakEvents.BEFORE.register((l, p, pos, state, be) ->
                !(p instanceof ServerPlayer s) || !UndergroundWorld.protectedBlock(s, pos));
        // Bosses are never restored from disk; their encounters do not survive a reload.
        ServerEntityEvents.ALLOW_LOAD.register((e, l, reason, fromDisk) ->
                !fromDisk || !(e instanceof AdventureBossEntity));
        ServerEntityEvents.ENTITY_UNLOAD.register((e, l) -> {
            // Acts only when the boss carries a removal reason: its visuals are cleared and its
            // battle is handed to AdventureBattles.orphan.
            if (e instanceof AdventureBossEntity b && e.getRemovalReason() != null) {
                b.clearVisuals();
                AdventureBattles.orphan(b);
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Hits that dealt no damage still start combat if they were blocked.
            if (taken <= 0 && !blocked) return;
            // A boss whose fight is finished no longer puts anyone into combat.
            if (entity instanceof AdventureBossEntity npc && npc.finished) return;
            // getEntity is the responsible entity, such as a projectile's shooter, so ranged
            // attackers are tagged too.
            Entity attacker = source.getEntity();
            // Hits between allies, as judged from the attacking player, do not start combat.
            if (attacker instanceof ServerPlayer p && Allies.friendly(p, entity)) return;
            // Both the victim and the attacker, when they are players, get the same 200-tick
            // window from this hit.
            long until = entity.level().getGameTime() + 200L;
            if (entity instanceof ServerPlayer p) COMBAT.put(p.getUUID(), until);
            if (attacker instanceof ServerPlayer p) COMBAT.put(p.getUUID(), until);
        });
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> {
            ServerPlayer p = h.getPlayer();
            learnLegacy(p);
            // Grants the Soul Compass recipe on every join so it can be found in the recipe book.
            p.awardRecipesByKey(List.of(ResourceKey.create(Registries.RECIPE,
                    Identifier.fromNamespaceAndPath("undertale_powers", "soul_compass"))));
            // Cosmetics are exchanged both ways with every online player, which includes the
            // joining player itself.
            for (ServerPlayer other : s.getPlayerList().getPlayers()) {
                AdventureCosmetics.send(p, other);
                AdventureCosmetics.send(other, p);
            }
            p.sendSystemMessage(Component.literal(
                    "Underground Adventure: craft a Soul Compass to discover boss encounters, SAVE shrines and "
                            + "transformation souls. /ally invite <player> starts a mutual alliance."));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            ServerPlayer p = h.getPlayer();
            // Leaving the server also leaves any battle, and the player's short-lived state is
            // dropped.
            AdventureBattles.leave(p);
            COMBAT.remove(p.getUUID());
            RESPAWN.remove(p.getUUID());
            BOUNDARY_NOTICE.remove(p.getUUID());
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> {
            // old is the player entity from before the respawn. alive is false for a death, so
            // only deaths inside the underground queue a return to the SAVE.
            AdventureBattles.leave(old);
            if (!alive && UndergroundWorld.inside(old)) RESPAWN.add(p.getUUID());
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            AdventureBattles.tick(s);
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                AdventureCosmetics.tick(p);
                // The return waits until the new player is alive and its client reports loaded.
                // The entry is removed first, so the return runs once.
                if (RESPAWN.contains(p.getUUID()) && p.isAlive() && p.connection.hasClientLoaded()) {
                    RESPAWN.remove(p.getUUID());
                    clearCombat(p);
                    UndergroundWorld.returnToSave(p);
                }
                // Region checks run only for underground players outside battles, and once every
                // 20 of each player's ticks.
                if (!UndergroundWorld.inside(p) || AdventureBattles.engaged(p) || p.tickCount % 20 != 0) continue;
                int region = UndergroundWorld.nearestRegion(p);
                if (region < 0) continue;
                AdventureState.Progress state = AdventureState.get(s).player(p.getUUID());
                // An open region refreshes its hub. Entering a sealed one sends the player back to
                // the SAVE, at most once per 80 ticks.
                if (state.regionOpen(region)) UndergroundWorld.hub(s, region);
                else if (p.level().getGameTime() > BOUNDARY_NOTICE.getOrDefault(p.getUUID(), 0L)) {
                    BOUNDARY_NOTICE.put(p.getUUID(), p.level().getGameTime() + 80L);
                    UndergroundWorld.returnToSave(p);
                    p.sendSystemMessage(Component.literal(
                            "That cavern is sealed. Follow the next guardian objective in your journal."));
                }
            }
        });
        // Clearing on both start and stop keeps state from an earlier server run in the same
        // process from carrying over.
        ServerLifecycleEvents.SERVER_STARTING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
        CommandRegistrationCallback.EVENT.register((d, r, e) -> {
            d.register(Commands.literal("journal").requires(s -> s.getEntity() instanceof ServerPlayer).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // Without a compass, canTravel is called only to send its crafting hint.
                if (!hasCompass(p)) {
                    canTravel(p);
                    return 0;
                }
                learnLegacy(p);
                AdventureMenu.open(p, AdventureMenu.Page.HOME);
                return 1;
            }));
            d.register(Commands.literal("underground").requires(s -> s.getEntity() instanceof ServerPlayer).executes(c ->
                    UndergroundWorld.travel(c.getSource().getPlayerOrException(), 0) ? 1 : 0));
            d.register(Commands.literal("mercy").requires(s -> s.getEntity() instanceof ServerPlayer).executes(c ->
                    AdventureBattles.mercy(c.getSource().getPlayerOrException()) ? 1 : 0));
            d.register(Commands.literal("flee").requires(s -> s.getEntity() instanceof ServerPlayer).executes(c -> {
                AdventureBattles.flee(c.getSource().getPlayerOrException());
                return 1;
            }));
            d.register(Commands.literal("save").requires(s -> s.getEntity() instanceof ServerPlayer).executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // /save checkpoints only at a shrine while out of battle and combat. Otherwise it
                // returns 0 without a message.
                if (UndergroundWorld.atSave(p) && !engagedOrCombat(p)) {
                    UndergroundWorld.checkpoint(p, true);
                    return 1;
                }
                return 0;
            }));
            d.register(Commands.literal("boss").requires(s -> s.getEntity() instanceof ServerPlayer)
                    .executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        if (!hasCompass(p)) return 0;
                        AdventureMenu.open(p, AdventureMenu.Page.BOSSES);
                        return 1;
                    })
                    .then(Commands.literal("start").then(Commands.argument("character", StringArgumentType.word())
                            .suggests((c, b) -> {
                                // Suggests catalog keys for ids 1 through 36.
                                // AdventureCatalog.parse maps the typed word back to an id for
                                // start.
                                for (int i = 1; i <= 36; i++) b.suggest(AdventureCatalog.key(i));
                                return b.buildFuture();
                            })
                            .executes(c -> {
                                ServerPlayer p = c.getSource().getPlayerOrException();
                                if (!hasCompass(p)) return 0;
                                return AdventureBattles.start(p,
                                        AdventureCatalog.parse(StringArgumentType.getString(c, "character")), false) ? 1 : 0;
                            })))
                    .then(Commands.literal("join").then(Commands.argument("ally", EntityArgument.player())
                            .executes(c -> AdventureBattles.join(c.getSource().getPlayerOrException(),
                                    EntityArgument.getPlayer(c, "ally")) ? 1 : 0))));
            d.register(Commands.literal("bossrush").requires(s -> s.getEntity() instanceof ServerPlayer).executes(c ->
                    AdventureBattles.rush(c.getSource().getPlayerOrException()) ? 1 : 0));
            d.register(Commands.literal("practice").requires(s -> s.getEntity() instanceof ServerPlayer)
                    .executes(c -> AdventureTraining.start(c.getSource().getPlayerOrException()) ? 1 : 0)
                    .then(Commands.literal("awaken").executes(c ->
                            AdventureTraining.awaken(c.getSource().getPlayerOrException()) ? 1 : 0)));
        });
    }

    private static boolean engagedOrCombat(ServerPlayer player) {
        // Unlike canTravel, this does not check Teamwork.active.
        return AdventureBattles.engaged(player) || inCombat(player) || SoulBattles.active(player);
    }

    /**
     * True for the stacks that use() handles instead of passing on.
     */
    private static boolean handledItem(ItemStack stack) {
        // The entity and block callbacks return SUCCESS for non-server players whenever this is
        // true.
        return stack.is(AdventureItems.SOUL_COMPASS) || AdventureItems.soulRole(stack) != 0
                || AdventureItems.fragment(stack) >= 0 || stack.is(AdventureItems.SOUL_ESSENCE)
                || stack.is(AdventureItems.MERCY_SEAL) || stack.is(AdventureItems.RUSH_MEDAL);
    }

    private static void clear() {
        // Subsystem state is reset before the three player maps held here.
        AdventureBattles.clear();
        AdventureTraining.clear();
        UndergroundWorld.clear();
        COMBAT.clear();
        RESPAWN.clear();
        BOUNDARY_NOTICE.clear();
    }
}
