// Stand-in for Minecraft's net.minecraft.client.Options: only the hotbar slot keys the mod reads.
package net.minecraft.client;

public class Options {
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    public Options() {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), String.valueOf(i + 1));
        }
    }
}
