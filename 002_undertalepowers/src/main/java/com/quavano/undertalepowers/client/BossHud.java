/*
 * Draws a boss ability panel after the hotbar for a local player whose role has a BossKit. The
 * inventory is scanned for items whose custom data carries an ability index. Each index gets a
 * cell showing its hotbar key, a label or the remaining cooldown, plus a cooldown bar. The header
 * shows the kit name and an HP bar. compactHealthActive applies the same visibility checks plus a
 * health threshold.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.BossKit;

import java.util.Arrays;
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

public final class BossHud {
	/**
	 * One row per role from 6 to 12, indexed by role minus 6; the last row has seven labels.
	 */
	private static final String[][] LABELS = {{"ROW","BLUE","CAGE","WAVE","GREAT"},
		{"FAN","ORBIT","RAIN","VORTEX","HEAL"},{"SPIDER","WEB","DONUT","SILK","PET"},
		{"HEART","DISCO","TRIO","BOMB","SAW"},{"TEARS","SPIRAL","HAT","FADE","TIDE"},
		{"STARS","SHOCK","SABER","BEAM","GONER"},{"PELLET","VINES","RAY","BOMBS","SOUL","FINAL","FIRE"}};

	private BossHud() {}

	/** Whether the boss panel is shown for a boss player whose max health exceeds 20. */
	public static boolean compactHealthActive() {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		// These checks cover everything render requires, so a true result means the panel is being
		// drawn.
		return player != null && !player.isSpectator() && !client.gui.hud.isHidden()
			&& client.getCameraEntity() == player
			&& BossKit.ofRole(UndertalePowersClient.role(player.getGameProfile().name())) != null
			&& player.getMaxHealth() > 20f;
	}

	public static void register() {
		HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
			Identifier.fromNamespaceAndPath("undertale_powers", "extra_bosses"),
			(graphics, tick) -> render(graphics));
	}

	private static int ability(ItemStack item) {
		CustomData data = item.get(DataComponents.CUSTOM_DATA);
		if (data == null) return -1;
		// A missing key reads as -1; only indexes 0 to 6 count as abilities.
		int index = data.copyTag().getIntOr("undertale_boss_ability", -1);
		return index >= 0 && index < 7 ? index : -1;
	}

	private static void render(GuiGraphicsExtractor graphics) {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		if (player == null || player.isSpectator() || client.gui.hud.isHidden()
			|| client.getCameraEntity() != player) return;
		BossKit kit = BossKit.ofRole(UndertalePowersClient.role(player.getGameProfile().name()));
		if (kit == null) return;
		// Role 9 without the EX state gets no cells and shows the unlock hint instead.
		int count = kit.role == 9 && !MonsterVisuals.mettatonEx(player.getGameProfile().name()) ? 0 : kit.count();
		ItemStack[] items = new ItemStack[count]; int[] slots = new int[count]; Arrays.fill(slots, -1);
		// Slots 0 to 35 cover the hotbar and main inventory; the first item found for each index
		// wins.
		for (int i = 0; i < 36; i++) {
			ItemStack stack = player.getInventory().getItem(i);
			int index = ability(stack);
			if (index >= 0 && index < count && items[index] == null) {
				items[index] = stack; slots[index] = i;
			}
		}
		int selected = ability(player.getMainHandItem());
		// The width is at least 220; seven abilities need 10 + 7 * 42 = 304.
		int width = Math.max(220, 10 + count * 42), height = 46;
		float scale = CompactHud.scale(graphics, width, height);
		float x = (graphics.guiWidth() - width * scale) / 2f;
		// The panel sits 70 pixels above the bottom of the screen but never higher than 4 from the
		// top.
		float y = Math.max(4f, graphics.guiHeight() - 70 - height * scale);
		HealthHudValues hp = HealthHudValues.of(player.getHealth(), player.getMaxHealth(), player.getAbsorptionAmount());
		Font font = client.font;
		graphics.pose().pushMatrix();
		// The finally block pops the matrix even if drawing throws, keeping the pose stack
		// balanced.
		try {
			graphics.pose().translate(x, y).scale(scale);
			graphics.fill(0, 0, width, height, 0xDD000000);
			graphics.outline(0, 0, width, height, kit.color);
			// Role 11 adds " II" in its second state, and role 12 adds its current soul label.
			String name = (kit.role == 9 && count == 0) ? "METTATON NEO" : kit.label.toUpperCase(Locale.ROOT)
				+ (kit.role == 11 && MonsterVisuals.second(player.getGameProfile().name()) ? " II" : "")
				+ (kit.role == 12 ? " / " + MonsterVisuals.soul(player.getGameProfile().name()).label.toUpperCase(Locale.ROOT) : "");
			graphics.text(font, name, 6, 2, kit.color, false);
			String hpText = "HP " + hp.healthLabel() + (hp.absorption() > 0 ? " +" + hp.absorption() : "");
			graphics.text(font, hpText, width - 6 - font.width(hpText), 2, 0xFFFFFFFF, false);
			graphics.fill(width - 78, 9, width - 6, 11, 0xFF722C3B);
			graphics.fill(width - 78, 9, width - 78 + hp.filledWidth(72), 11, 0xFFFFE278);
			if (count == 0) graphics.text(font, "FIRST DEFEAT UNLOCKS EX", 8, 24, 0xFFFF82CF, false);
			for (int i = 0; i < count; i++) {
				int cx = 6 + i * 42, cy = 12;
				boolean available = items[i] != null;
				float cooldown = available ? player.getCooldowns().getCooldownPercent(items[i], 0f) : 0f;
				graphics.fill(cx, cy, cx + 40, cy + 30, selected == i ? 0xFF26202B : 0xFF0A0A0E);
				graphics.outline(cx, cy, 40, 30, selected == i ? 0xFFFFFFFF : kit.color);
				if (available) graphics.item(items[i], cx + 12, cy + 2);
				// Only items in hotbar slots 0 to 8 have a key to show.
				String key = slots[i] >= 0 && slots[i] < 9
					? client.options.keyHotbarSlots[slots[i]].getTranslatedKeyMessage().getString() : "-";
				graphics.text(font, key, cx + 3, cy + 3, 0xFFCBCBD2, false);
				// Cooldown seconds round up the remaining ticks: a fraction of 0.5 with kit
				// cooldown 100 gives ceil(50) / 20 = "2.5s".
				String label = cooldown > 0f ? String.format(Locale.ROOT, "%.1fs",
					Math.ceil(cooldown * kit.cooldown(i)) / 20D) : kit.role <= 12
					? LABELS[kit.role - 6][i] : kit.shortLabel(i);
				// Labels wider than 36 pixels shrink to fit, so a width of 48 scales by 0.75.
				float labelScale = Math.min(1f, 36f / Math.max(1, font.width(label)));
				graphics.pose().pushMatrix();
				graphics.pose().translate(cx + 20, cy + 20).scale(labelScale);
				graphics.text(font, label, -font.width(label) / 2, 0, kit.color, false);
				graphics.pose().popMatrix();
				if (cooldown > 0f) {
					graphics.fill(cx + 3, cy + 28, cx + 37, cy + 29, 0xFF30303D);
					// The bar fills with the recovered part across 34 pixels and is always at
					// least 1 pixel wide.
					graphics.fill(cx + 3, cy + 28, cx + 3 + Math.max(1, Math.round(34f * (1f - cooldown))), cy + 29, kit.color);
				}
			}
		} finally {
			graphics.pose().popMatrix();
		}
	}
}
