/*
 * Draws a seven-slot ability panel after the vanilla hotbar, only for the local player whose role
 * is 5 while viewing through their own camera. render scans the main inventory for items tagged
 * with an ability index and keeps the first item found per index. It highlights the main-hand
 * ability and locks slots 4 to 6 unless the player is undying. Each slot shows the hotbar key, a
 * label or cooldown seconds, and a progress bar, all drawn under a scaled matrix that is popped in
 * finally.
 */
package com.quavano.undertalepowers.client;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class UndyneHud {
	private static final String[] LABELS = { "SPEAR", "VOLLEY", "RISE", "GUARD", "CIRCLE", "YELLOW", "STORM" };
	/**
	 * Cooldown length in ticks per ability, used to turn the cooldown fraction into seconds:
	 * VOLLEY at 0.5 gives ceil(60) / 20 = 3.0s.
	 */
	private static final int[] TICKS = { 40, 120, 160, 160, 180, 160, 220 };
	private static final int[] COLORS = {
		0xFF83CEFF, 0xFFFFDD69, 0xFFF5A7EB, 0xFFDAED8E, 0xFF66E4E9, 0xFFFFAB66, 0xFF9CBAFF
	};
	private UndyneHud() {}

	public static void register() {
		HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
			Identifier.fromNamespaceAndPath("undertale_powers", "undyne"), (graphics, delta) -> render(graphics));
	}

	/**
	 * A missing tag or an index outside 0 to 6 yields -1, so the item counts as no ability.
	 */
	private static int ability(ItemStack item) {
		CustomData data = item.get(DataComponents.CUSTOM_DATA);
		if (data == null) return -1;
		int index = data.copyTag().getIntOr("undertale_undyne_ability", -1);
		return index >= 0 && index < 7 ? index : -1;
	}

	private static void render(GuiGraphicsExtractor graphics) {
		var client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		if (player == null || player.isSpectator() || client.gui.hud.isHidden()
			|| client.getCameraEntity() != player
			|| UndertalePowersClient.role(player.getGameProfile().name()) != 5) return;
		boolean undying = UndyneVisuals.isUndying(player.getGameProfile().name());
		ItemStack[] items = new ItemStack[7];
		int[] slots = { -1, -1, -1, -1, -1, -1, -1 };
		// The lowest slot wins for each ability, and later duplicates are ignored.
		for (int slot = 0; slot < 36; slot++) {
			ItemStack item = player.getInventory().getItem(slot);
			int index = ability(item);
			if (index >= 0 && items[index] == null) { items[index] = item; slots[index] = slot; }
		}
		int selected = ability(player.getMainHandItem());
		// Seven 40-wide slots spaced 42 apart from x 6 end at 298, plus a 6-pixel margin gives
		// 304.
		int width = 304;
		int height = 46;
		float scale = CompactHud.scale(graphics, width, height);
		float x = (graphics.guiWidth() - width * scale) / 2;
		// Sits 70 pixels above the bottom edge but never closer than 4 to the top.
		float y = Math.max(4f, graphics.guiHeight() - 70 - height * scale);
		HealthHudValues hp = HealthHudValues.of(player.getHealth(), player.getMaxHealth(), player.getAbsorptionAmount());
		int absorption = hp.absorption();
		var font = client.font;
		graphics.pose().pushMatrix();
		try {
			graphics.pose().translate(x, y).scale(scale);
			graphics.fill(0, 0, width, height, 0xDD000000);
			graphics.outline(0, 0, width, height, undying ? 0xFFF0A8FF : 0xFFFFD766);
			String name = UndyneVisuals.remaining(player.getGameProfile().name()) > 0
				? "DETERMINATION"
				: undying
					? "UNDYNE THE UNDYING"
					: "UNDYNE";
			graphics.text(font, name, 6, 2, undying ? 0xFFF0C0FF : 0xFFFFD766, false);
			String health = "HP " + hp.healthLabel() + (absorption > 0 ? " +" + absorption : "");
			graphics.text(font, health, width - 6 - font.width(health), 2, 0xFFFFFFFF, false);
			for (int i = 0; i < 7; i++) {
				int cx = 6 + i * 42;
				int cy = 12;
				// CIRCLE, YELLOW and STORM stay locked unless the player is undying, even when
				// their item is present.
				boolean locked = !undying && i >= 4;
				boolean available = items[i] != null && !locked;
				// Cooldown is queried only for available items; locked or absent ones read as 0.
				float cooldown = available ? player.getCooldowns().getCooldownPercent(items[i], 0f) : 0f;
				int color = locked ? 0xFF62626B : COLORS[i];
				graphics.fill(cx, cy, cx + 40, cy + 30, selected == i ? 0xFF26202B : 0xFF0A0A0E);
				graphics.outline(cx, cy, 40, 30, selected == i ? 0xFFFFFFFF : color);
				if (available) graphics.item(items[i], cx + 12, cy + 2);
				if (locked) {
					graphics.outline(cx + 17, cy + 3, 6, 7, color);
					graphics.fill(cx + 14, cy + 8, cx + 26, cy + 17, color);
					graphics.fill(cx + 19, cy + 10, cx + 21, cy + 14, 0xFF15151A);
				}
				// A key name is shown only when the item sits in hotbar slots 0 to 8; otherwise a
				// dash.
				String key = slots[i] >= 0 && slots[i] < 9
					? client.options.keyHotbarSlots[slots[i]].getTranslatedKeyMessage().getString() : "-";
				graphics.text(font, locked ? "" : key, cx + 3, cy + 3, 0xFFCBCBD2, false);
				String label = locked
					? "LOCK"
					: cooldown > 0f
						? String.format(Locale.ROOT, "%.1fs", Math.ceil(cooldown * TICKS[i]) / 20.0)
						: LABELS[i];
				graphics.text(font, label, cx + (40 - font.width(label)) / 2, cy + 20, color, false);
				if (cooldown > 0f) {
					graphics.fill(cx + 3, cy + 28, cx + 37, cy + 29, 0xFF30303D);
					// The bar fills as the cooldown runs out and keeps at least 1 pixel: a
					// cooldown of 0.75 gives round(8.5) = 9 pixels of 34.
					graphics.fill(cx + 3, cy + 28, cx + 3 + Math.max(1, Math.round(34 * (1f - cooldown))), cy + 29, color);
				}
			}
		} finally {
			// Popping in finally restores the matrix stack even if a draw call throws.
			graphics.pose().popMatrix();
		}
	}
}
