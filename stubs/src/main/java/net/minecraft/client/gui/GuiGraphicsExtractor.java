// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: draws nothing, but records the text and
// items drawn (at their posed positions) so a host can read them back.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public record DrawnText(String text, float x, float y, int color) {}

    public record DrawnItem(ItemStack stack, float x, float y) {}

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private int fills;
    private int blits;
    private int strata;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        strata++;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("scissor stack underflow");
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Only counted: the corners and colour are dropped, so a host cannot tell which area was
        // filled or whether a fill fell inside the scissor.
        fills++;
    }

    // A one-pixel frame around the box at x, y of the given size.
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        blits++;
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        // Items are recorded at their posed position whatever scissor is pushed, so one drawn
        // outside the clip area is still listed, where the game would clip it.
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        items.add(new DrawnItem(stack, at.x, at.y));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        // Font and shadow flag are ignored and the scissor stack is not consulted; only the text,
        // its posed position and the colour are kept.
        texts.add(new DrawnText(text, at.x, at.y, color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, Font.plain(text), x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, Font.plain(text), x, y, color);
    }

    // What the host reads back.
    public List<DrawnText> drawnTexts() {
        return texts;
    }

    public List<String> texts() {
        return texts.stream().map(DrawnText::text).toList();
    }

    public List<DrawnItem> drawnItems() {
        return items;
    }

    public int fillCount() {
        return fills;
    }

    public int blitCount() {
        return blits;
    }

    public int strata() {
        return strata;
    }
}
