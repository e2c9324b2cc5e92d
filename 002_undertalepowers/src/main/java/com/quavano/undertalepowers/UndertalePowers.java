/*
 * Sets up the server side of a role-based powers mod. It registers moderator commands that assign
 * and clear numbered roles, Sans ability commands and hotbar items, and hooks for join,
 * disconnect, respawn and server lifecycle that keep per-player state consistent. Roles live in
 * RoleState, keyed by player UUID. Casting goes through activate, which checks a per-player
 * cooldown, runs the ability, then starts both cooldown clocks and sends an animation payload to
 * clients. Timed effects (Gaster charges, rising bones, cast particle animations, display
 * entities) sit in static maps keyed by owner UUID. The end-of-tick handler advances these maps
 * and drops entries whose owner left, died, changed level or lost Sans access.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.quavano.undertalepowers.network.AbilityAnimationPayload;
import com.quavano.undertalepowers.network.RolePayload;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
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
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class UndertalePowers implements ModInitializer {
    public static final String MOD_ID = "undertale_powers";
    /**
     * Role ids are plain ints. RoleState stores them, RolePayload sends them, and setRole and the
     * command switch compare against them; 0 (NONE) means no role.
     */
    public static final int NONE = 0, CHARA = 1, SANS = 2, FLOWERY = 3, ASGORE = 4, UNDYNE = 5,
            PAPYRUS = 6, TORIEL = 7, MUFFET = 8, METTATON = 9, NAPSTABLOOK = 10, ASRIEL = 11,
            OMEGA_FLOWEY = 12;
    /**
     * Identifier of the +72 max-health modifier that applyHealth gives only to Chara.
     * migrateLegacyPlayer also checks that this modifier is absent when it spots a raw base health
     * of 92 (20 + 72).
     */
    private static final Identifier CHARA_HEALTH = Identifier.fromNamespaceAndPath(MOD_ID, "chara_health");
    /**
     * Custom-data key whose presence alone marks a stack as an ability item. Its value is the
     * Ability constant name, which abilityOf reads back with Ability.valueOf.
     */
    private static final String ABILITY_TAG = "undertale_ability";
    /**
     * abilityItem writes the owner and generation keys, and abilityOf rejects a stack unless both
     * match the holder. VISUAL_TAG marks spawned display entities so the ALLOW_LOAD hook refuses
     * them when they come back from disk.
     */
    private static final String OWNER_TAG = "undertale_owner", GENERATION_TAG = "undertale_generation", VISUAL_TAG = "undertale_timed_visual";
    private static final ColorParticleOption FLASH_PARTICLE =
            ColorParticleOption.create(ParticleTypes.FLASH, 0xD9FFFF);
    /**
     * Scale applied to bone displays, their emergence offsets and their clearance check; for
     * example, the headroom needed above the ground is 2.0625 × 0.95 ≈ 1.96 blocks plus a small
     * margin.
     */
    private static final float BONE_SCALE = 0.95F;
    /**
     * Server-side cooldowns in ticks, per player and per ability. tick decrements every value,
     * removes abilities that reach zero, then removes players with nothing left, so a missing
     * entry means ready.
     */
    private static final Map<UUID, EnumMap<Ability, Integer>> COOLDOWNS = new HashMap<>();
    /**
     * Last sampled position and moving flag for every living entity within 16 blocks of a
     * Sans-capable player. The map is rebuilt each tick, and isMoving reads it to decide blue-bone
     * hits.
     */
    private static final Map<UUID, Motion> MOTION = new HashMap<>();
    /**
     * Display entities with an expiry tick, per owner; tickVisuals discards them when they expire
     * or the owner becomes invalid.
     */
    private static final Map<UUID, List<Visual>> VISUALS = new HashMap<>();
    /**
     * At most one active Gaster Blaster per owner; beginGasterCharge refuses a second while an
     * entry exists.
     */
    private static final Map<UUID, GasterCharge> GASTER_CHARGES = new HashMap<>();
    /**
     * One pending particle animation per owner; a new cast replaces the previous animation.
     */
    private static final Map<UUID, CastAnimation> CAST_ANIMATIONS = new HashMap<>();
    /**
     * Rising bones per owner, advanced by tickBoneMotions; each entry's entity is also tracked in
     * VISUALS with the same expiry tick.
     */
    private static final Map<UUID, List<BoneMotion>> BONE_MOTIONS = new HashMap<>();

    /**
     * The ordinal of each constant is used as its hotbar slot (0–6) in giveSansHotbar and
     * migrateLegacyPlayer, and as the ability id sent to clients and AdventureTraining. Reordering
     * the constants therefore moves slots and changes those ids. Cooldowns are in ticks: 60 ticks
     * is 3.0 seconds.
     */
    private enum Ability {
        GASTER("Gaster Blaster", Items.BLAZE_ROD, "gaster_blaster", 60),
        BONES("Bone Attack", Items.BONE, "bone_attack", 30),
        BLUE_BONES("Blue Bones", Items.BLUE_ICE, "blue_bones", 30),
        WALL("Bone Wall", Items.IRON_BARS, "bone_wall", 50),
        KR("KR", Items.ROTTEN_FLESH, "kr", 80),
        TELEPORT("Teleport", Items.ENDER_PEARL, "teleport", 40),
        DODGE("Dodge", Items.FEATHER, "dodge", 100);

        /**
         * label names the item and prefixes cooldown messages. icon is only read by legacy
         * migration. model is both the item model path and the cooldown group id.
         */
        final String label; final Item icon; final String model; final int cooldown;

        Ability(String label, Item icon, String model, int cooldown) {
            this.label = label; this.icon = icon; this.model = model; this.cooldown = cooldown;
        }
    }

    /**
     * position is the entity's position at the last sample; moving is AbilityMath.moving applied
     * to the delta from the sample before it.
     */
    private record Motion(Vec3 position, boolean moving) {}
    /**
     * expiresAt is an absolute server tick count, compared against getTickCount in tickVisuals.
     */
    private record Visual(Entity entity, long expiresAt) {}

    /**
     * Post-cast particle animation for KR, Teleport and Dodge. forward and right are horizontal
     * unit vectors, and destination differs from origin only for Teleport. age increases by one
     * each tick until it reaches duration.
     */
    private static final class CastAnimation {
        private final Ability ability;
        private final Vec3 origin;
        private final Vec3 forward;
        private final Vec3 right;
        private final Vec3 destination;
        private final int duration;
        private final Level level;
        private int age;

        private CastAnimation(Ability ability, Vec3 origin, Vec3 forward, Vec3 right, Vec3 destination,
                int duration, Level level) {
            this.ability = ability;
            this.origin = origin;
            this.forward = forward;
            this.right = right;
            this.destination = destination;
            this.duration = duration;
            this.level = level;
        }
    }
    /**
     * surface is the exact hit point on the block's top face. block and support let
     * tickBoneMotions drop the bone as soon as the supporting block changes or unloads.
     */
    private record Ground(Vec3 surface, BlockState block, BlockPos support) {}
    /**
     * startedAt is the spawn tick plus the row delay, and expiresAt is startedAt + 24. All bones
     * from one cast share one victims set, so a target is damaged at most once per cast. Only the
     * centre column is audible.
     */
    private record BoneMotion(Display.ItemDisplay entity, Ground ground, boolean blue, long startedAt,
                              long expiresAt, float damage, Set<UUID> victims, boolean audible) {}

    /**
     * ticksRemaining counts 10 down to 1 while charging, fires at 0, shows the beam from -1 to
     * -11, retreats from -12, and ends at -20: 30 ticks in all.
     */
    private static final class GasterCharge {
        private final Vec3 direction;
        private final Display.ItemDisplay skull;
        /**
         * Decremented once per tick by tickGasterCharges; negative values measure ticks since
         * firing.
         */
        private int ticksRemaining;
        /**
         * Set at the firing tick, so that from then on the skull and beam stay where they fired
         * instead of following the player.
         */
        private Vec3 firingHead;
        private Display.ItemDisplay beam;

        private GasterCharge(Vec3 direction, Display.ItemDisplay skull, int ticksRemaining) {
            this.direction = direction;
            this.skull = skull;
            this.ticksRemaining = ticksRemaining;
        }

        private void discard() {
            skull.discard();
            if (beam != null) beam.discard();
        }
    }

    /**
     * Payload types are registered before any hook that sends them. Every other system's
     * initialize runs at the end, after this class's events are in place.
     */
    @Override public void onInitialize() {
        PayloadTypeRegistry.clientboundPlay().register(RolePayload.TYPE, RolePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AbilityAnimationPayload.TYPE,
                AbilityAnimationPayload.CODEC);

        // For each role name, four moderator commands are registered: "name" sets the role (on
        // self or on a given player), "nameoff" clears it only if held, "nameall" sets it on every
        // online player, and "namenone" clears it from every holder.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            for (String name : new String[]{"chara", "sans", "flowery", "asgore", "undyne",
                    "papyrus", "toriel", "muffet", "mettaton", "napstablook", "asriel", "omegaflowey"}) {
                // The default branch covers the last name, "omegaflowey", so the list and the
                // switch must stay in step.
                int role = switch (name) {
                    case "chara" -> CHARA; case "sans" -> SANS; case "flowery" -> FLOWERY;
                    case "asgore" -> ASGORE; case "undyne" -> UNDYNE; case "papyrus" -> PAPYRUS;
                    case "toriel" -> TORIEL; case "muffet" -> MUFFET; case "mettaton" -> METTATON;
                    case "napstablook" -> NAPSTABLOOK; case "asriel" -> ASRIEL; default -> OMEGA_FLOWEY;
                };
                dispatcher.register(Commands.literal(name)
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .executes(context -> setRole(context.getSource().getPlayerOrException(), role))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> setRole(EntityArgument.getPlayer(context, "player"), role))));
                // clearRole returns 0 and changes nothing when the target does not currently hold
                // this role.
                dispatcher.register(Commands.literal(name + "off")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .executes(context -> clearRole(context.getSource().getPlayerOrException(), role))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> clearRole(EntityArgument.getPlayer(context, "player"), role))));
                // The bulk variants always report success (1), whatever setRole or clearRole
                // returned for individual players.
                dispatcher.register(Commands.literal(name + "all")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .executes(context -> {
                            for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) setRole(player, role);
                            return 1;
                        }));
                dispatcher.register(Commands.literal(name + "none")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                        .executes(context -> {
                            for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) clearRole(player, role);
                            return 1;
                        }));
            }
            // Ability commands are visible only to a player who passes canUseSansAbilities. The
            // requirement is checked when the command tree is sent, which is why role changes,
            // respawns and the second-life unlock call sendCommands again.
            Map<String, Ability> commands = Map.of("gaster", Ability.GASTER, "bones", Ability.BONES,
                    "bluebones", Ability.BLUE_BONES, "bonewall", Ability.WALL, "kr", Ability.KR,
                    "sansteleport", Ability.TELEPORT, "sansdodge", Ability.DODGE);
            commands.forEach((commandName, ability) -> dispatcher.register(Commands.literal(commandName)
                    .requires(source -> source.getEntity() instanceof ServerPlayer player && canUseSansAbilities(player))
                    .executes(context -> activate(context.getSource().getPlayerOrException(), ability))));
        });

        // All three use callbacks route to useAbilityItem, so right-clicking air, a block or an
        // entity with an ability item casts. The SUCCESS it returns stops vanilla handling of the
        // knowledge book.
        UseItemCallback.EVENT.register(UndertalePowers::useAbilityItem);
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> useAbilityItem(player, level, hand));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> useAbilityItem(player, level, hand));

        // Tagged display entities are refused only when they load from disk, so leftovers saved
        // with a chunk disappear while fresh spawns load normally. Dropped ability-item entities
        // are refused every time, so an ability item can't exist as a world item.
        ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, fromDisk) ->
                (!fromDisk || !entity.entityTags().contains(VISUAL_TAG))
                        && !(entity instanceof ItemEntity item && isAbilityItem(item.getItem())));

        // Migration runs first, so the player has a RoleState entry before health, forms and items
        // are derived from it. syncPlayer then sends every online player's role to the newcomer,
        // and broadcast sends the newcomer's role to everyone.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            // applyHealth comes before the form refreshes so they start from the role's max-health
            // modifier.
            migrateLegacyPlayer(player); applyHealth(player);
            FloweryForms.refresh(player); UndyneForms.refresh(player); AsrielForms.refresh(player); FanForms.refresh(player);
            MonsterScale.refresh(player); reconcileItems(player);
            // broadcast also reaches the joining player, so they receive their own role twice.
            syncPlayer(server, player); broadcast(server, player, roleOf(player));
        });
        // Sending NONE lets clients drop the leaving player's role. Every per-UUID map is cleared
        // and the spawned entities discarded, so nothing keeps ticking for an offline owner.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            // The broadcast happens before forget, so the form sends inside it still see the
            // leaving player's state.
            broadcast(server, player, NONE);
            SansLives.forget(player.getUUID()); FloweryForms.forget(player.getUUID());
            UndyneForms.forget(player.getUUID()); AsrielForms.forget(player.getUUID());
            FanForms.forget(player.getUUID()); MettatonForms.forget(player.getUUID());
            OmegaSouls.forget(player.getUUID());
            COOLDOWNS.remove(player.getUUID()); MOTION.remove(player.getUUID());
            CAST_ANIMATIONS.remove(player.getUUID()); BONE_MOTIONS.remove(player.getUUID());
            clearVisuals(player.getUUID());
            // The map entry is removed before its skull and beam are discarded, so
            // tickGasterCharges never sees a charge whose entities are gone.
            GasterCharge charge = GASTER_CHARGES.remove(player.getUUID());
            if (charge != null) charge.discard();
        });
        // Respawn resets transient state the same way disconnect does, then rebuilds health, forms
        // and items for the new player entity.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) -> {
            SansLives.respawn(player, alive); FloweryForms.respawn(player, alive); UndyneForms.respawn(player, alive); AsrielForms.respawn(player, alive);
            FanForms.respawn(player, alive); MettatonForms.respawn(player, alive);
            COOLDOWNS.remove(player.getUUID()); MOTION.remove(player.getUUID());
            CAST_ANIMATIONS.remove(player.getUUID()); BONE_MOTIONS.remove(player.getUUID());
            clearVisuals(player.getUUID());
            GasterCharge charge = GASTER_CHARGES.remove(player.getUUID());
            if (charge != null) charge.discard();
            applyHealth(player);
            // After a death (alive == false), the listed roles respawn at full health. This runs
            // after applyHealth, so it fills the possibly raised maximum instead of the vanilla
            // 20.
            if (!alive && (roleOf(player) == CHARA || isSans(player) || isFlowery(player) || isUndyne(player) || roleOf(player) == ASRIEL || roleOf(player) == OMEGA_FLOWEY)) player.setHealth(player.getMaxHealth());
            FloweryForms.refresh(player);
            UndyneForms.refresh(player);
            AsrielForms.refresh(player);
            FanForms.refresh(player);
            MonsterScale.refresh(player); reconcileItems(player); syncPlayer(player.level().getServer(), player);
            broadcast(player.level().getServer(), player, roleOf(player));
            // The command tree is resent so the Sans ability commands appear or vanish to match
            // the player's state after respawn.
            player.level().getServer().getCommands().sendCommands(player);
        });
        // The static maps outlive a server instance within one process, so they are emptied before
        // a new server starts using them.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            SansLives.clear(); FloweryForms.clear(); UndyneForms.clear(); AsrielForms.clear(); FanForms.clear(); MettatonForms.clear(); OmegaSouls.clear(); COOLDOWNS.clear(); MOTION.clear(); VISUALS.clear(); GASTER_CHARGES.clear(); CAST_ANIMATIONS.clear(); BONE_MOTIONS.clear();
        });
        // On shutdown, tracked display entities and Gaster skulls and beams are discarded before
        // the maps are cleared. The entities are tagged anyway, so ALLOW_LOAD would refuse them on
        // the next load.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SansLives.clear(); FloweryForms.clear(); UndyneForms.clear(); AsrielForms.clear(); FanForms.clear(); MettatonForms.clear(); OmegaSouls.clear(); VISUALS.values().forEach(list -> list.forEach(visual -> visual.entity().discard()));
            GASTER_CHARGES.values().forEach(GasterCharge::discard);
            COOLDOWNS.clear(); MOTION.clear(); VISUALS.clear(); GASTER_CHARGES.clear(); CAST_ANIMATIONS.clear(); BONE_MOTIONS.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(UndertalePowers::tick);
        CharaAbilities.initialize();
        SansLives.initialize(); FloweryForms.initialize(); FloweryAbilities.initialize();
        AsgoreAbilities.initialize(); UndyneForms.initialize(); UndyneAbilities.initialize();
        BossAbilities.initialize(); AsrielForms.initialize();
        FanForms.initialize(); MettatonForms.initialize(); CharacterEntrances.initialize(); CombatArenas.initialize();
        Adventure.initialize(); Soulbound.initialize(); Yellow.initialize(); YellowPowers.initialize();
    }

    /**
     * Runs at the end of every server tick: cooldown countdown, per-player form and health upkeep,
     * motion sampling, then the four timed systems. A cooldown of 60 set during a cast reaches 0
     * sixty ticks later and is removed.
     */
    private static void tick(MinecraftServer server) {
        COOLDOWNS.values().forEach(cooldowns -> {
            // replaceAll decrements first, then removeIf through the values view deletes the map
            // entries that reached zero.
            cooldowns.replaceAll((ability, ticks) -> ticks - 1); cooldowns.values().removeIf(ticks -> ticks <= 0);
        });
        COOLDOWNS.values().removeIf(Map::isEmpty);
        // The set keeps an entity near two Sans players from being sampled twice in one tick. A
        // second sample would compare against the position just stored and see no movement.
        Set<UUID> sampled = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SansLives.tick(player);
            FloweryForms.tick(player);
            UndyneForms.tick(player);
            AsrielForms.tick(player);
            FanForms.tick(player);
            MettatonForms.tick(player);
            OmegaSouls.tick(player);
            MonsterScale.refresh(player);
            if (player.isAlive()) {
                applyHealth(player);
                if (server.getTickCount() % 20 == 0) sanitizeInventory(player);
            }
            // Motion is sampled only around players who can use Sans abilities, since blue bones
            // are the only reader.
            if (!canUseSansAbilities(player)) continue;
            for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16.0))) {
                if (!sampled.add(entity.getUUID())) continue;
                Motion old = MOTION.get(entity.getUUID());
                // An entity's first sample counts as zero movement, because there is no earlier
                // position to compare with.
                Vec3 delta = old == null ? Vec3.ZERO : entity.position().subtract(old.position());
                MOTION.put(entity.getUUID(), new Motion(entity.position(),
                        AbilityMath.moving(delta.x, delta.y, delta.z)));
            }
        }
        // Entities outside every sampling radius this tick are forgotten, which keeps MOTION
        // bounded.
        MOTION.keySet().retainAll(sampled);
        // Charges, cast animations and bones advance before tickVisuals, so a bone reaching its
        // expiry tick is discarded by tickBoneMotions before tickVisuals checks it.
        tickGasterCharges(server);
        tickCastAnimations(server);
        tickBoneMotions(server);
        tickVisuals(server);
    }

    private static RoleState state(ServerPlayer player) { return RoleState.get(player.level().getServer()); }
    private static int roleOf(ServerPlayer player) { return state(player).role(player.getUUID()); }
    public static boolean isSans(ServerPlayer player) { return roleOf(player) == SANS; }
    /**
     * Holding the Sans role is not enough: SansLives.second must also return true before
     * abilities, commands and items work.
     */
    public static boolean canUseSansAbilities(ServerPlayer player) {
        return isSans(player) && SansLives.second(player);
    }
    public static boolean isChara(ServerPlayer player) { return roleOf(player) == CHARA; }
    public static boolean isFlowery(ServerPlayer player) { return roleOf(player) == FLOWERY; }
    public static boolean isAsgore(ServerPlayer player) { return roleOf(player) == ASGORE; }
    public static boolean isUndyne(ServerPlayer player) { return roleOf(player) == UNDYNE; }

    /**
     * Runs only for players with no RoleState entry, and every path ends by creating one, so it
     * acts once per player. An unmodified base max health of 92 is taken as an old Chara: the base
     * is reset to 20, the role set, and the modifier re-added through applyHealth.
     */
    private static void migrateLegacyPlayer(ServerPlayer player) {
        if (state(player).entry(player.getUUID()) != null) return;
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        // Reading health before resetting the base lets the later min clamp keep the current
        // health when it still fits the new maximum.
        if (attr != null && attr.getBaseValue() == 92.0D && !attr.hasModifier(CHARA_HEALTH)) {
            float health = player.getHealth(); attr.setBaseValue(20.0D);
            state(player).set(player.getUUID(), CHARA); applyHealth(player);
            player.setHealth(Math.min(health, player.getMaxHealth()));
            return;
        }
        // A legacy Sans needs all seven slots 0–6 to hold the matching icon item, named exactly
        // with the label and without the ability tag. One mismatch makes the player NONE.
        boolean legacySans = true;
        for (Ability ability : Ability.values()) {
            ItemStack item = player.getInventory().getItem(ability.ordinal());
            if (!item.is(ability.icon) || !item.getHoverName().getString().equals(ability.label) || isAbilityItem(item)) legacySans = false;
        }
        state(player).set(player.getUUID(), legacySans ? SANS : NONE);
        // The recognised legacy icons are cleared, so reconcileItems can later hand out tagged
        // ability items in those slots.
        if (legacySans) for (Ability ability : Ability.values()) player.getInventory().setItem(ability.ordinal(), ItemStack.EMPTY);
    }

    /**
     * Reapplying the held role only restores items, controls and forms. A real change resets all
     * role-bound state, keeps the health fraction, rebuilds items and forms, tells clients and
     * resends commands. It always returns 1.
     */
    static int setRole(ServerPlayer player, int role) {
        migrateLegacyPlayer(player); int oldRole = roleOf(player);
        // This branch doesn't touch cooldowns or forms, so reissuing a role can't be used to reset
        // them.
        if (oldRole == role) {
            reconcileItems(player);
            CharaAbilities.restoreControls(player);
            FloweryForms.refresh(player);
            UndyneForms.refresh(player);
            AsrielForms.refresh(player);
            FanForms.refresh(player);
            MonsterScale.refresh(player);
            FloweryAbilities.restoreControls(player);
            AsgoreAbilities.restoreControls(player);
            UndyneAbilities.restoreControls(player);
            BossAbilities.restoreControls(player);
            player.sendSystemMessage(Component.literal("You already have this role.")); return 1;
        }
        // Health and maximum are read before the role and applyHealth change the maximum, so
        // preserveHealthFraction can map the old values onto the new maximum.
        float health = player.getHealth(); float oldMax = player.getMaxHealth();
        state(player).set(player.getUUID(), role); SansLives.forget(player.getUUID());
        FloweryForms.forget(player.getUUID());
        UndyneForms.forget(player.getUUID());
        AsrielForms.forget(player.getUUID());
        FanForms.forget(player.getUUID());
        MettatonForms.forget(player.getUUID());
        OmegaSouls.forget(player.getUUID());
        // Transient Sans state is dropped before removeAbilityItems, so no charge, bone or visual
        // keeps running under the old role.
        COOLDOWNS.remove(player.getUUID()); CAST_ANIMATIONS.remove(player.getUUID()); BONE_MOTIONS.remove(player.getUUID()); clearVisuals(player.getUUID());
        GasterCharge charge = GASTER_CHARGES.remove(player.getUUID()); if (charge != null) charge.discard();
        removeAbilityItems(player); applyHealth(player);
        // The player's health is set only after applyHealth has installed the new role's maximum.
        player.setHealth(AbilityMath.preserveHealthFraction(health, oldMax, player.getMaxHealth()));
        reconcileItems(player); CharaAbilities.refresh(player);
        FloweryForms.refresh(player);
        UndyneForms.refresh(player);
        AsrielForms.refresh(player);
        FanForms.refresh(player);
        MonsterScale.refresh(player);
        FloweryAbilities.refresh(player); AsgoreAbilities.refresh(player); UndyneAbilities.refresh(player);
        YellowPowers.refresh(player); BossAbilities.refresh(player); OmegaSouls.refresh(player, true); MonsterScale.refresh(player); broadcast(player.level().getServer(), player, role);
        CharacterEntrances.selected(player, role);
        // Resending the command tree makes the ability commands' requirement reflect the new role.
        player.level().getServer().getCommands().sendCommands(player);
        // Named roles have fixed texts. Other roles use BossKit's label and ability count, or else
        // a YellowCatalog form with four abilities; any role matched by neither, NONE included,
        // gets the removal message.
        player.sendSystemMessage(Component.literal(
                role == CHARA ? "You are now Chara." :
                role == SANS ? "You are now Sans. First life: abilities unlock when you are defeated." :
                role == FLOWERY ? "You are now Flowery. First defeat awakens Rainbow Flowery and doubles your speed." :
                role == ASGORE ? "You are now Asgore. Seven royal trident and fire attacks unlocked." :
                role == UNDYNE ? "You are now Undyne. Defeat awakens Undyne the Undying." :
                BossKit.ofRole(role) != null
                        ? "You are now " + BossKit.ofRole(role).label + ". "
                        + BossKit.ofRole(role).count() + " abilities unlocked."
                        : YellowCatalog.valid(role) ? "You are now " + YellowCatalog.form(role).name() + ". 4 abilities unlocked."
                        : "Your role has been removed."));
        return 1;
    }

    /**
     * Used by the "off" and "none" commands. Migration runs first so the comparison sees a stored
     * role.
     */
    private static int clearRole(ServerPlayer player, int expectedRole) {
        migrateLegacyPlayer(player);
        return roleOf(player) == expectedRole ? setRole(player, NONE) : 0;
    }

    /**
     * Called every tick for living players as well as on role changes, so it must stay idempotent.
     * The hasModifier check keeps the permanent modifier from being added twice, and the final
     * clamp trims health when other systems lowered the maximum.
     */
    private static void applyHealth(ServerPlayer player) {
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return;
        if (roleOf(player) == CHARA) {
            // The +72 ADD_VALUE modifier brings a 20-point base to 92 max health.
            if (!attr.hasModifier(CHARA_HEALTH))
                attr.addPermanentModifier(new AttributeModifier(CHARA_HEALTH, 72.0,
                        AttributeModifier.Operation.ADD_VALUE));
        } else {
            attr.removeModifier(CHARA_HEALTH);
        }
        UndyneForms.applyHealth(player);
        AsrielForms.applyHealth(player);
        MonsterScale.health(player);
        SansLives.applyHealth(player);
        // This clamp runs after every system has adjusted the maximum, so current health never
        // ends above the final value.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Called when the Sans second life begins. Cooldowns and any old ability items are cleared,
     * then reconcileItems hands out a full fresh hotbar because canUseSansAbilities now passes.
     * The command tree is resent so the ability commands appear.
     */
    static void unlockSansSecondLife(ServerPlayer player) {
        COOLDOWNS.remove(player.getUUID());
        removeAbilityItems(player); applyHealth(player); reconcileItems(player);
        broadcast(player.level().getServer(), player, SANS);
        player.level().getServer().getCommands().sendCommands(player);
    }

    /**
     * Sends one target's role and form phases to every online player. The Sans, Flowery and Undyne
     * phases are sent as -1 unless the broadcast role matches, while the other form systems send
     * their own state.
     */
    private static void broadcast(MinecraftServer server, ServerPlayer target, int role) {
        RolePayload payload = new RolePayload(target.getGameProfile().name(), role);
        for (ServerPlayer receiver : PlayerLookup.all(server)) {
            if (ServerPlayNetworking.canSend(receiver, RolePayload.TYPE)) ServerPlayNetworking.send(receiver, payload);
            // The RolePayload is guarded by canSend, but the form sends are called for every
            // receiver; any check they make happens inside them.
            SansLives.send(receiver, target, role == SANS ? SansLives.phase(target) : -1);
            FloweryForms.send(receiver, target, role == FLOWERY ? FloweryForms.phase(target) : -1);
            UndyneForms.send(receiver, target, role == UNDYNE ? UndyneForms.phase(target) : -1);
            AsrielForms.send(receiver, target, AsrielForms.phase(target));
            FanForms.send(receiver, target);
            MettatonForms.send(receiver, target);
            OmegaSouls.send(receiver, target);
        }
    }

    /**
     * The reverse of broadcast: one receiver gets every online player's role and phases. A
     * receiver that can't accept RolePayload gets none of the form data either.
     */
    private static void syncPlayer(MinecraftServer server, ServerPlayer receiver) {
        if (!ServerPlayNetworking.canSend(receiver, RolePayload.TYPE)) return;
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(receiver, new RolePayload(target.getGameProfile().name(), roleOf(target)));
            SansLives.send(receiver, target, SansLives.phase(target));
            FloweryForms.send(receiver, target, FloweryForms.phase(target));
            UndyneForms.send(receiver, target, UndyneForms.phase(target));
            AsrielForms.send(receiver, target, AsrielForms.phase(target));
            FanForms.send(receiver, target);
            MettatonForms.send(receiver, target);
            OmegaSouls.send(receiver, target);
        }
    }

    /**
     * Only the tag's presence is checked, not its owner or generation. This is used for blanket
     * removal and load refusal, while abilityOf does the validation.
     */
    private static boolean isAbilityItem(ItemStack item) {
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains(ABILITY_TAG);
    }

    /**
     * Returns an Ability only when the stack has custom data, the owner has a RoleState entry and
     * can use Sans abilities, the stored owner UUID and generation equal the holder's, and the
     * stored name matches a constant. Otherwise it returns null, and callers treat the stack as
     * invalid.
     */
    private static Ability abilityOf(ItemStack item, ServerPlayer owner) {
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        RoleState.Entry entry = state(owner).entry(owner.getUUID());
        if (data == null || entry == null || !canUseSansAbilities(owner)) return null;
        CompoundTag tag = data.copyTag();
        // Missing keys read as empty strings, so a stack without them fails whenever the stored
        // UUID or generation is non-empty.
        if (!owner.getUUID().toString().equals(tag.getStringOr(OWNER_TAG, ""))
                || !entry.generation().equals(tag.getStringOr(GENERATION_TAG, ""))) return null;
        // An unknown or empty constant name makes valueOf throw, which is turned into null so the
        // stack is purged instead of breaking the caller.
        try { return Ability.valueOf(tag.getStringOr(ABILITY_TAG, "")); }
        catch (IllegalArgumentException ex) { return null; }
    }

    /**
     * Builds a single, unstackable knowledge book bound to this owner and to the generation of
     * their current role entry. Callers reach it only after canUseSansAbilities has passed.
     */
    private static ItemStack abilityItem(Ability ability, ServerPlayer owner) {
        ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(ability.label));
        stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath(MOD_ID, ability.model));
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        decorateAbility(stack, ability);
        CompoundTag tag = new CompoundTag();
        tag.putString(ABILITY_TAG, ability.name());
        tag.putString(OWNER_TAG, owner.getUUID().toString());
        // Stamping the generation makes items from an earlier entry fail abilityOf once the
        // entry's generation changes.
        tag.putString(GENERATION_TAG, state(owner).entry(owner.getUUID()).generation());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * One id serves both the item's USE_COOLDOWN group and the player's cooldown tracker. That
     * keeps the client sweep and the removal in refundSans or removeAbilityItems on the same key.
     */
    private static Identifier cooldownGroup(Ability ability) {
        return Identifier.fromNamespaceAndPath(MOD_ID, ability.model);
    }

    private static void decorateAbility(ItemStack stack, Ability ability) {
        String description = switch (ability) {
            case GASTER -> "Summon a blaster above you. Aim, charge, fire.";
            case BONES -> "Sweep a field of white bones ahead.";
            case BLUE_BONES -> "Blue bones hurt moving targets. Stay still!";
            case WALL -> "Raise a wall of bones in front of you.";
            case KR -> "Karmic Retribution: damage and lingering decay.";
            case TELEPORT -> "Blink to a safe position ahead.";
            case DODGE -> "Lean aside and gain brief protection.";
        };
        stack.set(DataComponents.ITEM_MODEL, cooldownGroup(ability));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(ability.label).withStyle(ChatFormatting.GOLD));
        // Converts ticks to seconds for the item component and the lore: GASTER's 60 becomes 3.0
        // seconds and shows as "3.0s cooldown".
        stack.set(DataComponents.USE_COOLDOWN, new UseCooldown(ability.cooldown / 20.0F,
                Optional.of(cooldownGroup(ability))));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(description).withStyle(ChatFormatting.GRAY),
                Component.literal("Right-click to cast | " + ability.cooldown / 20.0F + "s cooldown")
                        .withStyle(ChatFormatting.YELLOW))));
    }

    private static ItemStack visualItem(Ability ability) { return visualItem(ability.model); }

    /**
     * A display-only stack with just a model; it carries no ability tag, so it never counts as an
     * ability item.
     */
    private static ItemStack visualItem(String model) {
        ItemStack stack = new ItemStack(Items.KNOWLEDGE_BOOK);
        stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath(MOD_ID, model));
        return stack;
    }

    /**
     * Places each ability in the slot equal to its ordinal. Anything already there is collected
     * first and returned elsewhere in the inventory, except stacks that are themselves ability
     * items, which are simply overwritten.
     */
    private static void giveSansHotbar(ServerPlayer player) {
        if (!canUseSansAbilities(player)) return;
        ItemStack[] displaced = new ItemStack[Ability.values().length];
        for (Ability ability : Ability.values()) {
            int slot = ability.ordinal(); displaced[slot] = player.getInventory().getItem(slot);
            player.getInventory().setItem(slot, abilityItem(ability, player));
        }
        // Every displaced slot is already refilled when this runs, so the returned items can't
        // land back in slots 0–6.
        for (ItemStack old : displaced)
            if (!old.isEmpty() && !isAbilityItem(old)) player.getInventory().placeItemBackInInventory(old, net.minecraft.util.Prediction.SERVER_ONLY);
        player.containerMenu.broadcastChanges();
    }

    /**
     * sanitizeInventory runs first, so the scan below sees only valid, unique, single ability
     * items. No valid items at all gives the full hotbar layout. Otherwise each missing ability
     * goes into a free slot, and any that find none are skipped until the next reconcile.
     */
    private static void reconcileItems(ServerPlayer player) {
        sanitizeInventory(player);
        if (!canUseSansAbilities(player)) return;
        Set<Ability> present = new HashSet<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            Ability ability = abilityOf(player.getInventory().getItem(i), player);
            if (ability != null) present.add(ability);
        }
        Ability carried = abilityOf(player.containerMenu.getCarried(), player);
        if (carried != null) present.add(carried);

        // A player who moved only some items keeps that layout. Only when none are left is the
        // fixed hotbar restored.
        if (present.isEmpty()) {
            giveSansHotbar(player);
            return;
        }
        for (Ability ability : Ability.values()) {
            if (present.contains(ability)) continue;
            // getFreeSlot returns a negative value when the inventory is full, so the guard leaves
            // that ability for a later call.
            int slot = player.getInventory().getFreeSlot();
            if (slot >= 0) player.getInventory().setItem(slot, abilityItem(ability, player));
        }
    }

    /**
     * Runs on reconcile and every 20 ticks for living players. Invalid or duplicate ability items
     * are deleted, counts are forced to 1, and stacks without the cooldown component are fully
     * decorated. For a player without Sans access, abilityOf is always null, so every ability item
     * is removed.
     */
    private static void sanitizeInventory(ServerPlayer player) {
        Set<Ability> seen = new HashSet<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (!isAbilityItem(item)) continue;
            Ability ability = abilityOf(item, player);
            // seen.add fails on the second copy of an ability, so only the first valid copy in
            // slot order survives.
            if (ability == null || !seen.add(ability)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            } else {
                if (item.getCount() != 1) item.setCount(1);
                // decorateAbility also sets the name, model and lore, so every decorated stack
                // looks the same.
                if (item.get(DataComponents.USE_COOLDOWN) == null) decorateAbility(item, ability);
            }
        }
        // The cursor stack shares the seen set, so a copy held on the cursor is cleared when the
        // inventory already has that ability.
        ItemStack carried = player.containerMenu.getCarried();
        if (isAbilityItem(carried)) {
            Ability ability = abilityOf(carried, player);
            if (ability == null || !seen.add(ability)) player.containerMenu.setCarried(ItemStack.EMPTY);
            else {
                carried.setCount(1);
                if (carried.get(DataComponents.USE_COOLDOWN) == null) decorateAbility(carried, ability);
            }
        }
    }

    /**
     * Removes every tagged item regardless of owner, including one held on the cursor, and clears
     * all seven item cooldown groups so a later set of items doesn't show leftover sweeps.
     */
    private static void removeAbilityItems(ServerPlayer player) {
        // Only the item tracker is cleared here; callers clear the COOLDOWNS map themselves.
        for (Ability ability : Ability.values())
            player.getCooldowns().removeCooldown(cooldownGroup(ability));
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isAbilityItem(player.getInventory().getItem(i)))
                player.getInventory().setItem(i, ItemStack.EMPTY);
        }
        if (isAbilityItem(player.containerMenu.getCarried())) player.containerMenu.setCarried(ItemStack.EMPTY);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Shared by the item, block and entity use callbacks. Non-ability stacks pass through to
     * vanilla handling.
     */
    private static InteractionResult useAbilityItem(Player player, Level level, InteractionHand hand) {
        ItemStack item = player.getItemInHand(hand);
        if (!isAbilityItem(item)) return InteractionResult.PASS;
        // The client is told SUCCESS without casting; the cast itself happens only on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Only a main-hand use casts. An off-hand use still returns SUCCESS below, which consumes
        // the interaction without casting.
        if (player instanceof ServerPlayer serverPlayer && hand == InteractionHand.MAIN_HAND) {
            Ability ability = abilityOf(item, serverPlayer);
            if (ability != null) activate(serverPlayer, ability);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Shared entry point for items and commands; a positive result means the cast happened.
     * Cooldowns start only on success, so casts refused for lack of ground, room or destination
     * cost nothing. Gaster starts its cooldown as the charge begins, and refundSans undoes it if
     * the charge is later blocked.
     */
    private static int activate(ServerPlayer player, Ability ability) {
        if (!canUseSansAbilities(player) || !player.isAlive() || player.isSpectator()) return 0;
        EnumMap<Ability, Integer> cooldowns = COOLDOWNS.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(Ability.class));
        int remaining = cooldowns.getOrDefault(ability, 0);
        // Remaining ticks are shown in seconds to one decimal. For example, 37 ticks gives "1.9s".
        // Locale.ROOT keeps the decimal point a dot whatever the server locale.
        if (remaining > 0) {
            player.sendSystemMessage(Component.literal(ability.label + ": "
                    + String.format(Locale.ROOT, "%.1f", remaining / 20.0) + "s"), true);
            return 0;
        }
        // Position and look are captured before the ability runs, because Teleport moves the
        // player and the cast animation needs the start point.
        Vec3 animationOrigin = player.position();
        Vec3 animationForward = player.getLookAngle().normalize();
        int result = switch (ability) {
            case GASTER -> gasterBlaster(player);
            case BONES -> boneAttack(player, false);
            case BLUE_BONES -> boneAttack(player, true);
            case WALL -> boneWall(player);
            case KR -> kr(player);
            case TELEPORT -> sansTeleport(player);
            case DODGE -> dodge(player);
        };
        // Both clocks start together: COOLDOWNS gates activation, and the item cooldown drives the
        // client sweep under the same group id.
        if (result > 0) {
            cooldowns.put(ability, ability.cooldown);
            player.getCooldowns().addCooldown(cooldownGroup(ability), ability.cooldown);
            int duration = switch (ability) {
                case GASTER -> 30;
                case BONES -> 16;
                case BLUE_BONES, WALL, KR -> 20;
                case TELEPORT -> 14;
                case DODGE -> 18;
            };
            var animationPayload = new AbilityAnimationPayload(player.getGameProfile().name(),
                    ability.ordinal(), duration);
            // The animation payload goes only to players in the caster's level who registered the
            // payload type.
            for (ServerPlayer receiver : PlayerLookup.all(player.level().getServer())) {
                if (receiver.level() == player.level()
                        && ServerPlayNetworking.canSend(receiver, AbilityAnimationPayload.TYPE))
                    ServerPlayNetworking.send(receiver, animationPayload);
            }
            player.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
            startCastAnimation(player, ability, animationOrigin, animationForward);
            AdventureTraining.cast(player, ability.ordinal());
        }
        return result;
    }

    /**
     * Only KR, Teleport and Dodge get a server particle animation. The early return skips the
     * others, so their duration cases below are never used.
     */
    private static void startCastAnimation(ServerPlayer player, Ability ability,
                                           Vec3 origin, Vec3 look) {
        if (ability == Ability.GASTER || ability == Ability.BONES
                || ability == Ability.BLUE_BONES || ability == Ability.WALL)
            return;
        // A near-zero look vector falls back to the yaw-based horizontal direction, and so does a
        // look pointing straight up or down once flattened.
        Vec3 forward = look.lengthSqr() < 0.001 ? horizontalForward(player) : look.normalize();
        Vec3 horizontal = new Vec3(forward.x, 0.0, forward.z);
        if (horizontal.lengthSqr() < 0.001) horizontal = horizontalForward(player);
        else horizontal = horizontal.normalize();
        // Rotating the horizontal forward a quarter turn gives the right vector; for example,
        // forward (0,0,1) gives right (-1,0,0).
        Vec3 right = new Vec3(-horizontal.z, 0.0, horizontal.x);
        int duration = switch (ability) {
            case GASTER -> 0;
            case BONES, BLUE_BONES -> 12;
            case WALL -> 16;
            case KR -> 18;
            case TELEPORT -> 12;
            case DODGE -> 14;
        };
        // Called after the ability ran, so for Teleport the current position is the landing point
        // and origin is where the player started.
        Vec3 destination = ability == Ability.TELEPORT ? player.position() : origin;
        CAST_ANIMATIONS.put(player.getUUID(), new CastAnimation(ability, origin, horizontal,
                right, destination, duration, player.level()));
    }

    /**
     * Each animation ends early if its owner is offline, dead, lost Sans access or changed level.
     * Otherwise age goes up by one per tick and even ages are rendered. A 12-tick animation
     * therefore draws at ages 2, 4, …, 12: six frames, the last on the tick it is removed.
     */
    private static void tickCastAnimations(MinecraftServer server) {
        Iterator<Map.Entry<UUID, CastAnimation>> iterator = CAST_ANIMATIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, CastAnimation> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            CastAnimation animation = entry.getValue();
            if (player == null || !player.isAlive() || !canUseSansAbilities(player)
                    || player.level() != animation.level) {
                iterator.remove();
                continue;
            }
            animation.age++;
            // Rendering on even ticks halves the particle traffic, and the per-frame increments
            // are sized for this.
            if ((animation.age & 1) == 0) renderCastAnimation(player, animation);
            if (animation.age >= animation.duration) iterator.remove();
        }
    }

    private static void renderCastAnimation(ServerPlayer player, CastAnimation animation) {
        switch (animation.ability) {
            case KR -> renderKrCast(player, animation);
            case TELEPORT -> renderTeleportCast(player, animation);
            case DODGE -> renderDodgeCast(player, animation);
            default -> { }
        }
    }

    /**
     * Draws a ring of 18 points at 55% of body height that spins and widens around the cast
     * origin. Its radius is min(5.2, 0.35 + 0.30·age): 0.95 at age 2, 5.15 at age 16, capped to
     * 5.2 at age 18. Alternate points use the two particle types.
     */
    private static void renderKrCast(ServerPlayer player, CastAnimation animation) {
        Vec3 center = animation.origin.add(0.0, player.getBbHeight() * 0.55, 0.0);
        // The radius grows with age, so the ring expands outward during the animation.
        double radius = Math.min(5.2, 0.35 + animation.age * 0.30);
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0 * i / 18.0 + animation.age * 0.16;
            Vec3 point = center.add(Math.cos(angle) * radius,
                    Math.sin(angle * 2.0 + animation.age * 0.10) * 0.18,
                    Math.sin(angle) * radius);
            player.level().sendParticles((i & 1) == 0 ? ParticleTypes.WITCH : ParticleTypes.SQUID_INK,
                    point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // Age 4 is even, so the burst frame is always rendered, once per cast.
        if (animation.age == 4) {
            player.level().sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z,
                    1, 0.0, 0.0, 0.0, 0.0);
            player.level().sendParticles(FLASH_PARTICLE, center.x, center.y, center.z,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Afterimages pulse at both the origin and the landing point, and during ages 2–8 a portal
     * trail is drawn between them. The trail's start moves 0.45 blocks per age, so it shrinks
     * toward the destination: at age 8 it starts 3.6 blocks out.
     */
    private static void renderTeleportCast(ServerPlayer player, CastAnimation animation) {
        Vec3 from = animation.origin.add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 to = animation.destination.add(0.0, player.getBbHeight() * 0.5, 0.0);
        // fade = sin(min(1, age/12)·π) peaks at 1.0 at age 6 and falls to about 0 at age 12. The
        // near-zero value is skipped by the 0.01 threshold in emitTeleportAfterimage.
        double fade = Math.sin(Math.min(1.0, animation.age / 12.0) * Math.PI);
        emitTeleportAfterimage(player, from, fade);
        emitTeleportAfterimage(player, to, fade * 0.9);
        if (animation.age <= 8) {
            Vec3 delta = to.subtract(from);
            double distance = delta.length();
            if (distance > 0.001) {
                Vec3 direction = delta.scale(1.0 / distance);
                // The trail is capped at 12 blocks, the maximum distance sansTeleport scans.
                for (double step = animation.age * 0.45; step < Math.min(distance, 12.0); step += 1.5) {
                    Vec3 point = from.add(direction.scale(step));
                    player.level().sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z,
                            1, 0.08, 0.14, 0.08, 0.015);
                }
            }
        }
    }

    /**
     * Eight portal particles on a tilted ring whose radius goes from 0.35 up to 0.63 as strength
     * rises from 0 to 1.
     */
    private static void emitTeleportAfterimage(ServerPlayer player, Vec3 center, double strength) {
        if (strength <= 0.01) return;
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2.0 * i / 8.0;
            double radius = 0.35 + 0.28 * strength;
            Vec3 point = center.add(Math.cos(angle) * radius, Math.sin(angle) * 0.65,
                    Math.sin(angle) * radius);
            player.level().sendParticles(ParticleTypes.PORTAL, point.x, point.y, point.z,
                    1, 0.02, 0.05, 0.02, 0.01);
        }
    }

    /**
     * Draws a 16-point ring around the player's chest, in the plane spanned by right and forward,
     * with a vertical sway added. The radius grows from 0.55 by 0.04 per age, and the rotation
     * advances 0.35 radians per age. A trail of particles drifts behind along -forward.
     */
    private static void renderDodgeCast(ServerPlayer player, CastAnimation animation) {
        Vec3 center = animation.origin.add(0.0, player.getBbHeight() * 0.55, 0.0);
        double radius = 0.55 + 0.04 * animation.age;
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0 * i / 16.0 + animation.age * 0.35;
            Vec3 point = center.add(animation.right.scale(Math.cos(angle) * radius))
                    .add(new Vec3(0.0, Math.sin(angle) * 0.65 * radius, 0.0))
                    .add(animation.forward.scale(Math.sin(angle) * radius));
            player.level().sendParticles((i & 1) == 0 ? ParticleTypes.GLOW : ParticleTypes.ELECTRIC_SPARK,
                    point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // The afterimage moves further behind as age grows: 0.30 blocks at age 2 and 0.78 at age
        // 14.
        Vec3 afterimage = center.subtract(animation.forward.scale(0.22 + 0.04 * animation.age));
        player.level().sendParticles(ParticleTypes.END_ROD, afterimage.x, afterimage.y,
                afterimage.z, 2, 0.18, 0.45, 0.18, 0.01);
        if (animation.age == 2 || animation.age == 8) {
            player.level().sendParticles(FLASH_PARTICLE, center.x, center.y, center.z,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Drives each charge through its stages and discards it when the owner is gone, dead, without
     * Sans access, or the skull was removed or changed level. While charging, lost room above the
     * player cancels the charge and refunds the cooldown.
     */
    private static void tickGasterCharges(MinecraftServer server) {
        Iterator<Map.Entry<UUID, GasterCharge>> iterator = GASTER_CHARGES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, GasterCharge> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            GasterCharge charge = entry.getValue();
            if (player == null || !player.isAlive() || !canUseSansAbilities(player)
                    || charge.skull.isRemoved() || charge.skull.level() != player.level()) {
                charge.discard(); iterator.remove(); continue;
            }
            // Before firing, the head follows the player (0.85 above the bounding box top); after
            // firing it stays at firingHead.
            Vec3 head = charge.firingHead != null ? charge.firingHead
                    : player.position().add(0.0, player.getBbHeight() + 0.85, 0.0);
            // The room check runs every charging tick, so a block placed in the way mid-charge
            // cancels the charge instead of firing through it.
            if (charge.ticksRemaining > 0 && !gasterRoom(player, head, charge.direction)) {
                charge.discard();
                iterator.remove();
                refundSans(player, Ability.GASTER, "Gaster Blaster blocked above you. Cooldown restored.");
                continue;
            }
            if (charge.ticksRemaining > 0) {
                // The skull offset is -0.65·(t/10)²: -0.65 at t = 10 (the spawn height), -0.1625
                // at t = 5, -0.0065 at t = 1. This eases the skull up into place.
                double rise = charge.ticksRemaining / 10.0;
                charge.skull.setPos(head.add(0.0, -0.65 * rise * rise, 0.0));
                emitGasterCharge(player, charge.skull.position(), charge.direction, charge.ticksRemaining);
            }
            charge.ticksRemaining--;
            // Reaching zero fixes the head, swaps the model to the firing look, creates the beam
            // at age 0 and deals the damage once.
            if (charge.ticksRemaining == 0) {
                charge.firingHead = head;
                charge.skull.setPos(head);
                charge.skull.getSlot(0).set(visualItem("gaster_fire"));
                updateGasterBeam(player, charge, head, 0);
                fireGasterBlaster(player, head, charge.direction);
            } else if (charge.ticksRemaining < 0 && charge.ticksRemaining > -12) {
                updateGasterBeam(player, charge, head, -charge.ticksRemaining);
            } else if (charge.ticksRemaining <= -12) {
                if (charge.beam != null) { charge.beam.discard(); charge.beam = null; }
                if (charge.ticksRemaining == -12)
                    charge.skull.getSlot(0).set(visualItem("gaster_charge"));
                // retreat goes from 0 at -12 to 1 at -20, moving the skull up to 0.8 blocks back
                // along the beam and 0.2 blocks up.
                double retreat = (-charge.ticksRemaining - 12) / 8.0;
                charge.skull.setPos(head.subtract(charge.direction.scale(0.8 * retreat))
                        .add(0.0, 0.2 * retreat, 0.0));
            }
            // Removal at -20 makes the whole charge last 30 ticks from spawn.
            if (charge.ticksRemaining <= -20) {
                charge.discard(); iterator.remove();
            }
        }
    }

    /**
     * Turns the aim direction into yaw and pitch, rotates the unit up vector by them, and places
     * the muzzle 1.10 blocks ahead and 0.1875 below along that rotated up. For direction (0,0,1):
     * yaw 0, pitch 0, up (0,1,0), so the muzzle is head + (0, -0.1875, 1.10).
     */
    static Vec3 gasterMuzzle(Vec3 head, Vec3 direction) {
        float yaw = (float) Math.atan2(-direction.x, direction.z);
        float pitch = (float) -Math.asin(Math.clamp(direction.y, -1.0, 1.0));
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F)
                .rotate(new Quaternionf().rotationYXZ(-yaw, pitch, 0.0F));
        // Clamping to [-1, 1] before asin guards against a normalized component slightly out of
        // range.
        return head.add(direction.scale(1.10)).subtract(new Vec3(up.x, up.y, up.z).scale(0.1875));
    }

    /**
     * Keeps a single beam display per charge. The end is clipped at 28 blocks from the muzzle, and
     * the display is scaled to width × width × length along its local z axis. A beam shorter than
     * 0.02 blocks is removed rather than drawn.
     */
    private static void updateGasterBeam(ServerPlayer owner, GasterCharge charge, Vec3 head, int age) {
        Vec3 muzzle = gasterMuzzle(head, charge.direction);
        Vec3 end = clippedEnd(owner, muzzle, muzzle.add(charge.direction.scale(28.0)));
        double length = muzzle.distanceTo(end);
        // This happens when the muzzle is already inside or against a collider; the beam is
        // recreated on a later tick if room opens up.
        if (length < 0.02) {
            if (charge.beam != null) { charge.beam.discard(); charge.beam = null; }
            return;
        }
        // The rotation is copied from the skull only at creation, which is enough because the
        // direction never changes after firing.
        boolean created = charge.beam == null;
        if (created) {
            charge.beam = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, owner.level());
            charge.beam.addTag(VISUAL_TAG);
            charge.beam.getSlot(0).set(visualItem("gaster_beam"));
            charge.beam.setPos(muzzle);
            charge.beam.setYRot(charge.skull.getYRot());
            charge.beam.setXRot(charge.skull.getXRot());
            ((DisplayAnimationAccess) charge.beam).undertalePowers$brightness(Brightness.FULL_BRIGHT);
        }
        float width = gasterBeamScale(age);
        DisplayMotion.animate((DisplayAnimationAccess) charge.beam,
                new Transformation(null, null, new Vector3f(width, width, (float) length), null));
        // If the new entity can't be added, the reference is dropped so the next tick tries to
        // create it again.
        if (created && !owner.level().addFreshEntity(charge.beam)) {
            charge.beam = null; return;
        }
        // Spark and rod particles come every third beam tick, at ages 0, 3, 6 and 9.
        if (age % 3 == 0) {
            owner.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z,
                    5, 0.13, 0.13, 0.13, 0.02);
            owner.level().sendParticles(ParticleTypes.END_ROD, muzzle.x, muzzle.y, muzzle.z,
                    2, 0.08, 0.08, 0.08, 0.0);
        }
    }

    /**
     * Beam width = (2.05 + 0.12·sin(1.5·age)) × envelope. The envelope is 0.4 at age 0, 0.7 at age
     * 1, 1 for ages 2–8, then (12 - age)/4: 0.75 at 9, 0.5 at 10, 0.25 at 11. So the width at age
     * 0 is 0.82.
     */
    private static float gasterBeamScale(int age) {
        float envelope = age < 2 ? 0.4F + 0.3F * age : age > 8 ? Math.max(0.0F, (12 - age) / 4.0F) : 1.0F;
        return (float)(2.05 + 0.12 * Math.sin(age * 1.5)) * envelope;
    }

    /**
     * Keeps a visual while its owner is online, alive, Sans-capable and in the same level, the
     * entity still exists, and the current tick is before its expiry. Otherwise the entity is
     * discarded and dropped from the list, and empty owner lists are removed.
     */
    private static void tickVisuals(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, List<Visual>>> owners = VISUALS.entrySet().iterator();
        while (owners.hasNext()) {
            Map.Entry<UUID, List<Visual>> entry = owners.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            entry.getValue().removeIf(visual -> {
                // Any one failed condition ends the visual, so losing Sans access clears
                // everything the owner spawned on the next tick.
                if (owner != null && owner.isAlive() && canUseSansAbilities(owner)
                        && visual.entity().level() == owner.level() && !visual.entity().isRemoved()
                        && now < visual.expiresAt()) return false;
                if (!visual.entity().isRemoved()) visual.entity().discard(); return true;
            });
            if (entry.getValue().isEmpty()) owners.remove();
        }
    }

    private static void clearVisuals(UUID owner) {
        List<Visual> visuals = VISUALS.remove(owner);
        if (visuals != null) visuals.forEach(visual -> visual.entity().discard());
    }

    /**
     * The expiry is an absolute tick: a bone spawned at tick 1000 with delay 2 and lifetime 26
     * expires at tick 1026.
     */
    private static void addVisual(ServerPlayer owner, Entity entity, int lifetime) {
        VISUALS.computeIfAbsent(owner.getUUID(), ignored -> new ArrayList<>())
                .add(new Visual(entity, owner.level().getServer().getTickCount() + lifetime));
    }

    /**
     * Starts a charge only if the owner has none. The target point comes from the eye ray, but the
     * blaster fires from the head point above the player toward it. The skull is placed in the
     * start pose that tickGasterCharges animates. Returns 0 without a cooldown when a charge
     * already exists or there is no room.
     */
    private static int beginGasterCharge(ServerPlayer owner) {
        if (GASTER_CHARGES.containsKey(owner.getUUID())) return 0;
        Vec3 head = owner.position().add(0.0, owner.getBbHeight() + 0.85, 0.0);
        Vec3 eye = owner.getEyePosition();
        // The eye ray stops at the first collider within 28 blocks; the loop below may shorten it
        // to the nearest entity on the ray.
        Vec3 aim = clippedEnd(owner, eye, eye.add(owner.getLookAngle().scale(28.0)));
        // Each living entity (other than the owner) whose slightly inflated box the ray crosses
        // closer than the current aim point becomes the new aim point.
        for (LivingEntity candidate : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, aim).inflate(1.0))) {
            if (candidate == owner || !candidate.isAlive() || candidate.isSpectator()) continue;
            var aimed = candidate.getBoundingBox().inflate(0.1).clip(eye, aim);
            if (aimed.isPresent() && aimed.get().distanceToSqr(eye) < aim.distanceToSqr(eye))
                aim = aimed.get();
        }
        // The direction runs from the head, not the eye, so the beam converges on what the player
        // is looking at.
        Vec3 direction = aim.subtract(head).normalize();
        if (!gasterRoom(owner, head, direction)) {
            owner.sendSystemMessage(Component.literal("Not enough clear space above you for a Gaster Blaster."), true);
            return 0;
        }
        var skull = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, owner.level());
        skull.addTag(VISUAL_TAG);
        ((DisplayAnimationAccess) skull).undertalePowers$interpolation(1);
        ((DisplayAnimationAccess) skull).undertalePowers$brightness(Brightness.FULL_BRIGHT);
        // Spawning 0.65 below the head matches the first rise offset in tickGasterCharges (t =
        // 10), so there is no visible jump on its first tick.
        skull.setPos(head.add(0.0, -0.65, 0.0));
        skull.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        skull.setXRot((float) -Math.toDegrees(Math.asin(Math.clamp(direction.y, -1.0, 1.0))));
        skull.getSlot(0).set(visualItem("gaster_charge"));
        owner.level().addFreshEntity(skull);
        // A 10-tick charge, so firing comes on the tenth tick.
        GASTER_CHARGES.put(owner.getUUID(), new GasterCharge(direction, skull, 10));
        owner.level().playSound(null, head.x, head.y, head.z, SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.PLAYERS, 1.4F, 0.8F);
        return 1;
    }

    /**
     * Builds an oriented box around the head: ±0.8125 along right, -0.625 to 1.50 along up,
     * -0.9375 to 1.0625 along direction. It is then enclosed in an axis-aligned box, which must be
     * fully loaded and free of block collisions. The up axis matches gasterMuzzle's rotation.
     */
    private static boolean gasterRoom(ServerPlayer owner, Vec3 head, Vec3 direction) {
        float yaw = (float) Math.atan2(-direction.x, direction.z);
        float pitch = (float) -Math.asin(Math.clamp(direction.y, -1.0, 1.0));
        Vector3f rotatedUp = new Vector3f(0.0F, 1.0F, 0.0F)
                .rotate(new Quaternionf().rotationYXZ(-yaw, pitch, 0.0F));
        Vec3 up = new Vec3(rotatedUp.x, rotatedUp.y, rotatedUp.z);
        Vec3 right = direction.cross(up).normalize();
        // Starting from a zero-size box at the head means the result is the hull of the head and
        // the eight corners.
        AABB bounds = new AABB(head, head);
        for (double x : new double[]{-0.8125, 0.8125})
            for (double y : new double[]{-0.625, 1.50})
                for (double z : new double[]{-0.9375, 1.0625}) {
                    Vec3 corner = head.add(right.scale(x)).add(up.scale(y))
                            .add(direction.scale(z));
                    bounds = bounds.minmax(new AABB(corner, corner));
                }
        // The load check comes first, so collision isn't tested against unloaded chunks.
        return AttackGeometry.loaded(owner.level(), bounds)
                && owner.level().noBlockCollision(owner, bounds);
    }

    /**
     * Undoes a started cooldown on both the server map and the item tracker and explains why on
     * the action bar.
     */
    private static void refundSans(ServerPlayer player, Ability ability, String message) {
        EnumMap<Ability, Integer> cooldowns = COOLDOWNS.get(player.getUUID());
        if (cooldowns != null) cooldowns.remove(ability);
        player.getCooldowns().removeCooldown(cooldownGroup(ability));
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * Spark ring of radius 0.52 around the muzzle that turns 0.12 radians per tick, rod particles
     * at the skull, a growing preview line along the aim, and a flash in the last two charging
     * ticks.
     */
    private static void emitGasterCharge(ServerPlayer owner, Vec3 head, Vec3 direction, int ticksRemaining) {
        Vec3[] basis = beamBasis(direction);
        Vec3 right = basis[0]; Vec3 up = basis[1];
        Vec3 muzzle = gasterMuzzle(head, direction);
        int ring = 8;
        for (int i = 0; i < ring; i++) {
            double angle = Math.PI * 2.0 * i / ring + ticksRemaining * 0.12;
            Vec3 point = muzzle.add(right.scale(Math.cos(angle) * 0.52))
                    .add(up.scale(Math.sin(angle) * 0.52));
            owner.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        owner.level().sendParticles(ParticleTypes.END_ROD, head.x, head.y, head.z,
                4, 0.18, 0.18, 0.18, 0.01);
        // Preview length = min(7, (11 - t)·0.7): at t = 10 it is 0.7 (one flame), at t = 1 it is
        // 7.0 (ten flames).
        double preview = Math.min(7.0, (10 - ticksRemaining + 1) * 0.7);
        for (double step = 0.7; step <= preview; step += 0.7) {
            Vec3 point = muzzle.add(direction.scale(step));
            owner.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, point.x, point.y, point.z,
                    1, 0.07, 0.07, 0.07, 0.0);
        }
        // Only t = 2 and t = 1 reach this, since charging stops at 0.
        if (ticksRemaining <= 2) owner.level().sendParticles(FLASH_PARTICLE, muzzle.x, muzzle.y, muzzle.z,
                1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Draws the full beam instantly, plays the blast sounds, and hurts each living entity near the
     * clipped segment. An entity is hit only if its centre lies within 0.90 + half its width of
     * the segment and nothing blocks the straight line from the nearest beam point to its centre.
     */
    private static void fireGasterBlaster(ServerPlayer owner, Vec3 head, Vec3 direction) {
        Vec3 muzzle = gasterMuzzle(head, direction);
        Vec3 end = clippedEnd(owner, muzzle, muzzle.add(direction.scale(28.0)));
        Vec3[] basis = beamBasis(direction);
        Vec3 right = basis[0]; Vec3 up = basis[1];
        owner.level().sendParticles(FLASH_PARTICLE, muzzle.x, muzzle.y, muzzle.z,
                1, 0.0, 0.0, 0.0, 0.0);
        // Particles every 0.35 blocks along the clipped length; a zero-length beam still gets the
        // step at 0.
        for (double step = 0.0; step <= muzzle.distanceTo(end); step += 0.35) {
            Vec3 point = muzzle.add(direction.scale(step));
            owner.level().sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z,
                    2, 0.12, 0.12, 0.12, 0.01);
            owner.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, point.x, point.y, point.z,
                    1, 0.09, 0.09, 0.09, 0.0);
            if ((int)(step * 10) % 7 == 0) {
                owner.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, point.add(right.scale(0.33)).x,
                        point.add(right.scale(0.33)).y, point.add(right.scale(0.33)).z,
                        1, 0, 0, 0, 0);
                owner.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, point.add(up.scale(0.33)).x,
                        point.add(up.scale(0.33)).y, point.add(up.scale(0.33)).z,
                        1, 0, 0, 0, 0);
            }
        }
        owner.level().playSound(null, head.x, head.y, head.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.7F, 1.15F);
        owner.level().playSound(null, head.x, head.y, head.z, SoundEvents.GHAST_SHOOT,
                SoundSource.PLAYERS, 1.4F, 0.65F);
        // The entity query box surrounds the segment with one block of slack; the distance test
        // below narrows it.
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(muzzle, end).inflate(1.0))) {
            Vec3 body = target.getBoundingBox().getCenter();
            Vec3 delta = end.subtract(muzzle);
            double t = delta.lengthSqr() < 1e-8 ? 0.0 : Math.clamp(
                    body.subtract(muzzle).dot(delta) / delta.lengthSqr(), 0.0, 1.0);
            Vec3 contact = muzzle.add(delta.scale(t));
            // For a target 0.6 wide the allowed distance is 1.2. The clip test requires the ray
            // from the contact point to end within 0.1 blocks of the centre, so targets behind
            // walls next to the beam are spared.
            if (segmentDistance(body, muzzle, end) <= 0.90 + target.getBbWidth() / 2.0
                    && clippedEnd(owner, contact, body).distanceToSqr(body) < 0.01)
                hurt(owner, target, 45.0F);
        }
    }

    /**
     * Builds right and up axes perpendicular to a unit direction. For direction (0,0,1): right =
     * (0,0,1)×(0,1,0) = (-1,0,0) and up = right×direction = (0,1,0).
     */
    private static Vec3[] beamBasis(Vec3 direction) {
        // Near-vertical directions (|y| > 0.9) use the x axis as reference, because crossing with
        // an almost parallel vector would give a near-zero right.
        Vec3 reference = Math.abs(direction.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 right = direction.cross(reference).normalize();
        Vec3 up = right.cross(direction).normalize();
        return new Vec3[] { right, up };
    }

    /**
     * Excludes the owner, dead entities and spectators. Players are excluded when PvP is off or
     * the owner may not harm them, and so are entities immune to indirect magic from the owner.
     */
    private static boolean canHit(ServerPlayer owner, LivingEntity target) {
        if (target == owner || !target.isAlive() || target.isSpectator()) return false;
        if (target instanceof Player player) {
            if (!owner.level().isPvpAllowed() || !owner.canHarmPlayer(player)) return false;
        }
        if (target.isInvulnerableTo(owner.level(), owner.level().damageSources().indirectMagic(owner, owner)))
            return false;
        // Line of sight is measured from the owner, so targets hit by a bone or beam must also be
        // visible to the caster.
        return owner.hasLineOfSight(target);
    }

    /**
     * Returns true only when the damage was accepted, so bone victims are recorded only for real
     * hits.
     */
    private static boolean hurt(ServerPlayer owner, LivingEntity target, float damage) {
        return canHit(owner, target) && target.hurtServer(owner.level(),
                owner.level().damageSources().indirectMagic(owner, owner), damage);
    }

    /**
     * Flattens the look onto the ground plane. When looking straight up or down it falls back to
     * yaw, where yaw 0 gives (0,0,1).
     */
    private static Vec3 horizontalForward(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A vertical look has almost no horizontal component, and normalizing it would be
        // unstable.
        if (flat.lengthSqr() < 0.001) {
            double yaw = Math.toRadians(player.getYRot());
            return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        return flat.normalize();
    }

    private static Vec3 clippedEnd(ServerPlayer owner, Vec3 start, Vec3 end) {
        return AttackGeometry.clip(owner, start, end);
    }

    private static double segmentDistance(Vec3 point, Vec3 start, Vec3 end) {
        return AbilityMath.distanceToSegment(point.x, point.y, point.z,
                start.x, start.y, start.z, end.x, end.y, end.z);
    }

    private static int gasterBlaster(ServerPlayer player) {
        return beginGasterCharge(player);
    }

    /**
     * Three rows at 3, 6 and 9 blocks ahead, seven columns each from -3 to +3 blocks sideways.
     * Rows rise after 2, 5 and 8 ticks, sweeping outward. Blue bones do 35 damage and white ones
     * 28. Succeeds if at least one bone found ground.
     */
    private static int boneAttack(ServerPlayer player, boolean blue) {
        Vec3 forward = horizontalForward(player);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Set<UUID> victims = new HashSet<>(); int spawned = 0;
        for (int row = 0; row < 3; row++)
            for (int side = -3; side <= 3; side++) {
                // forward and right are horizontal unit vectors, so each spacing step is one
                // block.
                Vec3 column = player.position().add(forward.scale(3 + row * 3)).add(right.scale(side));
                // The shared victims set limits each target to one hit from all 21 bones, and only
                // the centre column (side 0) plays the emergence sound.
                if (spawnGroundBone(player, column, forward, blue, 2 + row * 3,
                        blue ? 35.0F : 28.0F, victims, side == 0)) spawned++;
            }
        if (spawned == 0) player.sendSystemMessage(Component.literal("No solid ground ahead for the bones."), true);
        return spawned > 0 ? 1 : 0;
    }

    /**
     * Prefers the MOTION sample. tick refreshes MOTION before tickBoneMotions runs, so the stored
     * position usually equals the current one, and the stored moving flag carries the answer.
     * Entities without a sample fall back to their previous-tick position (xo, yo, zo).
     */
    private static boolean isMoving(LivingEntity target) {
        Motion motion = MOTION.get(target.getUUID());
        Vec3 delta = motion == null ? target.position().subtract(target.xo, target.yo, target.zo)
                : target.position().subtract(motion.position());
        // An entity counts as moving if either the fresh delta or the sampled flag says so.
        return AbilityMath.moving(delta.x, delta.y, delta.z) || (motion != null && motion.moving());
    }

    /**
     * Nine bones in a line across the view, centred five blocks ahead. All rise after 3 ticks for
     * 40 damage, sharing one victims set.
     */
    private static int boneWall(ServerPlayer player) {
        Vec3 forward = horizontalForward(player);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 center = player.position().add(forward.scale(5.0));
        Set<UUID> victims = new HashSet<>(); int spawned = 0;
        for (int side = -4; side <= 4; side++)
            if (spawnGroundBone(player, center.add(right.scale(side)), forward, false, 3, 40.0F, victims, side == 0))
                spawned++;
        if (spawned == 0) player.sendSystemMessage(Component.literal("No solid ground ahead for the bone wall."), true);
        return spawned > 0 ? 1 : 0;
    }

    /**
     * Looks for a top face from 1.75 above to 4 below the owner's feet, clamped inside the build
     * height and world border, with every block in that window loaded. The surface must be dry,
     * have room for the fully raised bone, and be visible from the owner's eyes. Returns null if
     * any check fails.
     */
    private static Ground findBoneGround(ServerPlayer owner, Vec3 column) {
        double high = Math.min(owner.level().getMaxY() - 0.01, owner.getY() + 1.75);
        double low = Math.max(owner.level().getMinY() + 0.01, owner.getY() - 4.0);
        // A window clamped to nothing (high ≤ low) or a column outside the border can't host a
        // bone.
        if (high <= low || !owner.level().getWorldBorder().isWithinBounds(column.x, column.z)) return null;
        for (int y = (int) Math.floor(low); y <= Math.ceil(high); y++)
            if (!owner.level().isLoaded(BlockPos.containing(column.x, y, column.z))) return null;
        // The ray is cast downward against block collision shapes only, ignoring fluids, so the
        // first solid top in the window is found.
        BlockHitResult hit = owner.level().clip(new ClipContext(new Vec3(column.x, high, column.z),
                new Vec3(column.x, low, column.z), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        // Rejects hits that start inside a block or land on a side or bottom face; only an
        // upward-facing top counts as ground.
        if (hit.getType() != HitResult.Type.BLOCK || hit.isInside()
                || hit.getDirection() != Direction.UP) return null;
        Vec3 surface = hit.getLocation();
        // The point just above the surface must be free of fluid, so bones don't rise from
        // water-covered floors.
        if (!owner.level().getFluidState(BlockPos.containing(surface.add(0.0, 0.05, 0.0))).isEmpty())
            return null;
        // Room for the fully raised, scaled bone above the surface
        AABB clearance = new AABB(surface.x - 0.35, surface.y + 0.03, surface.z - 0.35,
                surface.x + 0.35, surface.y + (2.0625 * BONE_SCALE) + 0.01, surface.z + 0.35);
        // The clearance box is 0.70 blocks square and spans from 0.03 above the surface to the
        // scaled bone height plus 0.01.
        if (!owner.level().noBlockCollision(owner, clearance)) return null;
        Vec3 visible = surface.add(0.0, 0.15, 0.0);
        // Reaching within 0.1 blocks of a point 0.15 above the surface counts as visible; ground
        // hidden behind blocks is skipped.
        if (clippedEnd(owner, owner.getEyePosition(), visible).distanceToSqr(visible) > 0.01) return null;
        return new Ground(surface, owner.level().getBlockState(hit.getBlockPos()), hit.getBlockPos());
    }

    /**
     * Spawns a bone display at its emergence start, faces it along axis, and registers it both as
     * a visual and as a bone motion with matching end ticks. Returns false without registering
     * anything when there is no ground or the entity can't be added.
     */
    private static boolean spawnGroundBone(ServerPlayer owner, Vec3 column, Vec3 axis, boolean blue,
                                           int delay, float damage, Set<UUID> victims, boolean audible) {
        Ground ground = findBoneGround(owner, column); if (ground == null) return false;
        var bone = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, owner.level());
        bone.addTag(VISUAL_TAG);
        bone.setPos(ground.surface().add(0.0, BoneEmergence.entityOffset(0.0) * BONE_SCALE, 0.0));
        bone.setYRot((float) Math.toDegrees(Math.atan2(-axis.x, axis.z)));
        ((DisplayAnimationAccess) bone).undertalePowers$interpolation(1);
        DisplayMotion.animate((DisplayAnimationAccess) bone,
                new Transformation(null, null, new Vector3f(BONE_SCALE), null));
        bone.getSlot(0).set(visualItem(blue ? "blue_bone_entity" : "bone_entity"));
        // Registration happens only after the entity is in the world, so the maps never hold an
        // entity that was never added.
        if (!owner.level().addFreshEntity(bone)) return false;
        long now = owner.level().getServer().getTickCount();
        // delay + 24 equals expiresAt - now in the BoneMotion below, so both trackers end the bone
        // on the same tick.
        addVisual(owner, bone, delay + 24);
        BONE_MOTIONS.computeIfAbsent(owner.getUUID(), ignored -> new ArrayList<>())
                .add(new BoneMotion(bone, ground, blue, now + delay,
                        now + delay + 24L, damage, victims, audible));
        Vec3 surface = ground.surface();
        owner.level().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground.block()),
                surface.x, surface.y + 0.03, surface.z, 3, 0.12, 0.01, 0.12, 0.01);
        return true;
    }

    /**
     * Drops a bone when its owner is invalid, the entity is gone or in another level, its time is
     * up, or its support block unloaded or changed. Otherwise it moves the bone by emergence age,
     * adds effects, and hurts entities touching the exposed part once per cast.
     */
    private static void tickBoneMotions(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, List<BoneMotion>>> owners = BONE_MOTIONS.entrySet().iterator();
        while (owners.hasNext()) {
            Map.Entry<UUID, List<BoneMotion>> entry = owners.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            entry.getValue().removeIf(bone -> {
                // Comparing the whole block state means any change to the support, even one that
                // keeps it solid, removes the bone.
                if (owner == null || !owner.isAlive() || !canUseSansAbilities(owner)
                        || bone.entity().isRemoved() || bone.entity().level() != owner.level()
                        || now >= bone.expiresAt()
                        || !owner.level().isLoaded(bone.ground().support())
                        || !owner.level().getBlockState(bone.ground().support()).equals(bone.ground().block())) {
                    bone.entity().discard(); return true;
                }
                long age = now - bone.startedAt();
                // Before its delay has passed the bone stays at its starting height and can't hurt
                // anything.
                if (age < 0L) return false;
                Vec3 surface = bone.ground().surface();
                bone.entity().setPos(surface.add(0.0,
                        BoneEmergence.entityOffset(age) * BONE_SCALE, 0.0));
                // Dust bursts at age 1 (10 particles) and age 19 (5 particles). The break sound at
                // age 1 plays only for the audible centre bone, to avoid stacking 21 sounds.
                if (age == 1L || age == 19L) {
                    owner.level().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            bone.ground().block()), surface.x, surface.y + 0.06, surface.z,
                            age == 1L ? 10 : 5, 0.23, 0.04, 0.23, 0.035);
                    if (age == 1L && bone.audible())
                        owner.level().playSound(null, surface.x, surface.y, surface.z,
                                bone.ground().block().getSoundType().getBreakSound(),
                                SoundSource.PLAYERS, 0.8F, 0.8F);
                }
                // Exposed height is scaled like the model so the hitbox matches what is visible.
                double exposed = BoneEmergence.exposedHeight(age) * BONE_SCALE;
                if (bone.blue() && exposed > 0.25 && age % 4 == 0)
                    owner.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, surface.x,
                            surface.y + exposed, surface.z, 1, 0.04, 0.04, 0.04, 0.0);
                // BoneEmergence.canDamage decides which ages are harmful; at other ages the bone
                // only moves.
                if (BoneEmergence.canDamage(age)) {
                    // A 0.684-block-wide column from just above the surface to the exposed height.
                    // Blue bones add the requirement that the target is moving.
                    AABB hitbox = new AABB(surface.x - 0.342F, surface.y + 0.03,
                            surface.z - 0.342F, surface.x + 0.342F, surface.y + exposed, surface.z + 0.342F);
                    for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class, hitbox)) {
                        if (!bone.victims().contains(target.getUUID())
                                && (!bone.blue() || isMoving(target))
                                && hurt(owner, target, bone.damage()))
                            bone.victims().add(target.getUUID());
                    }
                }
                return false;
            });
            if (entry.getValue().isEmpty()) owners.remove();
        }
    }

    /**
     * Draws a ring around the caster, then deals 20 damage and Wither II for 100 ticks (5 seconds)
     * to each hittable entity within 10 blocks. It always returns 1, so the cooldown starts even
     * when nothing was in range.
     */
    private static int kr(ServerPlayer player) {
        Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0 * i / 12.0;
            Vec3 point = origin.add(Math.cos(angle) * 0.9, Math.sin(angle * 0.5) * 0.35, Math.sin(angle) * 0.9);
            player.level().sendParticles(ParticleTypes.WITCH, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            player.level().sendParticles(ParticleTypes.SQUID_INK, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
        player.level().sendParticles(ParticleTypes.SONIC_BOOM, origin.x, origin.y, origin.z, 1, 0, 0, 0, 0);
        player.level().playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.15F, 0.55F);
        int shown = 0;
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(10.0))) {
            // The inflated box reaches into its corners; the distanceTo check trims it to a
            // 10-block sphere.
            if (target.distanceTo(player) > 10.0F || !hurt(player, target, 20.0F)) continue;
            // Wither is applied only after the damage was accepted, so immune or unseen targets
            // get neither.
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1), player);
            // Per-target effects are drawn only for the first 16 targets hit: shown is 0 to 15 for
            // those, and 16 from the seventeenth on.
            if (shown++ >= 16) continue;
            Vec3 center = target.getBoundingBox().getCenter();
            for (int i = 0; i < 10; i++) {
                double angle = Math.PI * 2.0 * i / 10.0;
                double radius = 0.25 + i * 0.055;
                Vec3 point = center.add(Math.cos(angle) * radius, 0.25 + i * 0.05, Math.sin(angle) * radius);
                player.level().sendParticles(ParticleTypes.WITCH, point.x, point.y, point.z, 1, 0, 0, 0, 0);
                player.level().sendParticles(ParticleTypes.DAMAGE_INDICATOR, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            }
            player.level().sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z, 8, 0.18, 0.35, 0.18, 0.01);
            player.level().playSound(null, center.x, center.y, center.z,
                    SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 0.7F, 1.45F);
        }
        // The cast animation and client payload follow in activate, because the result is
        // positive.
        return 1;
    }

    /**
     * Draws a ring perpendicular to the look direction and grants Resistance at amplifier 4 for
     * 100 ticks. In vanilla each Resistance level cuts damage by 20%, so level V blocks damage for
     * five seconds.
     */
    private static int dodge(ServerPlayer player) {
        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        Vec3[] basis = beamBasis(player.getLookAngle().normalize());
        Vec3 right = basis[0]; Vec3 up = basis[1];
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0 * i / 16.0;
            Vec3 point = center.add(right.scale(Math.cos(angle) * 0.80)).add(up.scale(Math.sin(angle) * 0.80));
            player.level().sendParticles(ParticleTypes.GLOW, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            if ((i & 1) == 0) player.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
        player.level().sendParticles(FLASH_PARTICLE, center.x, center.y, center.z,
                1, 0, 0, 0, 0);
        player.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.BREEZE_DEFLECT, SoundSource.PLAYERS, 1.15F, 1.35F);
        // No cancellation or overlap check is needed; the 100-tick cooldown equals the effect's
        // length.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 4));
        return 1;
    }

    /**
     * Scans forward in 0.25-block steps up to 12 blocks and stops at the first step that is
     * unloaded, out of height or border bounds, colliding, or wet at the feet or head. The
     * destination is the farthest scanned spot at least 1 block out with ground within 0.3 below
     * and a CharaPurpleLines.safeRoute pass. Returns 0 if none qualifies.
     */
    private static int sansTeleport(ServerPlayer player) {
        if (player.isPassenger()) return 0;
        Vec3 origin = player.position();
        Vec3 direction = horizontalForward(player);
        Vec3 destination = null;
        // Because the scan breaks on the first obstruction, the player can never pass through a
        // wall to land beyond it.
        for (double distance = 0.25; distance <= 12.0; distance += 0.25) {
            Vec3 candidate = origin.add(direction.scale(distance));
            AABB box = player.getBoundingBox().move(candidate.subtract(origin));
            BlockPos feet = BlockPos.containing(candidate);
            // Fluid is checked at both the feet block and the one above, so the landing spot is
            // dry for head and body.
            if (!player.level().isLoaded(feet) || box.minY <= player.level().getMinY()
                    || box.maxY >= player.level().getMaxY()
                    || !player.level().getWorldBorder().isWithinBounds(box)
                    || !player.level().noCollision(player, box)
                    || !player.level().getFluidState(feet).isEmpty()
                    || !player.level().getFluidState(feet.above()).isEmpty()) break;
            AABB support = new AABB(box.minX, box.minY - 0.30, box.minZ,
                    box.maxX, box.minY, box.maxZ);
            // Steps that fail these tests are skipped without stopping the scan, so a gap or short
            // distance just moves on to farther candidates.
            if (distance < 1.0 || player.level().noBlockCollision(player, support)
                    || !CharaPurpleLines.safeRoute(player, candidate)) continue;
            destination = candidate;
        }
        if (destination == null) {
            player.sendSystemMessage(Component.literal("No safe teleport destination ahead."), true);
            return 0;
        }
        emitTeleportTrail(player, origin, destination);
        // Velocity and fall distance are reset after the move, so momentum or a pending fall isn't
        // carried to the new spot.
        player.teleportTo(destination.x, destination.y, destination.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        return 1;
    }

    /**
     * Draws portal particles every 0.75 blocks from body centre to body centre, capped at 12
     * blocks, with bursts and sounds at both ends. A zero-length trip uses an upward direction so
     * the division is avoided.
     */
    private static void emitTeleportTrail(ServerPlayer player, Vec3 origin, Vec3 destination) {
        Vec3 start = origin.add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 end = destination.add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 delta = end.subtract(start);
        double distance = delta.length();
        Vec3 direction = distance < 0.001 ? new Vec3(0.0, 1.0, 0.0) : delta.scale(1.0 / distance);
        for (double step = 0.0; step <= Math.min(distance, 12.0); step += 0.75) {
            Vec3 point = start.add(direction.scale(step));
            player.level().sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z,
                    3, 0.12, 0.22, 0.12, 0.02);
            // Steps of 0.75 are exact, so (int)(step·10) runs 0, 7, 15, 22, 30…, and a rod
            // particle appears every other step, every 1.5 blocks.
            if (((int)(step * 10) % 15) == 0)
                player.level().sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z,
                        1, 0, 0, 0, 0);
        }
        emitTeleportBurst(player, start);
        emitTeleportBurst(player, end);
        player.level().playSound(null, start.x, start.y, start.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.10F, 0.80F);
        player.level().playSound(null, end.x, end.y, end.z, SoundEvents.CHORUS_FLOWER_GROW,
                SoundSource.PLAYERS, 1.15F, 1.20F);
    }

    private static void emitTeleportBurst(ServerPlayer player, Vec3 center) {
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0 * i / 12.0;
            Vec3 point = center.add(Math.cos(angle) * 0.70, Math.sin(angle) * 0.25,
                    Math.sin(angle) * 0.70);
            player.level().sendParticles(ParticleTypes.PORTAL, point.x, point.y, point.z,
                    1, 0, 0, 0, 0);
        }
        player.level().sendParticles(FLASH_PARTICLE, center.x,
                center.y, center.z, 1, 0, 0, 0, 0);
        player.level().sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                8, 0.28, 0.55, 0.28, 0.02);
    }

}
