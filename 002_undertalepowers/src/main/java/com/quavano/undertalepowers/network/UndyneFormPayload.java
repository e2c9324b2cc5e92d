/*
 * Carries an Undyne form change as a name, a form and the transition ticks, which CODEC lays out
 * on the wire in that order.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** An Undyne player's form change, with the ticks its transition takes. */
public record UndyneFormPayload(String playerName, int form, int transitionTicks) implements CustomPacketPayload {
    public static final Type<UndyneFormPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "undyne_form"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndyneFormPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, UndyneFormPayload::playerName,
            ByteBufCodecs.VAR_INT, UndyneFormPayload::form,
            ByteBufCodecs.VAR_INT, UndyneFormPayload::transitionTicks,
            UndyneFormPayload::new);

    /**
     * Returns the shared TYPE instance. The networking layer uses its undertale_powers:undyne_form
     * identifier to pick this payload's codec, so the identifier must differ from every other
     * payload's.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
