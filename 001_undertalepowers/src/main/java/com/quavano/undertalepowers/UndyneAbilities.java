/*
 * Gives a player with the Undyne role one right-click control item for each unlocked spear
 * ability, and turns a click or a command into an attack. Each control is a knowledge book whose
 * custom data stores the ability, the owner and the role generation. sanitize deletes copies that
 * no longer match and reconcile adds missing ones; both run on join and respawn, and sanitize also
 * runs once a second. activate checks the shared REMAINING countdowns and the vanilla item
 * cooldown, then hands the cast to CombatArenas or UndyneAttacks and broadcasts an animation
 * payload. All static state is keyed by player UUID and is wiped on disconnect and on server start
 * or stop.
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
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.Level;

public final class UndyneAbilities {
    /**
     * Custom data key on a control stack. Its int value is the ability index, and the key's
     * presence alone makes isControl true.
     */
    public static final String CONTROL = "undertale_undyne_ability";
    private static final String OWNER = "undertale_owner";
    private static final String GENERATION = "undertale_generation";
    /**
     * MODELS, LABELS, DESCRIPTIONS, COOLDOWNS and DURATIONS are parallel arrays indexed by
     * ability, 0 to 6. Indices 4 and above are the Undying-form abilities, and their controls show
     * in light purple.
     */
    private static final String[] MODELS = {"undyne_spear", "undyne_volley", "undyne_ground", "undyne_guard",
            "undyne_ring", "undyne_reverse", "undyne_storm"};
    private static final String[] LABELS = {
            "Spear of Justice", "Spear Volley", "Rising Spears", "Green Guard", "Spear Circle",
            "Yellow Reversal", "Undying Storm"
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
     * Cooldowns are in server ticks. control divides by 20 for the shown seconds, so 40 becomes
     * 2.0s and 220 becomes 11.0s.
     */
    public static final int[] COOLDOWNS = {40, 120, 160, 160, 180, 160, 220};
    /**
     * In this file these values are only passed to the animation payload; they do not gate any
     * timing here.
     */
    private static final int[] DURATIONS = {18, 36, 40, 40, 42, 34, 50};
    /**
     * Per-player tick countdowns, one slot per ability. activate creates each array as int[7] on
     * first use, and the server tick lowers it. It runs alongside the vanilla item cooldown, and a
     * cast is refused while either is active.
     */
    private static final Map<UUID, int[]> REMAINING = new HashMap<>();

    private UndyneAbilities() {}
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("undertale_powers", path); }
    private static RoleState.Entry entry(ServerPlayer p) { return RoleState.get(p.level().getServer()).entry(p.getUUID()); }
    /**
     * Returns the number of unlocked abilities: 0 without the Undyne role, 4 normally and 7 in
     * Undying form. Every check compares ability < available(p), so a form change alters access
     * without rebuilding stacks.
     */
    public static int available(ServerPlayer p) { return UndertalePowers.isUndyne(p) ? UndyneForms.undying(p) ? 7 : 4 : 0; }

    public static void initialize() {
        // Returning false cancels the damage, so a hit that the player's green guard blocks never
        // lands. Non-player entities always take damage as usual.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !(entity instanceof ServerPlayer p)
                || !UndyneAttacks.guardBlocks(p, source));
        UseItemCallback.EVENT.register(UndyneAbilities::useItem);
        // Block and entity clicks share the item path, so a control aimed at a block or a mob
        // still fires instead of interacting with it.
        UseBlockCallback.EVENT.register((p, level, hand, hit) -> useItem(p, level, hand));
        UseEntityCallback.EVENT.register((p, level, hand, entity, hit) -> useItem(p, level, hand));
        // Vetoes loading of any item entity whose stack is a control, whoever owns it.
        ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) ->
                !(entity instanceof ItemEntity item && isControl(item.getItem())));
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            String[] names = {
                    "undynespear", "undynevolley", "undyneground", "undyneguard",
                    "undynecircle", "undynereverse", "undynestorm"
            };
            for (int i = 0; i < names.length; i++) {
                int ability = i;
                dispatcher.register(Commands.literal(names[i])
                        .requires(s -> s.getEntity() instanceof ServerPlayer p && ability < available(p))
                        .executes(c -> activate(c.getSource().getPlayerOrException(), ability)));
            }
        });
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> refresh(h.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            forget(h.getPlayer().getUUID());
        });
        // Respawn drops the countdowns and pending attacks first, then rebuilds the controls for
        // the new player entity.
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> { forget(p.getUUID()); refresh(p); });
        // REMAINING and the attack state are static, so they are emptied when a server starts and
        // after it stops, which keeps state from one server run out of the next in the same
        // process.
        ServerLifecycleEvents.SERVER_STARTING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            REMAINING.values().forEach(ticks -> {
                // Lowers every stored entry toward zero and never below it, including entries for
                // players not in the online list.
                for (int i = 0; i < ticks.length; i++) if (ticks[i] > 0) ticks[i]--;
            });
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // The inventory scan runs only when the tick count is a multiple of 20, once per
                // second, rather than every tick for every online player.
                if (server.getTickCount() % 20 == 0) sanitize(p);
            }
            UndyneAttacks.tick(server);
        });
    }

    /**
     * Repairs the control items without clearing pending attacks or cooldowns, unlike refresh.
     */
    static void restoreControls(ServerPlayer p) {
        sanitize(p);
        if (available(p) > 0) reconcile(p);
        p.containerMenu.broadcastChanges();
    }

    public static void refresh(ServerPlayer p) {
        // Pending attacks are cleared before rebuilding. If the player has no abilities left,
        // sanitize has already deleted every control because abilityOf rejects them all, and the
        // countdowns and vanilla cooldowns are then dropped as well.
        UndyneAttacks.clear(p.getUUID());
        sanitize(p);
        if (available(p) > 0) reconcile(p);
        else {
            REMAINING.remove(p.getUUID());
            for (String model : MODELS) p.getCooldowns().removeCooldown(id(model));
        }
        p.containerMenu.broadcastChanges();
    }
    private static void forget(UUID id) {
        REMAINING.remove(id);
        UndyneAttacks.clear(id);
    }
    private static void clear() { REMAINING.clear(); UndyneAttacks.clearAll(); }
    public static boolean isControl(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Matches any stack that carries the key, even one owned by another player or an old
        // generation; abilityOf does the real validation.
        return data != null && data.copyTag().contains(CONTROL);
    }

    private static int abilityOf(ItemStack stack, ServerPlayer p) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        RoleState.Entry role = entry(p);
        // Role 5 is required, and the owner UUID and role generation must equal the stack's tags.
        // Controls from another player or from an earlier holding of the role therefore become
        // invalid, and every failing case returns -1.
        if (data == null || role == null || role.role() != 5) return -1;
        CompoundTag tag = data.copyTag();
        if (!p.getUUID().toString().equals(tag.getStringOr(OWNER, ""))
                || !role.generation().equals(tag.getStringOr(GENERATION, ""))) return -1;
        int ability = tag.getIntOr(CONTROL, -1);
        // An index the player has not unlocked also yields -1; for example, 5 fails while not in
        // Undying form, where available is 4.
        return ability >= 0 && ability < available(p) ? ability : -1;
    }

    private static ItemStack control(int ability, ServerPlayer p) {
        // The use-cooldown group is the model id, so the vanilla cooldown that activate sets and
        // that blocked and refresh remove applies to every control of that ability.
        ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
        stack.set(DataComponents.ITEM_MODEL, id(MODELS[ability]));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(LABELS[ability])
                .withStyle(ability >= 4 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD));
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        stack.set(DataComponents.USE_COOLDOWN, new UseCooldown(COOLDOWNS[ability] / 20.0F,
                Optional.of(id(MODELS[ability]))));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(DESCRIPTIONS[ability]).withStyle(ChatFormatting.GRAY),
                Component.literal("Right-click | " + (COOLDOWNS[ability] / 20.0F) + "s cooldown"
                        + (ability >= 4 ? " | Undying form" : "")).withStyle(ChatFormatting.YELLOW))));
        CompoundTag tag = new CompoundTag();
        tag.putInt(CONTROL, ability);
        tag.putString(OWNER, p.getUUID().toString());
        // These owner and generation values are what abilityOf later compares.
        tag.putString(GENERATION, entry(p).generation());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static void sanitize(ServerPlayer p) {
        // Keeps the first valid stack found for each ability and trims it to a count of 1. Every
        // other control is cleared, whether invalid or a duplicate.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (!isControl(stack)) continue;
            int ability = abilityOf(stack, p);
            if (ability >= 0 && seen.add(ability)) stack.setCount(1);
            else p.getInventory().setItem(i, ItemStack.EMPTY);
        }
        // The cursor stack is checked after the inventory, so when both hold the same ability the
        // inventory copy stays and the carried one is deleted.
        ItemStack carried = p.containerMenu.getCarried();
        if (isControl(carried)) {
            int ability = abilityOf(carried, p);
            if (ability >= 0 && seen.add(ability)) carried.setCount(1);
            else p.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    private static void reconcile(ServerPlayer p) {
        // Records which abilities already have a valid control. The cursor stack counts too, so an
        // item that is being moved is not recreated.
        Set<Integer> present = new HashSet<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            int ability = abilityOf(p.getInventory().getItem(i), p);
            if (ability >= 0) present.add(ability);
        }
        int carried = abilityOf(p.containerMenu.getCarried(), p);
        if (carried >= 0) present.add(carried);

        for (int ability = 0; ability < available(p); ability++) {
            if (present.contains(ability)) continue;
            int slot = p.getInventory().getFreeSlot();
            // With a full inventory the ability index doubles as the slot number; for example,
            // ability 2 goes into slot 2. If that slot already holds a control it is left alone,
            // and the player is told to make room.
            if (slot < 0) {
                slot = ability;
                if (isControl(p.getInventory().getItem(slot))) {
                    p.sendSystemMessage(Component.literal("Make room, then run /undyne to restore missing controls."));
                    continue;
                }
            }
            ItemStack old = p.getInventory().getItem(slot);
            p.getInventory().setItem(slot, control(ability, p));
            // A displaced non-empty item is put back into the inventory instead of being
            // overwritten.
            if (!old.isEmpty()) p.getInventory().placeItemBackInInventory(old, Prediction.SERVER_ONLY);
        }
    }

    private static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
        // Any control, valid or not and in either hand, consumes the interaction with SUCCESS so
        // the knowledge book's own use never runs. Only a main-hand use on the server casts.
        if (!isControl(player.getItemInHand(hand))) return InteractionResult.PASS;
        if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer p) {
            int ability = abilityOf(p.getItemInHand(hand), p);
            if (ability >= 0) activate(p, ability);
        }
        return InteractionResult.SUCCESS;
    }

    private static int activate(ServerPlayer p, int ability) {
        // Returns 1 on a cast and 0 on any refusal; this value is also the command result.
        if (AbilityDisruption.blocked(p)) return 0;
        if (ability < 0 || ability >= available(p) || !p.isAlive() || p.isSpectator()
                || p.isPassenger() || p.isSleeping()) return 0;
        int[] remaining = REMAINING.computeIfAbsent(p.getUUID(), ignored -> new int[7]);
        // Both the countdown and the vanilla cooldown must be clear. control builds a throwaway
        // stack here only so the cooldown group can be looked up.
        if (remaining[ability] > 0 || p.getCooldowns().isOnCooldown(control(ability, p))) return 0;
        // If CombatArenas.cast returns 0, the cast is refused. A negative value means
        // UndyneAttacks.start must succeed, and a positive value counts as cast without starting
        // an attack here.
        int arena = CombatArenas.cast(p, 5, ability);
        if (arena == 0) return 0;
        if (arena < 0 && !UndyneAttacks.start(p, ability)) return 0;

        remaining[ability] = COOLDOWNS[ability];
        p.getCooldowns().addCooldown(id(MODELS[ability]), COOLDOWNS[ability]);
        // Undyne animation ids are 200 plus the index, so Spear Volley is 201; the same id goes to
        // AdventureTraining.
        AbilityAnimationPayload payload = new AbilityAnimationPayload(p.getGameProfile().name(), 200 + ability, DURATIONS[ability]);
        AdventureTraining.cast(p, payload.ability());
        // Only players in the caster's level whose connection accepts the payload type receive the
        // animation.
        for (ServerPlayer receiver : PlayerLookup.all(p.level().getServer()))
            if (receiver.level() == p.level() && ServerPlayNetworking.canSend(receiver, AbilityAnimationPayload.TYPE))
                ServerPlayNetworking.send(receiver, payload);
        p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        return 1;
    }
    /* Refunds the cooldown of an ability that could not be placed. */
    static void blocked(ServerPlayer p, int ability) {
        // Non-Undyne players and out-of-range indices are ignored, which also keeps the array
        // lookups below in bounds.
        if (!UndertalePowers.isUndyne(p) || ability < 0 || ability >= available(p)) return;
        int[] remaining = REMAINING.get(p.getUUID());
        if (remaining != null) remaining[ability] = 0;
        p.getCooldowns().removeCooldown(id(MODELS[ability]));
        // The true flag shows the message as an overlay rather than in chat.
        p.sendSystemMessage(Component.literal(LABELS[ability] + ": no clear space. Cooldown restored."), true);
    }

}
