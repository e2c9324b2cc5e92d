/*
 * Draws the dialogue's panel style: a translucent shadow margin around a black box with a double
 * outline, plus a 7×6 pixel heart.
 */
package com.quavano.undertalepowers.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class RetroUi {
	private RetroUi() {
	}

	static void box(GuiGraphicsExtractor g, int x, int y, int width, int height, int color) {
		g.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xF9000000);
		g.fill(x, y, x + width, y + height, 0xFF000000);
		g.outline(x, y, width, height, color);
		g.outline(x + 1, y + 1, width - 2, height - 2, color);
	}

	static void heart(GuiGraphicsExtractor g, int x, int y, int color) {
		// Each X is filled as a single pixel at (x + col, y + row).
		String[] rows = {" XX XX ", "XXXXXXX", "XXXXXXX", " XXXXX ", "  XXX  ", "   X   "};
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < 7; col++) {
				if (rows[row].charAt(col) == 'X') {
					g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
				}
			}
		}
	}
}
