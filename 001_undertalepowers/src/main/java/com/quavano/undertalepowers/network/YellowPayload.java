/*
 * Carries a short name and five integer fields as a custom payload. The codec writes the name
 * first, capped at 32 characters, then role, phase, ability, age and kind as variable-length ints.
 * Decode passes the six reads to the constructor by position, so the read order must match both
 * the write order and the order of the record's components.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record YellowPayload(
        String name,
        int role,
        int phase,
        int ability,
        int age,
        int kind
) implements CustomPacketPayload {

    public static final Type<YellowPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("undertale_powers", "yellow_clock"));

    public static final StreamCodec<RegistryFriendlyByteBuf, YellowPayload> CODEC = new StreamCodec<>() {
        @Override
        public YellowPayload decode(RegistryFriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so these chained reads take
            // values from the buffer in field order.
            return new YellowPayload(buf.readUtf(32), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, YellowPayload payload) {
            buf.writeUtf(payload.name, 32);
            buf.writeVarInt(payload.role);
            buf.writeVarInt(payload.phase);
            buf.writeVarInt(payload.ability);
            buf.writeVarInt(payload.age);
            buf.writeVarInt(payload.kind);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
