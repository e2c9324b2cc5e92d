// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a labelled widget that runs its onPress.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public OnPress onPressAction() {
        return onPress;
    }

    // Runs the action, as a click or Enter does; an inactive button does nothing.
    public void onPress() {
        // The active and visible check is the stub's own; the game's Button.onPress runs the
        // action unchecked and leaves that guard to its click and key handlers.
        if (active && visible) onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible) return false;
        int key = event.key();
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_KP_ENTER) return false;
        onPress();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, active ? 0xFF555555 : 0xFF333333);
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), x + width / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
