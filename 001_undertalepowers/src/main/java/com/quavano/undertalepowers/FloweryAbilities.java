/*
 * Gives Flowery-role players one inventory control item per unlocked ability and casts that
 * ability when the item is right-clicked or its slash command is run. Each control is a knowledge
 * book whose custom data holds the ability index, the owner's UUID and the role generation, so
 * controls left over from another player or an older generation fail validation. initialize wires
 * the use callbacks, commands, join, respawn and disconnect handlers, and a server tick that
 * counts down the per-player cooldown arrays in REMAINING, re-runs sanitize each time the server
 * tick count is a multiple of 20, and ticks FloweryAttacks. sanitize removes bad or duplicate
 * controls and reconcile adds missing ones. activate then gates a cast through role state, both
 * cooldown layers and CombatArenas before broadcasting an animation payload.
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

public final class FloweryAbilities {
	/**
	 * Key whose presence marks a stack as a control; its int value is the ability index 0–7.
	 */
	public static final String CONTROL = "undertale_flowery_ability";
	private static final String OWNER = "undertale_owner";
	private static final String GENERATION = "undertale_generation";
	/**
	 * MODELS, LABELS, DESCRIPTIONS, COOLDOWNS and DURATIONS are parallel arrays of 8 entries
	 * indexed by ability. A MODELS entry is also the item model and the vanilla cooldown group id.
	 */
	private static final String[] MODELS = {
		"flowery_jarona", "flowery_sanfrandisco", "flowery_prism", "flowery_glue",
		"flowery_aqua", "flowery_orange", "flowery_butterflies", "flowery_jarona999"
	};
	private static final String[] LABELS = {
		"My Jarona!", "Here I Come, San Frandisco!", "Prism Blow", "Glue",
		"Aqua's Knives", "Ja-Orange!", "Butterfly Burst", "Jarona-999"
	};
	private static final String[] DESCRIPTIONS = {
		"Seven windups and fast blue lunges. Aim during each windup.",
		"A long golden rush. Stops at walls, hazards and ledges.",
		"Blow three waves of rainbow petals in a wide cone.",
		"Throw a glue flower: a sticky field slows nearby enemies.",
		"Aqua sends three advancing waves of spinning knives.",
		"Orange charges, then launches a fan of boxing gloves.",
		"Blue's flower bursts into Yellow's butterfly projectiles.",
		"Within 2 blocks: 24 hits of 999. Each target has a 50% chance of permanent immunity to Jarona-999."
	};
	/**
	 * Cooldowns in ticks; the lore divides by 20, so 140 shows as "7.0s" and 600 as "30.0s".
	 */
	public static final int[] COOLDOWNS = {140, 140, 180, 140, 160, 160, 180, 600};
	private static final int[] DURATIONS = {112, 18, 30, 16, 32, 30, 30, 72};
	/**
	 * Server-side cooldown countdown per player, created on first activate and decremented each
	 * tick down to zero. It is dropped on disconnect, respawn, server start and stop, and when
	 * refresh finds no abilities.
	 */
	private static final Map<UUID, int[]> REMAINING = new HashMap<>();

	private FloweryAbilities() {}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("undertale_powers", path);
	}

	private static RoleState.Entry entry(ServerPlayer player) {
		return RoleState.get(player.level().getServer()).entry(player.getUUID());
	}

	/**
	 * Returns 0 for non-Flowery players, 8 in omega form and otherwise 5, matching the base set
	 * 0–3 plus 7 that unlocked allows.
	 */
	public static int available(ServerPlayer player) {
		return UndertalePowers.isFlowery(player) ? FloweryForms.omega(player) ? 8 : 5 : 0;
	}

	/**
	 * Abilities 0–3 and 7 are base; 4–6 need omega form. Any index outside 0–7 is rejected here,
	 * which guards every array lookup done with it.
	 */
	public static boolean unlocked(ServerPlayer player, int ability) {
		return UndertalePowers.isFlowery(player) && ability >= 0 && ability < 8
			&& (ability < 4 || ability == 7 || FloweryForms.omega(player));
	}

	public static void initialize() {
		UseItemCallback.EVENT.register(FloweryAbilities::useItem);
		// Block and entity clicks are routed into the same handler so a control still casts when
		// aimed at a block or mob; the hit details are ignored.
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> useItem(player, level, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> useItem(player, level, hand));
		// Refuses to load dropped control item entities into the world.
		ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) ->
			!(entity instanceof ItemEntity item && isControl(item.getItem())));

		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
			// Command names must stay in ability-index order, because the loop index becomes the
			// ability.
			String[] names = {"jarona", "sanfrandisco", "prismblow", "glue", "aquaknives", "jaorange", "butterflyburst", "jarona999"};
			for (int i = 0; i < names.length; i++) {
				int ability = i;
				dispatcher.register(Commands.literal(names[i])
					.requires(source -> source.getEntity() instanceof ServerPlayer player && unlocked(player, ability))
					.executes(context -> activate(context.getSource().getPlayerOrException(), ability)));
			}
		});

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> refresh(handler.getPlayer()));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forget(handler.getPlayer().getUUID()));
		ServerPlayerEvents.AFTER_RESPAWN.register((old, player, alive) -> {
			// Respawn clears cooldowns and running attacks before controls are rebuilt.
			forget(player.getUUID());
			refresh(player);
		});
		// The map is static, so it is cleared at start and stop to keep state from carrying over
		// into the next server run in the same JVM.
		ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			REMAINING.values().forEach(ticks -> {
				for (int i = 0; i < ticks.length; i++) {
					if (ticks[i] > 0) {
						ticks[i]--;
					}
				}
			});
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				// The tick count is the same for every player in the loop, so all players are
				// sanitized on the same tick, once every 20 ticks.
				if (server.getTickCount() % 20 == 0) {
					sanitize(player);
				}
			}

			FloweryAttacks.tick(server);
		});
	}

	/**
	 * Unlike refresh, keeps running attacks and cooldowns and only repairs the controls.
	 */
	static void restoreControls(ServerPlayer player) {
		sanitize(player);
		if (available(player) > 0) {
			reconcile(player);
		}

		player.containerMenu.broadcastChanges();
	}

	/**
	 * Cancels running attacks, removes bad controls, then either fills in missing controls or,
	 * when the player has no abilities, drops the cooldown state and all eight vanilla cooldown
	 * groups.
	 */
	public static void refresh(ServerPlayer player) {
		FloweryAttacks.clear(player.getUUID());
		sanitize(player);
		if (available(player) > 0) {
			reconcile(player);
		} else {
			REMAINING.remove(player.getUUID());
			for (String model : MODELS) {
				player.getCooldowns().removeCooldown(id(model));
			}
		}

		player.containerMenu.broadcastChanges();
	}

	private static void forget(UUID id) {
		REMAINING.remove(id);
		FloweryAttacks.clear(id);
	}

	private static void clear() {
		REMAINING.clear();
		FloweryAttacks.clearAll();
	}

	/**
	 * Checks only that the key is present; ownership and generation are checked in abilityOf.
	 */
	public static boolean isControl(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return data != null && data.copyTag().contains(CONTROL);
	}

	/**
	 * Returns -1 unless the player's role is 3, the stored owner and generation strings both
	 * match, and the stored index is unlocked. A control for ability 5 therefore turns invalid
	 * once the player leaves omega form.
	 */
	private static int abilityOf(ItemStack stack, ServerPlayer player) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		RoleState.Entry role = entry(player);
		if (data == null || role == null || role.role() != 3) {
			return -1;
		}

		CompoundTag tag = data.copyTag();
		if (!player.getUUID().toString().equals(tag.getStringOr(OWNER, ""))
			|| !role.generation().equals(tag.getStringOr(GENERATION, ""))) {
			return -1;
		}

		int ability = tag.getIntOr(CONTROL, -1);
		return unlocked(player, ability) ? ability : -1;
	}

	/**
	 * The name is gold for base abilities and light purple for rainbow-form ones. The use cooldown
	 * is set in seconds under the model id group, so it shares its timer with the addCooldown call
	 * in activate. The generation is read from the player's role entry.
	 */
	private static ItemStack control(int ability, ServerPlayer player) {
		ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
		stack.set(DataComponents.ITEM_MODEL, id(MODELS[ability]));
		stack.set(DataComponents.CUSTOM_NAME, Component.literal(LABELS[ability])
			.withStyle(ability < 4 || ability == 7 ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
		stack.set(DataComponents.MAX_STACK_SIZE, 1);
		stack.set(DataComponents.USE_COOLDOWN, new UseCooldown(COOLDOWNS[ability] / 20.0F,
			Optional.of(id(MODELS[ability]))));
		stack.set(DataComponents.LORE, new ItemLore(List.of(
			Component.literal(DESCRIPTIONS[ability]).withStyle(ChatFormatting.GRAY),
			Component.literal("Right-click | " + COOLDOWNS[ability] / 20.0F + "s cooldown"
				+ (ability >= 4 && ability != 7 ? " | Rainbow form" : ""))
				.withStyle(ChatFormatting.YELLOW)
		)));
		CompoundTag tag = new CompoundTag();
		tag.putInt(CONTROL, ability);
		tag.putString(OWNER, player.getUUID().toString());
		tag.putString(GENERATION, entry(player).generation());
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	/**
	 * Walks the slots in order and keeps the first valid control for each ability. Invalid or
	 * duplicate controls are emptied and kept ones are clamped to count 1. The cursor stack is
	 * checked last against the same set, so a carried duplicate is the one removed.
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
	 * Collects valid abilities from the inventory and cursor, then places a fresh control for each
	 * unlocked ability that is missing.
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

		for (int ability = 0; ability < 8; ability++) {
			if (!unlocked(player, ability) || present.contains(ability)) {
				continue;
			}

			int slot = player.getInventory().getFreeSlot();
			if (slot < 0) {
				// Inventory full: fall back to the slot matching the ability index.
				slot = ability;
				if (isControl(player.getInventory().getItem(slot))) {
					player.sendSystemMessage(Component.literal("Make room, then run /flowery to restore missing controls."));
					continue;
				}
			}

			ItemStack old = player.getInventory().getItem(slot);
			player.getInventory().setItem(slot, control(ability, player));
			if (!old.isEmpty()) {
				player.getInventory().placeItemBackInInventory(old, Prediction.SERVER_ONLY);
			}
		}
	}

	/**
	 * Any control returns SUCCESS on both sides, so the knowledge book's own use never runs. Only
	 * a main-hand use on the server casts, so an off-hand control does nothing.
	 */
	private static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
		if (!isControl(player.getItemInHand(hand))) {
			return InteractionResult.PASS;
		}

		if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND
			&& player instanceof ServerPlayer actor) {
			int ability = abilityOf(actor.getItemInHand(hand), actor);
			if (ability >= 0) {
				activate(actor, ability);
			}
		}

		return InteractionResult.SUCCESS;
	}

	/**
	 * Returns 1 on a cast and 0 otherwise; commands use this as their result.
	 */
	private static int activate(ServerPlayer player, int ability) {
		if (AbilityDisruption.blocked(player)) {
			return 0;
		}

		if (!unlocked(player, ability) || !player.isAlive() || player.isSpectator()
			|| player.isPassenger() || player.isSleeping()) {
			return 0;
		}

		int[] cooldowns = REMAINING.computeIfAbsent(player.getUUID(), key -> new int[8]);
		// Two cooldown layers are checked: the server countdown and the vanilla item cooldown. The
		// temporary control stack is built only so its cooldown group can be looked up.
		if (cooldowns[ability] > 0 || player.getCooldowns().isOnCooldown(control(ability, player))) {
			return 0;
		}

		// A result of 0 rejects the cast. A negative result starts the attack through
		// FloweryAttacks. A positive result skips FloweryAttacks.start but still applies cooldowns
		// and the animation.
		int arena = CombatArenas.cast(player, 3, ability);
		if (arena == 0 || (arena < 0 && !FloweryAttacks.start(player, ability))) {
			return 0;
		}

		cooldowns[ability] = COOLDOWNS[ability];
		player.getCooldowns().addCooldown(id(MODELS[ability]), COOLDOWNS[ability]);
		// The animation id is offset by 100, so Glue (3) is sent as 103, with DURATIONS[3] = 16 as
		// its length.
		AbilityAnimationPayload payload = new AbilityAnimationPayload(
			player.getGameProfile().name(), 100 + ability, DURATIONS[ability]);
		AdventureTraining.cast(player, payload.ability());
		// Sends only to players in the caster's level whose client accepts the payload type.
		for (ServerPlayer receiver : PlayerLookup.all(player.level().getServer())) {
			if (receiver.level() != player.level()
				|| !ServerPlayNetworking.canSend(receiver, AbilityAnimationPayload.TYPE)) {
				continue;
			}

			ServerPlayNetworking.send(receiver, payload);
		}

		player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
		return 1;
	}
}
