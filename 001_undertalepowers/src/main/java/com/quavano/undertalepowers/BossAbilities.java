/*
 * Gives each player with a boss role a set of knowledge-book control items, one per ability. Each
 * item is tagged with the owner's UUID, the role and the role generation. A right-click or a
 * per-ability command leads to activate, which checks blocks and cooldowns, starts the attack and
 * sends an animation packet to players in the same level. REMAINING holds per-player tick
 * countdowns that the server tick lowers. GENERATIONS keeps the last generation seen, so a new
 * generation wipes cooldowns. Every 20 ticks sanitize deletes controls that no longer match.
 * refresh runs on join and respawn to reset state, then sanitizes before reconcile hands out
 * missing controls.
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

public final class BossAbilities {
	/**
	 * Custom-data key holding the ability index. Its presence alone makes a stack a control.
	 */
	public static final String CONTROL = "undertale_boss_ability";
	private static final String OWNER = "undertale_owner";
	private static final String GENERATION = "undertale_generation";
	/**
	 * Remaining ticks per ability, indexed by ability number and created on a player's first
	 * activation.
	 */
	private static final Map<UUID, int[]> REMAINING = new HashMap<>();
	/**
	 * Generation last seen by refresh. A mismatch drops all of that player's cooldowns.
	 */
	private static final Map<UUID, String> GENERATIONS = new HashMap<>();

	private BossAbilities() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("undertale_powers", path);
	}

	private static RoleState.Entry entry(ServerPlayer p) {
		return RoleState.get(p.level().getServer()).entry(p.getUUID());
	}

	public static BossKit kit(ServerPlayer p) {
		return BossKit.ofRole(RoleState.get(p.level().getServer()).role(p.getUUID()));
	}

	public static int available(ServerPlayer p) {
		// A Mettaton player has no abilities until MettatonForms.ex is true. Players without a kit
		// get 0.
		return kit(p) != null && (kit(p) != BossKit.METTATON || MettatonForms.ex(p)) ? kit(p).count() : 0;
	}

	public static void initialize() {
		CompanionAttacks.initialize();
		FanAttacks.initialize();
		DistinctAttacks.initialize();
		OmegaSoulAttacks.initialize();
		DeltaruneAttacks.initialize();
		UseItemCallback.EVENT.register(BossAbilities::useItem);
		// Block and entity clicks go to the same handler, so a control fires, and is swallowed,
		// whatever the player is aiming at.
		UseBlockCallback.EVENT.register((p, level, hand, hit) -> useItem(p, level, hand));
		UseEntityCallback.EVENT.register((p, level, hand, entity, hit) -> useItem(p, level, hand));
		// Dropped control items are never loaded back into the world.
		ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) -> !(entity instanceof ItemEntity item && isControl(item.getItem())));
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
			for (BossKit boss : BossKit.values()) {
				// Registers one command per ability, named after its model with underscores
				// removed, so a model "a_b" becomes "/ab". requires hides it unless the sender's
				// kit matches and the index is below available(p).
				for (int i = 0; i < boss.count(); i++) {
					int ability = i;
					dispatcher.register(Commands.literal(boss.model(i).replace("_", ""))
						.requires(source -> source.getEntity() instanceof ServerPlayer p && kit(p) == boss && ability < available(p))
						.executes(c -> activate(c.getSource().getPlayerOrException(), ability)));
				}
			}
		});
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> refresh(handler.getPlayer()));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forget(handler.getPlayer().getUUID()));
		ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> { forget(p.getUUID()); refresh(p); });
		ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Counters stop at 0 instead of going negative.
			REMAINING.values().forEach(ticks -> { for (int i = 0; i < ticks.length; i++) if (ticks[i] > 0) ticks[i]--; });
			for (ServerPlayer p : server.getPlayerList().getPlayers()) {
				// Each online player is sanitized once every 20 server ticks.
				if (server.getTickCount() % 20 == 0) sanitize(p);
			}
			AbilityDisruption.tick();
			BossAttacks.tick(server);
		});
	}

	/**
	 * Unlike refresh, this keeps pending attacks and cooldowns and only repairs the inventory.
	 */
	static void restoreControls(ServerPlayer p) {
		sanitize(p);
		if (available(p) > 0) reconcile(p);
		p.containerMenu.broadcastChanges();
	}

	public static void refresh(ServerPlayer p) {
		BossAttacks.clear(p.getUUID());
		RoleState.Entry role = entry(p);
		// A player without a kit has a null generation, which always counts as a change below.
		String generation = kit(p) == null ? null : role.generation();
		String old = GENERATIONS.get(p.getUUID());
		// The old kit is not known here, so vanilla cooldowns are removed for every kit's ability
		// models.
		if (generation == null || !generation.equals(old)) {
			REMAINING.remove(p.getUUID());
			for (BossKit boss : BossKit.values()) for (int i = 0; i < boss.count(); i++) p.getCooldowns().removeCooldown(id(boss.model(i)));
		}
		if (generation == null) GENERATIONS.remove(p.getUUID());
		else GENERATIONS.put(p.getUUID(), generation);
		// sanitize runs first so stale or duplicate items are gone before reconcile counts which
		// controls are present.
		sanitize(p);
		if (available(p) > 0) reconcile(p);
		else {
			REMAINING.remove(p.getUUID());
			for (BossKit boss : BossKit.values()) for (int i = 0; i < boss.count(); i++) p.getCooldowns().removeCooldown(id(boss.model(i)));
		}
		// Sends the changed inventory to the client.
		p.containerMenu.broadcastChanges();
	}

	private static void forget(UUID id) {
		AbilityDisruption.forget(id);
		GENERATIONS.remove(id);
		REMAINING.remove(id);
		BossAttacks.clear(id);
	}

	private static void clear() { AbilityDisruption.clear(); GENERATIONS.clear(); REMAINING.clear(); BossAttacks.clearAll(); }

	public static boolean isControl(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// Only checks that the key exists. Ownership and generation are checked in controlIndex.
		return data != null && data.copyTag().contains(CONTROL);
	}

	private static int abilityOf(ItemStack stack, ServerPlayer p) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		RoleState.Entry role = entry(p);
		if (data == null || role == null || kit(p) == null) return -1;
		int index = controlIndex(data.copyTag(), p.getUUID(), role.generation(), role.role());
		// Indexes the kit defines but the player cannot use yet count as invalid, so sanitize
		// deletes those items.
		return index < available(p) ? index : -1;
	}

	/**
	 * Returns -1 unless the tag's owner, generation and role all match. Missing keys read as "" or
	 * -1, so they never match. An index outside the kit's ability count also gives -1.
	 */
	static int controlIndex(CompoundTag tag, UUID owner, String generation, int role) {
		if (BossKit.ofRole(role) == null
			|| !owner.toString().equals(tag.getStringOr(OWNER, ""))
			|| !generation.equals(tag.getStringOr(GENERATION, ""))
			|| tag.getIntOr("undertale_boss_role", -1) != role) return -1;
		int ability = tag.getIntOr(CONTROL, -1);
		return ability < 0 || ability >= BossKit.ofRole(role).count() ? -1 : ability;
	}

	private static ItemStack control(int ability, ServerPlayer p) {
		ItemStack stack = makeControl(kit(p), ability, p.getUUID(), entry(p).generation());
		// For Omega Flowey, ability 4 takes its model, name and lore from the current soul, not
		// from the kit.
		if (kit(p) == BossKit.OMEGA_FLOWEY && ability == 4) {
			SoulPower soul = OmegaSouls.soul(p);
			stack.set(DataComponents.ITEM_MODEL, id(soul.model()));
			stack.set(DataComponents.CUSTOM_NAME, Component.literal(soul.label + " / " + OmegaSoulAttacks.title(soul)).withStyle(ChatFormatting.GOLD));
			var lines = new ArrayList<Component>();
			StringBuilder line = new StringBuilder();
			for (String word : OmegaSoulAttacks.description(soul).split(" ")) {
				// Wraps the description at 54 characters. A 50-character line plus a 4-character
				// word needs 55, so the line is flushed first. A single word longer than 54 still
				// sits on its own line.
				if (line.length() + word.length() + 1 > 54) { lines.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY)); line.setLength(0); }
				if (!line.isEmpty()) line.append(' ');
				line.append(word);
			}
			if (!line.isEmpty()) lines.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY));
			lines.add(Component.literal("Right-click | 4.5s cooldown | Six-soul roulette").withStyle(ChatFormatting.YELLOW));
			stack.set(DataComponents.LORE, new ItemLore(lines));
		}
		return stack;
	}

	static ItemStack makeControl(BossKit boss, int ability, UUID owner, String generation) {
		// The use-cooldown group is the model id, the same id activate and blocked pass to the
		// vanilla cooldown tracker. A 90-tick cooldown shows as 4.5s.
		ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
		stack.set(DataComponents.ITEM_MODEL, id(boss.model(ability)));
		// Ability 1 is named in aqua and all others in gold.
		stack.set(DataComponents.CUSTOM_NAME, Component.literal(boss.label(ability)).withStyle(ability == 1 ? ChatFormatting.AQUA : ChatFormatting.GOLD));
		stack.set(DataComponents.MAX_STACK_SIZE, 1);
		stack.set(DataComponents.USE_COOLDOWN, new UseCooldown(boss.cooldown(ability) / 20f, Optional.of(id(boss.model(ability)))));
		List<Component> lore = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : boss.description(ability).split(" ")) {
			if (line.length() + word.length() + 1 > 54) { lore.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY)); line.setLength(0); }
			if (!line.isEmpty()) line.append(' ');
			line.append(word);
		}
		if (!line.isEmpty()) lore.add(Component.literal(line.toString()).withStyle(ChatFormatting.GRAY));
		lore.add(Component.literal("Right-click | " + boss.cooldown(ability) / 20f + "s cooldown").withStyle(ChatFormatting.YELLOW));
		stack.set(DataComponents.LORE, new ItemLore(lore));
		// These four fields are exactly what controlIndex compares later.
		CompoundTag tag = new CompoundTag();
		tag.putInt(CONTROL, ability);
		tag.putInt("undertale_boss_role", boss.role);
		tag.putString(OWNER, owner.toString());
		tag.putString(GENERATION, generation);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	// Removes foreign, stale and duplicate controls and refreshes the rest.
	private static void sanitize(ServerPlayer p) {
		// The first valid copy of each ability is kept and later copies are emptied. The cursor
		// stack is checked after the inventory, so an inventory copy wins.
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			ItemStack stack = p.getInventory().getItem(i);
			if (isControl(stack)) {
				int ability = abilityOf(stack, p);
				if (ability < 0 || !seen.add(ability)) p.getInventory().setItem(i, ItemStack.EMPTY);
				else upgrade(stack, p, ability);
			}
		}
		ItemStack carried = p.containerMenu.getCarried();
		if (isControl(carried)) {
			int ability = abilityOf(carried, p);
			if (ability < 0 || !seen.add(ability)) p.containerMenu.setCarried(ItemStack.EMPTY);
			else upgrade(carried, p, ability);
		}
	}

	private static void upgrade(ItemStack stack, ServerPlayer p, int ability) {
		// Only count, name, lore and model are rewritten. Custom data stays as it is, so the item
		// stays bound to its owner and generation.
		stack.setCount(1);
		ItemStack updated = control(ability, p);
		stack.set(DataComponents.CUSTOM_NAME, updated.get(DataComponents.CUSTOM_NAME));
		stack.set(DataComponents.LORE, updated.get(DataComponents.LORE));
		stack.set(DataComponents.ITEM_MODEL, kit(p) == BossKit.OMEGA_FLOWEY && ability == 4 ? id(OmegaSouls.soul(p).model()) : updated.get(DataComponents.ITEM_MODEL));
	}

	// Hands out any missing controls, displacing an ordinary item when the inventory is full.
	private static void reconcile(ServerPlayer p) {
		Set<Integer> present = new HashSet<>();
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			int ability = abilityOf(p.getInventory().getItem(i), p);
			if (ability >= 0) present.add(ability);
		}
		// The cursor stack counts as present so reconcile does not hand out a duplicate while the
		// player holds one.
		int carried = abilityOf(p.containerMenu.getCarried(), p);
		if (carried >= 0) present.add(carried);
		for (int ability = 0; ability < available(p); ability++) {
			if (!present.contains(ability)) {
				int slot = p.getInventory().getFreeSlot();
				if (slot < 0) {
					// With no free slot, the slot whose number equals the ability index is taken.
					// If it already holds a control, nothing is replaced and the player is told to
					// make room.
					slot = ability;
					if (isControl(p.getInventory().getItem(slot))) {
						p.sendSystemMessage(Component.literal("Make room, then run /" + kit(p).key() + " to restore missing controls."));
						continue;
					}
				}
				ItemStack old = p.getInventory().getItem(slot);
				p.getInventory().setItem(slot, control(ability, p));
				// The displaced ordinary item is put back into the inventory instead of being
				// deleted.
				if (!old.isEmpty()) p.getInventory().placeItemBackInInventory(old, Prediction.SERVER_ONLY);
			}
		}
	}

	private static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
		// Non-control stacks pass through. Control stacks return SUCCESS on both sides and both
		// hands, so no other use handling follows.
		if (!isControl(player.getItemInHand(hand))) return InteractionResult.PASS;
		// Only a main-hand click on the server fires an ability. Off-hand clicks are consumed
		// without effect.
		if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer p) {
			int ability = abilityOf(p.getItemInHand(hand), p);
			if (ability >= 0) activate(p, ability);
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Returns 1 on a successful cast and 0 otherwise, which is also the command's result.
	 */
	private static int activate(ServerPlayer p, int ability) {
		if (AbilityDisruption.blocked(p)) return 0;
		if (ability < 0 || ability >= available(p) || !p.isAlive() || p.isSpectator() || p.isPassenger() || p.isSleeping()) return 0;
		// The array is sized from available(p) when first made, and the index was checked against
		// available(p) just above.
		int[] cooldowns = REMAINING.computeIfAbsent(p.getUUID(), key -> new int[available(p)]);
		// Both the local counter and the vanilla cooldown for the item's group must be clear.
		if (cooldowns[ability] > 0 || p.getCooldowns().isOnCooldown(control(ability, p))) return 0;
		BossKit boss = kit(p);
		if (AsrielForms.transitioning(p) || MettatonForms.transitioning(p) || FanForms.transitioning(p)) return 0;
		// Sneaking with ability 3 on a fan kit that has later phases switches route instead of
		// attacking, except for role 47. That path sets no cooldown.
		if (ability == 3 && p.isShiftKeyDown() && FanKit.of(boss.role) != null && FanKit.of(boss.role).maxPhase() > 0 && boss.role != 47) return FanForms.switchRoute(p) ? 1 : 0;
		int arena = CombatArenas.cast(p, boss.role, ability);
		// 0 from CombatArenas.cast fails. A negative value falls back to BossAttacks.start, which
		// must also succeed. A positive value goes on to the cooldowns.
		if (arena == 0 || (arena < 0 && !BossAttacks.start(p, ability))) return 0;
		cooldowns[ability] = boss.cooldown(ability);
		p.getCooldowns().addCooldown(id(boss.model(ability)), boss.cooldown(ability));
		AbilityAnimationPayload payload = new AbilityAnimationPayload(p.getGameProfile().name(), boss.animation(ability), boss.duration(ability));
		AdventureTraining.cast(p, payload.ability());
		// The animation goes only to players in the caster's level whose client accepts the
		// payload type.
		for (ServerPlayer receiver : PlayerLookup.all(p.level().getServer())) {
			if (receiver.level() == p.level() && ServerPlayNetworking.canSend(receiver, AbilityAnimationPayload.TYPE)) ServerPlayNetworking.send(receiver, payload);
		}
		p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
		return 1;
	}

	/**
	 * Undoes a cast's cooldowns when no clear space was found, and reports it as an overlay
	 * message.
	 */
	static void blocked(ServerPlayer p, int ability) {
		BossKit boss = kit(p);
		if (boss == null || ability < 0 || ability >= boss.count()) return;
		int[] cooldowns = REMAINING.get(p.getUUID());
		if (cooldowns != null) cooldowns[ability] = 0;
		p.getCooldowns().removeCooldown(id(boss.model(ability)));
		p.sendSystemMessage(Component.literal(boss.label(ability) + ": no clear space. Cooldown restored."), true);
	}
}
