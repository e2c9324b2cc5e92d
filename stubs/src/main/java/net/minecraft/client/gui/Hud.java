// Stand-in for Minecraft's net.minecraft.client.gui.Hud: the in-game overlay; only hidden state and the mixin targets.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Hud {
    private boolean hidden;
    private int subtitleCount;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void extractDeferredSubtitles() {
        subtitleCount++;
    }

    public int deferredSubtitleCount() {
        return subtitleCount;
    }

    // Draws the armor label above the health rows; rows is the argument HudMixin rewrites.
    public static void extractArmor(GuiGraphicsExtractor graphics, Player player, int y, int rows, int rowHeight, int x) {
        if (player == null) return;
        int top = y - (rows - 1) * rowHeight - 10;
        graphics.text(Minecraft.getInstance().font, "armor over " + rows + " heart rows", x, top, 0xFFFFFFFF, true);
    }

    // Shows the name of the item in the local player's main hand; HudMixin cancels it for control items.
    public void extractSelectedItemName(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        ItemStack stack = minecraft.player.getMainHandItem();
        if (stack.isEmpty()) return;
        Component name = stack.getHoverName();
        Font font = minecraft.font;
        graphics.text(font, name.getString(), (graphics.guiWidth() - font.width(name.getString())) / 2,
                graphics.guiHeight() - 59, 0xFFFFFFFF, true);
    }
}
