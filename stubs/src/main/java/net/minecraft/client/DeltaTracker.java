// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the partial tick handed to HUD elements.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = ignoreFrozen -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    static DeltaTracker of(float partialTick) {
        return ignoreFrozen -> partialTick;
    }
}
