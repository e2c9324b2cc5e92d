// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection state.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike Minecraft's, this has no connection or packet handling.
 */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private boolean clientLoaded = true;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }

    public boolean hasClientLoaded() { return clientLoaded; }

    public void setClientLoaded(boolean clientLoaded) { this.clientLoaded = clientLoaded; }
}
