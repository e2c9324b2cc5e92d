/*
 * Routes player item use, block and entity interaction, damage, connection, respawn and server
 * tick events into the adventure subsystems, and registers the player chat commands. Three
 * per-player collections live here: a combat expiry tick per player, a cooldown for the
 * sealed-cavern notice, and a set of players waiting to be returned to a SAVE after dying
 * underground. All three are emptied on disconnect and when the server starts or stops. The use
 * method handles every held adventure item and is shared by the item, entity and block callbacks.
 * On the client, adventureItem mirrors use so that the client claims the same stacks. initialize
 * registers everything, and each call to it adds another copy of every handler.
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

/** Wires the underground adventure into server events and commands. */
public final class Adventure {
    /**
     * Maps a player UUID to the game tick at which their combat tag expires. The damage handler
     * sets it to 200 ticks past the hit, and inCombat compares it with the current time.
     */
    private static final Map<UUID, Long> COMBAT = new HashMap<>();
    /**
     * Maps a player UUID to the earliest game tick at which the sealed-cavern notice and return
     * may fire again. Each firing sets it 80 ticks ahead.
     */
    private static final Map<UUID, Long> BOUNDARY_NOTICE = new HashMap<>();
    /**
     * Holds players who died inside the underground. The tick handler returns each of them to a
     * SAVE once they are alive and their client has loaded.
     */
    private static final Set<UUID> RESPAWN = new HashSet<>();

    private Adventure() {}

    /**
     * Creative players and players already inside the underground count as holding a compass.
     * Anyone else needs a Soul Compass in some inventory slot, and every slot is scanned until one
     * matches.
     */
    static boolean hasCompass(ServerPlayer player) {
        if (player.isCreative() || UndergroundWorld.inside(player)) {
            return true;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(AdventureItems.SOUL_COMPASS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A player with no entry gets 0, so a player who was never hit is never in combat. For
     * example, a hit at tick 1000 stores 1200, and the player counts as in combat through tick
     * 1199.
     */
    static boolean inCombat(ServerPlayer player) {
        return player.level().getGameTime() < COMBAT.getOrDefault(player.getUUID(), 0L);
    }

    static void clearCombat(ServerPlayer player) {
        COMBAT.remove(player.getUUID());
    }

    /**
     * Only checks the player and explains any refusal in chat; it moves no one. The compass check
     * runs first, so a player without a compass sees only the crafting hint.
     */
    static boolean canTravel(ServerPlayer player) {
        if (!hasCompass(player)) {
            player.sendSystemMessage(Component.literal("Craft a Soul Compass first: compass + amethyst shard + ender pearl + two gold ingots."));
            return false;
        }
        if (SaveResetCampaign.travelling(player) || CampaignBattles.active(player)
                || AdventureBattles.engaged(player) || SoulBattles.active(player) || CombatArenas.busy(player)
                || Teamwork.active(player.getUUID()) || inCombat(player)) {
            player.sendSystemMessage(Component.literal("Finish or flee your encounter and leave combat before travelling."));
            return false;
        }
        return true;
    }

    static boolean select(ServerPlayer player, int role) {
        // Because && binds tighter than ||, this reads as invalid role OR (not unlocked AND not
        // creative). An invalid role is refused even in creative, while creative players may pick
        // valid forms they have not unlocked.
        if (!AdventureCatalog.valid(role) || !AdventureState.get(player.level().getServer()).player(player.getUUID()).unlocked(role)
                && !player.isCreative()) {
            player.sendSystemMessage(Component.literal("Learn this form by using its boss transformation soul."));
            return false;
        }
        // Creative players skip the shrine and combat requirement entirely.
        if (!player.isCreative() && (!UndergroundWorld.atSave(player) || inCombat(player)
                || CampaignBattles.active(player) || AdventureBattles.engaged(player))) {
            player.sendSystemMessage(Component.literal("Choose learned forms at a SAVE shrine after combat."));
            return false;
        }
        UndertalePowers.setRole(player, role);
        return true;
    }

    /**
     * Copies the role the player currently holds through Teamwork into their permanent unlocks,
     * when that role is valid. It runs on join, on compass use and on /journal.
     */
    static void learnLegacy(ServerPlayer player) {
        int role = Teamwork.role(player);
        if (AdventureCatalog.valid(role)) {
            AdventureState.get(player.level().getServer()).unlock(player.getUUID(), role);
        }
    }

    /**
     * Returns PASS for stacks that are not adventure items so other handlers can act on them, and
     * returns FAIL to stop the interaction when an item is refused.
     */
    static InteractionResult use(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.is(AdventureItems.SOUL_COMPASS)) {
            // The compass is refused silently only during soul battles and arenas. Other encounter
            // and combat states still let it travel or open the menu.
            if (SoulBattles.active(player) || CombatArenas.busy(player)) {
                return InteractionResult.FAIL;
            }
            learnLegacy(player);
            // Outside the underground the compass travels to region 0. Inside, it opens the
            // journal home page.
            if (!UndergroundWorld.inside(player)) {
                UndergroundWorld.travel(player, 0);
            } else {
                AdventureMenu.open(player, AdventureMenu.Page.HOME);
            }
            return InteractionResult.SUCCESS;
        }
        // A role of 0 means the stack is not a transformation soul, and a negative fragment means
        // it is not a soul fragment.
        int role = AdventureItems.soulRole(stack);
        int fragment = AdventureItems.fragment(stack);
        boolean reward = stack.is(AdventureItems.SOUL_ESSENCE) || stack.is(AdventureItems.MERCY_SEAL)
                || stack.is(AdventureItems.RUSH_MEDAL);
        if (role == 0 && fragment < 0 && !reward) {
            return InteractionResult.PASS;
        }
        // Every reward use is blocked during any encounter, alliance activity or the 200-tick
        // combat tag.
        if (inCombat(player) || CampaignBattles.active(player) || AdventureBattles.engaged(player)
                || SoulBattles.active(player) || CombatArenas.busy(player) || Teamwork.active(player.getUUID())) {
            player.sendSystemMessage(Component.literal("Use rewards after the encounter and combat have ended."));
            return InteractionResult.FAIL;
        }

        AdventureState state = AdventureState.get(player.level().getServer());
        if (role > 0) {
            // unlock returns true only when the role is newly learned.
            boolean learned = state.unlock(player.getUUID(), role);
            // Sneaking with an already-known soul consumes it for 2 essence. Without sneaking, the
            // stack is kept and the player switches straight to that form.
            if (!learned && player.isShiftKeyDown()) {
                state.essence(player.getUUID(), 2);
                if (!player.isCreative()) {
                    stack.shrink(1);
                }
                player.sendSystemMessage(Component.literal("Duplicate soul converted into two essence."));
                return InteractionResult.SUCCESS;
            }
            if (learned && !player.isCreative()) {
                stack.shrink(1);
            }
            // This sets the form directly, without the shrine and combat check that select
            // applies.
            UndertalePowers.setRole(player, role);
            player.sendSystemMessage(Component.literal("Form learned permanently: " + AdventureCatalog.name(role) + ". Revisit a SAVE shrine to select it again."));
            return InteractionResult.SUCCESS;
        }
        if (fragment >= 0) {
            // fragment returns true for a new fragment. A duplicate gives 1 essence instead, and
            // the stack is consumed in both cases. The fragment value is used as an index into
            // NAMES, so it must fall within that array.
            boolean fresh = state.fragment(player.getUUID(), fragment);
            if (!fresh) {
                state.essence(player.getUUID(), 1);
            }
            if (!player.isCreative()) {
                stack.shrink(1);
            }
            player.sendSystemMessage(Component.literal(fresh
                    ? "Human soul fragment collected: " + SoulBattleMath.NAMES[fragment]
                    : "Duplicate fragment converted into essence."));
            return InteractionResult.SUCCESS;
        }
        // Only reward items reach this point. A Rush Medal gives 6 essence, a Mercy Seal 3, and
        // Soul Essence 1. The medal also awards one style point and broadcasts the player's
        // cosmetics.
        int amount = stack.is(AdventureItems.RUSH_MEDAL) ? 6 : stack.is(AdventureItems.MERCY_SEAL) ? 3 : 1;
        state.essence(player.getUUID(), amount);
        if (stack.is(AdventureItems.RUSH_MEDAL)) {
            state.awardStyle(player.getUUID(), 1);
            AdventureCosmetics.broadcast(player);
        }
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        player.sendSystemMessage(Component.literal("Collected " + amount + " soul essence."));
        return InteractionResult.SUCCESS;
    }

    /**
     * Subsystems are initialized before any callback is registered below, so their state exists by
     * the time events arrive.
     */
    static void initialize() {
        AdventureItems.initialize();
        AdventureContent.initialize();
        Allies.initialize();
        Teamwork.initialize();
        SoulBattles.initialize();
        AdventureCosmetics.initialize();
        AdventureTalk.initialize();
        SaveResetCampaign.initialize();

        UseItemCallback.EVENT.register((player, world, hand) -> player instanceof ServerPlayer server
                ? use(server, hand) : InteractionResult.PASS);
        // Talking to a resident boss takes priority over item use. Any other entity falls through
        // to the same item handling as a plain right-click.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (player instanceof ServerPlayer server) {
                if (entity instanceof AdventureBossEntity boss && boss.resident()) {
                    AdventureTalk.open(server, boss);
                    return InteractionResult.SUCCESS;
                }
                return use(server, hand);
            }
            // The client claims held adventure items, so it sends no item use after this one.
            return adventureItem(player.getItemInHand(hand)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });
        // Held items are handled first, and anything other than PASS ends the interaction. After
        // that, the block interactions run in order and the first to return true stops the rest.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (player instanceof ServerPlayer server) {
                InteractionResult result = use(server, hand);
                if (result != InteractionResult.PASS) {
                    return result;
                }
                if (SaveResetCampaign.interact(server, hit.getBlockPos())
                        || ExplorationWorld.interact(server, hit.getBlockPos())
                        || UndergroundWorld.useBlock(server, hit.getBlockPos())) {
                    return InteractionResult.SUCCESS;
                }
                // Placing blocks underground is refused during battles, or when the clicked block
                // or the space beside the clicked face is protected. That adjacent space is where
                // a placed block would land. Non-block items are not affected.
                if (UndergroundWorld.inside(server)
                        && (CampaignBattles.active(server)
                        || SaveResetCampaign.protectedBlock(server, hit.getBlockPos())
                        || SaveResetCampaign.protectedBlock(server, hit.getBlockPos().relative(hit.getDirection()))
                        || AdventureBattles.engaged(server)
                        || AdventurePuzzles.protectedBlock(server, hit.getBlockPos())
                        || AdventurePuzzles.protectedBlock(server, hit.getBlockPos().relative(hit.getDirection())))
                        && server.getItemInHand(hand).getItem() instanceof BlockItem) {
                    return InteractionResult.FAIL;
                }
            }
            // The client-side path and the server fall-through both report SUCCESS for adventure
            // items, matching what use claims on the server.
            return adventureItem(player.getItemInHand(hand)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });
        // Returning true lets the block break. Non-server players are always allowed, and a server
        // player is stopped if any of the three systems protects the position.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, block) -> !(player instanceof ServerPlayer server)
                || !SaveResetCampaign.protectedBlock(server, pos)
                && !UndergroundWorld.protectedBlock(server, pos)
                && !AdventurePuzzles.protectedBlock(server, pos));
        // Bosses are refused only when loaded from disk, so they exist only when spawned in the
        // running session and do not come back from saved chunks.
        ServerEntityEvents.ALLOW_LOAD.register((entity, world, reason, fromDisk) -> !fromDisk
                || !(entity instanceof AdventureBossEntity));
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // Cleanup runs only when the unloading boss has a removal reason set. It clears the
            // boss's visuals and hands the boss to AdventureBattles as an orphan.
            if (entity instanceof AdventureBossEntity boss && entity.getRemovalReason() != null) {
                boss.clearVisuals();
                AdventureBattles.orphan(boss);
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Zero-damage hits are ignored unless they were blocked, so a blocked attack still
            // starts combat.
            if (taken <= 0.0F && !blocked) {
                return;
            }
            if (entity instanceof AdventureBossEntity boss && boss.finished) {
                return;
            }
            Entity attacker = source.getEntity();
            // Hits between allies never start a combat tag.
            if (attacker instanceof ServerPlayer ally && Allies.friendly(ally, entity)) {
                return;
            }
            // Both the damaged player and the attacking player get the same expiry, taken from the
            // victim's level time. For example, a hit at tick 5000 tags both players until 5200.
            long expiry = entity.level().getGameTime() + 200L;
            if (entity instanceof ServerPlayer player) {
                COMBAT.put(player.getUUID(), expiry);
            }
            if (source.getEntity() instanceof ServerPlayer player) {
                COMBAT.put(player.getUUID(), expiry);
            }
        });

        // The loop includes the joining player, so cosmetics are exchanged in both directions with
        // every online player, the joining player included.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            learnLegacy(player);
            player.awardRecipesByKey(List.of(ResourceKey.create(Registries.RECIPE,
                    Identifier.fromNamespaceAndPath("undertale_powers", "soul_compass"))));
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                AdventureCosmetics.send(player, other);
                AdventureCosmetics.send(other, player);
            }
            player.sendSystemMessage(Component.literal("Underground Adventure: craft a Soul Compass to discover boss encounters, SAVE shrines and transformation souls. /ally invite <player> starts a mutual alliance."));
        });
        // Leaves any battle, puzzle or talk and drops all three local entries, so a reconnecting
        // player starts clean.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            SaveResetCampaign.disconnect(player);
            AdventureBattles.leave(player);
            AdventurePuzzles.cancel(player);
            AdventureTalk.close(player);
            COMBAT.remove(player.getUUID());
            RESPAWN.remove(player.getUUID());
            BOUNDARY_NOTICE.remove(player.getUUID());
        });
        // The old player instance leaves its battle. Only deaths inside the underground queue a
        // return, and that return waits for the tick handler.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            AdventureBattles.leave(oldPlayer);
            if (!alive && UndergroundWorld.inside(oldPlayer)) {
                RESPAWN.add(newPlayer.getUUID());
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            AdventureBattles.tick(server);
            AdventurePuzzles.tick(server);
            AdventureTalk.tick(server);
            // Residents update once per second, paced by overworld game time.
            if (server.overworld().getGameTime() % 20L == 0L) {
                AdventureResidents.tick(server);
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                AdventureCosmetics.tick(player);
                // Waits until the respawned player is alive and their client has loaded. Combat is
                // cleared first so the death's tag does not linger after the return.
                if (RESPAWN.contains(player.getUUID()) && player.isAlive() && player.connection.hasClientLoaded()) {
                    RESPAWN.remove(player.getUUID());
                    clearCombat(player);
                    UndergroundWorld.returnToSave(player);
                }
                if (!UndergroundWorld.inside(player) || AdventureBattles.engaged(player)) {
                    continue;
                }
                // tickCount belongs to each player, so exploration visits run every 10 ticks per
                // player but are staggered across players.
                if (player.tickCount % 10 == 0) {
                    ExplorationWorld.visit(player);
                }
                // Visiting may have moved the player or started an encounter
                if (!UndergroundWorld.inside(player) || AdventureBattles.engaged(player)
                        || player.tickCount % 20 != 0) {
                    continue;
                }
                // A negative region means the player is not near any known region.
                int region = UndergroundWorld.nearestRegion(player);
                if (region < 0) {
                    continue;
                }
                AdventureState.Progress progress = AdventureState.get(server).player(player.getUUID());
                // An open region either moves the player into that region's level or, if they are
                // already there, runs the region hub.
                if (progress.regionOpen(region)) {
                    if (player.level() != UndergroundWorld.level(server, region)) {
                        UndergroundWorld.travel(player, region);
                    } else {
                        UndergroundWorld.hub(server, region);
                    }
                } else if (player.level().getGameTime() > BOUNDARY_NOTICE.getOrDefault(player.getUUID(), 0L)) {
                    BOUNDARY_NOTICE.put(player.getUUID(), player.level().getGameTime() + 80L);
                    UndergroundWorld.returnToSave(player);
                    player.sendSystemMessage(Component.literal("That cavern is sealed. Follow the next guardian objective in your journal."));
                }
            }
        });
        // Clearing on both start and stop keeps per-player and subsystem state from carrying over
        // between server sessions in the same process.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());

        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) -> {
            dispatcher.register(Commands.literal("journal").requires(source -> source.getEntity() instanceof ServerPlayer).executes(command -> {
                ServerPlayer player = command.getSource().getPlayerOrException();
                // canTravel is called here only for its compass hint; the command still returns 0.
                if (!hasCompass(player)) {
                    canTravel(player);
                    return 0;
                }
                learnLegacy(player);
                AdventureMenu.open(player, AdventureMenu.Page.HOME);
                return 1;
            }));
            dispatcher.register(Commands.literal("hometown").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(command -> AdventureRealms.hometown(command.getSource().getPlayerOrException()) ? 1 : 0));
            dispatcher.register(Commands.literal("darkworld").requires(source -> source.getEntity() instanceof ServerPlayer).executes(command -> {
                ServerPlayer player = command.getSource().getPlayerOrException();
                // Without a compass this returns 0 and sends no message.
                if (!hasCompass(player)) {
                    return 0;
                }
                AdventureMenu.open(player, AdventureMenu.Page.WORLDS);
                return 1;
            }));
            dispatcher.register(Commands.literal("puzzles").requires(source -> source.getEntity() instanceof ServerPlayer).executes(command -> {
                ServerPlayer player = command.getSource().getPlayerOrException();
                if (!hasCompass(player)) {
                    return 0;
                }
                AdventureMenu.open(player, AdventureMenu.Page.EXPLORE);
                return 1;
            }));
            dispatcher.register(Commands.literal("talk").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(command -> AdventureTalk.nearest(command.getSource().getPlayerOrException()) ? 1 : 0));
            // Unlike the compass item, this command does no compass check itself;
            // UndergroundWorld.travel decides the result.
            dispatcher.register(Commands.literal("underground").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(command -> UndergroundWorld.travel(command.getSource().getPlayerOrException(), 0) ? 1 : 0));
            dispatcher.register(Commands.literal("mercy").requires(source -> source.getEntity() instanceof ServerPlayer).executes(command -> {
                ServerPlayer player = command.getSource().getPlayerOrException();
                // A campaign battle takes precedence over an adventure battle.
                return (CampaignBattles.active(player) ? CampaignBattles.mercy(player) : AdventureBattles.mercy(player)) ? 1 : 0;
            }));
            dispatcher.register(Commands.literal("flee").requires(source -> source.getEntity() instanceof ServerPlayer).executes(command -> {
                ServerPlayer player = command.getSource().getPlayerOrException();
                // Outside a campaign battle, flee always reports success, whatever
                // AdventureBattles.flee does.
                if (CampaignBattles.active(player)) return CampaignBattles.flee(player) ? 1 : 0;
                AdventureBattles.flee(player);
                return 1;
            }));
            dispatcher.register(Commands.literal("save").requires(source -> source.getEntity() instanceof ServerPlayer).executes(command -> {
                ServerPlayer player = command.getSource().getPlayerOrException();
                // Saving needs a shrine and no encounter or combat tag. The alliance and
                // campaign-travel checks used by canTravel are not applied here.
                if (!UndergroundWorld.atSave(player) || engagedOrCombat(player)) {
                    return 0;
                }
                UndergroundWorld.checkpoint(player, true);
                return 1;
            }));
            dispatcher.register(Commands.literal("boss").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(command -> {
                        ServerPlayer player = command.getSource().getPlayerOrException();
                        if (!hasCompass(player)) {
                            return 0;
                        }
                        AdventureMenu.open(player, AdventureMenu.Page.BOSSES);
                        return 1;
                    })
                    .then(Commands.literal("start").then(Commands.argument("character", StringArgumentType.word())
                            .suggests((command, builder) -> {
                                // Suggests the key of every role from 1 to 51.
                                for (int role = 1; role <= 51; role++) {
                                    builder.suggest(AdventureCatalog.key(role));
                                }
                                return builder.buildFuture();
                            })
                            .executes(command -> {
                                ServerPlayer player = command.getSource().getPlayerOrException();
                                if (!hasCompass(player)) {
                                    return 0;
                                }
                                // The typed word is turned into a role by AdventureCatalog.parse
                                // before the battle starts, with false as the third argument.
                                return AdventureBattles.start(player, AdventureCatalog.parse(
                                        StringArgumentType.getString(command, "character")), false) ? 1 : 0;
                            })))
                    .then(Commands.literal("join").then(Commands.argument("ally", EntityArgument.player())
                            .executes(command -> AdventureBattles.join(command.getSource().getPlayerOrException(),
                                    EntityArgument.getPlayer(command, "ally")) ? 1 : 0))));
            dispatcher.register(Commands.literal("bossrush").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(command -> AdventureBattles.rush(command.getSource().getPlayerOrException()) ? 1 : 0));
            dispatcher.register(Commands.literal("practice").requires(source -> source.getEntity() instanceof ServerPlayer)
                    .executes(command -> AdventureTraining.start(command.getSource().getPlayerOrException()) ? 1 : 0)
                    .then(Commands.literal("awaken").executes(command -> AdventureTraining.awaken(
                            command.getSource().getPlayerOrException()) ? 1 : 0)));
        });
    }

    /** True for every stack that use() does not pass on. */
    private static boolean adventureItem(ItemStack stack) {
        // Must match the stacks that use does not PASS: the compass, non-zero soul roles,
        // non-negative fragments and the three reward items. Otherwise client and server would
        // disagree about which interactions were claimed.
        return stack.is(AdventureItems.SOUL_COMPASS) || AdventureItems.soulRole(stack) != 0
                || AdventureItems.fragment(stack) >= 0 || stack.is(AdventureItems.SOUL_ESSENCE)
                || stack.is(AdventureItems.MERCY_SEAL) || stack.is(AdventureItems.RUSH_MEDAL);
    }

    private static boolean engagedOrCombat(ServerPlayer player) {
        // Covers campaign, adventure and soul battles, arenas and the combat tag. It does not
        // check alliance activity.
        return CampaignBattles.active(player) || AdventureBattles.engaged(player) || inCombat(player)
                || SoulBattles.active(player) || CombatArenas.busy(player);
    }

    /**
     * Resets every subsystem's shared state along with the three local collections.
     */
    private static void clear() {
        AdventureBattles.clear();
        AdventureTraining.clear();
        UndergroundWorld.clear();
        AdventurePuzzles.clear();
        AdventureTalk.clear();
        AdventureResidents.clear();
        AdventureRealms.clear();
        COMBAT.clear();
        RESPAWN.clear();
        BOUNDARY_NOTICE.clear();
    }
}
