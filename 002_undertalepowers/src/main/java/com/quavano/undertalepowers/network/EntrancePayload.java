/*
 * Packs one entrance event into a custom packet: a player name, role, age, serial and clearance.
 * CODEC puts the name first as UTF-8, then role and age as var ints, the serial as a var long, and
 * the clearance as a fixed four-byte float. It decodes them in the same order into the canonical
 * constructor.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The entrance sync: player, role, age, serial and clearance.
 */
public record EntrancePayload(String playerName, int role, int age, long serial,
    float clearance) implements CustomPacketPayload {

  public static final Type<EntrancePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "undertale_powers", "entrance"));
  /**
   * The order of the pairs is the byte layout, so sender and receiver must agree on it.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, EntrancePayload> CODEC =
      StreamCodec.composite(
          ByteBufCodecs.STRING_UTF8, EntrancePayload::playerName,
          ByteBufCodecs.VAR_INT, EntrancePayload::role,
          ByteBufCodecs.VAR_INT, EntrancePayload::age,
          ByteBufCodecs.VAR_LONG, EntrancePayload::serial,
          ByteBufCodecs.FLOAT, EntrancePayload::clearance,
          EntrancePayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
