/*
 * Draws a scaled Asgore ability bar above the vanilla hotbar for the local player whose role is 4.
 * Each frame, render scans the 36 inventory slots for items tagged with an ability index and keeps
 * the first stack found for each index. It then draws seven boxes showing the item, the key bound
 * to its hotbar slot, and either the ability label or the remaining cooldown. register attaches
 * the element once, and drawing happens only through that callback.
 */
package com.quavano.undertalepowers.client;

import java.util.Locale;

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

public final class AsgoreHud {
    /**
     * LABELS, TICKS and COLORS are indexed by the same ability number 0 to 6 that ability() reads
     * from the item tag.
     */
    private static final String[] LABELS = {
        "SPEAR", "JUDGE", "FAN", "HELIX", "RING", "RAIN", "WAVES"
    };
    /**
     * TICKS is each ability's full cooldown in ticks, used to turn the cooldown fraction back into
     * seconds.
     */
    private static final int[] TICKS = {50, 180, 140, 160, 200, 220, 180};
    private static final int[] COLORS = {
        0xFFFF5F6C, 0xFF79CEFF, 0xFFFFB25C, 0xFFFFCF75,
        0xFFE896FF, 0xFFFFA565, 0xFFFFDB84
    };

    private AsgoreHud() {}

    public static void register() {
        HudElementRegistry.attachElementAfter(
            VanillaHudElements.HOTBAR,
            Identifier.fromNamespaceAndPath("undertale_powers", "asgore"),
            (graphics, delta) -> render(graphics));
    }

    /**
     * Returns -1 when the item has no custom data, lacks the tag, or holds a value outside 0 to 6,
     * so callers only need to test for a value of at least 0.
     */
    private static int ability(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return -1;
        }
        int value = data.copyTag().getIntOr("undertale_asgore_ability", -1);
        return value >= 0 && value < 7 ? value : -1;
    }

    private static void render(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // Nothing is drawn while spectating, with the HUD hidden, while viewing through another
        // entity, or when the player's role is not 4.
        if (player == null || player.isSpectator() || client.gui.hud.isHidden()
                || client.getCameraEntity() != player
                || UndertalePowersClient.role(player.getGameProfile().name()) != 4) {
            return;
        }

        ItemStack[] stacks = new ItemStack[7];
        int[] slots = {-1, -1, -1, -1, -1, -1, -1};
        // Only the first stack per ability is kept, so a duplicate in a later slot neither
        // replaces the icon nor changes the key shown.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            int ability = ability(stack);
            if (ability >= 0 && stacks[ability] == null) {
                stacks[ability] = stack;
                slots[ability] = slot;
            }
        }

        // A held item without an ability tag yields -1, which highlights no box.
        int selected = ability(player.getMainHandItem());
        int width = 304;
        int height = 46;
        float scale = CompactHud.scale(graphics, width, height);
        float left = (graphics.guiWidth() - width * scale) / 2f;
        // With a gui height of 240 and scale 1, the top is 240 minus 70 minus 46, which is 124;
        // the max keeps the panel at least 4 pixels from the top of small screens.
        float top = Math.max(4f, graphics.guiHeight() - 70 - height * scale);
        HealthHudValues hp = HealthHudValues.of(player.getHealth(), player.getMaxHealth(), player.getAbsorptionAmount());
        Font font = client.font;

        // The pose is pushed before the translate and scale, and the finally block pops it even if
        // drawing throws, so the transform never leaks into later HUD layers.
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(left, top).scale(scale);
            graphics.fill(0, 0, width, height, 0xDD000000);
            graphics.outline(0, 0, width, height, 0xFFFFD766);
            String title = "ASGORE";
            graphics.text(font, title, 6, 2, 0xFFFFD766, false);
            String healthText = "HP " + hp.healthLabel() + (hp.absorption() > 0 ? " +" + hp.absorption() : "");
            graphics.text(font, healthText, width - 6 - font.width(healthText), 2, -1, false);

            for (int i = 0; i < 7; i++) {
                // Boxes are 40 wide on a 42-pixel stride, so the last one spans 258 to 298,
                // leaving a 6-pixel margin on both sides of the 304-wide panel.
                int x = 6 + i * 42;
                int y = 12;
                boolean present = stacks[i] != null;
                float cooldown = present ? player.getCooldowns().getCooldownPercent(stacks[i], 0f) : 0f;
                int color = COLORS[i];
                graphics.fill(x, y, x + 40, y + 30, selected == i ? 0xFF26202B : 0xFF0A0A0E);
                graphics.outline(x, y, 40, 30, selected == i ? 0xFFFFFFFF : color);
                if (present) {
                    graphics.item(stacks[i], x + 12, y + 2);
                }
                // Only slots 0 to 8 have hotbar key bindings, so an ability item deeper in the
                // inventory shows a dash.
                String key = slots[i] >= 0 && slots[i] < 9
                    ? client.options.keyHotbarSlots[slots[i]].getTranslatedKeyMessage().getString()
                    : "-";
                graphics.text(font, key, x + 3, y + 3, 0xFFCBCBD2, false);
                // Seconds left equal ceil(fraction × cooldown ticks) / 20; for example, JUDGE at
                // half cooldown gives ceil(0.5 × 180) / 20, which is 4.5, shown as "4.5s".
                String label = cooldown > 0f
                    ? String.format(Locale.ROOT, "%.1fs", Math.ceil(cooldown * TICKS[i]) / 20.0)
                    : LABELS[i];
                graphics.text(font, label, x + (40 - font.width(label)) / 2, y + 20, color, false);
                if (cooldown > 0f) {
                    graphics.fill(x + 3, y + 28, x + 37, y + 29, 0xFF30303D);
                    // The bar grows as the cooldown drains and is never narrower than 1 pixel; a
                    // cooldown of 0.75 gives round(34 × 0.25), which is 9 pixels.
                    graphics.fill(x + 3, y + 28, x + 3 + Math.max(1, Math.round(34 * (1f - cooldown))), y + 29, color);
                }
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
