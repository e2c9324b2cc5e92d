/*
 * Gives players in the yellow role family four right-click ability items bound to their owner and
 * role generation, and runs cooldowns, passives, a death save, a fire ward and animation sync to
 * clients. Server events drive it: join, respawn and a once-per-second tick call refresh, which
 * deletes stale or duplicate ability items and hands out missing ones. Item use goes through use
 * and activate, which check guards and cooldowns, start a Clock and broadcast a YellowPayload to
 * every player. Three static maps keyed by player UUID hold the shared state; forget empties one
 * player's entries on disconnect or respawn, and clear empties all of them on server start and
 * stop.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.YellowPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.Level;

public final class YellowPowers {
    /**
     * Custom-data key that marks an ability item; its int value is the ability slot, 0 to 3.
     */
    public static final String CONTROL = "undertale_yellow_ability";
    /**
     * Per-player remaining cooldown ticks, one cell per ability, created lazily in activate and
     * lowered by one each server tick, never below 0.
     */
    private static final Map<UUID,int[]> COOLDOWNS = new HashMap<>();
    /**
     * Generation that refresh last saw for each player, or the empty string when the player had no
     * form; a change clears cooldowns and world attacks.
     */
    private static final Map<UUID,String> GENERATIONS = new HashMap<>();
    /**
     * Latest animation clock per player, read by send to work out the animation's age and by the
     * damage and cast guards to spot the kind 2 window.
     */
    private static final Map<UUID,Clock> CLOCKS = new HashMap<>();

    private YellowPowers() {}

    static Identifier id(String p) { return Identifier.fromNamespaceAndPath("undertale_powers", p); }
    static RoleState.Entry entry(ServerPlayer p) { return RoleState.get(p.level().getServer()).entry(p.getUUID()); }
    /**
     * Players without a RoleState entry count as role 0.
     */
    public static int role(ServerPlayer p) { RoleState.Entry e = entry(p); return e == null ? 0 : e.role(); }
    /**
     * Negative fan phases are reported as 0.
     */
    public static int phase(ServerPlayer p) { return Math.max(0, RoleState.get(p.level().getServer()).fanPhase(p.getUUID())); }

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(YellowPayload.TYPE, YellowPayload.CODEC);
        UseItemCallback.EVENT.register(YellowPowers::use);
        // Block and entity clicks go to the same handler, with the hit ignored, so an ability item
        // still casts while aimed at a block or mob.
        UseBlockCallback.EVENT.register((p, l, h, hit) -> use(p, l, h));
        UseEntityCallback.EVENT.register((p, l, h, e, hit) -> use(p, l, h));
        // Dropped ability items are never loaded back into the world.
        ServerEntityEvents.ALLOW_LOAD.register((e, l, why, disk) ->
                !(e instanceof ItemEntity item && isControl(item.getItem())));

        // One moderator command per catalog form: with no argument it sets the sender's role, and
        // with a player argument it sets that player's role.
        CommandRegistrationCallback.EVENT.register((d, r, e) -> {
            for (YellowCatalog.Form f : YellowCatalog.FORMS) d.register(Commands.literal(f.key())
                    .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                    .executes(c -> UndertalePowers.setRole(c.getSource().getPlayerOrException(), f.role()))
                    .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> UndertalePowers.setRole(EntityArgument.getPlayer(c, "player"), f.role()))));
        });

        // The joining player is refreshed first so their items and generation are current, then
        // receives the current clock state of every online player, themselves included.
        ServerPlayConnectionEvents.JOIN.register((h,s,server) -> { refresh(h.getPlayer()); for (ServerPlayer p : server.getPlayerList().getPlayers()) send(h.getPlayer(), p); });
        ServerPlayConnectionEvents.DISCONNECT.register((h,s) -> forget(h.getPlayer().getUUID()));
        // Respawn always drops the clock and cooldowns, but the fan phase is reset only when the
        // player actually died (alive is false).
        ServerPlayerEvents.AFTER_RESPAWN.register((old,p,alive) -> {
            forget(p.getUUID()); if (!alive) RoleState.get(p.level().getServer()).resetFanPhase(p.getUUID()); refresh(p);
        });
        ServerLivingEntityEvents.ALLOW_DEATH.register((e,source,amount) -> {
            // Only a role 65 player still at phase 0 is saved; GENERIC_KILL damage, as from /kill,
            // always goes through.
            if (!(e instanceof ServerPlayer p) || source.is(DamageTypes.GENERIC_KILL) || role(p) != 65 || phase(p) > 0) return true;
            // If moving the phase to 1 fails the death goes ahead, so the save fires at most once
            // until a real death resets the phase.
            if (!RoleState.get(p.level().getServer()).fanPhase(p.getUUID(), 1)) return true;
            // MonsterScale.health runs before setHealth so the heal fills whatever maximum it
            // leaves.
            MonsterScale.health(p); p.setHealth(p.getMaxHealth()); p.clearFire(); p.resetFallDistance();
            p.removeEffect(MobEffects.WITHER); p.removeEffect(MobEffects.POISON);
            // Kind 2 opens a 100-tick window in which damage and casting are refused; returning
            // false cancels the death.
            start(p, -1, 2); refresh(p); p.sendSystemMessage(Component.literal("MARTLET \u2014 ZENITH AWAKENING")); return false;
        });
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e,source,amount) -> {
            if (!(e instanceof ServerPlayer p) || source.is(DamageTypes.GENERIC_KILL)) return true;
            Clock c = CLOCKS.get(p.getUUID());
            // While the awakening window is open, all damage except GENERIC_KILL is cancelled;
            // awakened at server tick 5000, damage is refused through tick 5099.
            if (c != null && c.kind == 2 && p.level().getServer().getTickCount() - c.start < 100) return false;
            // Role 68 takes no fire damage and instead gains up to 2 absorption, capped at 8, for
            // 200 ticks; a 5-point burn at 0 absorption gives 2.
            if (role(p) == 68 && source.is(DamageTypeTags.IS_FIRE)) { ward(p, Math.min(2.0F, amount), 8.0F, 200); return false; }
            return true;
        });

        ServerTickEvents.END_SERVER_TICK.register(s -> {
            for (int[] a : COOLDOWNS.values()) for (int i = 0; i < a.length; i++) a[i] = Math.max(0, a[i] - 1);
            // Each player's own tickCount sets their rhythm: refresh every 20 ticks and passives
            // every 5, so work is spread across ticks rather than bunched.
            for (ServerPlayer p : s.getPlayerList().getPlayers()) { if (p.tickCount % 20 == 0) refresh(p); if (p.tickCount % 5 == 0) passive(p); }
            YellowWorldAttacks.tick(s);
        });
        ServerLifecycleEvents.SERVER_STARTING.register(s -> clear());
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> clear());
    }

    /**
     * Only the key's presence is checked, so any ability item matches, including those of other
     * players or old generations.
     */
    public static boolean isControl(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && d.copyTag().contains(CONTROL);
    }

    /**
     * Returns the item's ability slot only when owner, generation and role all match the given
     * ones and the slot is 0 to 3, otherwise -1; an item made before a role change carries the old
     * generation and yields -1, so refresh deletes it.
     */
    public static int controlIndex(ItemStack s, UUID owner, String generation, int role) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        if (d == null || !YellowCatalog.valid(role)) return -1;
        CompoundTag t = d.copyTag(); int a = t.getIntOr(CONTROL, -1);
        return owner.toString().equals(t.getStringOr("undertale_owner", "")) && generation.equals(t.getStringOr("undertale_generation", ""))
                && t.getIntOr("yellow_role", 0) == role && a >= 0 && a < 4 ? a : -1;
    }

    /**
     * Needs a player with a valid form and an entry, since both are dereferenced; the item stacks
     * to 1 and its lore shows the cooldown in seconds, 60 ticks reading "3.0s".
     */
    public static ItemStack control(ServerPlayer p, int a) {
        YellowCatalog.Form f = YellowCatalog.form(role(p));
        ItemStack s = new ItemStack(Items.KNOWLEDGE_BOOK);
        String model = "yellow_" + f.key() + "_ability_" + a;
        s.set(DataComponents.ITEM_MODEL, id(model));
        s.set(DataComponents.MAX_STACK_SIZE, 1);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(f.moves()[a]));
        s.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(f.support(a) ? "Utility • right-click" : "Soul attack • aim at an enemy and right-click"),
                Component.literal("Cooldown: " + f.cooldown(a) / 20.0F + "s"), Component.literal("Passive: " + f.passive()),
                Component.literal(f.passiveHelp()))));
        // The cooldown group is the model id, the same id activate passes to addCooldown, so the
        // client's cooldown overlay and the server check share one timer.
        s.set(DataComponents.USE_COOLDOWN, new UseCooldown(f.cooldown(a) / 20.0F, Optional.of(id(model))));
        CompoundTag t = new CompoundTag();
        t.putInt(CONTROL, a); t.putInt("yellow_role", f.role());
        t.putString("undertale_owner", p.getUUID().toString()); t.putString("undertale_generation", entry(p).generation());
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return s;
    }

    public static void refresh(ServerPlayer p) {
        YellowCatalog.Form f = YellowCatalog.form(role(p));
        String gen = f == null ? "" : entry(p).generation();
        // A new generation, or losing the form, wipes this player's cooldowns and world attacks
        // once, before the inventory scan.
        if (!Objects.equals(gen, GENERATIONS.get(p.getUUID()))) {
            COOLDOWNS.remove(p.getUUID()); YellowWorldAttacks.clear(p.getUUID()); GENERATIONS.put(p.getUUID(), gen);
        }
        // Holds the slots already found valid, so a second copy of the same ability is deleted.
        HashSet<Integer> seen = new HashSet<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!isControl(s)) continue;
            int a = f == null ? -1 : controlIndex(s, p.getUUID(), gen, f.role());
            if (a < 0 || !seen.add(a)) p.getInventory().setItem(i, ItemStack.EMPTY);
        }
        // The item held on the cursor in an open menu is checked too, so a stale copy cannot
        // survive there.
        ItemStack carried = p.containerMenu.getCarried();
        if (isControl(carried)) {
            int a = f == null ? -1 : controlIndex(carried, p.getUUID(), gen, f.role());
            if (a < 0 || !seen.add(a)) p.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // A missing ability a goes to inventory slot a when it is empty, else the first free slot;
        // with a full inventory getFreeSlot gives -1 and the item is skipped until a later
        // refresh.
        if (f != null) for (int a = 0; a < 4; a++) if (!seen.contains(a)) {
            int slot = p.getInventory().getItem(a).isEmpty() ? a : p.getInventory().getFreeSlot();
            if (slot >= 0) p.getInventory().setItem(slot, control(p, a));
        }
        // Pushes the inventory edits to the client's open menu.
        p.containerMenu.broadcastChanges();
        if (f == null) CLOCKS.remove(p.getUUID());
    }

    /**
     * Any ability item returns SUCCESS on both sides even when nothing is cast, which stops later
     * use handling; only main-hand use on the server casts.
     */
    private static InteractionResult use(Player p, Level l, InteractionHand h) {
        if (!isControl(p.getItemInHand(h))) return InteractionResult.PASS;
        if (p instanceof ServerPlayer sp && h == InteractionHand.MAIN_HAND) {
            RoleState.Entry e = entry(sp); if (e != null) { int a = controlIndex(p.getItemInHand(h), p.getUUID(), e.generation(), e.role()); if (a >= 0) activate(sp, a); }
        }
        return InteractionResult.SUCCESS;
    }

    public static boolean activate(ServerPlayer p, int a) {
        YellowCatalog.Form f = YellowCatalog.form(role(p));
        // Guards run before any cooldown is read or set, so a refused cast costs nothing.
        if (f == null || a < 0 || a > 3 || !p.isAlive() || p.isSpectator() || p.isPassenger()
                || AbilityDisruption.blocked(p) || SoulboundBattles.busy(p)) return false;
        Clock c = CLOCKS.get(p.getUUID());
        if (c != null && c.kind == 2 && p.level().getServer().getTickCount() - c.start < 100) return false;
        int[] cd = COOLDOWNS.computeIfAbsent(p.getUUID(), x -> new int[4]);
        // Both the tick array and the vanilla cooldown tracker must be clear; control builds a
        // temporary item only so the tracker can look up its cooldown group.
        if (cd[a] > 0 || p.getCooldowns().isOnCooldown(control(p, a))) return false;
        // An arena result of 0 refuses the cast, a negative result falls back to a world attack
        // that must start, and a positive result goes ahead.
        int arena = CombatArenas.cast(p, f.role(), a);
        if (arena == 0 || (arena < 0 && !YellowWorldAttacks.start(p, a))) return false;
        // Cooldowns are set only after the cast has started, in ticks on both timers.
        cd[a] = f.cooldown(a); p.getCooldowns().addCooldown(id("yellow_" + f.key() + "_ability_" + a), f.cooldown(a));
        start(p, a, 0); p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true); return true;
    }

    public static void intro(ServerPlayer p) { if (YellowCatalog.valid(role(p))) start(p, -1, 1); }
    /**
     * Replaces any running clock and tells every online player, so an intro or cast overrides an
     * earlier animation.
     */
    static void start(ServerPlayer p, int a, int kind) {
        CLOCKS.put(p.getUUID(), new Clock(role(p), a, p.level().getServer().getTickCount(), kind));
        for (ServerPlayer q : PlayerLookup.all(p.level().getServer())) send(q, p);
    }
    static void send(ServerPlayer q, ServerPlayer p) {
        if (!YellowCatalog.valid(role(p)) || !ServerPlayNetworking.canSend(q, YellowPayload.TYPE)) return;
        // With no clock, age is sent as 10000 ticks with ability -1 and kind 0.
        Clock c = CLOCKS.get(p.getUUID()); int age = c == null ? 10_000 : p.level().getServer().getTickCount() - c.start;
        ServerPlayNetworking.send(q, new YellowPayload(p.getGameProfile().name(), role(p), phase(p), c == null ? -1 : c.ability, age, c == null ? 0 : c.kind));
    }

    private static void passive(ServerPlayer p) {
        int r = role(p);
        AttributeInstance jump = p.getAttribute(Attributes.JUMP_STRENGTH);
        AttributeInstance kb = p.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // Modifiers are set or removed before the role check, so leaving role 58 or 69 strips
        // their bonuses on the next pass.
        modifier(jump, "yellow_spring", r == 58 ? 0.22 : 0.0);
        modifier(kb, "yellow_weight", r == 69 ? 0.80 : 0.0);
        if (!YellowCatalog.valid(r)) return;
        // Role 65 falls faster than 0.12 blocks per tick are slowed by 30% each pass and take no
        // fall damage.
        if (r == 65 && p.getDeltaMovement().y < -0.12) { p.setDeltaMovement(p.getDeltaMovement().multiply(1, 0.7, 1)); p.resetFallDistance(); }
        if (r == 58 && p.fallDistance > 2) p.resetFallDistance();
        // Role 67 standing nearly still, squared speed below 0.002 or about 0.045 blocks per tick,
        // gets 12 ticks of Resistance I, renewed every 5 ticks while still.
        if (r == 67 && p.getDeltaMovement().lengthSqr() < 0.002)
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12, 0, false, false));
        // Every 100 ticks role 63 heals itself and explicit allies within 8 blocks by 1 point.
        if (r == 63 && p.tickCount % 100 == 0)
            for (ServerPlayer q : p.level().getEntitiesOfClass(ServerPlayer.class, p.getBoundingBox().inflate(8))) if (q == p || Allies.explicit(p, q)) q.heal(1);
    }

    /**
     * Leaves the attribute untouched when the modifier already has this amount; an amount of 0
     * only removes it.
     */
    private static void modifier(AttributeInstance a, String key, double amount) {
        if (a == null) return; Identifier id = id(key); AttributeModifier old = a.getModifier(id);
        if (old != null && old.amount() == amount) return;
        if (old != null) a.removeModifier(id);
        if (amount != 0) a.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Raises absorption by amount without passing cap or lowering it; from 3 with amount 2 and cap
     * 8 the target is 5 and the amplifier is ceil(5/4)-1 = 1.
     */
    public static void ward(ServerPlayer p, float amount, float cap, int ticks) {
        float before = p.getAbsorptionAmount(); float target = Math.max(before, Math.min(cap, before + amount));
        if (target <= before) return; int amp = Math.max(0, (int)Math.ceil(target / 4.0F) - 1);
        MobEffectInstance old = p.getEffect(MobEffects.ABSORPTION);
        // The effect is replaced only if it would not lower the amplifier; negative ticks or an
        // infinite existing effect give infinite duration, otherwise the longer of ticks and the
        // time left.
        if (old == null || old.getAmplifier() <= amp)
            p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ticks >= 0 && (old == null || !old.isInfiniteDuration()) ? (old == null ? ticks : Math.max(ticks, old.getDuration())) : -1, amp, false, false));
        // Set last so the final absorption is exactly the target, whatever the effect applied.
        p.setAbsorptionAmount(target);
    }

    /**
     * Drops all of one player's state, including their world attacks.
     */
    static void forget(UUID id) { COOLDOWNS.remove(id); GENERATIONS.remove(id); CLOCKS.remove(id); YellowWorldAttacks.clear(id); }
    static void clear() { COOLDOWNS.clear(); GENERATIONS.clear(); CLOCKS.clear(); YellowWorldAttacks.clearAll(); }
    // kind: 0 = ability cast, 1 = intro, 2 = awakening (blocks damage and casting for 100 ticks)
    private record Clock(int role, int ability, int start, int kind) {}
}
