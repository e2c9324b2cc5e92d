/*
 * Draws a three-panel strip above the hotbar for the local Chara player, one panel per soul mode.
 * For each mode, render finds the first knowledge book in slots 0–35 that is tagged with the
 * player's UUID and that mode. It then draws the book's icon, name, hotbar key, status and
 * cooldown bar. Position and scale come from CharaHud.layout, which the health box also uses.
 */
package com.quavano.undertalepowers.client;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class CharaAbilityHud {
    static final int WIDTH = 286;
    static final int HEIGHT = 41;
    static final int GAP = 3;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFAAAAAA;
    /**
     * Full cooldown length per mode in ticks, used only to turn the cooldown fraction back into
     * seconds for display.
     */
    private static final int[] COOLDOWN_TICKS = {10, 10, 20};

    private CharaAbilityHud() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                Identifier.fromNamespaceAndPath("undertale_powers", "chara_abilities"),
                (graphics, delta) -> render(graphics));
    }

    /**
     * Returns the mode 0..2 the item controls for owner, or -1 for any other item, no custom data,
     * a different owner, or a mode outside 0..2. A missing owner tag reads as "" and a missing
     * mode as -1, so neither ever matches.
     */
    private static int ability(ItemStack item, UUID owner) {
        if (!item.is(Items.KNOWLEDGE_BOOK)) {
            return -1;
        }

        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return -1;
        }

        CompoundTag tag = data.copyTag();
        if (!owner.toString().equals(tag.getStringOr("undertale_owner", ""))) {
            return -1;
        }

        int mode = tag.getIntOr("undertale_chara_ability", -1);
        return mode >= 0 && mode <= 2 ? mode : -1;
    }

    /**
     * The pose push is popped in finally, so a failed draw cannot leave this translation and scale
     * applied to later HUD elements.
     */
    private static void render(GuiGraphicsExtractor graphics) {
        LocalPlayer player = CharaHud.activePlayer();
        if (player == null) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        CharaHud.Layout layout = CharaHud.layout(graphics, player);
        ItemStack[] controls = new ItemStack[3];
        int[] slots = {-1, -1, -1};

        // Slots 0–8 are the hotbar. Only the first book per mode counts, so later duplicates are
        // ignored and slots[mode] records where the shown one sits.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            int mode = ability(item, player.getUUID());
            if (mode >= 0 && controls[mode] == null) {
                controls[mode] = item;
                slots[mode] = slot;
            }
        }

        // selected is the held book's mode and gets the white inner outline. active is the current
        // soul and gets the color stripe and ACTIVE text. The two can be different panels.
        int selected = ability(player.getMainHandItem(), player.getUUID());
        int active = CharaSouls.mode(player.getUUID());
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(layout.abilityX(), layout.top()).scale(layout.scale());
            graphics.fill(0, 0, WIDTH, HEIGHT, 0xED000000);
            graphics.outline(0, 0, WIDTH, HEIGHT, WHITE);

            for (int mode = 0; mode < 3; mode++) {
                // Panels are 88 wide at x 7, 99 and 191, so the last ends at 279 inside the
                // 286-wide frame.
                int x = 7 + mode * 92;
                int y = 4;
                int color = CharaSouls.color(mode);
                boolean held = mode == selected;
                boolean enabled = mode == active;
                boolean present = controls[mode] != null;
                float cooldown = present
                        ? player.getCooldowns().getCooldownPercent(controls[mode], 0.0F)
                        : 0.0F;

                graphics.fill(x, y, x + 88, y + 33, 0xFF090909);
                graphics.outline(x, y, 88, 33, held ? WHITE : present ? color : 0xFF555555);
                if (held) {
                    graphics.outline(x + 1, y + 1, 86, 31, WHITE);
                }
                if (enabled) {
                    graphics.fill(x + 3, y + 2, x + 85, y + 3, color);
                }

                if (present) {
                    graphics.item(controls[mode], x + 5, y + 5);
                } else {
                    CharaSouls.drawHeart(graphics, x + 6, y + 7, color, 2);
                }

                graphics.text(font, CharaSouls.name(mode), x + 26, y + 6, color, false);
                // Only books in hotbar slots 0–8 have a key binding to show; books elsewhere
                // display "-".
                String key = slots[mode] >= 0 && slots[mode] < 9
                        ? client.options.keyHotbarSlots[slots[mode]].getTranslatedKeyMessage().getString()
                        : "-";
                key = fit(font, key, 21);
                graphics.text(font, key, x + 83 - font.width(key), y + 6, GRAY, false);

                String status = enabled ? "ACTIVE" : present ? "READY" : "MISSING";
                // A cooldown replaces READY but never ACTIVE. For example, blue at 0.35 gives
                // ceil(3.5) = 4 ticks, shown as 0.2s.
                if (cooldown > 0.0F && !enabled) {
                    status = String.format(Locale.ROOT, "%.1fs",
                            Math.ceil(cooldown * COOLDOWN_TICKS[mode]) / 20.0);
                }
                graphics.text(font, status, x + (88 - font.width(status)) / 2, y + 21,
                        enabled ? color : cooldown > 0.0F ? GRAY : WHITE, false);

                if (cooldown > 0.0F) {
                    graphics.fill(x + 4, y + 30, x + 84, y + 31, 0xFF303030);
                    // The bar grows as the cooldown drains: with 0.25 left it fills round(80 ×
                    // 0.75) = 60 of 80 pixels over the dark track.
                    graphics.fill(x + 4, y + 30, x + 4 + Math.round(80.0F * (1.0F - cooldown)), y + 31, color);
                }
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Trims characters from the end until the text plus "..." fits. If nothing fits, end reaches 0
     * and only "..." is returned.
     */
    private static String fit(Font font, String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }

        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + "...") > maxWidth) {
            end--;
        }
        return value.substring(0, end) + "...";
    }
}
