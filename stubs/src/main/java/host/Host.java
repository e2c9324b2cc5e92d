// Stand-in for Fabric Loader and the Minecraft server's main loop: loads the mod, runs one server with its
// levels and players in this process, and takes typed lines (see the README for the verbs).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.PayloadBus;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class Host {
    private static boolean modLoaded;
    private final Path world;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    // Players who left (on stop or restart), kept as the game's player data keeps them for their next join.
    private final Map<String, ServerPlayer> away = new LinkedHashMap<>();
    private MinecraftServer server;
    private ServerPlayer current;
    private boolean stopped = true;

    public Host(Path world) {
        this.world = world;
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player() { return current; }

    public ServerPlayer player(String name) { return players.get(name); }

    // Loads the mod once per process (entrypoints main, then client), then starts the server with Dev.
    public Host start() {
        loadMod();
        server = new MinecraftServer();
        server.createLevel(Level.OVERWORLD, 0L);
        for (String dimension : dimensions()) {
            server.createLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)), 0L);
        }
        server.getDataStorage().setLoader(this::load);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(RegistryAccess.EMPTY), Commands.CommandSelection.ALL);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        stopped = false;
        join("Dev", true);
        return this;
    }

    // Runs typed lines one after another and returns what they printed.
    public String run(String... lines) {
        PrintStream old = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream tee = new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) { captured.write(b); old.write(b); }
            @Override public void write(byte[] b, int off, int len) { captured.write(b, off, len); old.write(b, off, len); }
        }, true, StandardCharsets.UTF_8);
        System.setOut(tee);
        try {
            for (String line : lines) {
                try {
                    execute(line.strip());
                    // As the game's dimension-change packet does, the client changes level before it takes later payloads.
                    if (PayloadBus.clientPlayer != null) ClientVerbs.sync(PayloadBus.clientPlayer);
                    PayloadBus.flush();
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
        } finally {
            tee.flush();
            System.setOut(old);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    public boolean stopped() { return stopped; }

    private void execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(current), line);
            return;
        }
        String[] w = line.split("\\s+");
        ServerLevel level = current.level();
        switch (w[0]) {
            case "join" -> join(w[1], false);
            case "as" -> {
                ServerPlayer p = players.get(w[1]);
                if (p == null) System.out.println("no player " + w[1]);
                else current = p;
            }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "slot" -> current.getInventory().setSelectedSlot(Integer.parseInt(w[1]));
            case "use" -> {
                // Only the callback runs here. When it passes, the held item's own use never
                // follows, whereas the game's server goes on to the item's use after a pass.
                InteractionResult result = UseItemCallback.EVENT.invoker().interact(current, level, InteractionHand.MAIN_HAND);
                System.out.println("use: " + result);
            }
            case "useon" -> {
                // As the game's client does, Dev's client runs the callbacks first, and when they
                // pass there it follows the interaction with an item use that the server handles too.
                Minecraft mc = Minecraft.getInstance();
                boolean client = current == PayloadBus.clientPlayer && mc.player != null;
                if (client) ClientVerbs.sync(current);
                InteractionResult result, local = InteractionResult.PASS;
                if (w[1].equals("block")) {
                    BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    // The hit always names the block's centre and its top face, whatever the
                    // player's position and look. The game's client takes both the face and the
                    // point from a ray trace.
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
                    if (client) local = UseBlockCallback.EVENT.invoker().interact(mc.player, mc.level, InteractionHand.MAIN_HAND, hit);
                    result = UseBlockCallback.EVENT.invoker().interact(current, level, InteractionHand.MAIN_HAND, hit);
                } else {
                    Entity target = entity(w[2]);
                    EntityHitResult hit = new EntityHitResult(target);
                    if (client) local = UseEntityCallback.EVENT.invoker().interact(mc.player, mc.level, InteractionHand.MAIN_HAND, target, hit);
                    result = UseEntityCallback.EVENT.invoker().interact(current, level, InteractionHand.MAIN_HAND, target, hit);
                    if (result == InteractionResult.PASS) result = target.interact(current, InteractionHand.MAIN_HAND);
                }
                System.out.println("useon: " + result);
                if (client && local == InteractionResult.PASS) {
                    UseItemCallback.EVENT.invoker().interact(mc.player, mc.level, InteractionHand.MAIN_HAND);
                    execute("use");
                }
            }
            case "attack" -> {
                Entity target = entity(w[1]);
                InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(current, level,
                        InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
                if (result == InteractionResult.PASS) current.attack(target);
                System.out.println("attack: " + result);
            }
            case "sneak" -> current.setShiftKeyDown(w[1].equals("on"));
            case "hurt" -> {
                float amount = Float.parseFloat(w[1]);
                var source = w.length > 2 && w[2].equals("fire") ? level.damageSources().inFire()
                        : w.length > 2 && entity(w[2]) instanceof LivingEntity attacker
                        ? level.damageSources().mobAttack(attacker) : level.damageSources().generic();
                boolean hurt = current.hurtServer(level, source, amount);
                System.out.println("hurt: " + hurt + ", health " + current.getHealth() + "/" + current.getMaxHealth());
            }
            case "spawn" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(w[1]));
                if (type == null) {
                    System.out.println("unknown entity type " + w[1]);
                    return;
                }
                Entity e = type.create(level, EntitySpawnReason.COMMAND);
                e.setPos(w.length > 4 ? new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
                        : current.position().add(current.getLookAngle().scale(3)));
                level.addFreshEntity(e);
                System.out.println("spawned " + describe(e));
            }
            case "tp" -> current.teleportTo(level, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    java.util.Set.of(), current.getYRot(), current.getXRot(), true);
            case "move" -> current.setPos(current.position().add(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
            case "look" -> {
                current.setYRot(Float.parseFloat(w[1]));
                current.setXRot(Float.parseFloat(w[2]));
            }
            case "respawn" -> respawn();
            case "player" -> System.out.println(describePlayer(current));
            case "inv" -> {
                for (int i = 0; i < current.getInventory().getContainerSize(); i++) {
                    ItemStack stack = current.getInventory().getItem(i);
                    if (!stack.isEmpty()) System.out.println("slot " + i + ": " + describe(stack));
                }
            }
            case "entities" -> level.getAllEntities().stream()
                    .filter(e -> e != current && e.distanceTo(current) < 64)
                    .sorted(Comparator.comparingInt(Entity::getId))
                    .forEach(e -> System.out.println(describe(e)));
            case "menu" -> {
                var menu = current.containerMenu;
                if (menu == current.inventoryMenu) {
                    System.out.println("no menu open");
                    return;
                }
                System.out.println("menu " + menu.getClass().getSimpleName() + " (" + menu.slots.size() + " slots)");
                for (int i = 0; i < menu.slots.size(); i++) {
                    ItemStack stack = menu.getSlot(i).getItem();
                    if (!stack.isEmpty() && menu.getSlot(i).container != current.getInventory())
                        System.out.println("  " + i + ": " + describe(stack));
                }
            }
            case "click" -> current.containerMenu.clicked(Integer.parseInt(w[1]), 0, ContainerInput.PICKUP, current);
            case "save" -> save();
            case "restart" -> {
                stop();
                start();
            }
            case "stop" -> stop();
            default -> {
                if (PayloadBus.clientPlayer != null) ClientVerbs.sync(PayloadBus.clientPlayer);
                if (!ClientVerbs.run(w, line)) System.out.println("unknown verb " + w[0]);
            }
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity e : new ArrayList<>(level.getAllEntities())) if (!e.isRemoved()) e.tick();
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            PayloadBus.flush();
            if (PayloadBus.clientPlayer != null) ClientVerbs.sync(PayloadBus.clientPlayer);
            Minecraft client = Minecraft.getInstance();
            // Client ticks run in step with server ticks, one client tick after each server tick
            // and payload flush. The game runs its client on its own loop.
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            // As Minecraft.tick does, the open screen ticks once per client tick.
            if (client.gui.screen() != null) client.gui.screen().tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            PayloadBus.flush();
        }
    }

    private void join(String name, boolean operator) {
        if (players.containsKey(name)) {
            System.out.println(name + " is already here");
            return;
        }
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        player.setOperator(operator);
        player.setPos(0.5, overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0.5);
        // Dimension, effects, tags and other attributes are not carried over here, although the
        // game's player data keeps them. A returning player therefore always comes back in the
        // overworld.
        ServerPlayer saved = away.remove(name);
        if (saved != null) {
            // What the player data brings back: position, inventory, base maximum health; health once the join is done.
            player.setPos(saved.position());
            for (int i = 0; i < saved.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, saved.getInventory().getItem(i).copy());
            player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(
                    saved.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).getBaseValue());
        }
        players.put(name, player);
        if (name.equals("Dev")) PayloadBus.clientPlayer = player;
        server.getPlayerList().placeNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), server);
        if (saved != null) player.setHealth(saved.getHealth());
        if (name.equals("Dev")) ClientVerbs.connect(player);
        server.getCommands().sendCommands(player);
        current = player;
        PayloadBus.flush();
    }

    private void respawn() {
        ServerPlayer old = current;
        boolean alive = old.isAlive();
        // The new player always starts in the overworld: at its old spot if it was alive,
        // otherwise at the top of the column at 0, 0 of the old level. The game instead places a
        // respawning player at its respawn point.
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        fresh.setOperator(old.isOperator());
        fresh.setPos(alive ? old.position() : new Vec3(0.5, old.level().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0.5));
        if (alive) for (int i = 0; i < old.getInventory().getContainerSize(); i++) {
            fresh.getInventory().setItem(i, old.getInventory().getItem(i).copy());
        }
        server.getPlayerList().remove(old);
        server.getPlayerList().placeNewPlayer(fresh);
        players.put(fresh.getGameProfile().name(), fresh);
        if (PayloadBus.clientPlayer == old) {
            PayloadBus.clientPlayer = fresh;
            ClientVerbs.respawned(fresh);
        }
        current = fresh;
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, alive);
        System.out.println("respawned " + fresh.getGameProfile().name());
    }

    public void save() {
        for (Map.Entry<SavedDataType<?>, SavedData> e : server.getDataStorage().all().entrySet()) {
            write(e.getKey(), e.getValue());
        }
        System.out.println("saved " + server.getDataStorage().all().size() + " data files to " + world);
    }

    public void stop() {
        if (stopped) return;
        // Data is written before SERVER_STOPPING runs, so changes that handlers make during that
        // event stay unsaved. The game's server fires that event first and saves its data later in
        // the shutdown.
        save();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
            if (p == PayloadBus.clientPlayer) ClientVerbs.disconnect();
            server.getPlayerList().remove(p);
        }
        PayloadBus.flush();
        PayloadBus.clientPlayer = null;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        away.putAll(players);
        players.clear();
        current = null;
        stopped = true;
    }

    private Path file(Identifier id) {
        // Saved data is kept as JSON text under data/<namespace>/<path>.json, whereas the game's
        // server writes compressed NBT .dat files in the world's data folder.
        return world.resolve("data").resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, (T) data).getOrThrow();
        try {
            Files.createDirectories(file(type.id()).getParent());
            Files.writeString(file(type.id()), json.toString());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + type.id(), e);
        }
    }

    // Reads saved data back through its codec; null when the world has none of this type.
    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.exists(file)) return null;
        try {
            return type.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(file))).getOrThrow();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id);
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(n);
            if (e != null) return e;
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    static String describe(ItemStack stack) {
        String name = stack.getHoverName().getString();
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + " \"" + name + "\"";
    }

    static String describe(Entity e) {
        String s = "#" + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " \"" + e.getName().getString()
                + "\" at " + String.format("%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
        if (e instanceof LivingEntity l) s += " health " + l.getHealth() + "/" + l.getMaxHealth();
        return s;
    }

    private static String describePlayer(ServerPlayer p) {
        StringBuilder s = new StringBuilder(p.getGameProfile().name() + " in " + p.level().dimension().identifier()
                + String.format(" at %.1f %.1f %.1f", p.getX(), p.getY(), p.getZ())
                + " health " + p.getHealth() + "/" + p.getMaxHealth() + " gravity " + p.getEffectiveGravity()
                + (p.isAlive() ? "" : " (dead)"));
        if (!p.getActiveEffects().isEmpty()) s.append("\n  effects: ").append(p.getActiveEffects().stream()
                .map(e -> e.getEffect().unwrapKey().map(k -> k.identifier().getPath()).orElse("?") + " " + e.getAmplifier()).toList());
        if (!p.entityTags().isEmpty()) s.append("\n  tags: ").append(p.entityTags());
        return s.toString();
    }

    // Dimensions the mod's data declares: data/<namespace>/dimension/<name>.json next to fabric.mod.json.
    private static List<String> dimensions() {
        // Only the mod's own resources are searched here, whereas the game also reads dimensions
        // from the world's data packs and from other mods.
        List<String> out = new ArrayList<>();
        URL url = Host.class.getClassLoader().getResource("fabric.mod.json");
        if (url == null) return out;
        try {
            URI root = url.toURI().resolve(".");
            if (url.getProtocol().equals("jar")) {
                try (FileSystem fs = FileSystems.newFileSystem(url.toURI(), Map.of())) {
                    collect(fs.getPath("/data"), out);
                }
            } else {
                collect(Path.of(root).resolve("data"), out);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the mod's dimensions", e);
        }
        return out;
    }

    private static void collect(Path data, List<String> out) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path dims = ns.resolve("dimension");
                if (!Files.isDirectory(dims)) continue;
                try (Stream<Path> files = Files.list(dims)) {
                    for (Path f : files.sorted().toList()) {
                        String name = f.getFileName().toString();
                        if (name.endsWith(".json")) out.add(ns.getFileName().toString().replace("/", "") + ":" + name.substring(0, name.length() - 5));
                    }
                }
            }
        }
    }

    // What Fabric Loader does: every "main" entrypoint, then every "client" one.
    private static synchronized void loadMod() {
        if (modLoaded) return;
        modLoaded = true;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            // As Minecraft's bootstrap does, the vanilla entity types are registered before the mod loads.
            Class.forName("net.minecraft.world.entity.EntityTypes");
            // Each entry must be a plain class name with a no-argument constructor, and the
            // entrypoints object with its "main" list must be present. Fabric Loader also accepts
            // entries written as objects with a language adapter, method and field references, and
            // mods without these lists.
            for (JsonElement e : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
            if (entrypoints.has("client")) for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("cannot load the mod", e);
        }
    }

    // Reads lines from standard input until "stop" or the end of input.
    public static void main(String[] args) throws IOException {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        Host host = new Host(world).start();
        var in = new java.io.BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped() && (line = in.readLine()) != null) {
            System.out.println("> " + line);
            host.run(line);
        }
        host.stop();
    }
}
