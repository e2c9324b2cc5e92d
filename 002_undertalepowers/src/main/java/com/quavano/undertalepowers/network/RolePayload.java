/*
 * Tells a receiver which role a named player has, sent as a UTF-8 name followed by the role number
 * as a varint.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Nothing checks the range of role; whatever int the record is built with is what CODEC sends, and
 * the receiver gets it unchanged.
 */
public record RolePayload(String playerName, int role) implements CustomPacketPayload {
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("undertale_powers", "role");
    public static final Type<RolePayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RolePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RolePayload::playerName,
            ByteBufCodecs.VAR_INT, RolePayload::role,
            RolePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
