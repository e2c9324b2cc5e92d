/*
 * Gives a Flowery player one knowledge-book control item per unlocked ability, and turns
 * right-clicks or slash commands into ability casts. Each control carries the owner's UUID and
 * role generation in custom data. sanitize deletes copies that no longer match or are duplicates,
 * and reconcile mints the missing ones; the two run as a pair on join, respawn and form changes. A
 * cast passes state checks and two cooldown checks, then starts the attack through FloweryAttacks.
 * It then arms both the per-player tick array and the vanilla cooldown group, and sends an
 * animation payload to players in the same level. Each server tick counts the arrays down, and
 * inventories are rescanned every 20 ticks.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.AbilityAnimationPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.Level;

public final class FloweryAbilities {
	public static final String CONTROL = "undertale_flowery_ability";
	private static final String OWNER = "undertale_owner", GENERATION = "undertale_generation";
	/**
	 * MODELS, LABELS, DESCRIPTIONS, COOLDOWNS and DURATIONS are parallel arrays indexed by ability
	 * 0-7. MODELS entries serve as both item model ids and vanilla cooldown group ids, so each
	 * must stay distinct.
	 */
	private static final String[] MODELS = {"flowery_jarona","flowery_sanfrandisco","flowery_prism","flowery_glue","flowery_aqua","flowery_orange","flowery_butterflies","flowery_jarona999"};
	private static final String[] LABELS = {"My Jarona!","Here I Come, San Frandisco!","Prism Blow","Glue","Aqua's Knives","Ja-Orange!","Butterfly Burst","Jarona-999"};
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
	 * Cooldowns in ticks; the control lore divides by 20, so 140 shows as 7.0s and 600 as 30.0s.
	 */
	public static final int[] COOLDOWNS = {140,140,180,140,160,160,180,600};
	/**
	 * Animation length in ticks, sent in the payload with each cast.
	 */
	private static final int[] DURATIONS = {112,18,30,16,32,30,30,72};
	/**
	 * Remaining cooldown ticks per player, one slot per ability. It is created on first cast and
	 * removed by forget, clear, and refresh for non-Flowery players.
	 */
	private static final Map<UUID,int[]> REMAINING = new HashMap<>();

	private FloweryAbilities() {}
	private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("undertale_powers", path); }
	private static RoleState.Entry entry(ServerPlayer p) { return RoleState.get(p.level().getServer()).entry(p.getUUID()); }
	/**
	 * Number of usable abilities: 8 in omega form, 5 otherwise (indices 0-3 and 7), 0 for
	 * non-Flowery players; the callers here only compare it with zero.
	 */
	public static int available(ServerPlayer p) { return UndertalePowers.isFlowery(p) ? FloweryForms.omega(p) ? 8 : 5 : 0; }
	// Abilities 4-6 require the rainbow (omega) form; the rest are always available to Flowery.
	public static boolean unlocked(ServerPlayer p, int ability) { return UndertalePowers.isFlowery(p) && ability >= 0 && ability < 8 && (ability < 4 || ability == 7 || FloweryForms.omega(p)); }

	public static void initialize() {
		UseItemCallback.EVENT.register(FloweryAbilities::useItem);
		// Block and entity clicks go to the same handler, so a control in hand casts no matter
		// what the player is pointing at.
		UseBlockCallback.EVENT.register((p, level, hand, hit) -> useItem(p, level, hand));
		UseEntityCallback.EVENT.register((p, level, hand, entity, hit) -> useItem(p, level, hand));
		// Dropped control items are never loaded back into the world.
		ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) -> !(entity instanceof ItemEntity item && isControl(item.getItem())));
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
			String[] names={"jarona","sanfrandisco","prismblow","glue","aquaknives","jaorange","butterflyburst","jarona999"};
			for (int i=0;i<names.length;i++) {
				// Copied to a per-iteration local so each lambda captures its own index.
				int ability=i;
				// The requires check hides each command from players who have not unlocked that
				// ability; the command result is activate's 1 or 0.
				dispatcher.register(Commands.literal(names[i]).requires(s -> s.getEntity() instanceof ServerPlayer p && unlocked(p,ability))
					.executes(c -> activate(c.getSource().getPlayerOrException(),ability)));
			}
		});
		ServerPlayConnectionEvents.JOIN.register((handler,sender,server) -> refresh(handler.getPlayer()));
		ServerPlayConnectionEvents.DISCONNECT.register((handler,server) -> forget(handler.getPlayer().getUUID()));
		// Respawn drops the old cooldown counters and attacks before reissuing controls, so
		// counters do not carry across respawn.
		ServerPlayerEvents.AFTER_RESPAWN.register((old,p,alive) -> { forget(p.getUUID()); refresh(p); });
		// The maps are static, so clearing on start and stop keeps state from one server run out
		// of the next in the same process.
		ServerLifecycleEvents.SERVER_STARTING.register(server -> clear());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Counters tick down every server tick and floor at zero.
			REMAINING.values().forEach(ticks -> { for (int i=0;i<ticks.length;i++) if (ticks[i]>0) ticks[i]--; });
			// Inventory sanitizing runs only once every 20 ticks.
			for (ServerPlayer p : server.getPlayerList().getPlayers()) if (server.getTickCount()%20==0) sanitize(p);
			FloweryAttacks.tick(server);
		});
	}

	/**
	 * Unlike refresh, this leaves running attacks and cooldowns alone and only cleans and refills
	 * the controls.
	 */
	static void restoreControls(ServerPlayer p) { sanitize(p); if (available(p)>0) reconcile(p); p.containerMenu.broadcastChanges(); }
	public static void refresh(ServerPlayer p) {
		FloweryAttacks.clear(p.getUUID()); sanitize(p);
		// A non-Flowery player's controls were already removed by sanitize, since abilityOf
		// rejects them. Here their counters and every vanilla cooldown group are dropped too.
		if (available(p)>0) reconcile(p); else { REMAINING.remove(p.getUUID()); for (String model:MODELS) p.getCooldowns().removeCooldown(id(model)); }
		// Pushes the inventory edits to the client.
		p.containerMenu.broadcastChanges();
	}
	private static void forget(UUID id) { REMAINING.remove(id); FloweryAttacks.clear(id); }
	private static void clear() { REMAINING.clear(); FloweryAttacks.clearAll(); }

	public static boolean isControl(ItemStack stack) {
		CustomData data=stack.get(DataComponents.CUSTOM_DATA);
		// Matches any control, valid or stale, by the presence of the CONTROL key alone.
		return data!=null&&data.copyTag().contains(CONTROL);
	}
	// Returns the ability index only if the control belongs to this player's current Flowery generation.
	private static int abilityOf(ItemStack stack,ServerPlayer p) {
		CustomData data=stack.get(DataComponents.CUSTOM_DATA); RoleState.Entry role=entry(p);
		// A missing data component, a missing role entry, or a role other than 3 rejects the
		// stack.
		if (data==null||role==null||role.role()!=3) return -1;
		// The stored owner and generation must equal the player's current values, so controls from
		// a former generation or another player fail.
		CompoundTag tag=data.copyTag(); if (!p.getUUID().toString().equals(tag.getStringOr(OWNER,"")) || !role.generation().equals(tag.getStringOr(GENERATION,""))) return -1;
		// The index must also be unlocked now, so a rainbow-only control becomes invalid once the
		// player is no longer in omega form.
		int ability=tag.getIntOr(CONTROL,-1); return unlocked(p,ability)?ability:-1;
	}
	private static ItemStack control(int ability,ServerPlayer p) {
		ItemStack stack=new ItemStack(Items.KNOWLEDGE_BOOK);
		stack.set(DataComponents.ITEM_MODEL,id(MODELS[ability]));
		// Rainbow-only abilities (4-6) get a purple name; the others get gold.
		stack.set(DataComponents.CUSTOM_NAME,Component.literal(LABELS[ability]).withStyle(ability>=4&&ability!=7?ChatFormatting.LIGHT_PURPLE:ChatFormatting.GOLD));
		stack.set(DataComponents.MAX_STACK_SIZE,1);
		// Use cooldown in seconds (160 ticks gives 8.0), keyed on the model id, which is the same
		// group that activate checks and sets.
		stack.set(DataComponents.USE_COOLDOWN,new UseCooldown(COOLDOWNS[ability]/20f,java.util.Optional.of(id(MODELS[ability]))));
		stack.set(DataComponents.LORE,new ItemLore(List.of(
			Component.literal(DESCRIPTIONS[ability]).withStyle(ChatFormatting.GRAY),
			Component.literal("Right-click | "+COOLDOWNS[ability]/20f+"s cooldown"+(ability>=4&&ability!=7?" | Rainbow form":"")).withStyle(ChatFormatting.YELLOW))));
		// Writes exactly the three keys that abilityOf later checks.
		CompoundTag tag=new CompoundTag(); tag.putInt(CONTROL,ability); tag.putString(OWNER,p.getUUID().toString()); tag.putString(GENERATION,entry(p).generation());
		stack.set(DataComponents.CUSTOM_DATA,CustomData.of(tag)); return stack;
	}
	// Removes foreign, stale and duplicate controls; keeps one of each valid ability.
	private static void sanitize(ServerPlayer p) {
		// seen holds abilities already kept. Slots are scanned in index order before the carried
		// stack, so the lowest slot wins and a carried duplicate is deleted.
		Set<Integer> seen=new HashSet<>();
		for (int i=0;i<p.getInventory().getContainerSize();i++) {
			ItemStack stack=p.getInventory().getItem(i);
			// Invalid or duplicate controls are emptied; a kept stack is trimmed to one item.
			if (isControl(stack)) { int ability=abilityOf(stack,p); if (ability<0||!seen.add(ability)) p.getInventory().setItem(i,ItemStack.EMPTY); else stack.setCount(1); }
		}
		ItemStack carried=p.containerMenu.getCarried();
		if (isControl(carried)) { int ability=abilityOf(carried,p); if (ability<0||!seen.add(ability)) p.containerMenu.setCarried(ItemStack.EMPTY); else carried.setCount(1); }
	}
	// Gives back any unlocked control the player is missing.
	private static void reconcile(ServerPlayer p) {
		Set<Integer> present=new HashSet<>();
		for (int i=0;i<p.getInventory().getContainerSize();i++) { int ability=abilityOf(p.getInventory().getItem(i),p); if (ability>=0) present.add(ability); }
		// The cursor stack counts as present, so a control being dragged is not reissued.
		int carried=abilityOf(p.containerMenu.getCarried(),p); if (carried>=0) present.add(carried);
		for (int ability=0;ability<8;ability++) {
			if (unlocked(p,ability) && !present.contains(ability)) {
				// With no free slot, the control goes into the slot whose index equals its ability
				// (missing ability 2 goes to slot 2). If that slot already holds a control, the
				// player is told and that ability is skipped.
				int slot=p.getInventory().getFreeSlot(); if (slot<0) { slot=ability; if (isControl(p.getInventory().getItem(slot))) { p.sendSystemMessage(Component.literal("Make room, then run /flowery to restore missing controls.")); continue; } }
				// The displaced item is read before overwriting so it can be placed back into the
				// inventory.
				ItemStack old=p.getInventory().getItem(slot); p.getInventory().setItem(slot,control(ability,p)); if (!old.isEmpty()) p.getInventory().placeItemBackInInventory(old);
			}
		}
	}
	private static InteractionResult useItem(Player player,Level level,InteractionHand hand) {
		// Items other than controls pass through to normal handling.
		if (!isControl(player.getItemInHand(hand))) return InteractionResult.PASS;
		// Only the server side and the main hand cast. Client and off-hand calls still return
		// SUCCESS below, so the knowledge book's own use never runs.
		if (!level.isClientSide()&&hand==InteractionHand.MAIN_HAND&&player instanceof ServerPlayer p) { int ability=abilityOf(p.getItemInHand(hand),p); if (ability>=0) activate(p,ability); }
		return InteractionResult.SUCCESS;
	}
	private static int activate(ServerPlayer p,int ability) {
		// Disruption and player state (dead, spectating, riding, sleeping) block the cast with
		// command result 0.
		if (AbilityDisruption.blocked(p)) return 0; if (!unlocked(p,ability)||!p.isAlive()||p.isSpectator()||p.isPassenger()||p.isSleeping()) return 0;
		// Both the tick array and the vanilla tracker must be clear. control builds a throwaway
		// stack whose use-cooldown group is the model id, so this checks the same group armed
		// below.
		int[] cooldowns=REMAINING.computeIfAbsent(p.getUUID(),ignored->new int[8]); if (cooldowns[ability]>0||p.getCooldowns().isOnCooldown(control(ability,p))) return 0;
		// Cooldowns are armed only after FloweryAttacks accepts the start, so a refused start
		// costs nothing.
		if (!FloweryAttacks.start(p,ability)) return 0; cooldowns[ability]=COOLDOWNS[ability]; p.getCooldowns().addCooldown(id(MODELS[ability]),COOLDOWNS[ability]);
		// Ability ids are offset by 100 in the payload: Glue (3) is sent as 103, with its 16-tick
		// duration.
		var payload=new AbilityAnimationPayload(p.getGameProfile().name(),100+ability,DURATIONS[ability]);
		AdventureTraining.cast(p, payload.ability());
		// Only players in the caster's level who have the payload channel receive it.
		for (ServerPlayer receiver:PlayerLookup.all(p.level().getServer())) if (receiver.level()==p.level()&&ServerPlayNetworking.canSend(receiver,AbilityAnimationPayload.TYPE)) ServerPlayNetworking.send(receiver,payload);
		p.swing(InteractionHand.MAIN_HAND,true); return 1;
	}
}
