/*
 * Syncs one teamwork skill use as a custom packet holding a player name, skill code, age and
 * serial. CODEC writes them in that order, as a UTF-8 string, two var ints and a var long, and
 * decodes them in the same order into a new record.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The teamwork sync: player, skill code, age and serial.
 */
public record TeamworkPayload(String playerName, int code, int age, long serial)
    implements CustomPacketPayload {

  public static final Type<TeamworkPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "undertale_powers", "teamwork"));
  public static final StreamCodec<RegistryFriendlyByteBuf, TeamworkPayload> CODEC =
      StreamCodec.composite(
          ByteBufCodecs.STRING_UTF8, TeamworkPayload::playerName,
          ByteBufCodecs.VAR_INT, TeamworkPayload::code,
          ByteBufCodecs.VAR_INT, TeamworkPayload::age,
          ByteBufCodecs.VAR_LONG, TeamworkPayload::serial,
          TeamworkPayload::new);

  /**
   * Returning the shared TYPE lets the networking layer pair this payload with its registered
   * codec.
   */
  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
