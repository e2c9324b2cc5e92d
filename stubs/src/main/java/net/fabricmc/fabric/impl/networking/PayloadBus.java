// Stand-in for Fabric API's networking internals: the in-process link between the server side and the client side.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

// Payloads cross the bus encoded and decoded through their registered codec. A decoded payload is queued and
// handed to its receiver by flush(), as the real game runs receivers later on the receiving side's thread.
// Client side (ClientPlayNetworking): put receivers in CLIENT_RECEIVERS, send with toServer, ask serverCanReceive.
public final class PayloadBus {
    public static final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> CLIENTBOUND = new HashMap<>();
    public static final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> SERVERBOUND = new HashMap<>();
    public static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new HashMap<>();
    public static final Map<Identifier, BiConsumer<ServerPlayer, CustomPacketPayload>> SERVER_RECEIVERS = new HashMap<>();
    private static final Queue<Runnable> QUEUE = new ArrayDeque<>();
    // The player whose client runs in this process; the host sets it on join/switch and clears it on disconnect.
    public static ServerPlayer clientPlayer;

    private PayloadBus() {}

    public static boolean isClientOf(ServerPlayer player) {
        return clientPlayer != null && player != null && clientPlayer.getUUID().equals(player.getUUID());
    }

    public static boolean clientCanReceive(ServerPlayer player, Identifier id) {
        return isClientOf(player) && CLIENTBOUND.containsKey(id) && CLIENT_RECEIVERS.containsKey(id);
    }

    public static boolean serverCanReceive(Identifier id) {
        return clientPlayer != null && SERVERBOUND.containsKey(id) && SERVER_RECEIVERS.containsKey(id);
    }

    // Server -> the client of `player` (dropped after encoding when that player has no client here).
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = roundTrip(CLIENTBOUND, "clientbound", player, payload);
        Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(payload.type().id());
        if (receiver != null && isClientOf(player)) QUEUE.add(() -> receiver.accept(copy));
    }

    // This process's client -> the server, as clientPlayer.
    public static void toServer(CustomPacketPayload payload) {
        ServerPlayer player = clientPlayer;
        if (player == null) throw new IllegalStateException("no client connected");
        CustomPacketPayload copy = roundTrip(SERVERBOUND, "serverbound", player, payload);
        BiConsumer<ServerPlayer, CustomPacketPayload> receiver = SERVER_RECEIVERS.get(payload.type().id());
        if (receiver != null) QUEUE.add(() -> receiver.accept(player, copy));
    }

    // Runs every queued delivery in order, including those that receivers queue meanwhile.
    public static void flush() {
        Runnable next;
        while ((next = QUEUE.poll()) != null) next.run();
    }

    public static void clearQueue() {
        QUEUE.clear();
    }

    private static CustomPacketPayload roundTrip(Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> codecs,
                                                 String side, ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("no " + side + " codec registered for " + id);
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, player.registryAccess());
            codec.encode(buf, payload);
            CustomPacketPayload copy = codec.decode(buf);
            if (raw.isReadable()) throw new IllegalStateException(side + " payload " + id + " left " + raw.readableBytes() + " bytes unread");
            return copy;
        } finally {
            raw.release();
        }
    }
}
