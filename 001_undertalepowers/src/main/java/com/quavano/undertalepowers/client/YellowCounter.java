/*
 * Shows a banner for a Yellow counter battle, using the last battle packet accepted by receive and
 * the tick it arrived. receive keeps only packets that have a party and whose theme minus 3 is a
 * valid Yellow role. The banner is drawn only while that packet is at most 30 ticks old, so it
 * disappears once updates stop.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.YellowCatalog;

final class YellowCounter {
    private static com.quavano.undertalepowers.network.SoulboundBattlePayload state;
    private static long at;
    static void receive(com.quavano.undertalepowers.network.SoulboundBattlePayload payload) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || payload.party().isEmpty() || !YellowCatalog.valid(payload.theme() - 3)) return;
        state = payload; at = mc.level.getGameTime();
    }
    static void clear() { state = null; }
    static void register() {
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.attachElementAfter(
                net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.HOTBAR,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("undertale_powers", "rift_counter"),
                (g, d) -> {
                    var mc = net.minecraft.client.Minecraft.getInstance();
                    if (state == null || mc.level == null || mc.level.getGameTime() - at > 30
                            || mc.gui.hud.isHidden()) return;
                    // Theme minus 3 equal to 69 selects the rift text. Any other valid theme shows
                    // the string-cutting text.
                    String text = state.theme() - 3 == 69
                            ? "RIFT COUNTER • strike glowing anchors • jump over the tide"
                            : "CUT THE STRINGS • strike the glowing knots";
                    g.fill(4, 4, g.guiWidth() - 4, 28, 0xCC000000);
                    g.centeredText(mc.font, text, g.guiWidth() / 2, 7, 0xFFFFDC77);
                    // Remaining seconds are (180 − age) / 20 in integer division, floored at 0, so
                    // age 50 shows 6s.
                    g.centeredText(mc.font, "Counter time: " + Math.max(0, (180 - state.age()) / 20)
                            + "s • /yellow leave to flee", g.guiWidth() / 2, 18, 0xFFB4E2FA);
                });
    }
}
