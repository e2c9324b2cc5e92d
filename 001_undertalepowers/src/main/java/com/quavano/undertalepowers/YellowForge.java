/*
 * Runs the server side of the Monster Forge editor over one payload type that travels both ways,
 * carrying an integer action and a text body. Each incoming request must pass the allowed gate, an
 * action range check of 0–9 and a 4-tick throttle for that player. It is then dispatched to open,
 * import, delete, save, share, preview, spawn or pattern lookup, with YellowState and
 * SoulboundState holding the data. Replies reuse the payload with actions 20–23, and any
 * RuntimeException becomes a short error message instead of leaving the handler.
 */
package com.quavano.undertalepowers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavano.undertalepowers.network.YellowForgePayload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Server side of the Monster Forge editor: opens, saves, shares and tests boss blueprints. */
public final class YellowForge {
    /**
     * Holds, for each player, the game time before which further requests are dropped. It is
     * static and lasts until clear() empties it.
     */
    private static final Map<UUID, Long> LIMIT = new HashMap<>();

    private YellowForge() {}

    static void initialize() {
        PayloadTypeRegistry.serverboundPlay().register(YellowForgePayload.TYPE, YellowForgePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(YellowForgePayload.TYPE, YellowForgePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(YellowForgePayload.TYPE, (payload, ctx) -> request(ctx.player(), payload));
    }

    /**
     * Opening the editor and every request both require Soulbound.free, no pending encounter, and
     * the QUILL item in the player's possession.
     */
    static boolean allowed(ServerPlayer player) {
        return Soulbound.free(player) && !YellowEncounters.pending(player)
                && Soulbound.has(player, SoulboundItems.QUILL);
    }

    /**
     * Action 21 is a status text and is also said in chat, so a player whose client cannot take
     * the payload still sees it. The payload is sent only when the client can receive this type.
     */
    static void reply(ServerPlayer player, int action, String text) {
        if (action == 21) Soulbound.say(player, text);
        if (ServerPlayNetworking.canSend(player, YellowForgePayload.TYPE))
            ServerPlayNetworking.send(player, new YellowForgePayload(action, text));
    }

    public static void open(ServerPlayer player, String preset) {
        if (!allowed(player)) { Soulbound.say(player, "Carry a Battle Quill and leave combat to open Monster Forge."); return; }
        YellowState state = YellowState.get(player.level().getServer());
        // A null preset opens the starter blueprint; otherwise the stored blueprint of that name
        // is used. A null lookup returns with no reply at all.
        String boss = preset == null ? MonsterBlueprint.json(MonsterBlueprint.starter()) : state.blueprint(player.getUUID(), preset);
        if (boss == null) return;
        JsonObject root = new JsonObject();
        root.add("boss", JsonParser.parseString(boss));
        JsonArray names = new JsonArray();
        for (String name : SoulboundState.get(player.level().getServer()).designNames(player.getUUID())) names.add(name);
        root.add("patterns", names);
        // Action 20 carries the boss JSON plus the names of the player's Battle Maker patterns. It
        // is sent after any open container is closed.
        player.closeContainer();
        reply(player, 20, root.toString());
    }

    static void request(ServerPlayer player, YellowForgePayload payload) {
        // Actions outside 0–9 are rejected here, before the throttle, so they never use up the
        // cooldown.
        if (!allowed(player) || payload.action() < 0 || payload.action() > 9) return;
        long now = player.level().getGameTime();
        // For example, a request at game time 100 sets the limit to 104, so requests at 101–103
        // are ignored and one at 104 is accepted. The limit is stamped before the action runs, so
        // failing requests count too.
        if (now < LIMIT.getOrDefault(player.getUUID(), 0L)) return;
        LIMIT.put(player.getUUID(), now + 4L);
        YellowState state = YellowState.get(player.level().getServer());
        try {
            switch (payload.action()) {
                case 5 -> open(player, payload.text());
                case 6 -> open(player, null);
                case 3 -> {
                    // Import accepts either raw JSON (text starting with { after leading
                    // whitespace) or a share code, which is trimmed and upper-cased before lookup.
                    // The result is saved privately and then opened.
                    String json = payload.text().stripLeading().startsWith("{") ? payload.text()
                            : state.shared(payload.text().trim().toUpperCase(Locale.ROOT));
                    MonsterBlueprint blueprint = MonsterBlueprint.parse(json);
                    if (!state.blueprint(player.getUUID(), blueprint.name(), MonsterBlueprint.json(blueprint)))
                        throw new IllegalArgumentException("Private boss limit reached (16)");
                    open(player, blueprint.name());
                }
                case 4 -> { state.delete(player.getUUID(), payload.text()); reply(player, 21, "Private blueprint deleted."); }
                case 9 -> {
                    // The text is JSON holding a phase from 0 to 2 and a pattern name. The phase
                    // is sent back together with the pattern JSON as action 22.
                    JsonObject value = JsonParser.parseString(payload.text()).getAsJsonObject();
                    int phase = value.get("phase").getAsInt();
                    if (phase < 0 || phase > 2) throw new IllegalArgumentException("Unknown phase");
                    BattleDesign design = SoulboundState.get(player.level().getServer()).design(player.getUUID(),
                            value.get("name").getAsString());
                    if (design == null) throw new IllegalArgumentException("Private Battle Maker pattern not found");
                    JsonObject out = new JsonObject();
                    out.addProperty("phase", phase);
                    out.add("pattern", JsonParser.parseString(BattleDesign.json(design)));
                    reply(player, 22, out.toString());
                }
                default -> {
                    // Actions 0, 1, 2, 7 and 8 all parse and save the blueprint first. A failed
                    // save throws before the sub-action runs, so nothing is shared, previewed or
                    // spawned.
                    MonsterBlueprint blueprint = MonsterBlueprint.parse(payload.text());
                    if (!state.blueprint(player.getUUID(), blueprint.name(), MonsterBlueprint.json(blueprint)))
                        throw new IllegalArgumentException("Private boss limit reached (16)");
                    switch (payload.action()) {
                        case 0 -> reply(player, 21, "Saved privately. Share only when you choose.");
                        case 2 -> { String code = state.share(player.getUUID(), blueprint.name());
                            // An empty code from share means no capacity is left; otherwise the
                            // code goes back as action 23.
                            reply(player, 23, code.isEmpty() ? "Share capacity reached." : code); }
                        case 7 -> YellowEncounters.preview(player, blueprint);
                        // Actions 1 and 8 both start a custom encounter and differ only in the
                        // flag, which is true for 1. A false result is answered with a request for
                        // open space.
                        case 1, 8 -> { boolean monster = YellowEncounters.custom(player, blueprint, payload.action() == 1);
                            if (!monster) reply(player, 21, "Find a clear outdoor space in front of you for this boss."); }
                        default -> {}
                    }
                }
            }
        } catch (RuntimeException error) {
            // Errors become an action-21 message cut to at most 220 characters, with a default
            // text when the exception has no message.
            String message = error.getMessage() == null ? "Invalid blueprint" : error.getMessage();
            reply(player, 21, message.substring(0, Math.min(220, message.length())));
        }
    }

    /**
     * Empties the throttle map, so every player can send again at once.
     */
    static void clear() { LIMIT.clear(); }
}
