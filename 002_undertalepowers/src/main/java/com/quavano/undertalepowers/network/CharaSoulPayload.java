/*
 * Sends a player's Soul mode and identifies the player by UUID, so the receiver does not need the
 * player's name as the other payloads do.
 */
package com.quavano.undertalepowers.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The Soul mode of a player, keyed by UUID rather than name. */
public record CharaSoulPayload(UUID playerId, int mode) implements CustomPacketPayload {
    public static final Type<CharaSoulPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "chara_soul"));
    /**
     * UUIDUtil.STREAM_CODEC writes the UUID as two longs, a fixed 16 bytes, and the mode follows
     * as a varint.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CharaSoulPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, CharaSoulPayload::playerId,
            ByteBufCodecs.VAR_INT, CharaSoulPayload::mode,
            CharaSoulPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
