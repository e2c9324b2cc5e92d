/*
 * Gives a player who passes the Asgore check seven knowledge-book control items, one per attack,
 * and turns right-clicks or per-ability commands into casts. Each control carries custom data
 * holding its ability index, owner UUID and the role generation it was issued for; abilityOf
 * accepts only matching ones, sanitize deletes the rest along with duplicates, and reconcile hands
 * out whatever is missing. activate checks the player's state and two cooldowns, asks
 * AsgoreAttacks to start the attack, then records the cooldown and sends an AsgoreCastPayload to
 * players in the same level. Each server tick counts cooldowns down, sanitizes inventories once a
 * second and advances AsgoreAttacks.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.AsgoreCastPayload;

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

public final class AsgoreAbilities {
    public static final String CONTROL = "undertale_asgore_ability";
    private static final String OWNER = "undertale_owner", GENERATION = "undertale_generation";
    /**
     * MODELS, LABELS, DESCRIPTIONS and COOLDOWNS are parallel arrays indexed by ability number 0
     * to 6; each MODELS entry is both the item model id and the cooldown group id.
     */
    private static final String[] MODELS = {"asgore_trident","asgore_judgement","asgore_fan","asgore_helix","asgore_ring","asgore_rain","asgore_waves"};
    private static final String[] LABELS = {"Royal Trident", "Blue / Orange Judgement", "Fireball Fan", "Double Helix", "Closing Fire Ring", "Fire Rain", "Flame Waves"};
    private static final String[] DESCRIPTIONS = {
            "Sweep a red trident in a wide arc. Five-block reach.",
            "Watch the eyes: BLUE hurts moving targets; ORANGE hurts still targets.",
            "Raise fireballs at both hands, then release three aimed fans.",
            "Four pairs of curving fireballs spiral along your aim.",
            "A circle of fire closes around the place you aim at. Find its gap.",
            "Three open rings of fireballs rain down over your target area.",
            "Alternate broad side clouds and narrow central fire waves."
    };
    /**
     * Cooldowns in ticks; 50 ticks is the 2.5 s shown on the trident's lore.
     */
    public static final int[] COOLDOWNS = {50,180,140,160,200,220,180};
    /**
     * Remaining cooldown ticks per player, one slot per ability, created lazily by activate and
     * counted down every server tick.
     */
    private static final Map<UUID,int[]> REMAINING = new HashMap<>();
    private AsgoreAbilities() {}
    private static Identifier id(String p) { return Identifier.fromNamespaceAndPath("undertale_powers",p); }
    private static RoleState.Entry entry(ServerPlayer p) { return RoleState.get(p.level().getServer()).entry(p.getUUID()); }
    /**
     * Seven matches the length of every ability array; returning 0 makes every ability index out
     * of range for other roles.
     */
    public static int available(ServerPlayer p) { return UndertalePowers.isAsgore(p) ? 7 : 0; }
    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(AsgoreCastPayload.TYPE, AsgoreCastPayload.CODEC);
        UseItemCallback.EVENT.register(AsgoreAbilities::useItem);
        // Block and entity use go through the same handler, so a control used while aiming at a
        // block or mob still casts instead of falling through to vanilla interaction.
        UseBlockCallback.EVENT.register((p,l,h,r) -> useItem(p,l,h));
        UseEntityCallback.EVENT.register((p,l,h,e,r) -> useItem(p,l,h));
        // Dropped control items are never loaded into the world
        ServerEntityEvents.ALLOW_LOAD.register((e,l,r,d) -> !(e instanceof ItemEntity item && isControl(item.getItem())));
        CommandRegistrationCallback.EVENT.register((d,b,e) -> {
            // Command names follow the same index order as MODELS.
            String[] names={"asgoretrident","asgorejudgement","asgorefan","asgorehelix","asgorefirering","asgorerain","asgorewaves"};
            // requires hides each command from players without the ability, and it calls activate
            // directly, so it shares the item's cooldowns.
            for(int i=0;i<names.length;i++){final int ability=i;d.register(Commands.literal(names[i]).requires(s->s.getEntity() instanceof ServerPlayer p&&ability<available(p)).executes(c->activate(c.getSource().getPlayerOrException(),ability)));}
        });
        ServerPlayConnectionEvents.JOIN.register((h,s,o)->refresh(h.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((h,s)->forget(h.getPlayer().getUUID()));
        // A respawned player gets fresh cooldown state, cancelled attacks and a rebuilt set of
        // controls.
        ServerPlayerEvents.AFTER_RESPAWN.register((old,p,alive)->{forget(p.getUUID());refresh(p);});
        ServerLifecycleEvents.SERVER_STARTING.register(s->clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(s->clear());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Counters stop at 0 instead of going negative, so r[i]>0 means that ability is still
            // cooling down.
            REMAINING.values().forEach(r -> {for(int i=0;i<r.length;i++) if(r[i]>0)r[i]--;});
            // On every 20th tick, each online player's controls are sanitized, removing copies
            // gained since the last pass.
            for(ServerPlayer p:server.getPlayerList().getPlayers()) if(server.getTickCount()%20==0) sanitize(p);
            AsgoreAttacks.tick(server);
        });
    }
    /**
     * Unlike refresh, this keeps running attacks and cooldown state and only repairs the items.
     */
    static void restoreControls(ServerPlayer player) { sanitize(player); if(available(player)>0) reconcile(player); player.containerMenu.broadcastChanges(); }
    /**
     * When the role is gone, the cooldown record and every vanilla cooldown group are dropped;
     * sanitize has already removed the controls because abilityOf fails outside role 4.
     */
    public static void refresh(ServerPlayer p) { AsgoreAttacks.clear(p.getUUID()); sanitize(p); if(available(p)>0) reconcile(p); else {REMAINING.remove(p.getUUID());for(String x:MODELS) p.getCooldowns().removeCooldown(id(x));} p.containerMenu.broadcastChanges(); }
    /**
     * forget runs for one player on disconnect and respawn; clear wipes everyone at server start
     * and stop.
     */
    private static void forget(UUID id){REMAINING.remove(id);AsgoreAttacks.clear(id);} private static void clear(){REMAINING.clear();AsgoreAttacks.clearAll();}
    /**
     * Only the key's presence is tested, so foreign and stale controls count too; whether a
     * control is usable is judged by abilityOf.
     */
    public static boolean isControl(ItemStack s){ CustomData d=s.get(DataComponents.CUSTOM_DATA); return d!=null&&d.copyTag().contains(CONTROL); }
    // Only controls owned by this player and issued for the current role generation count
    private static int abilityOf(ItemStack s,ServerPlayer p){CustomData d=s.get(DataComponents.CUSTOM_DATA);RoleState.Entry e=entry(p); if(d==null||e==null||e.role()!=4)return-1; CompoundTag t=d.copyTag(); if(!p.getUUID().toString().equals(t.getStringOr(OWNER,""))||!e.generation().equals(t.getStringOr(GENERATION,"")))return-1; int ability=t.getIntOr(CONTROL,-1); return ability>=0&&ability<available(p)?ability:-1;}
    /**
     * The tag records the current role generation, so once that changes the item stops passing
     * abilityOf and sanitize deletes it. The use cooldown converts ticks to seconds, for example
     * 180 to 9.0 s.
     */
    private static ItemStack control(int ability,ServerPlayer p){ItemStack s=new ItemStack(Items.KNOWLEDGE_BOOK);s.set(DataComponents.ITEM_MODEL,id(MODELS[ability]));s.set(DataComponents.CUSTOM_NAME,Component.literal(LABELS[ability]).withStyle(ability==1?ChatFormatting.AQUA:ChatFormatting.GOLD));s.set(DataComponents.MAX_STACK_SIZE,1);s.set(DataComponents.USE_COOLDOWN,new UseCooldown(COOLDOWNS[ability]/20F,Optional.of(id(MODELS[ability]))));s.set(DataComponents.LORE,new ItemLore(List.of(Component.literal(DESCRIPTIONS[ability]).withStyle(ChatFormatting.GRAY),Component.literal("Right-click | "+COOLDOWNS[ability]/20F+"s cooldown").withStyle(ChatFormatting.YELLOW))));CompoundTag t=new CompoundTag();t.putInt(CONTROL,ability);t.putString(OWNER,p.getUUID().toString());t.putString(GENERATION,entry(p).generation());s.set(DataComponents.CUSTOM_DATA,CustomData.of(t));return s;}
    /**
     * Inventory slots are scanned before the cursor stack, so when both hold the same ability the
     * carried copy is deleted; each kept control is trimmed to a count of 1.
     */
    private static void sanitize(ServerPlayer p){Set<Integer> seen=new HashSet<>();for(int i=0;i<p.getInventory().getContainerSize();i++){ItemStack s=p.getInventory().getItem(i);if(isControl(s)){int ability=abilityOf(s,p);if(ability>=0&&seen.add(ability))s.setCount(1);else p.getInventory().setItem(i,ItemStack.EMPTY);}}ItemStack carried=p.containerMenu.getCarried();if(isControl(carried)){int ability=abilityOf(carried,p);if(ability>=0&&seen.add(ability))carried.setCount(1);else p.containerMenu.setCarried(ItemStack.EMPTY);}}
    /**
     * A missing ability goes to a free slot; with a full inventory the slot equal to the ability
     * index is used, so ability 3 replaces slot 3 and the displaced stack is placed back into the
     * inventory, unless that slot already holds a control, in which case the player is told to
     * make room.
     */
    private static void reconcile(ServerPlayer p){Set<Integer> present=new HashSet<>();for(int i=0;i<p.getInventory().getContainerSize();i++){int ability=abilityOf(p.getInventory().getItem(i),p);if(ability>=0)present.add(ability);}int carried=abilityOf(p.containerMenu.getCarried(),p);if(carried>=0)present.add(carried);for(int ability=0;ability<available(p);ability++) if(!present.contains(ability)){int slot=p.getInventory().getFreeSlot();if(slot<0){slot=ability;if(isControl(p.getInventory().getItem(slot))){p.sendSystemMessage(Component.literal("Make room, then run /asgore to restore missing controls."));continue;}}ItemStack old=p.getInventory().getItem(slot);p.getInventory().setItem(slot,control(ability,p));if(!old.isEmpty())p.getInventory().placeItemBackInInventory(old, net.minecraft.util.Prediction.SERVER_ONLY);}}
    /**
     * Any control returns SUCCESS, even on the client, in the off hand or when invalid, which ends
     * the interaction so the knowledge book's own use never runs; only a valid main-hand use on
     * the server casts.
     */
    private static InteractionResult useItem(Player q,Level l,InteractionHand h){if(!isControl(q.getItemInHand(h)))return InteractionResult.PASS;if(!l.isClientSide()&&h==InteractionHand.MAIN_HAND&&q instanceof ServerPlayer p){int ability=abilityOf(p.getItemInHand(h),p);if(ability>=0)activate(p,ability);}return InteractionResult.SUCCESS;}
    /**
     * The vanilla cooldown is checked through a freshly built control because its group is keyed
     * by the model id. Both cooldowns are set only after AsgoreAttacks.start succeeds, so a
     * refused start costs nothing; the random pattern 0 to 7 goes both to the attack and into the
     * payload.
     */
    private static int activate(ServerPlayer p,int ability){if(AbilityDisruption.blocked(p))return 0;if(ability<0||ability>=available(p)||!p.isAlive()||p.isSpectator()||p.isPassenger()||p.isSleeping())return 0;int[]r=REMAINING.computeIfAbsent(p.getUUID(),i->new int[7]);if(r[ability]>0||p.getCooldowns().isOnCooldown(control(ability,p)))return 0;int pattern=p.getRandom().nextInt(8);if(!AsgoreAttacks.start(p,ability,pattern))return 0;r[ability]=COOLDOWNS[ability];p.getCooldowns().addCooldown(id(MODELS[ability]),COOLDOWNS[ability]);var payload=new AsgoreCastPayload(p.getGameProfile().name(),ability,AsgoreAttackMath.DURATIONS[ability],pattern);AdventureTraining.cast(p,payload.ability());for(ServerPlayer receiver:PlayerLookup.all(p.level().getServer()))if(receiver.level()==p.level()&&ServerPlayNetworking.canSend(receiver,AsgoreCastPayload.TYPE))ServerPlayNetworking.send(receiver,payload);p.swing(InteractionHand.MAIN_HAND,net.minecraft.world.item.component.SwingAnimation.DEFAULT,true);return 1;}
}
