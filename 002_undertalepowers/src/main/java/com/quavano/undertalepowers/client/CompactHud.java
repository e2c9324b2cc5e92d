/*
 * Returns the smallest of 0.85, 1.4 divided by the GUI scale, and the factors that fit width into
 * the screen less 8 and height into the screen less 74.
 */
package com.quavano.undertalepowers.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class CompactHud {
    private CompactHud() {
    }

    static float scale(GuiGraphicsExtractor graphics, int width, int height) {
        float physical = 1.4F / Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        return Math.min(Math.min(0.85F, physical),
                Math.min(Math.max(1.0F, graphics.guiWidth() - 8.0F) / width,
                        Math.max(1.0F, graphics.guiHeight() - 74.0F) / height));
    }
}
