/*
 * Small input packet under undertale_powers:combat_arena_input holding a serial, a sequence number
 * and a buttons int, all as varints.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ArenaInputPayload(long serial, int sequence, int buttons) implements CustomPacketPayload {
    public static final Type<ArenaInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "undertale_powers", "combat_arena_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArenaInputPayload> CODEC =
            StreamCodec.ofMember(
            (value, buffer) -> { buffer.writeVarLong(value.serial); buffer.writeVarInt(value.sequence);
                                 buffer.writeVarInt(value.buttons); },
            buffer -> new ArenaInputPayload(buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
