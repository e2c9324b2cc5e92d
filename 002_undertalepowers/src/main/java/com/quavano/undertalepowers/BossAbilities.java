/*
 * Gives players in a boss role a set of inventory control items, knowledge books tagged with
 * owner, role, generation and ability index, that start boss attacks when used or through one
 * command per ability. Server events keep these items consistent: sanitize deletes stale or
 * duplicate controls and rewrites the text and model of valid ones, reconcile adds missing ones,
 * and refresh runs on join and respawn and wipes cooldowns when the role generation changes.
 * activate checks disruption, player state and both a per-player tick countdown and the vanilla
 * cooldown group, starts the attack, then sends an animation payload to players in the same level.
 * REMAINING and GENERATIONS are keyed by player UUID, dropped on disconnect and emptied on server
 * start and stop.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.AbilityAnimationPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.Level;

public final class BossAbilities {
    /**
     * Key in the item's custom data that holds the ability index; its mere presence is what marks
     * a stack as a control.
     */
    public static final String CONTROL = "undertale_boss_ability";
    private static final String OWNER = "undertale_owner";
    private static final String GENERATION = "undertale_generation";
    /**
     * Ticks left before each ability can fire again, per player; the array is created on first
     * activation with available(player) entries and counted down once per server tick.
     */
    private static final Map<UUID, int[]> REMAINING = new HashMap<>();
    /**
     * Role generation last seen by refresh for each player; when it differs, countdowns and
     * cooldowns are reset.
     */
    private static final Map<UUID, String> GENERATIONS = new HashMap<>();

    private BossAbilities() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("undertale_powers", path);
    }

    private static RoleState.Entry entry(ServerPlayer player) {
        return RoleState.get(player.level().getServer()).entry(player.getUUID());
    }

    public static BossKit kit(ServerPlayer player) {
        return BossKit.ofRole(RoleState.get(player.level().getServer()).role(player.getUUID()));
    }

    /**
     * Zero when the player has no kit, and zero for Mettaton unless in the EX form; otherwise
     * every ability of the kit is usable.
     */
    public static int available(ServerPlayer player) {
        return kit(player) == null || kit(player) == BossKit.METTATON && !MettatonForms.ex(player) ? 0 : kit(player).count();
    }

    public static void initialize() {
        DistinctAttacks.initialize();
        OmegaSoulAttacks.initialize();
        DeltaruneAttacks.initialize();
        UseItemCallback.EVENT.register(BossAbilities::useItem);
        // Block and entity use go through the same handler, so a control right-clicked at a block
        // or mob still fires and stops the vanilla interaction.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> useItem(player, level, hand));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> useItem(player, level, hand));
        // Dropped control items are refused when they load, so a control thrown out of the
        // inventory does not persist in the world.
        ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) ->
                !(entity instanceof ItemEntity item && isControl(item.getItem())));

        // One command per ability of every kit, named after the model with underscores removed;
        // the requirement hides each one from players whose kit differs or whose available count
        // does not reach that index.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            for (BossKit boss : BossKit.values()) {
                for (int ability = 0; ability < boss.count(); ability++) {
                    // Copy of the loop counter so the lambdas capture a fixed value.
                    int index = ability;
                    dispatcher.register(Commands.literal(boss.model(ability).replace("_", "")).requires(source -> {
                        Entity entity = source.getEntity();
                        return entity instanceof ServerPlayer player
                                && kit(player) == boss && index < available(player);
                    }).executes(command -> activate(command.getSource().getPlayerOrException(), index)));
                }
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                refresh(handler.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                forget(handler.getPlayer().getUUID()));
        // forget also clears the stored generation, so the following refresh sees a change and
        // removes every ability cooldown after a respawn.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) -> {
            forget(player.getUUID());
            refresh(player);
        });
        ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());

        // Countdowns drop first, then controls are checked, then disruption and running attacks
        // advance.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            REMAINING.values().forEach(values -> {
                for (int ability = 0; ability < values.length; ability++) {
                    if (values[ability] > 0) {
                        values[ability]--;
                    }
                }
            });
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Sanitizing runs once every 20 ticks, about once a second, not every tick.
                if (server.getTickCount() % 20 == 0) {
                    sanitize(player);
                }
            }
            AbilityDisruption.tick();
            BossAttacks.tick(server);
        });
    }

    /**
     * Same inventory repair as refresh but without touching countdowns, cooldowns or the stored
     * generation.
     */
    static void restoreControls(ServerPlayer player) {
        sanitize(player);
        if (available(player) > 0) {
            reconcile(player);
        }
        player.containerMenu.broadcastChanges();
    }

    public static void refresh(ServerPlayer player) {
        BossAttacks.clear(player.getUUID());
        RoleState.Entry role = entry(player);
        // Generation is treated as absent when the role maps to no kit, which later clears all
        // cooldown state.
        String generation = kit(player) == null ? null : role.generation();
        String previous = GENERATIONS.get(player.getUUID());
        // For example, a stored generation "a" replaced by "b" removes the countdown array and the
        // cooldown of every ability of every kit, not just the current one.
        if (generation == null || !generation.equals(previous)) {
            REMAINING.remove(player.getUUID());
            for (BossKit boss : BossKit.values()) {
                for (int ability = 0; ability < boss.count(); ability++) {
                    player.getCooldowns().removeCooldown(id(boss.model(ability)));
                }
            }
        }
        if (generation == null) {
            GENERATIONS.remove(player.getUUID());
        } else {
            GENERATIONS.put(player.getUUID(), generation);
        }

        sanitize(player);
        // With nothing available, cooldown state is wiped even when the generation did not change.
        if (available(player) > 0) {
            reconcile(player);
        } else {
            REMAINING.remove(player.getUUID());
            for (BossKit boss : BossKit.values()) {
                for (int ability = 0; ability < boss.count(); ability++) {
                    player.getCooldowns().removeCooldown(id(boss.model(ability)));
                }
            }
        }
        // Pushes the slot edits made above to the client.
        player.containerMenu.broadcastChanges();
    }

    private static void forget(UUID player) {
        AbilityDisruption.forget(player);
        GENERATIONS.remove(player);
        REMAINING.remove(player);
        BossAttacks.clear(player);
    }

    private static void clear() {
        AbilityDisruption.clear();
        GENERATIONS.clear();
        REMAINING.clear();
        BossAttacks.clearAll();
    }

    /**
     * Only checks that the key exists; ownership, role, generation and range are checked in
     * abilityOf.
     */
    public static boolean isControl(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains(CONTROL);
    }

    /**
     * Returns -1 for non-controls, for controls made for another player, role or generation, and
     * for indexes beyond what available allows, such as Mettaton abilities outside EX form.
     */
    private static int abilityOf(ItemStack stack, ServerPlayer player) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        RoleState.Entry role = entry(player);
        if (data == null || role == null || kit(player) == null) {
            return -1;
        }
        int ability = controlIndex(data.copyTag(), player.getUUID(), role.generation(), role.role());
        return ability < available(player) ? ability : -1;
    }

    /**
     * Requires generation to be non-null, since equals is called on it; owner, generation and role
     * must all match the tag exactly.
     */
    static int controlIndex(
            CompoundTag tag,
            UUID player,
            String generation,
            int role) {
        BossKit boss = BossKit.ofRole(role);
        if (boss == null
                || !player.toString().equals(tag.getStringOr(OWNER, ""))
                || !generation.equals(tag.getStringOr(GENERATION, ""))
                || tag.getIntOr("undertale_boss_role", -1) != role) {
            return -1;
        }
        int ability = tag.getIntOr(CONTROL, -1);
        // An index outside 0 to count minus 1 is rejected even when every other field matches.
        return ability >= 0 && ability < boss.count() ? ability : -1;
    }

    /**
     * Builds the normal control, then for Omega Flowey ability 4 replaces model, name and lore
     * with those of the player's current soul.
     */
    private static ItemStack control(int ability, ServerPlayer player) {
        ItemStack base = makeControl(kit(player), ability, player.getUUID(), entry(player).generation());
        if (kit(player) != BossKit.OMEGA_FLOWEY || ability != 4) {
            return base;
        }
        SoulPower soul = OmegaSouls.soul(player);
        base.set(DataComponents.ITEM_MODEL, id(soul.model()));
        base.set(DataComponents.CUSTOM_NAME, Component.literal(soul.label + " / "
                        + OmegaSoulAttacks.title(soul))
                .withStyle(ChatFormatting.GOLD));
        List<Component> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : OmegaSoulAttacks.description(soul).split(" ")) {
            // Greedy wrap at 54 characters: with a line of 50 characters and the word "soul", 50 +
            // 4 + 1 = 55 exceeds 54, so the line is flushed and "soul" starts the next one.
            if (line.length() + word.length() + 1 > 54) {
                lines.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY));
                line.setLength(0);
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            lines.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.literal("Right-click | 4.5s cooldown | Six-soul roulette")
                .withStyle(ChatFormatting.YELLOW));
        base.set(DataComponents.LORE, new ItemLore(lines));
        return base;
    }

    static ItemStack makeControl(
            BossKit boss,
            int ability,
            UUID player,
            String generation) {
        // The knowledge book is only the carrier; its look comes from the model, name and lore set
        // below.
        ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
        stack.set(DataComponents.ITEM_MODEL, id(boss.model(ability)));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(boss.label(ability))
                .withStyle(ability == 1 ? ChatFormatting.AQUA : ChatFormatting.GOLD));
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        // Cooldown is stored in ticks and converted to seconds, e.g. 90 ticks gives 4.5 seconds;
        // the group id equals id(model), which is what activate and blocked use to add and remove
        // the cooldown.
        stack.set(DataComponents.USE_COOLDOWN, new UseCooldown(
                boss.cooldown(ability) / 20.0f,
                Optional.of(id(boss.model(ability)))));

        List<Component> lore = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : boss.description(ability).split(" ")) {
            if (line.length() + word.length() + 1 > 54) {
                lore.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY));
                line.setLength(0);
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            lore.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY));
        }
        // Prints the float value, so 100 ticks reads as "5.0s cooldown".
        lore.add(Component.literal("Right-click | " + boss.cooldown(ability) / 20.0f + "s cooldown")
                .withStyle(ChatFormatting.YELLOW));
        stack.set(DataComponents.LORE, new ItemLore(lore));

        // These four fields are exactly what controlIndex reads back to validate the stack.
        CompoundTag tag = new CompoundTag();
        tag.putInt(CONTROL, ability);
        tag.putInt("undertale_boss_role", boss.role);
        tag.putString(OWNER, player.toString());
        tag.putString(GENERATION, generation);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Slots are scanned in order and the carried stack last, so the first valid copy of each
     * ability is kept and any later duplicate, including one on the cursor, is deleted along with
     * invalid controls.
     */
    private static void sanitize(ServerPlayer player) {
        Set<Integer> seen = new HashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!isControl(stack)) {
                continue;
            }
            int ability = abilityOf(stack, player);
            if (ability < 0 || !seen.add(ability)) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            } else {
                upgrade(stack, player, ability);
            }
        }
        ItemStack carried = player.containerMenu.getCarried();
        if (isControl(carried)) {
            int ability = abilityOf(carried, player);
            if (ability < 0 || !seen.add(ability)) {
                player.containerMenu.setCarried(ItemStack.EMPTY);
            } else {
                upgrade(carried, player, ability);
            }
        }
    }

    /**
     * Edits the stack in place so it stays in its slot; the custom data tag is left as is, only
     * count, name, lore and model are refreshed.
     */
    private static void upgrade(ItemStack stack, ServerPlayer player, int ability) {
        stack.setCount(1);
        ItemStack desired = control(ability, player);
        stack.set(DataComponents.CUSTOM_NAME, desired.get(DataComponents.CUSTOM_NAME));
        stack.set(DataComponents.LORE, desired.get(DataComponents.LORE));
        stack.set(DataComponents.ITEM_MODEL,
                kit(player) == BossKit.OMEGA_FLOWEY && ability == 4
                ? id(OmegaSouls.soul(player).model())
                : desired.get(DataComponents.ITEM_MODEL));
    }

    /**
     * Gathers the valid abilities already held, then places each missing one into the first free
     * slot.
     */
    private static void reconcile(ServerPlayer player) {
        Set<Integer> present = new HashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            int ability = abilityOf(player.getInventory().getItem(slot), player);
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
            int slot = player.getInventory().getFreeSlot();
            if (slot < 0) {
                // Inventory full: take over the slot matching the ability index unless it holds a control.
                slot = ability;
                // Displacing one control with another would loop, so the player is told to free
                // space and use the kit command instead.
                if (isControl(player.getInventory().getItem(slot))) {
                    player.sendSystemMessage(Component.literal("Make room, then run /"
                            + kit(player).key() + " to restore missing controls."));
                    continue;
                }
            }
            // Any displaced item is handed to placeItemBackInInventory after the control is
            // placed.
            ItemStack existing = player.getInventory().getItem(slot);
            player.getInventory().setItem(slot, control(ability, player));
            if (!existing.isEmpty()) {
                player.getInventory().placeItemBackInInventory(existing);
            }
        }
    }

    /**
     * Any control returns SUCCESS on both sides and in either hand so the book's own use never
     * runs; only a main-hand use on the server actually fires the ability.
     */
    private static InteractionResult useItem(
            Player player,
            Level level,
            InteractionHand hand) {
        if (!isControl(player.getItemInHand(hand))) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer serverPlayer) {
            int ability = abilityOf(serverPlayer.getItemInHand(hand), serverPlayer);
            if (ability >= 0) {
                activate(serverPlayer, ability);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns 1 on success and 0 otherwise, which doubles as the command result.
     */
    private static int activate(ServerPlayer player, int ability) {
        if (AbilityDisruption.blocked(player)) {
            return 0;
        }
        if (ability < 0 || ability >= available(player) || !player.isAlive()
                || player.isSpectator() || player.isPassenger() || player.isSleeping()) {
            return 0;
        }

        // Array length is fixed at creation from available; refresh removes it when the generation
        // changes.
        int[] values = REMAINING.computeIfAbsent(player.getUUID(), key -> new int[available(player)]);
        // Both the internal countdown and the vanilla cooldown group must be clear.
        if (values[ability] > 0 || player.getCooldowns().isOnCooldown(control(ability, player))) {
            return 0;
        }

        BossKit boss = kit(player);
        if (AsrielForms.transitioning(player) || MettatonForms.transitioning(player)) {
            return 0;
        }
        // If the attack cannot start, no countdown or cooldown is set, so the player can retry at
        // once.
        if (!BossAttacks.start(player, ability)) {
            return 0;
        }
        // Countdown and vanilla cooldown are set to the same tick count so the server check and
        // the client overlay agree.
        values[ability] = boss.cooldown(ability);
        player.getCooldowns().addCooldown(id(boss.model(ability)), boss.cooldown(ability));

        AbilityAnimationPayload payload = new AbilityAnimationPayload(
                player.getGameProfile().name(), boss.animation(ability), boss.duration(ability));
        AdventureTraining.cast(player, payload.ability());
        // Only players in the caster's level whose client accepts the payload type receive the
        // animation.
        for (ServerPlayer other : PlayerLookup.all(player.level().getServer())) {
            if (other.level() == player.level()
                    && ServerPlayNetworking.canSend(other, AbilityAnimationPayload.TYPE)) {
                ServerPlayNetworking.send(other, payload);
            }
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        return 1;
    }

    /**
     * Undoes the cooldown of an ability whose attack found no room, clearing both the countdown
     * and the cooldown group, and reports it in the action bar.
     */
    static void blocked(ServerPlayer player, int ability) {
        BossKit boss = kit(player);
        if (boss == null || ability < 0 || ability >= boss.count()) {
            return;
        }
        int[] values = REMAINING.get(player.getUUID());
        if (values != null) {
            values[ability] = 0;
        }
        player.getCooldowns().removeCooldown(id(boss.model(ability)));
        player.sendSystemMessage(Component.literal(boss.label(ability)
                + ": no clear space. Cooldown restored."), true);
    }
}
