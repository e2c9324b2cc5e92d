/*
 * Describes an Asgore cast as four fields sent through CODEC; the receiver rebuilds the record by
 * reading them back in the same order.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** An Asgore cast by a player: the ability, its duration in ticks and the pattern it uses. */
public record AsgoreCastPayload(String playerName, int ability, int durationTicks, int pattern) implements CustomPacketPayload {
    public static final Type<AsgoreCastPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "asgore_cast"));
    /**
     * The order is name, ability, duration, pattern. Swapping two of the varint lines would still
     * decode without error but put values in the wrong fields. Any pattern from 0 to 127 costs one
     * byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AsgoreCastPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AsgoreCastPayload::playerName,
            ByteBufCodecs.VAR_INT, AsgoreCastPayload::ability,
            ByteBufCodecs.VAR_INT, AsgoreCastPayload::durationTicks,
            ByteBufCodecs.VAR_INT, AsgoreCastPayload::pattern,
            AsgoreCastPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
