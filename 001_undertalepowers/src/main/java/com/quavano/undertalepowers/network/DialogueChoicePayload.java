/*
 * Pairs a token with a chosen index and sends it as undertale_powers:resident_choice.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DialogueChoicePayload(long token, int choice) implements CustomPacketPayload {
    public static final Type<DialogueChoicePayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("undertale_powers", "resident_choice"));
    /**
     * composite encodes token as a varlong, then choice as a varint, in the order the pairs are
     * listed, and rebuilds the record through its canonical constructor; swapping a pair changes
     * the wire layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DialogueChoicePayload> CODEC = StreamCodec
            .composite(ByteBufCodecs.VAR_LONG, DialogueChoicePayload::token, ByteBufCodecs.VAR_INT,
                    DialogueChoicePayload::choice, DialogueChoicePayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
