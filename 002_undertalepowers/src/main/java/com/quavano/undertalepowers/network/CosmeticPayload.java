/*
 * Sends a player's name and an integer costume style as one custom packet. CODEC writes the name
 * as UTF-8 text, then the style as a variable-length int, and reads them back in that same order
 * to build the record.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The Adventure Costume sync: a player's name and the costume style.
 */
public record CosmeticPayload(String playerName, int style) implements CustomPacketPayload {

  /**
   * Both ends match incoming payloads by this namespace and path, so the identifier must be the
   * same on each side.
   */
  public static final Type<CosmeticPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "undertale_powers", "adventure_costume"));
  public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticPayload> CODEC =
      StreamCodec.composite(
          ByteBufCodecs.STRING_UTF8, CosmeticPayload::playerName,
          ByteBufCodecs.VAR_INT, CosmeticPayload::style,
          CosmeticPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
