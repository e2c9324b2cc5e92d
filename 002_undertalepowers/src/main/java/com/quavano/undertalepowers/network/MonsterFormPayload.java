/*
 * Bundles a monster player's role, form, transition length and soul value; on the wire this is the
 * name string followed by four varints in declaration order.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A monster player's form change for their role, with the transition ticks and the soul value. */
public record MonsterFormPayload(String playerName, int role, int form, int transitionTicks, int soul)
        implements CustomPacketPayload {
    public static final Type<MonsterFormPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "monster_form"));
    /**
     * Decoding calls the canonical constructor with values read in this order, so these codec
     * lines must follow the record components. For example, role 2, form 1, transitionTicks 20 and
     * soul 3 each encode to a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MonsterFormPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MonsterFormPayload::playerName,
            ByteBufCodecs.VAR_INT, MonsterFormPayload::role,
            ByteBufCodecs.VAR_INT, MonsterFormPayload::form,
            ByteBufCodecs.VAR_INT, MonsterFormPayload::transitionTicks,
            ByteBufCodecs.VAR_INT, MonsterFormPayload::soul,
            MonsterFormPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
