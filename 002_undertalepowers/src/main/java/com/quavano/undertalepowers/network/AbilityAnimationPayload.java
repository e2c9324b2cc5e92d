/*
 * Carries an ability animation between sides as a player name and two varints, which CODEC writes
 * and reads back in the listed order.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A player is animating one of their abilities for the given number of ticks. */
public record AbilityAnimationPayload(String playerName, int ability, int durationTicks) implements CustomPacketPayload {
    /**
     * Kept public next to TYPE; both name the same undertale_powers:ability_animation channel.
     */
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("undertale_powers", "ability_animation");
    public static final Type<AbilityAnimationPayload> TYPE = new Type<>(ID);
    /**
     * Fields are written and read in exactly this order, so reordering the lines breaks decoding;
     * a durationTicks of 100 takes one varint byte, while 200 takes two.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityAnimationPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AbilityAnimationPayload::playerName,
            ByteBufCodecs.VAR_INT, AbilityAnimationPayload::ability,
            ByteBufCodecs.VAR_INT, AbilityAnimationPayload::durationTicks,
            AbilityAnimationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
