// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: a clipboard held as a plain string.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
