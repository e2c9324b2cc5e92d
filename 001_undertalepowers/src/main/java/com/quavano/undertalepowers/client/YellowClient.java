/*
 * Tracks per-player Yellow ability state from server packets and draws the local player's Yellow
 * control panel. Each accepted packet is stored with the game time it arrived. Later queries
 * rebuild the current age from that stamp, and from it work out the active ability, the entrance
 * and awakening windows, and an arm pose. The clocks belong to one client level and are dropped
 * when the level object changes or clear() is called.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.YellowCatalog;
import com.quavano.undertalepowers.network.YellowPayload;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class YellowClient {
    /**
     * Lower-cased player name to the last accepted packet and its arrival tick.
     */
    private static final java.util.Map<String, Clock> CLOCKS = new java.util.HashMap<>();
    /**
     * The level the clocks were recorded in, compared by identity.
     */
    private static Object world;
    private YellowClient() {
    }

    public static void receive(YellowPayload payload) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Rejects packets with fields out of range: phase must be 0..2, ability -1..3, kind 0..2,
        // and age must not be negative.
        if (mc.level == null || !YellowCatalog.valid(payload.role()) || payload.phase() < 0
                || payload.phase() > 2 || payload.ability() < -1 || payload.ability() > 3 || payload.age() < 0
                || payload.kind() < 0 || payload.kind() > 2) return;
        // A new level object means the ticks stored in the clocks come from a different world
        // timeline, so they are discarded first.
        if (world != mc.level) { CLOCKS.clear(); world = mc.level; }
        CLOCKS.put(payload.name().toLowerCase(Locale.ROOT), new Clock(payload, mc.level.getGameTime()));
    }

    private static Clock clock(String name) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Returns null whenever the current level is not the one the clocks were recorded in.
        return mc.level == world ? CLOCKS.get(name.toLowerCase(Locale.ROOT)) : null;
    }

    public static int phase(String name) {
        var clock = clock(name);
        return clock == null ? 0 : clock.payload().phase();
    }

    /**
     * Age in ticks is the packet's age plus the ticks elapsed since arrival plus the frame
     * fraction. For example, age 5 received at tick 1000 and read at tick 1010 with partial 0.5
     * gives 15.5. With no clock it returns 10000, which is past the 80 and 100 tick entrance
     * windows.
     */
    public static float age(String name, float partial) {
        var clock = clock(name);
        return clock == null ? 10_000f
                : clock.payload().age() + net.minecraft.client.Minecraft.getInstance().level.getGameTime()
                - clock.received() + partial;
    }

    /**
     * Only kind 0 packets carry an ability. The result is -1 once age reaches that ability's
     * duration. Math.max keeps the duration lookup at index 0 when the ability is -1, which
     * returns -1 in any case.
     */
    public static int ability(String name) {
        var clock = clock(name);
        return clock == null || clock.payload().kind() != 0
                || age(name, 0f) >= YellowCatalog.form(clock.payload().role())
                .duration(Math.max(0, clock.payload().ability()))
                ? -1 : clock.payload().ability();
    }

    /**
     * Kind 1 entrances last 80 ticks and kind 2 entrances last 100.
     */
    public static boolean entrance(String name) {
        var clock = clock(name);
        return clock != null && clock.payload().kind() > 0
                && age(name, 0f) < (clock.payload().kind() == 2 ? 100 : 80);
    }

    public static boolean awakening(String name) {
        var clock = clock(name);
        return clock != null && clock.payload().kind() == 2
                && age(name, 0f) < 100f;
    }

    public static SansPose pose(String name, float partial) {
        int a = ability(name);
        int role = com.quavano.undertalepowers.client.UndertalePowersClient.role(name);
        if (a < 0 || !YellowCatalog.valid(role)) return SansPose.REST;
        // Progress t runs from 0 to 1 over the ability's duration, and sin(t·π) makes the pose
        // weight rise to 1 at the midpoint and fall back to 0. For example, age 10 of a 20-tick
        // move gives t 0.5 and w 1. The role comes from the shared role table, not from the
        // packet.
        float t = Math.clamp(age(name, partial) / YellowCatalog.form(role).duration(a), 0f, 1f);
        float w = (float) Math.sin(t * Math.PI);
        return new SansPose(-w, -0.2f * w, .15f * w, -.5f * w, .15f * w, .15f * w, 0, 0, 0, w);
    }

    public static void clear() {
        CLOCKS.clear();
        world = null;
    }

    public static void register() {
        com.quavano.undertalepowers.client.YellowCounter.register();
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.attachElementAfter(
                net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.HOTBAR,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("undertale_powers", "yellow_controls"),
                (g, d) -> {
                    var mc = net.minecraft.client.Minecraft.getInstance();
                    var p = mc.player;
                    // The panel is skipped with no player, in spectator mode, with the HUD hidden,
                    // or when viewing through another entity.
                    if (p == null || p.isSpectator() || mc.gui.hud.isHidden()
                            || mc.getCameraEntity() != p) return;
                    var f = YellowCatalog.form(
                            com.quavano.undertalepowers.client.UndertalePowersClient.role(p.getGameProfile().name()));
                    if (f == null) return;
                    int width = 220, height = 37;
                    float scale = com.quavano.undertalepowers.client.CompactHud.scale(g, width, height);
                    // The scaled 220×37 panel is centred horizontally and sits 47 pixels above the
                    // bottom edge.
                    float x = (g.guiWidth() - width * scale) / 2,
                            y = g.guiHeight() - 47 - height * scale;
                    g.pose().pushMatrix();
                    try {
                        g.pose().translate(x, y).scale(scale);
                        g.fill(0, 0, width, height, 0xCC000000);
                        g.outline(0, 0, width, height, f.color());
                        // Role 65 shows an alternate title once its phase is above 0.
                        String title = f.role() == 65
                                && phase(p.getGameProfile().name()) > 0 ? "ZENITH MARTLET"
                                : f.name().toUpperCase(Locale.ROOT);
                        g.text(mc.font, title, 4, 2, f.color(), false);
                        var values = com.quavano.undertalepowers.client.HealthHudValues.of(
                                p.getHealth(), p.getMaxHealth(), p.getAbsorptionAmount());
                        String hp = "HP " + values.healthLabel() + (values.absorption() > 0
                                ? " +" + values.absorption() : "");
                        g.text(mc.font, hp, width - 4 - mc.font.width(hp), 2, 0xFFFFDB59, false);
                        g.fill(width - 62, 11, width - 4, 13, 0xFF622C3C);
                        // The filled part of the 58-pixel bar comes from the health values'
                        // filledWidth.
                        g.fill(width - 62, 11, width - 62 + values.filledWidth(58), 13, 0xFFFFDC50);
                        for (int a = 0; a < 4; a++) {
                            int slot = -1;
                            ItemStack item = ItemStack.EMPTY;
                            // Scans the 36 main inventory slots for the first stack tagged with
                            // this ability index. Only slots 0..8 get a key label, because only
                            // those map to hotbar keys.
                            for (int s = 0; s < 36; s++) {
                                var st = p.getInventory().getItem(s);
                                var data = st.get(DataComponents.CUSTOM_DATA);
                                if (data != null && data.copyTag().getIntOr("undertale_yellow_ability", -1) == a) {
                                    slot = s; item = st; break;
                                }
                            }
                            // Boxes are 54 pixels apart, so the fourth box spans 166 to 216 inside
                            // the 220-wide panel.
                            int bx = 4 + a * 54;
                            // Identity comparison: the box is highlighted only when the found
                            // stack is the very stack in the main hand.
                            boolean selected = !item.isEmpty() && item == p.getMainHandItem();
                            g.fill(bx, 15, bx + 50, 35, selected ? 0xFF38313F : 0xFF111119);
                            g.item(item, bx + 2, 17);
                            String key = slot >= 0 && slot < 9
                                    ? mc.options.keyHotbarSlots[slot].getTranslatedKeyMessage().getString() : "-";
                            g.text(mc.font, key, bx + 18, 16, 0xFFFFFFFF, false);
                            float cd = item.isEmpty() ? 0 : p.getCooldowns().getCooldownPercent(item, 0);
                            String label = cd > 0
                                    ? String.format(Locale.ROOT, "%.1fs", Math.ceil(cd * f.cooldown(a)) / 20)
                                    : f.moves()[a].split(" ")[0];
                            // The label is scaled down to fit about 28 pixels and capped at 0.75,
                            // so a 56-pixel label is drawn at 0.5.
                            float ts = Math.min(0.75f, 28f / Math.max(1, mc.font.width(label)));
                            g.pose().pushMatrix();
                            g.pose().translate(bx + 19, 26).scale(ts);
                            g.text(mc.font, label, 0, 0, f.color(), false);
                            g.pose().popMatrix();
                        }
                    } finally { g.pose().popMatrix(); }
                });
    }

    /**
     * Packet paired with the game tick it arrived on.
     */
    private record Clock(YellowPayload payload, long received) {
    }
}
