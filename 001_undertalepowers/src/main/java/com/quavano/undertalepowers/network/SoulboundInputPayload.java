/*
 * Packs an input report into a custom network payload: a long serial, a sequence number, a button
 * value and an action code. The codec writes all four as variable-length integers in declaration
 * order, and decode must read them back in that same order.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SoulboundInputPayload(long serial, int sequence, int buttons, int action) implements CustomPacketPayload {
    public static final Type<SoulboundInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("undertale_powers", "soulboundinputpayload"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoulboundInputPayload> CODEC = new StreamCodec<>() {
        @Override
        public SoulboundInputPayload decode(RegistryFriendlyByteBuf buf) {
            return new SoulboundInputPayload(buf.readVarLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SoulboundInputPayload payload) {
            // Variable-length encoding keeps small values short, but negative numbers take the
            // full width: ten bytes for the long and five for each int.
            buf.writeVarLong(payload.serial);
            buf.writeVarInt(payload.sequence);
            buf.writeVarInt(payload.buttons);
            buf.writeVarInt(payload.action);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
