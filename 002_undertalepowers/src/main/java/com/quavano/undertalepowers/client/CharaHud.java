/*
 * Replaces the vanilla health bar for the local Chara player with a boxed HP readout, and computes
 * the layout that CharaAbilityHud also uses. layout measures both boxes and takes one scale from
 * CompactHud. It stacks the ability strip above the health box, with each centered horizontally on
 * its own width. activePlayer is the gate that both renderers check.
 */
package com.quavano.undertalepowers.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

public final class CharaHud {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int YELLOW = 0xFFFFFF00;
    private static final int RED = 0xFFFF2525;
    private static final int GOLD = 0xFFFFCF52;
    private static final int BAR_WIDTH = 56;

    private CharaHud() {
    }

    /**
     * top is the ability strip's top edge; healthY lies 44 scaled units below it.
     */
    record Layout(float top, float scale, float abilityX, float healthX, float healthY) {
    }

    /**
     * Health values are re-read on every call, so the layout follows live absorption changes.
     */
    static Layout layout(GuiGraphicsExtractor graphics, LocalPlayer player) {
        Font font = Minecraft.getInstance().font;
        HealthHudValues hp = HealthHudValues.of(player.getHealth(),
                player.getMaxHealth(), player.getAbsorptionAmount());
        int healthWidth = healthWidth(font, hp);
        int healthHeight = hp.absorption() > 0 ? 31 : 20;
        int width = Math.max(healthWidth, CharaAbilityHud.WIDTH);
        // 44 is the 41-unit ability strip height plus a 3-unit gap.
        int height = 44 + healthHeight;
        float scale = CompactHud.scale(graphics, width, height);
        // The block's bottom sits 70 pixels above the screen edge, but its top never rises above
        // 4. For example, guiHeight 240, height 64 and scale 0.7 give 240 − 70 − 44.8 = 125.2.
        float top = Math.max(4.0F, graphics.guiHeight() - 70.0F - height * scale);
        return new Layout(top, scale,
                (graphics.guiWidth() - CharaAbilityHud.WIDTH * scale) / 2.0F,
                (graphics.guiWidth() - healthWidth * scale) / 2.0F,
                top + 44.0F * scale);
    }

    /**
     * Must mirror the x offsets render computes: 21, the name, 14, HP, 7, the 56-pixel bar, 9,
     * then the value plus 9 padding. The absorption line plus 18 is used instead if it is wider.
     */
    private static int healthWidth(Font font, HealthHudValues hp) {
        int valueX = 21 + font.width("CHARA") + 14 + font.width("HP") + 7
                + BAR_WIDTH + 9;
        return Math.max(valueX + font.width(hp.healthLabel()) + 9,
                hp.absorption() > 0 ? font.width("ABSORPTION +" + hp.absorption()) + 18 : 0);
    }

    public static void register() {
        // The wrapped vanilla bar still draws unless a Chara player is active or BossHud reports
        // compact health.
        HudElementRegistry.replaceElement(VanillaHudElements.HEALTH_BAR, original ->
                (graphics, delta) -> {
                    if (activePlayer() == null && !BossHud.compactHealthActive()) {
                        original.extractRenderState(graphics, delta);
                    }
                });

        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                Identifier.fromNamespaceAndPath("undertale_powers", "chara_health"),
                (graphics, delta) -> render(graphics));
    }

    /**
     * Returns non-null only for an existing, non-spectating local player with the HUD shown, the
     * camera on that player, and role 1 by profile name.
     */
    public static LocalPlayer activePlayer() {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null
                || player.isSpectator()
                || client.gui.hud.isHidden()
                || client.getCameraEntity() != player) {
            return null;
        }

        return UndertalePowersClient.role(player.getGameProfile().name()) == 1
                ? player
                : null;
    }

    private static void render(GuiGraphicsExtractor graphics) {
        LocalPlayer player = activePlayer();
        if (player == null) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        HealthHudValues hp = HealthHudValues.of(player.getHealth(),
                player.getMaxHealth(), player.getAbsorptionAmount());
        String value = hp.healthLabel();
        String absorption = hp.absorption() > 0
                ? "ABSORPTION +" + hp.absorption()
                : "";

        int nameX = 21;
        int hpX = nameX + font.width("CHARA") + 14;
        int barX = hpX + font.width("HP") + 7;
        int valueX = barX + BAR_WIDTH + 9;
        int width = healthWidth(font, hp);
        // The box is 20 units tall for the HP row alone, or 31 when the absorption line sits below
        // it.
        int height = absorption.isEmpty() ? 20 : 31;

        Layout layout = layout(graphics, player);
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(layout.healthX(), layout.healthY()).scale(layout.scale());
            graphics.fill(0, 0, width, height, 0xED000000);
            graphics.outline(0, 0, width, height, WHITE);
            CharaSouls.drawHeart(graphics, 8, 7, CharaSouls.color(player.getUUID()), 1);
            graphics.text(font, "CHARA", nameX, 6, WHITE, false);
            graphics.text(font, "HP", hpX, 6, WHITE, false);
            graphics.fill(barX, 5, barX + BAR_WIDTH, 15, RED);
            // Yellow is drawn over a full red bar, so the red that shows is the missing share of
            // the 56 pixels.
            int filled = hp.filledWidth(BAR_WIDTH);
            if (filled > 0) {
                graphics.fill(barX, 5, barX + filled, 15, YELLOW);
            }
            graphics.text(font, value, valueX, 6, WHITE, false);
            if (!absorption.isEmpty()) {
                // Centered within the same width that healthWidth reserved for this line.
                graphics.text(font, absorption, (width - font.width(absorption)) / 2, 19, GOLD, false);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
