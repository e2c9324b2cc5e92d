// Stand-in for Fabric API's PayloadTypeRegistry: records the stream codec of each play payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import net.fabricmc.fabric.impl.networking.PayloadBus;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry(PayloadBus.CLIENTBOUND);
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(PayloadBus.SERVERBOUND);
    private final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> codecs;

    private PayloadTypeRegistry(Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> codecs) {
        this.codecs = codecs;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * This register returns nothing, where Fabric API's returns the type paired with its codec.
     */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        var raw = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) codec;
        if (codecs.putIfAbsent(type.id(), raw) != null) throw new IllegalArgumentException("payload type already registered: " + type.id());
    }
}
