// Stand-in for Fabric API's ServerPlayNetworking: server receivers per payload type and sends to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadBus;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return player.level().getServer();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Fabric API refuses a receiver for a payload type with no registered codec; this stub
        // stores it unchecked, returning false only on repeats.
        return PayloadBus.SERVER_RECEIVERS.putIfAbsent(type.id(), (player, payload) -> handler.receive((T) payload, new Context(player))) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadBus.clientCanReceive(player, type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadBus.toClient(player, payload);
    }
}
