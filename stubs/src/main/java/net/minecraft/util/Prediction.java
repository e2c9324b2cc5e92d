// Stand-in for Minecraft's net.minecraft.util.Prediction: whether an inventory action is also predicted by the client.
package net.minecraft.util;

public enum Prediction {
    CLIENT_AND_SERVER, SERVER_ONLY
}
