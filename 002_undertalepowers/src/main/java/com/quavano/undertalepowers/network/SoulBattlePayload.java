/*
 * Serializes the fourteen fields of one soul's battle state with a hand-written StreamCodec.
 * encode writes the fields in declaration order, and decode reads them back in that order, passing
 * each value straight into the constructor.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The state of one soul in a soul battle, identified by serial and role.
 */
public record SoulBattlePayload(long serial, int role, int soul, int age, int duration,
    int seed, float x, float y, int shield, int invulnerable, int shots, int fireAge,
    float focusX, float focusY)
    implements CustomPacketPayload {

  public static final Type<SoulBattlePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
      "undertale_powers", "soul_battle"));
  public static final StreamCodec<RegistryFriendlyByteBuf, SoulBattlePayload> CODEC =
      new StreamCodec<>() {
        @Override
        public SoulBattlePayload decode(RegistryFriendlyByteBuf b) {
          // Java evaluates constructor arguments left to right, so these reads take values from
          // the buffer in exactly the order encode wrote them. Each read call must match its write
          // call in kind: var long, var int, int or float.
          return new SoulBattlePayload(
              b.readVarLong(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
              b.readVarInt(), b.readInt(), b.readFloat(), b.readFloat(),
              b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
              b.readFloat(), b.readFloat());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, SoulBattlePayload p) {
          b.writeVarLong(p.serial);
          b.writeVarInt(p.role);
          b.writeVarInt(p.soul);
          b.writeVarInt(p.age);
          b.writeVarInt(p.duration);
          // The seed goes out as a fixed four-byte int, not a var int, so every value costs four
          // bytes. A negative var int would take five.
          b.writeInt(p.seed);
          // Floats are always four raw bytes. Swapping x and y here without also swapping them in
          // decode would silently transpose the position.
          b.writeFloat(p.x);
          b.writeFloat(p.y);
          b.writeVarInt(p.shield);
          b.writeVarInt(p.invulnerable);
          b.writeVarInt(p.shots);
          b.writeVarInt(p.fireAge);
          b.writeFloat(p.focusX);
          b.writeFloat(p.focusY);
        }
      };

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
