/*
 * Wires the adventure feature into the server: it registers the items, four network payload types
 * and their receivers, gameplay event hooks, tick and lifecycle handlers, and the adventure,
 * soulbound and battlemaker commands. Item use and commands send players to menus, the town flow
 * or the pattern editor. Editor packets from the client come back through editor, which checks the
 * player, rate-limits them and then saves, tests, shares, imports or deletes designs in the
 * server-side SoulboundState. The free check guards the town and editor paths, so a player already
 * in one of the listed battles or encounters can't start them. EDIT_LIMIT is the only state kept
 * here; it is cleared on disconnect and when the server starts or stops.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.SoulboundBattlePayload;
import com.quavano.undertalepowers.network.SoulboundEditorPayload;
import com.quavano.undertalepowers.network.SoulboundEditorReply;
import com.quavano.undertalepowers.network.SoulboundInputPayload;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Soulbound {
    // Next game tick at which each player may send another editor action.
    private static final Map<UUID, Long> EDIT_LIMIT = new HashMap<>();
    private Soulbound() {}

    /**
     * Every message from this feature gets the same fixed symbol prefix, so players can tell it
     * apart from other chat.
     */
    public static void say(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal("\u2726 " + text)); }
    /**
     * Clamps the Teamwork role to the range 1 to 71 and uses 38 for anything outside it, so 5
     * stays 5 while 0 or 72 both become 38.
     */
    public static int role(ServerPlayer p) { int r = Teamwork.role(p); return r >= 1 && r <= 71 ? r : 38; }

    /**
     * True only when the player is alive, not spectating, and none of the encounter or battle
     * systems reports them busy.
     */
    public static boolean free(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !YellowEncounters.pending(p) && !SoulboundBattles.busy(p)
            && !CombatArenas.busy(p) && !SoulBattles.active(p) && !AdventureBattles.engaged(p) && !CampaignBattles.active(p) && !Teamwork.active(p.getUUID());
    }

    /**
     * Creative players count as carrying any item. Otherwise it scans every inventory slot and
     * stops at the first stack of that item.
     */
    static boolean has(ServerPlayer p, Item item) {
        if (p.isCreative()) return true;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(item)) return true;
        return false;
    }

    /**
     * Returns false whenever the player is blocked, and the town command turns that into result 0.
     * A negative id means no town yet, so a deed is required. The deed is consumed only after
     * SoulboundWorlds.create returns a world, so a failed creation costs nothing. The town is
     * created one block below the player's feet.
     */
    static boolean town(ServerPlayer p) {
        if (!free(p)) return false;
        SoulboundState data = SoulboundState.get(p.level().getServer());
        int id = data.player(p.getUUID()).town();
        if (id < 0) {
            if (!has(p, SoulboundItems.DEED)) { say(p, "Craft a Castle Town Deed with echo shards, paper and a book."); return false; }
            SoulboundState.World w = SoulboundWorlds.create(p, p.blockPosition().below(), true);
            if (w == null) return false;
            if (!p.isCreative()) SoulboundActors.consume(p, SoulboundItems.DEED, 1);
            return true;
        }
        return SoulboundWorlds.enter(p, id);
    }

    /**
     * A null name opens the starter design; any other name loads that saved design. Nothing is
     * sent if the design isn't found or the client can't receive editor replies.
     */
    static void openEditor(ServerPlayer p, String name) {
        if (!free(p) || !has(p, SoulboundItems.QUILL)) { say(p, "Craft and carry a Battle Quill to author patterns."); return; }
        SoulboundState data = SoulboundState.get(p.level().getServer());
        BattleDesign design = name == null ? BattleDesign.starter() : data.design(p.getUUID(), name);
        if (design != null && ServerPlayNetworking.canSend(p, SoulboundEditorReply.TYPE))
            ServerPlayNetworking.send(p, new SoulboundEditorReply(0, BattleDesign.json(design), "Place a pattern on the canvas. Changes stay private until you share."));
    }

    // Actions: 0 save, 1 test, 2 share, 3 import, 4 delete.
    private static void editor(ServerPlayer p, SoulboundEditorPayload packet) {
        // Packets that fail the gate or carry an action outside 0 to 4 are dropped without a
        // reply.
        if (!free(p) || !has(p, SoulboundItems.QUILL) || packet.action() < 0 || packet.action() > 4) return;
        // Allows one action per player every 5 overworld ticks. An action at tick 100 stores 105,
        // so packets at ticks 101 to 104 are ignored and the one at 105 goes through. The check
        // runs before any parsing.
        long time = p.level().getServer().overworld().getGameTime();
        if (time < EDIT_LIMIT.getOrDefault(p.getUUID(), 0L)) return;
        EDIT_LIMIT.put(p.getUUID(), time + 5L);
        SoulboundState data = SoulboundState.get(p.level().getServer());
        try {
            if (packet.action() == 3) {
                // Text that starts with a brace after leading whitespace is parsed as design JSON.
                // Anything else is trimmed and looked up as a share code. Both kinds of failure
                // become an exception, so the catch block reports them.
                BattleDesign imported = packet.text().stripLeading().startsWith("{") ? BattleDesign.parse(packet.text()) : data.sharedDesign(packet.text().trim());
                if (imported == null || !data.saveDesign(p.getUUID(), imported)) throw new IllegalArgumentException("No matching share code or design capacity reached");
                ServerPlayNetworking.send(p, new SoulboundEditorReply(0, BattleDesign.json(imported), "Imported into your private designs."));
                return;
            }
            if (packet.action() == 4) {
                // For delete the packet text is the design name. Status 1 marks a reply with no
                // design text.
                boolean ok = data.deleteDesign(p.getUUID(), packet.text());
                ServerPlayNetworking.send(p, new SoulboundEditorReply(1, "", ok ? "Deleted your design." : "Design not found."));
                return;
            }
            // Save, test and share all parse the design and save it first, so testing or sharing
            // also stores it. Parse errors reach the catch as RuntimeExceptions.
            BattleDesign d = BattleDesign.parse(packet.text());
            if (!data.saveDesign(p.getUUID(), d)) throw new IllegalArgumentException("Design capacity reached (24)");
            switch (packet.action()) {
                case 0 -> ServerPlayNetworking.send(p, new SoulboundEditorReply(1, "", "Saved privately on the server."));
                case 1 -> SoulboundBattles.play(p, d);
                case 2 -> {
                    // An empty code means the share couldn't be made. Status 2 marks a reply whose
                    // text is the share code.
                    String code = data.share(p.getUUID(), d.name());
                    ServerPlayNetworking.send(p, new SoulboundEditorReply(2, code, code.isEmpty() ? "Share capacity reached." : "Share code copied. Other players can import it in Battle Maker."));
                }
            }
        } catch (RuntimeException e) {
            // Errors from parsing, saving or SoulboundBattles.play all reach the client here. The
            // message is cut to 240 characters, so a 300-character message keeps only its first
            // 240, and a null message becomes a generic notice.
            String msg = e.getMessage() == null ? "Invalid pattern." : e.getMessage();
            ServerPlayNetworking.send(p, new SoulboundEditorReply(1, "", msg.substring(0, Math.min(240, msg.length()))));
        }
    }

    /**
     * Items are registered first. Each payload type is registered before its receiver: battle and
     * editor-reply payloads go from server to client, input and editor payloads go from client to
     * server.
     */
    static void initialize() {
        SoulboundItems.initialize();
        PayloadTypeRegistry.clientboundPlay().register(SoulboundBattlePayload.TYPE, SoulboundBattlePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SoulboundInputPayload.TYPE, SoulboundInputPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SoulboundEditorPayload.TYPE, SoulboundEditorPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SoulboundEditorReply.TYPE, SoulboundEditorReply.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(SoulboundInputPayload.TYPE, (packet, ctx) -> SoulboundBattles.input(ctx.player(), packet));
        ServerPlayNetworking.registerGlobalReceiver(SoulboundEditorPayload.TYPE, (packet, ctx) -> editor(ctx.player(), packet));

        UseItemCallback.EVENT.register((player, world, hand) -> {
            // On the client side these hooks return PASS; only the server-side player triggers the
            // menus. SUCCESS stops any further handling of the use.
            if (!(player instanceof ServerPlayer p)) return InteractionResult.PASS;
            ItemStack s = p.getItemInHand(hand);
            if (s.is(SoulboundItems.JOURNAL)) { SoulboundMenu.open(p, SoulboundMenu.Page.HOME); return InteractionResult.SUCCESS; }
            if (s.is(SoulboundItems.QUILL)) { openEditor(p, null); return InteractionResult.SUCCESS; }
            if (s.is(SoulboundItems.DEED)) { SoulboundMenu.open(p, SoulboundMenu.Page.TOWN); return InteractionResult.SUCCESS; }
            return InteractionResult.PASS;
        });
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!(player instanceof ServerPlayer p)) return InteractionResult.PASS;
            ItemStack s = p.getItemInHand(hand);
            if (s.is(SoulboundItems.FOUNTAIN)) {
                SoulboundState data = SoulboundState.get(p.level().getServer());
                // The world count is taken before create so the code can tell a newly added world
                // from an existing one being returned. The world is entered only once it is built.
                int before = data.worlds(p.getUUID()).size();
                SoulboundState.World w = SoulboundWorlds.create(p, hit.getBlockPos(), false);
                if (w != null) {
                    // Only consume the seed when a new world was actually added.
                    if (data.worlds(p.getUUID()).size() > before && !p.isCreative()) s.shrink(1);
                    if (w.built()) SoulboundWorlds.enter(p, w.id());
                }
                return InteractionResult.SUCCESS;
            }
            // Landmark interactions are handled first. Protection is then checked on the clicked
            // block and on the neighbour at the clicked face, where a placed block would land.
            // Block items and world tools fail there; other items pass through.
            if (SoulboundWorlds.interact(p, hit.getBlockPos())) return InteractionResult.SUCCESS;
            if (!SoulboundWorlds.protectedBlock(p, hit.getBlockPos()) && !SoulboundWorlds.protectedBlock(p, hit.getBlockPos().relative(hit.getDirection()))) return InteractionResult.PASS;
            return s.getItem() instanceof BlockItem || isWorldTool(s) ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        // No hostile mobs in Soulbound worlds, except adventure bosses.
        ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) ->
            !level.dimension().equals(SoulboundWorlds.KEY) || entity.getType().getCategory() != MobCategory.MONSTER
                || entity instanceof AdventureBossEntity);
        // Rewrite old command hints on landmark labels.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Only text displays tagged as exploration landmarks in the Soulbound dimension are
            // touched, and only if the text contains the old command. replace rewrites every
            // occurrence.
            if (level.dimension().equals(SoulboundWorlds.KEY) && entity instanceof Display.TextDisplay label
                    && label.entityTags().contains("undertale_exploration_landmark")) {
                String text = label.getText().getString();
                if (text.contains("/soulbound"))
                    label.setText(Component.literal(text.replace("/soulbound", "/adventure")));
            }
        });
        // The break is cancelled only for server players on protected blocks.
        PlayerBlockBreakEvents.BEFORE.register((level, player, at, state, be) -> !(player instanceof ServerPlayer p && SoulboundWorlds.protectedBlock(p, at)));
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Generic kill damage always goes through. A player protected by SoulboundBattles
            // takes no damage at all. guard only blocks positive damage that has a source entity,
            // so damage with no source entity still applies.
            if (source.is(DamageTypes.GENERIC_KILL)) return true;
            if (entity instanceof ServerPlayer p) {
                if (SoulboundBattles.protect(p)) return false;
                if (source.getEntity() != null && amount > 0 && SoulboundActors.guard(p)) return false;
            }
            return true;
        });
        // Runs once at the end of every server tick, in the order worlds, actors, battles.
        ServerTickEvents.END_SERVER_TICK.register(server -> { SoulboundWorlds.tick(server); SoulboundActors.tick(server); SoulboundBattles.tick(server); });
        // Leaving disbands the player's party and drops their rate-limit entry.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { ServerPlayer p = handler.getPlayer(); SoulboundBattles.disband(p); EDIT_LIMIT.remove(p.getUUID()); });
        // Clearing at both start and stop keeps static state from carrying over between server
        // sessions in the same process.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> {
            // Only player sources can run these commands. Subcommands open menu pages or return 1
            // on success and 0 on failure.
            var adventure = dispatcher.register(Commands.literal("adventure")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(ctx -> { SoulboundMenu.open(ctx.getSource().getPlayerOrException(), SoulboundMenu.Page.HOME); return 1; })
                .then(Commands.literal("worlds").executes(ctx -> { SoulboundMenu.open(ctx.getSource().getPlayerOrException(), SoulboundMenu.Page.WORLDS); return 1; }))
                .then(Commands.literal("town").executes(ctx -> town(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("leave").executes(ctx -> SoulboundWorlds.exit(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("companions").executes(ctx -> { SoulboundMenu.open(ctx.getSource().getPlayerOrException(), SoulboundMenu.Page.ROSTER); return 1; }))
                .then(Commands.literal("builds").executes(ctx -> { SoulboundMenu.open(ctx.getSource().getPlayerOrException(), SoulboundMenu.Page.BUILDS); return 1; }))
                .then(Commands.literal("party")
                    .executes(ctx -> { SoulboundMenu.open(ctx.getSource().getPlayerOrException(), SoulboundMenu.Page.PARTY); return 1; })
                    .then(Commands.literal("invite").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> SoulboundBattles.invite(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")) ? 1 : 0)))
                    .then(Commands.literal("join").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> SoulboundBattles.join(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")) ? 1 : 0)))
                    .then(Commands.literal("leave").executes(ctx -> { SoulboundBattles.disband(ctx.getSource().getPlayerOrException()); return 1; }))));
            // The redirect forwards subcommands to adventure. executes reuses the root handler so
            // the bare alias opens the home page too.
            dispatcher.register(Commands.literal("soulbound")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(adventure.getCommand())
                .redirect(adventure));
            // Without arguments this opens the starter design. The share subcommand takes the rest
            // of the input as the design name.
            dispatcher.register(Commands.literal("battlemaker")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(ctx -> { openEditor(ctx.getSource().getPlayerOrException(), null); return 1; })
                .then(Commands.literal("share").then(Commands.argument("name", StringArgumentType.greedyString()).executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    SoulboundState data = SoulboundState.get(ctx.getSource().getServer());
                    String name = StringArgumentType.getString(ctx, "name");
                    String code = data.share(p.getUUID(), name);
                    // An empty code is explained by checking whether the named design exists. If
                    // it does, share capacity is the reason given.
                    say(p, code.isEmpty() ? (data.design(p.getUUID(), name) == null ? "No such private design." : "Share capacity reached.") : "Battle share code: " + code);
                    return code.isEmpty() ? 0 : 1;
                }))));
        });
    }

    // Items that can alter the world without placing a block item.
    private static boolean isWorldTool(ItemStack s) {
        // Only the registry path is checked, not the namespace, so any item whose path contains
        // bucket, such as water_bucket or lava_bucket, counts.
        String key = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
        return key.contains("bucket") || Set.of("flint_and_steel", "fire_charge", "end_crystal", "bone_meal").contains(key);
    }
    /**
     * Clears the battle, actor and world state as well as the rate limits.
     */
    private static void clear() { SoulboundBattles.clear(); SoulboundActors.clear(); SoulboundWorlds.clear(); EDIT_LIMIT.clear(); }
}
