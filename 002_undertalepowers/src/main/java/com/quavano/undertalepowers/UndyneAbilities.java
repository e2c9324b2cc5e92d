/*
 * Gives players who pass the Undyne check single knowledge-book items that fire spear attacks:
 * four normally, seven in undying form. Each item's custom data holds its ability index, its
 * owner's UUID and the role generation. abilityOf rejects stacks whose owner or generation no
 * longer match, sanitize deletes those stacks and any duplicates, and reconcile adds each missing
 * index. Right-clicks and the per-ability commands both reach activate. It checks a per-player
 * tick countdown in REMAINING and the vanilla item cooldown, asks UndyneAttacks to start the
 * attack, then sets both cooldowns and sends an animation packet. Join, respawn and a sweep every
 * 20 ticks keep the items matched to the player's current state.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.AbilityAnimationPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.Level;

public final class UndyneAbilities {
    /**
     * Custom-data key whose presence marks a stack as a control; its int value is the ability
     * index.
     */
    public static final String CONTROL = "undertale_undyne_ability";
    private static final String OWNER = "undertale_owner";
    private static final String GENERATION = "undertale_generation";

    /**
     * MODELS, LABELS, DESCRIPTIONS, COOLDOWNS and DURATIONS are parallel arrays indexed by ability
     * 0–6, and indexes 4–6 need undying form, so all five must keep seven entries in the same
     * order. Model names also serve as the vanilla cooldown group ids.
     */
    private static final String[] MODELS = {
            "undyne_spear",
            "undyne_volley",
            "undyne_ground",
            "undyne_guard",
            "undyne_ring",
            "undyne_reverse",
            "undyne_storm"
    };
    private static final String[] LABELS = {
            "Spear of Justice",
            "Spear Volley",
            "Rising Spears",
            "Green Guard",
            "Spear Circle",
            "Yellow Reversal",
            "Undying Storm"
    };
    private static final String[] DESCRIPTIONS = {
            "Throw a fast blue energy spear where you aim.",
            "Three waves of five blue spears.",
            "Telegraphed spears rise from clear ground ahead.",
            "Raise a green shield for two seconds. Blocks attacks from the front.",
            "Undying: two spear circles close on your target.",
            "Undying: yellow spears pass outward, turn and attack from behind.",
            "Undying: spears attack the target area from four directions."
    };
    /**
     * Ticks; the item shows them divided by 20, so 40 appears as 2.0s and 220 as 11.0s.
     */
    public static final int[] COOLDOWNS = {40, 120, 160, 160, 180, 160, 220};
    private static final int[] DURATIONS = {18, 36, 40, 40, 42, 34, 50};
    /**
     * Per-player countdowns, one slot per ability, lowered once per server tick. Created on first
     * activation and removed on disconnect, respawn, loss of abilities and server start or stop;
     * held in memory only.
     */
    private static final Map<UUID, int[]> REMAINING = new HashMap<>();

    private UndyneAbilities() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("undertale_powers", path);
    }

    /**
     * Can be null when the player has no role entry; abilityOf checks for that, but control()
     * reads generation() from it directly.
     */
    private static RoleState.Entry entry(ServerPlayer player) {
        return RoleState.get(player.level().getServer()).entry(player.getUUID());
    }

    /**
     * Count of usable indexes: 0 without the Undyne role, 4 (indexes 0–3) normally, 7 in undying
     * form. Every range check compares against this, so leaving undying form makes controls 4–6
     * invalid.
     */
    public static int available(ServerPlayer player) {
        return UndertalePowers.isUndyne(player)
                ? (UndyneForms.undying(player) ? 7 : 4)
                : 0;
    }

    public static void initialize() {
        // Cancels damage only for a player whose guard blocks this source; other entities always
        // take damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                (entity, source, amount) ->
                        !(entity instanceof ServerPlayer player)
                                || !UndyneAttacks.guardBlocks(player, source)
        );

        UseItemCallback.EVENT.register(UndyneAbilities::useItem);
        // Block and entity use go through the same handler, so a held control returns SUCCESS
        // there too instead of the normal interaction.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> useItem(player, level, hand));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> useItem(player, level, hand));

        // Refuses to load dropped item entities carrying a control, so thrown or saved controls do
        // not persist on the ground.
        ServerEntityEvents.ALLOW_LOAD.register(
                (entity, level, reason, fromDisk) ->
                        !(entity instanceof ItemEntity item && isControl(item.getItem()))
        );

        // One command per ability, in index order; requires hides each one unless its index is
        // below available, so undynestorm (index 6) appears only in undying form.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            String[] names = {
                    "undynespear", "undynevolley", "undyneground",
                    "undyneguard", "undynecircle", "undynereverse", "undynestorm"
            };
            for (int i = 0; i < names.length; i++) {
                // Copy of the loop index so the lambdas capture a fixed value.
                int ability = i;
                dispatcher.register(
                        Commands.literal(names[i])
                                .requires(source -> source.getEntity() instanceof ServerPlayer player
                                        && ability < available(player))
                                .executes(context ->
                                        activate(context.getSource().getPlayerOrException(), ability))
                );
            }
        });

        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> refresh(handler.getPlayer())
        );
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> forget(handler.getPlayer().getUUID())
        );
        // Respawn clears countdowns and attacks, then rebuilds the controls.
        ServerPlayerEvents.AFTER_RESPAWN.register((old, player, alive) -> {
            forget(player.getUUID());
            refresh(player);
        });
        ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());

        // Order each tick: lower every countdown, sanitize all players every 20th tick, then
        // advance running attacks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            REMAINING.values().forEach(ticks -> {
                for (int i = 0; i < ticks.length; i++) {
                    if (ticks[i] > 0) {
                        ticks[i]--;
                    }
                }
            });
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (server.getTickCount() % 20 == 0) {
                    sanitize(player);
                }
            }
            UndyneAttacks.tick(server);
        });
    }

    /**
     * Same resync as refresh, but running attacks, countdowns and cooldowns are left as they are.
     */
    static void restoreControls(ServerPlayer player) {
        sanitize(player);
        if (available(player) > 0) {
            reconcile(player);
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Full resync. It cancels running attacks and removes bad controls, then adds missing ones. A
     * player with no abilities loses countdowns and vanilla cooldown groups instead.
     */
    public static void refresh(ServerPlayer player) {
        UndyneAttacks.clear(player.getUUID());
        sanitize(player);
        if (available(player) > 0) {
            reconcile(player);
        } else {
            REMAINING.remove(player.getUUID());
            for (String model : MODELS) {
                player.getCooldowns().removeCooldown(id(model));
            }
        }
        // Sends the inventory edits to the client.
        player.containerMenu.broadcastChanges();
    }

    private static void forget(UUID id) {
        REMAINING.remove(id);
        UndyneAttacks.clear(id);
    }

    private static void clear() {
        REMAINING.clear();
        UndyneAttacks.clearAll();
    }

    /**
     * Checks only that the key exists; ownership, generation and range are checked by abilityOf.
     */
    public static boolean isControl(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains(CONTROL);
    }

    /**
     * Returns the stored index only when the player's role entry exists with role value 5, the
     * stack's owner and generation match the player, and the index is below available; otherwise
     * -1. A new generation therefore invalidates every older control.
     */
    private static int abilityOf(ItemStack stack, ServerPlayer player) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        RoleState.Entry role = entry(player);
        if (data == null || role == null || role.role() != 5) {
            return -1;
        }
        CompoundTag tag = data.copyTag();
        if (!player.getUUID().toString().equals(tag.getStringOr(OWNER, ""))
                || !role.generation().equals(tag.getStringOr(GENERATION, ""))) {
            return -1;
        }
        int ability = tag.getIntOr(CONTROL, -1);
        return ability >= 0 && ability < available(player) ? ability : -1;
    }

    /**
     * Builds a new control: gold name for indexes 0–3, light purple for undying 4–6, and a use
     * cooldown in the model's group so the vanilla cooldown overlay matches REMAINING.
     */
    private static ItemStack control(int ability, ServerPlayer player) {
        ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
        stack.set(DataComponents.ITEM_MODEL, id(MODELS[ability]));
        stack.set(
                DataComponents.CUSTOM_NAME,
                Component.literal(LABELS[ability])
                        .withStyle(ability >= 4 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD)
        );
        // Stack size 1 stops controls from merging.
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        stack.set(
                DataComponents.USE_COOLDOWN,
                new UseCooldown(COOLDOWNS[ability] / 20.0F, Optional.of(id(MODELS[ability])))
        );
        stack.set(
                DataComponents.LORE,
                new ItemLore(List.of(
                        Component.literal(DESCRIPTIONS[ability]).withStyle(ChatFormatting.GRAY),
                        Component.literal(
                                "Right-click | "
                                        + (COOLDOWNS[ability] / 20.0F) + "s cooldown"
                                        + (ability >= 4 ? " | Undying form" : "")
                        ).withStyle(ChatFormatting.YELLOW)
                ))
        );
        CompoundTag tag = new CompoundTag();
        tag.putInt(CONTROL, ability);
        tag.putString(OWNER, player.getUUID().toString());
        tag.putString(GENERATION, entry(player).generation());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Checks every inventory slot, then the cursor stack. A control that fails abilityOf, or
     * repeats an index already seen, is deleted; a kept one is forced to count 1. The seen set is
     * shared, so a cursor control that duplicates an inventory one is the one removed.
     */
    private static void sanitize(ServerPlayer player) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!isControl(stack)) {
                continue;
            }
            int ability = abilityOf(stack, player);
            if (ability < 0 || !seen.add(ability)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            } else {
                stack.setCount(1);
            }
        }

        ItemStack carried = player.containerMenu.getCarried();
        if (isControl(carried)) {
            int ability = abilityOf(carried, player);
            if (ability < 0 || !seen.add(ability)) {
                player.containerMenu.setCarried(ItemStack.EMPTY);
            } else {
                carried.setCount(1);
            }
        }
    }

    /**
     * Gathers the indexes already held in the inventory and on the cursor, then places a new
     * control for each missing index below available.
     */
    private static void reconcile(ServerPlayer player) {
        Set<Integer> present = new HashSet<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            int ability = abilityOf(player.getInventory().getItem(i), player);
            if (ability >= 0) {
                present.add(ability);
            }
        }
        int carried = abilityOf(player.containerMenu.getCarried(), player);
        if (carried >= 0) {
            present.add(carried);
        }

        for (int ability = 0; ability < available(player); ability++) {
            if (present.contains(ability)) {
                continue;
            }
            // A negative result means no free slot. The fallback is the slot numbered like the
            // ability, so a full inventory missing index 2 uses slot 2. That slot is skipped if it
            // already holds a control.
            int slot = player.getInventory().getFreeSlot();
            if (slot < 0) {
                slot = ability;
                if (isControl(player.getInventory().getItem(slot))) {
                    player.sendSystemMessage(
                            Component.literal("Make room, then run /undyne to restore missing controls.")
                    );
                    continue;
                }
            }
            ItemStack old = player.getInventory().getItem(slot);
            player.getInventory().setItem(slot, control(ability, player));
            // A displaced item is put back into the inventory.
            if (!old.isEmpty()) {
                player.getInventory().placeItemBackInInventory(old);
            }
        }
    }

    /**
     * Any held control returns SUCCESS on both sides, so the book's own use never runs. Only a
     * main-hand use on the server activates; an off-hand control does nothing.
     */
    private static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
        if (!isControl(player.getItemInHand(hand))) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()
                && hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer server) {
            int ability = abilityOf(server.getItemInHand(hand), server);
            if (ability >= 0) {
                activate(server, ability);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns 1 on success and 0 otherwise, which is also the command result.
     */
    private static int activate(ServerPlayer player, int ability) {
        int available = available(player);
        if (ability < 0
                || ability >= available
                || !player.isAlive()
                || player.isSpectator()
                || player.isPassenger()
                || player.isSleeping()) {
            return 0;
        }

        int[] cooldowns = REMAINING.computeIfAbsent(player.getUUID(), key -> new int[7]);
        // Both the tick countdown and the vanilla cooldown group must be clear; the temporary
        // stack from control() only supplies its cooldown group for the lookup.
        if (cooldowns[ability] > 0 || player.getCooldowns().isOnCooldown(control(ability, player))) {
            return 0;
        }
        // If the attack cannot start, no cooldown is spent.
        if (!UndyneAttacks.start(player, ability)) {
            return 0;
        }

        cooldowns[ability] = COOLDOWNS[ability];
        player.getCooldowns().addCooldown(id(MODELS[ability]), COOLDOWNS[ability]);
        // Animation id is 200 plus the index, so Spear Volley (1) sends 201 with a 36-tick
        // duration.
        AbilityAnimationPayload payload =
                new AbilityAnimationPayload(
                        player.getGameProfile().name(),
                        200 + ability,
                        DURATIONS[ability]
                );
        for (ServerPlayer receiver :
                PlayerLookup.all(player.level().getServer())) {
            // Sent only to players in the same level whose client accepts this payload type.
            if (receiver.level() == player.level()
                    && ServerPlayNetworking.canSend(
                            receiver,
                            AbilityAnimationPayload.TYPE
                    )) {
                ServerPlayNetworking.send(receiver, payload);
            }
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        return 1;
    }

    /**
     * Refunds an ability: clears both cooldowns for the index and shows the message on the action
     * bar (the true flag).
     */
    static void blocked(ServerPlayer player, int ability) {
        if (!UndertalePowers.isUndyne(player) || ability < 0 || ability >= available(player)) {
            return;
        }
        int[] cooldowns = REMAINING.get(player.getUUID());
        if (cooldowns != null) {
            cooldowns[ability] = 0;
        }
        player.getCooldowns().removeCooldown(id(MODELS[ability]));
        player.sendSystemMessage(
                Component.literal(LABELS[ability] + ": no clear space. Cooldown restored."),
                true
        );
    }
}
