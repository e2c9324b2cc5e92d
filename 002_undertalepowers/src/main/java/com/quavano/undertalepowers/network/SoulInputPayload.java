/*
 * Carries the client's pressed buttons as one bitmask. It is written as a var int, so a mask that
 * uses only the low seven bits fits in a single byte.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The soul input: pressed buttons packed as bits.
 */
public record SoulInputPayload(int buttons) implements CustomPacketPayload {

  public static final Type<SoulInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "undertale_powers", "soul_input"));
  /**
   * The codec passes the int through whole and gives no meaning to any single bit.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, SoulInputPayload> CODEC =
      StreamCodec.composite(ByteBufCodecs.VAR_INT, SoulInputPayload::buttons,
          SoulInputPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
