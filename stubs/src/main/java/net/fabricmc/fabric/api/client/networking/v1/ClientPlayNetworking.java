// Stand-in for Fabric API's ClientPlayNetworking: client receivers per payload type, and sends to the server, both
// through PayloadBus.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadBus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This Context offers only the client and its player, whereas Fabric API's Context also hands
     * the handler a response sender.
     */
    public record Context(Minecraft client) {
        public LocalPlayer player() {
            return client.player;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return PayloadBus.CLIENT_RECEIVERS.putIfAbsent(type.id(),
                payload -> handler.receive((T) payload, new Context(Minecraft.getInstance()))) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return PayloadBus.serverCanReceive(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        PayloadBus.toServer(payload);
    }
}
