/*
 * Draws a compact ability bar with a health readout above the hotbar for players whose role has a
 * BossKit, and reports to other HUD code when a compact health display applies. register hooks
 * render in after the vanilla hotbar element. Each frame, render finds the first inventory stack
 * tagged for each kit slot, then draws a title, a health bar and one box per slot showing its
 * hotbar key and either a label or the remaining cooldown. Box count, title text and labels depend
 * on the role and on player state read from MonsterVisuals and FanVisuals.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;
import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.YellowCatalog;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Compact ability hotbar and health readout for boss roles. */
public final class BossHud {
    private BossHud() {}

    /**
     * True only when the local player is not a spectator, is the camera entity, the HUD is shown,
     * the role has a BossKit or a valid YellowCatalog entry, and max health exceeds 20.
     */
    public static boolean compactHealthActive() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        return player != null && !player.isSpectator() && !minecraft.gui.hud.isHidden()
            && minecraft.getCameraEntity() == player
            && (BossKit.ofRole(UndertalePowersClient.role(player.getGameProfile().name())) != null
            || YellowCatalog.valid(UndertalePowersClient.role(player.getGameProfile().name())))
            && player.getMaxHealth() > 20.0F;
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
            Identifier.fromNamespaceAndPath("undertale_powers", "extra_bosses"),
            (graphics, delta) -> render(graphics));
    }

    /**
     * Rows are picked by role minus 6, so they serve roles 6 to 12; other roles take their labels
     * from kit.shortLabel.
     */
    private static final String[][] LABELS = {
        {"ROW", "BLUE", "CAGE", "WAVE", "GREAT"}, {"FAN", "ORBIT", "RAIN", "VORTEX", "HEAL"},
        {"SPIDER", "WEB", "DONUT", "SILK", "PET"}, {"HEART", "DISCO", "TRIO", "BOMB", "SAW"},
        {"TEARS", "SPIRAL", "HAT", "FADE", "TIDE"}, {"STARS", "SHOCK", "SABER", "BEAM", "GONER"},
        {"PELLET", "VINES", "RAY", "BOMBS", "SOUL", "FINAL", "FIRE"}};

    private static int ability(ItemStack item) {
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        if (data == null) return -1;
        // A missing tag, or a value outside 0 to 6, gives -1.
        int slot = data.copyTag().getIntOr("undertale_boss_ability", -1);
        return slot >= 0 && slot < 7 ? slot : -1;
    }

    private static void render(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || player.isSpectator() || minecraft.gui.hud.isHidden()
            || minecraft.getCameraEntity() != player) return;
        BossKit kit = BossKit.ofRole(UndertalePowersClient.role(player.getGameProfile().name()));
        if (kit == null) return;
        // Role 9 shows no ability slots until the EX form is unlocked.
        int slots = kit.role == 9 && !MonsterVisuals.mettatonEx(player.getGameProfile().name())
            ? 0 : kit.count();
        ItemStack[] found = new ItemStack[slots];
        int[] positions = new int[slots];
        java.util.Arrays.fill(positions, -1);
        // Scans inventory indexes 0 to 35; the first stack found for each slot wins, and its index
        // is kept for the key hint.
        for (int inventoryIndex = 0; inventoryIndex < 36; inventoryIndex++) {
            ItemStack stack = player.getInventory().getItem(inventoryIndex);
            int ability = ability(stack);
            if (ability >= 0 && ability < slots && found[ability] == null) {
                found[ability] = stack;
                positions[ability] = inventoryIndex;
            }
        }
        // -1 when the held item carries no slot, so no box is highlighted.
        int selected = ability(player.getMainHandItem());
        // Width grows with the slot count above a 220 floor; seven slots need 10 + 7 * 42 = 304.
        int width = Math.max(220, 10 + slots * 42), height = 46;
        float scale = CompactHud.scale(graphics, width, height);
        float x = (graphics.guiWidth() - width * scale) / 2.0F;
        // Sits 70 pixels above the bottom edge but never closer than 4 to the top.
        float y = Math.max(4.0F, graphics.guiHeight() - 70 - height * scale);
        HealthHudValues vitals = HealthHudValues.of(player.getHealth(), player.getMaxHealth(), player.getAbsorptionAmount());
        Font font = minecraft.font;
        graphics.pose().pushMatrix();
        // The finally block pops the outer matrix even if drawing throws, so later HUD elements
        // keep their transform.
        try {
            graphics.pose().translate(x, y).scale(scale);
            graphics.fill(0, 0, width, height, 0xDD000000);
            graphics.outline(0, 0, width, height, kit.color);
            // Role 9 with no slots gets a fixed title; roles 11 and 12 add a suffix from
            // MonsterVisuals to the kit label.
            String title = kit.role == 9 && slots == 0 ? "METTATON NEO" : kit.label.toUpperCase(java.util.Locale.ROOT);
            if (kit.role == 11 && MonsterVisuals.second(player.getGameProfile().name())) title += " II";
            else if (kit.role == 12) title += " / "
                + MonsterVisuals.soul(player.getGameProfile().name()).label.toUpperCase(java.util.Locale.ROOT);
            // Roles with a FanKit replace the whole title with a phase name; the phase is 0-based,
            // so role 47 shows 1/3 in phase 0.
            if (FanKit.of(kit.role) != null) {
                int phase = FanVisuals.phase(player.getGameProfile().name());
                title = switch (kit.role) {
                    case 47 -> "LAST BREATH " + (phase + 1) + "/3";
                    case 48 -> "VIOLET " + (phase == 0 ? "A" : "B");
                    case 49 -> "KAIZO " + (phase == 0 ? "A" : "B");
                    case 50 -> "NMD CHARA " + (phase == 0 ? "FIGHT" : "ACT");
                    default -> "REJUVENATION";
                };
            }
            graphics.text(font, title, 6, 2, kit.color, false);
            String hp = "HP " + vitals.healthLabel()
                + (vitals.absorption() > 0 ? " +" + vitals.absorption() : "");
            graphics.text(font, hp, width - 6 - font.width(hp), 2, 0xFFFFFFFF, false);
            // Dark track 72 pixels wide, ending 6 pixels from the right edge; the filled part from
            // filledWidth(72) is drawn over it.
            graphics.fill(width - 78, 9, width - 6, 11, 0xFF722C3B);
            graphics.fill(width - 78, 9, width - 78 + vitals.filledWidth(72), 11, 0xFFFFE278);
            if (slots == 0) graphics.text(font, "FIRST DEFEAT UNLOCKS EX", 8, 24, 0xFFFF82CF, false);
            for (int slot = 0; slot < slots; slot++) {
            int px = 6 + slot * 42, py = 12;
            boolean present = found[slot] != null;
            float cooldown = present ? player.getCooldowns().getCooldownPercent(found[slot], 0.0F) : 0.0F;
            int color = kit.color;
            // The selected slot gets a lighter fill and a white outline.
            graphics.fill(px, py, px + 40, py + 30, selected == slot ? 0xFF26202B : 0xFF0A0A0E);
            graphics.outline(px, py, 40, 30, selected == slot ? 0xFFFFFFFF : color);
            if (present) graphics.item(found[slot], px + 12, py + 2);
            // Only stacks at indexes 0 to 8 show their hotbar key binding; a stack elsewhere, or
            // no stack at all, shows "-".
            String key = positions[slot] >= 0 && positions[slot] < 9
                ? minecraft.options.keyHotbarSlots[positions[slot]].getTranslatedKeyMessage().getString() : "-";
            graphics.text(font, key, px + 3, py + 3, 0xFFCBCBD2, false);
            // The remaining cooldown fraction times kit.cooldown(slot) is rounded up and divided
            // by 20, so 0.5 of 100 shows "2.5s".
            String label = cooldown > 0.0F
                ? String.format(java.util.Locale.ROOT, "%.1fs", Math.ceil(cooldown * kit.cooldown(slot)) / 20.0)
                : kit.role <= 12 ? LABELS[kit.role - 6][slot] : kit.shortLabel(slot);
            // Labels wider than 36 pixels are squeezed, so a 54-pixel label scales to 36 / 54 =
            // 0.667; Math.max keeps an empty label from dividing by zero.
            float xScale = Math.min(1.0F, 36.0F / Math.max(1, font.width(label)));
            graphics.pose().pushMatrix();
            graphics.pose().translate(px + 20, py + 20).scale(xScale);
            graphics.text(font, label, -font.width(label) / 2, 0, color, false);
            graphics.pose().popMatrix();
            if (cooldown > 0.0F) {
                graphics.fill(px + 3, py + 28, px + 37, py + 29, 0xFF30303D);
                // The bar fills as the cooldown runs out and is at least 1 pixel wide; with 0.25
                // remaining it is round(25.5) = 26 pixels.
                graphics.fill(px + 3, py + 28, px + 3 + Math.max(1, Math.round(34.0F * (1.0F - cooldown))), py + 29, color);
            }
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
