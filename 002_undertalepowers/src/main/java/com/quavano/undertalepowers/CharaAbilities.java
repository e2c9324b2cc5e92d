/*
 * Gives players in the Chara role three selectable souls (red, blue and purple), each bound to a
 * knowledge-book control item in their inventory. Selecting a soul, by right-clicking its control
 * or running its command, stores it in RoleState, swaps attribute modifiers, starts a cooldown and
 * notifies clients through payloads. A server-tick handler reapplies the modifiers, validates
 * controls every 20 ticks, moves a floating heart display and drives CharaPurpleLines while purple
 * is active. Two static maps keyed by player UUID hold the heart entities and the remaining pulse
 * ticks. Connection, respawn and lifecycle events clear or rebuild them.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.quavano.undertalepowers.network.AbilityAnimationPayload;
import com.quavano.undertalepowers.network.CharaSoulPayload;
import com.mojang.math.Transformation;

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
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class CharaAbilities {
    /**
     * Soul indices, used directly into MODELS, LABELS and COLORS. A mode of -1 means no soul is
     * active and removes every modifier.
     */
    public static final int RED = 0, BLUE = 1, PURPLE = 2;
    public static final Identifier BLUE_JUMP = id("chara_blue_jump");
    private static final Identifier RED_SPEED = id("chara_red_speed"), BLUE_FALL = id("chara_blue_fall");
    /**
     * Keys written into a control's custom data. CONTROL holds the soul index, and OWNER and
     * GENERATION tie the item to one player's current role entry.
     */
    private static final String CONTROL = "undertale_chara_ability", OWNER = "undertale_owner", GENERATION = "undertale_generation", CONTROL_VERSION_TAG = "undertale_chara_control_version";
    /**
     * Controls stamped with a different version get their lore rebuilt by refreshControl the next
     * time sanitize sees them.
     */
    private static final int CONTROL_VERSION = 11;
    private static final String[] MODELS = {"chara_red", "chara_blue", "chara_purple"}, LABELS = {"Red Soul", "Blue Soul", "Purple Soul"};
    private static final ChatFormatting[] COLORS = {ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.LIGHT_PURPLE};
    /**
     * At most one display entity per player. Entries live in a static map, so they persist across
     * server instances in the same JVM unless clearAll runs.
     */
    private static final Map<UUID, Display.ItemDisplay> HEARTS = new HashMap<>();
    /**
     * Ticks left in the activation pulse. activate sets 14, each tick lowers it by one, and the
     * entry is dropped once it would reach zero.
     */
    private static final Map<UUID, Integer> SOUL_PULSES = new HashMap<>();

    private CharaAbilities() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("undertale_powers", path);
    }

    private static RoleState state(ServerPlayer player) {
        return RoleState.get(player.level().getServer());
    }

    /**
     * The soul is reported only for role 1. Any other role, or no entry at all, yields -1.
     */
    public static int mode(ServerPlayer player) {
        RoleState.Entry entry = state(player).entry(player.getUUID());
        return entry != null && entry.role() == 1 ? entry.soul() : -1;
    }

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(CharaSoulPayload.TYPE, CharaSoulPayload.CODEC);
        UseItemCallback.EVENT.register(CharaAbilities::useItem);
        // Block and entity clicks are routed to useItem so a control still fires while the
        // crosshair is on a block or mob.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> useItem(player, level, hand));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> useItem(player, level, hand));
        // Rejects loading any item entity whose stack is a control, so a dropped control never
        // comes back into the world.
        ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) ->
                !(entity instanceof ItemEntity item) || !isControl(item.getItem()));

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            String[] aliases = {"charared", "charablue", "charapurple"};
            for (int i = 0; i < aliases.length; i++) {
                // Copies the loop index into an effectively final local so each command lambda
                // keeps its own soul.
                int chosen = i;
                dispatcher.register(Commands.literal(aliases[i])
                        .requires(source -> source.getEntity() instanceof ServerPlayer player && UndertalePowers.isChara(player))
                        .executes(c -> activate(c.getSource().getPlayerOrException(), chosen)));
            }
        });

        // refresh already broadcasts the joining player's own soul. The loop then sends the joiner
        // the current soul of every online player, itself included.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer joining = handler.getPlayer();
            refresh(joining);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                send(joining, player, mode(player));
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            clearVisuals(handler.getPlayer().getUUID());
            // Mode -1 tells every client to forget this player's soul.
            broadcast(handler.getPlayer(), -1);
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // Visuals are keyed by UUID, so the old body's heart is removed before the new player
            // object rebuilds modifiers and controls.
            clearVisuals(newPlayer.getUUID());
            refresh(newPlayer);
        });
        // Both start and stop wipe the static maps so displays from a previous world are discarded
        // and not reused.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> clearAll());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearAll());
        ServerTickEvents.END_SERVER_TICK.register(CharaAbilities::tick);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean chara = UndertalePowers.isChara(player);
            CharaKnife.tick(player, chara);
            // Passing -1 for non-Chara, dead or spectating players strips all three modifiers, so
            // a lost role also loses its speed and jump.
            applyMovement(player, chara && player.isAlive() && !player.isSpectator() ? mode(player) : -1);
            // At 20 ticks per second this validates inventories about once a second.
            if (server.getTickCount() % 20 == 0) sanitize(player);
            if (!chara || !player.isAlive() || player.isSpectator()) { clearVisuals(player.getUUID()); continue; }
            // Returning null removes the entry, so a pulse of 14 counts 13, 12 … 1 and then
            // disappears.
            SOUL_PULSES.computeIfPresent(player.getUUID(), (id, ticks) -> ticks <= 1 ? null : ticks - 1);
            updateHeart(player);
            if (mode(player) == PURPLE) CharaPurpleLines.tick(player);
            else CharaPurpleLines.clear(player.getUUID());
        }
    }

    /**
     * Unlike refresh, this keeps visuals and does not broadcast. broadcastChanges pushes the
     * edited inventory to the client.
     */
    static void restoreControls(ServerPlayer player) {
        sanitize(player);
        if (UndertalePowers.isChara(player)) { CharaKnife.tick(player, true); applyMovement(player, mode(player)); reconcile(player); }
        player.containerMenu.broadcastChanges();
    }

    public static void refresh(ServerPlayer player) {
        // Order matters here: stale controls are removed by sanitize before reconcile decides
        // which souls are missing.
        clearVisuals(player.getUUID()); sanitize(player);
        boolean chara = UndertalePowers.isChara(player);
        CharaKnife.tick(player, chara);
        applyMovement(player, chara ? mode(player) : -1);
        if (chara) reconcile(player);
        else for (String model : MODELS) player.getCooldowns().removeCooldown(id(model));
        broadcast(player, mode(player));
        player.containerMenu.broadcastChanges();
    }

    private static void applyMovement(ServerPlayer player, int mode) {
        // ADD_MULTIPLIED_TOTAL scales the final value, so 0.2 gives 1.2x speed, matching the red
        // lore.
        modifier(player, Attributes.MOVEMENT_SPEED, RED_SPEED, 0.2D, mode == RED);
        // Ratio against the base jump strength (0.42F widened to double)
        modifier(player, Attributes.JUMP_STRENGTH, BLUE_JUMP, CharaSoulMath.BLUE_JUMP / 0.41999998688697815D - 1.0D, mode == BLUE);
        // A -1 total multiplier scales fall damage by zero.
        modifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, BLUE_FALL, -1.0D, mode == BLUE);
    }

    /**
     * The modifier is added only when absent, so calling this every tick keeps one copy. An
     * existing modifier with the same id is not updated to a new amount.
     */
    private static void modifier(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> type, Identifier id, double amount, boolean active) {
        AttributeInstance instance = player.getAttribute(type);
        if (instance == null) return;
        if (active && !instance.hasModifier(id))
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        else if (!active) instance.removeModifier(id);
    }

    /**
     * Only the presence of the key is checked. Stale, foreign or malformed controls still count
     * here, and controlMode decides their validity.
     */
    public static boolean isControl(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains(CONTROL);
    }

    /**
     * Returns -1 unless the player has role 1, the item's owner string equals the player's UUID,
     * its generation equals the entry's current generation, and the stored index is 0 to 2.
     */
    private static int controlMode(ItemStack stack, ServerPlayer player) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA); RoleState.Entry entry = state(player).entry(player.getUUID());
        if (data == null || entry == null || entry.role() != 1) return -1;
        CompoundTag tag = data.copyTag();
        if (!tag.getStringOr(OWNER, "").equals(player.getUUID().toString()) || !tag.getStringOr(GENERATION, "").equals(entry.generation())) return -1;
        int mode = tag.getIntOr(CONTROL, -1); return mode >= 0 && mode <= 2 ? mode : -1;
    }

    /**
     * Requires a role entry for the player, because the generation stamp is read from it.
     */
    private static ItemStack control(int mode, ServerPlayer player) {
        ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
        stack.set(DataComponents.ITEM_MODEL, id(MODELS[mode]));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(LABELS[mode]).withStyle(COLORS[mode]));
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        // The cooldown group id equals the model id, which is the same key activate puts on
        // cooldown for 20 or 10 ticks, matching 1.0 or 0.5 seconds here.
        stack.set(DataComponents.USE_COOLDOWN, new UseCooldown(mode == PURPLE ? 1.0F : 0.5F, Optional.of(id(MODELS[mode]))));
        String description = switch (mode) {
            case RED -> "Move 1.2x as fast as a normal player.";
            case BLUE -> "Jump 3x as high; fall slowly without fall damage.";
            default -> "Three 96-block lines, 24 blocks apart. Click again to blink.";
        };
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(description).withStyle(ChatFormatting.GRAY),
                Component.literal(mode == PURPLE ? "The whole path and landing must be clear." : "Right-click to select this soul. One color at a time.").withStyle(ChatFormatting.YELLOW))));
        CompoundTag tag = new CompoundTag();
        tag.putInt(CONTROL, mode);
        tag.putInt(CONTROL_VERSION_TAG, CONTROL_VERSION);
        tag.putString(OWNER, player.getUUID().toString());
        tag.putString(GENERATION, state(player).entry(player.getUUID()).generation());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Keeps the first valid control of each soul in slot order and empties every other control
     * slot. For example, red controls in slots 3 and 10 leave slot 10 empty.
     */
    private static void sanitize(ServerPlayer player) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i); if (!isControl(stack)) continue;
            int mode = controlMode(stack, player); if (mode >= 0 && seen.add(mode)) refreshControl(stack, mode, player);
            else player.getInventory().setItem(i, ItemStack.EMPTY);
        }
        // The cursor stack is checked after the whole inventory, so a duplicate held on the cursor
        // is the copy that is cleared.
        ItemStack carried = player.containerMenu.getCarried();
        if (isControl(carried)) { int mode = controlMode(carried, player); if (mode >= 0 && seen.add(mode)) refreshControl(carried, mode, player); else player.containerMenu.setCarried(ItemStack.EMPTY); }
    }

    private static void refreshControl(ItemStack stack, int mode, ServerPlayer player) {
        // The count is forced to 1 on every pass, even when the version already matches.
        stack.setCount(1);
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        if (tag.getIntOr(CONTROL_VERSION_TAG, 0) == CONTROL_VERSION) return;
        // Only lore and the version stamp are rewritten. Name, model and cooldown keep whatever
        // the old item had.
        stack.set(DataComponents.LORE, control(mode, player).get(DataComponents.LORE));
        tag.putInt(CONTROL_VERSION_TAG, CONTROL_VERSION);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Adds a fresh control for each soul not found in the inventory or on the cursor.
     */
    private static void reconcile(ServerPlayer player) {
        Set<Integer> present = new HashSet<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) { int mode = controlMode(player.getInventory().getItem(i), player); if (mode >= 0) present.add(mode); }
        int carried = controlMode(player.containerMenu.getCarried(), player); if (carried >= 0) present.add(carried);
        for (int mode = RED; mode <= PURPLE; mode++) {
            if (present.contains(mode)) continue;
            int free = player.getInventory().getFreeSlot();
            if (free >= 0) player.getInventory().setItem(free, control(mode, player));
            else { ItemStack displaced = player.getInventory().getItem(mode);
                if (isControl(displaced)) player.sendSystemMessage(Component.literal("Make inventory space and run /chara to restore missing soul controls."));
                else { player.getInventory().setItem(mode, control(mode, player)); player.getInventory().placeItemBackInInventory(displaced, net.minecraft.util.Prediction.SERVER_ONLY); } }
        }
    }

    /**
     * Any control returns SUCCESS on both sides, so the vanilla item, block or entity interaction
     * is skipped. Only a main-hand use on the server actually switches souls.
     */
    private static InteractionResult useItem(Player rawPlayer, Level level, InteractionHand hand) {
        ItemStack stack = rawPlayer.getItemInHand(hand); if (!isControl(stack)) return InteractionResult.PASS;
        if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && rawPlayer instanceof ServerPlayer player) { int mode = controlMode(stack, player); if (mode >= 0) activate(player, mode); }
        return InteractionResult.SUCCESS;
    }

    private static int activate(ServerPlayer player, int chosen) {
        if (!UndertalePowers.isChara(player) || !player.isAlive() || player.isSpectator()) return 0;
        ItemStack icon = control(chosen, player);
        // A throwaway stack built by control shares the cooldown group, so it reports the real
        // cooldown.
        if (player.getCooldowns().isOnCooldown(icon)) return 0;
        // Purple must be accepted by CharaPurpleLines before any state changes. A refusal leaves
        // the old soul active and starts no cooldown.
        if (chosen == PURPLE && !CharaPurpleLines.activate(player)) return 0;
        int old = mode(player);
        state(player).setSoul(player.getUUID(), chosen);
        if (chosen != PURPLE) CharaPurpleLines.clear(player.getUUID());
        applyMovement(player, chosen);
        // Leaving blue removes the fall-damage cancel, so accumulated fall distance is reset to
        // avoid damage from the fall already in progress.
        if (old == BLUE && chosen != BLUE) player.resetFallDistance();
        player.getCooldowns().addCooldown(id(MODELS[chosen]), chosen == PURPLE ? 20 : 10);
        broadcast(player, chosen); SOUL_PULSES.put(player.getUUID(), 14); updateHeart(player);
        // The animation id is 400 plus the soul index, and its 14-tick length matches the pulse.
        // It goes only to players in the same level who can receive it.
        AbilityAnimationPayload animation = new AbilityAnimationPayload(player.getGameProfile().name(), 400 + chosen, 14);
        for (ServerPlayer receiver : PlayerLookup.all(player.level().getServer())) if (receiver.level() == player.level() && ServerPlayNetworking.canSend(receiver, AbilityAnimationPayload.TYPE)) ServerPlayNetworking.send(receiver, animation);
        player.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, chosen == RED ? 1.2F : chosen == BLUE ? 0.8F : 1.6F);
        player.sendSystemMessage(Component.literal(LABELS[chosen] + " active").withStyle(COLORS[chosen]), true);
        AdventureTraining.cast(player, chosen);
        // Command result: 1 on a switch, 0 on any refusal above.
        return 1;
    }

    private static void updateHeart(ServerPlayer player) {
        // Invisible players lose the heart entirely. It is recreated on the next tick they are
        // visible.
        if (player.isInvisible()) { removeHeart(player.getUUID()); return; }
        Display.ItemDisplay heart = HEARTS.get(player.getUUID());
        // A removed display or one left in another dimension is discarded and rebuilt in the
        // player's current level.
        if (heart != null && (heart.isRemoved() || heart.level() != player.level())) { removeHeart(player.getUUID()); heart = null; }
        if (heart == null) {
            heart = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, player.level()); heart.entityTags().add("undertale_timed_visual");
            // One-tick interpolation lets clients smooth the per-tick position, rotation and scale
            // updates.
            DisplayAnimationAccess access = (DisplayAnimationAccess) heart; access.undertalePowers$interpolation(1); access.undertalePowers$brightness(Brightness.FULL_BRIGHT);
            DisplayMotion.animate(access, new Transformation(null, null, new Vector3f(0.6F), null));
            heart.setPos(player.getX(), player.getY() + player.getBbHeight() + 0.38D, player.getZ());
            // If spawning fails, nothing is stored and the next tick tries again.
            if (!player.level().addFreshEntity(heart)) return; HEARTS.put(player.getUUID(), heart);
        }
        Identifier model = id(MODELS[mode(player)]);
        // The slot item is replaced only when the soul model changes, avoiding a new stack every
        // tick.
        if (!model.equals(heart.getSlot(0).get().get(DataComponents.ITEM_MODEL))) { ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK); stack.set(DataComponents.ITEM_MODEL, model); heart.getSlot(0).set(stack); }
        // Hovers 0.38 above the head and bobs by ±0.045 blocks. Rotation advances 2.5 degrees per
        // tick, one turn per 144 ticks.
        heart.setPos(player.getX(), player.getY() + player.getBbHeight() + 0.38D + Math.sin(player.tickCount * 0.13D) * 0.045D, player.getZ());
        heart.setYRot(player.tickCount * 2.5F);
        int pulse = SOUL_PULSES.getOrDefault(player.getUUID(), 0);
        // The pulse follows half a sine wave. Pulse 14 gives 0, pulse 7 gives sin(π/2) = 1 and a
        // scale of 0.78, and pulse 1 gives about 0.22.
        float beat = pulse == 0 ? 0.0F : (float) Math.sin((14 - pulse) * Math.PI / 14.0D);
        DisplayMotion.animate((DisplayAnimationAccess) heart, new Transformation(null, null, new Vector3f(0.6F + beat * 0.18F), null));
        // Of the pulse values this method sees, 12, 9, 6 and 3 are multiples of 3, giving four
        // dust bursts per activation.
        if (pulse > 0 && pulse % 3 == 0) {
            int color = mode(player) == RED ? 0xFF253F : mode(player) == BLUE ? 0x398DFF : 0xC675FF;
            player.level().sendParticles(new DustParticleOptions(color, 0.7F), player.getX(), player.getY() + 1.0D, player.getZ(), 4, 0.22D, 0.30D, 0.22D, 0.0D);
        }
    }

    private static void removeHeart(UUID id) { Display.ItemDisplay heart = HEARTS.remove(id); if (heart != null) heart.discard(); }
    private static void clearVisuals(UUID id) { removeHeart(id); SOUL_PULSES.remove(id); CharaPurpleLines.clear(id); }
    /**
     * Discards every tracked display before emptying the maps, and clears purple lines for all
     * players.
     */
    private static void clearAll() { HEARTS.values().forEach(net.minecraft.world.entity.Entity::discard); HEARTS.clear(); SOUL_PULSES.clear(); CharaPurpleLines.clearAll(); }
    private static void send(ServerPlayer receiver, ServerPlayer target, int mode) {
        // Clients without the payload registered are skipped instead of being sent an unknown
        // packet.
        if (ServerPlayNetworking.canSend(receiver, CharaSoulPayload.TYPE)) ServerPlayNetworking.send(receiver, new CharaSoulPayload(target.getUUID(), mode));
    }
    /**
     * Soul state goes to every player on the server, unlike the animation, which is limited to one
     * level.
     */
    private static void broadcast(ServerPlayer target, int mode) { for (ServerPlayer receiver : PlayerLookup.all(target.level().getServer())) send(receiver, target, mode); }
}
