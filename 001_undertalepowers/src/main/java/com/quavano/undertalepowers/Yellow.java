/*
 * Connects the Yellow feature to game events. A book item and the /yellow command open YellowMenu
 * pages. Trophy items can be set down as fixed, invulnerable item frames and taken back, and the
 * YellowWorlds dimension refuses block breaking, block placing and hazard items. Per-tick work
 * goes to YellowWorlds and YellowEncounters, and clear resets encounter, world and forge state
 * when a server starts or stops. YellowItems and YellowForge are initialized before the callbacks
 * that use them.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.TrophyFrameAccess;
import com.quavano.undertalepowers.network.YellowForgePayload;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;

public final class Yellow {
    private Yellow() {}

    static void initialize() {
        YellowItems.initialize();
        YellowForge.initialize();
        UseItemCallback.EVENT.register((p, l, h) -> {
            // The book opens the home page on the server and returns SUCCESS on both sides, so no
            // vanilla use follows.
            if (!p.getItemInHand(h).is(YellowItems.BOOK)) return InteractionResult.PASS;
            if (p instanceof ServerPlayer sp) YellowMenu.open(sp, YellowMenu.Page.HOME);
            return InteractionResult.SUCCESS;
        });
        UseBlockCallback.EVENT.register((p, l, h, hit) -> {
            // Non-server players pass, so every choice below is made on the server.
            if (!(p instanceof ServerPlayer sp)) return InteractionResult.PASS;
            ItemStack item = p.getItemInHand(h);
            if (item.is(YellowItems.BOOK)) { YellowMenu.open(sp, YellowMenu.Page.HOME); return InteractionResult.SUCCESS; }
            if (item.is(YellowItems.TROPHY)) {
                // Placement needs Soulbound.free and is refused inside YellowWorlds. Inside a
                // Soulbound world it works only in the player's own town.
                if (!Soulbound.free(sp) || YellowWorlds.inside(sp)
                        || SoulboundWorlds.inside(sp) && !YellowTown.ownTown(sp)) return InteractionResult.FAIL;
                CustomData d = item.get(DataComponents.CUSTOM_DATA);
                // Only stacks with a non-negative yellow_trophy index count as trophies.
                if (d == null || d.copyTag().getIntOr("yellow_trophy", -1) < 0) return InteractionResult.FAIL;
                // The frame goes into the block beside the clicked face. That block must be
                // replaceable and must sit on a solid block.
                BlockPos at = hit.getBlockPos().relative(hit.getDirection());
                if (!l.getBlockState(at).canBeReplaced() || !l.getBlockState(at.below()).isSolid())
                    return InteractionResult.FAIL;
                ItemFrame frame = new ItemFrame(l, at, Direction.UP);
                frame.setPermanentlyInvulnerable(true);
                ((TrophyFrameAccess) frame).undertalePowers$setFixed(true);
                frame.addTag("undertale_yellow_trophy");
                frame.addTag("yellow_owner_" + p.getUUID());
                frame.setItem(item.copyWithCount(1), false);
                // The stack shrinks only after the frame has spawned, so a failed spawn costs
                // nothing; creative players keep the item.
                if (!l.addFreshEntity(frame)) return InteractionResult.FAIL;
                if (!p.isCreative()) item.shrink(1);
                return InteractionResult.SUCCESS;
            }
            if (YellowWorlds.interact(sp, hit.getBlockPos())) {
                // A handled click on a beacon also rests the player in the town.
                if (sp.level().getBlockState(hit.getBlockPos()).is(Blocks.BEACON)) YellowTown.rest(sp);
                return InteractionResult.SUCCESS;
            }
            if (YellowWorlds.inside(sp)) {
                // Inside YellowWorlds, block items and hazard items are refused. Matching "bucket"
                // anywhere in the path catches every bucket, for example water_bucket or
                // milk_bucket.
                String key = BuiltInRegistries.ITEM.getKey(item.getItem()).getPath();
                if (item.getItem() instanceof BlockItem || key.contains("bucket")
                        || Set.of("flint_and_steel","fire_charge","end_crystal","bone_meal").contains(key))
                    return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((p, l, h, e, hit) -> {
            // Trophy entities always return SUCCESS, so vanilla frame interaction never runs. Only
            // the owner or a creative player who is sneaking takes them back.
            if (!e.entityTags().contains("undertale_yellow_trophy")) return InteractionResult.PASS;
            if (p instanceof ServerPlayer sp && p.isShiftKeyDown()
                    && (e.entityTags().contains("yellow_owner_" + p.getUUID()) || p.isCreative())) {
                // Handles both ItemFrame trophies and ItemDisplay ones, which hold the item in
                // slot 0. A copy of the item is given before the entity is discarded.
                ItemStack trophy = e instanceof ItemFrame frame ? frame.getItem()
                        : e instanceof Display.ItemDisplay display ? display.getSlot(0).get() : ItemStack.EMPTY;
                if (!trophy.isEmpty()) AdventureBattles.give(sp, trophy.copy());
                e.discard();
            }
            return InteractionResult.SUCCESS;
        });
        PlayerBlockBreakEvents.BEFORE.register((l,p,at,state,be) ->
                !l.dimension().equals(YellowWorlds.KEY));
        ServerTickEvents.END_SERVER_TICK.register(s -> { YellowWorlds.tick(s); YellowEncounters.tick(s); });
        ServerPlayConnectionEvents.DISCONNECT.register((h,s) -> YellowEncounters.cancel(h.getPlayer()));
        ServerLifecycleEvents.SERVER_STARTING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> clear());
        // /yellow alone opens the home page, and hunts, leave and forge are subcommands. leave
        // returns 0 when YellowWorlds.exit fails. forge import wraps the quoted code in a
        // YellowForgePayload with the number 3 and passes it to YellowForge.request.
        CommandRegistrationCallback.EVENT.register((d,r,e) -> d.register(Commands.literal("yellow")
                .requires(s -> s.getEntity() instanceof ServerPlayer)
                .executes(c -> { YellowMenu.open(c.getSource().getPlayerOrException(), YellowMenu.Page.HOME); return 1; })
                .then(Commands.literal("hunts").executes(c -> { YellowMenu.open(c.getSource().getPlayerOrException(), YellowMenu.Page.HUNTS); return 1; }))
                .then(Commands.literal("leave").executes(c -> YellowWorlds.exit(c.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("forge").executes(c -> { YellowForge.open(c.getSource().getPlayerOrException(), null); return 1; })
                .then(Commands.literal("import").then(Commands.argument("code", StringArgumentType.string())
                .executes(c -> { YellowForge.request(c.getSource().getPlayerOrException(), new YellowForgePayload(3, StringArgumentType.getString(c, "code"))); return 1; }))))));
    }

    /**
     * Runs on server start and on server stop, so state from one run does not carry into the next.
     */
    static void clear() { YellowEncounters.clear(); YellowWorlds.clear(); YellowForge.clear(); }
}
