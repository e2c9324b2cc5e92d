// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key with the label shown for it.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private String keyLabel;

    public KeyMapping(String name, String keyLabel) {
        this.name = name;
        this.keyLabel = keyLabel;
    }

    public String getName() {
        return name;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(keyLabel);
    }
}
