/*
 * Reports a Sans player's life value, which CODEC encodes as the player's name followed by the
 * life as a varint.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The life state of a Sans player. */
public record SansLifePayload(String playerName, int life) implements CustomPacketPayload {
    public static final Type<SansLifePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "sans_life"));
    /**
     * Reading mirrors writing, so the receiver gets the same name and life; a life of 3 takes one
     * byte, while -1 would take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SansLifePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SansLifePayload::playerName,
            ByteBufCodecs.VAR_INT, SansLifePayload::life,
            SansLifePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
