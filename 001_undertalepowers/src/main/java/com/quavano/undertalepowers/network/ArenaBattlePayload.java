/*
 * Carries one arena battle snapshot as a custom payload under undertale_powers:combat_arena. Two
 * shorter constructors fill in the trailing fields. The codec writes every component in a fixed
 * order that the reader consumes in exactly the same order, so adding, removing or reordering a
 * field means changing both sides together.
 */
package com.quavano.undertalepowers.network;

import com.quavano.undertalepowers.SoulBattleMath;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * heart nests a SoulBattleMath.Heart whose fourteen components all go on the wire; source and
 * target are capped at 96 characters by the codec.
 */
public record ArenaBattlePayload(long serial, int role, int ability, int phase, int soul, int age,
                                 int duration, int seed, SoulBattleMath.Heart heart, float hp, float maxHp,
                                 float focusX, float focusY, boolean defender, boolean immune,
                                 String source, String target, long cleared, float otherFocusX,
                                 float otherFocusY) implements CustomPacketPayload {
    /**
     * Seventeen-argument form for callers without a cleared value; it passes 0 for cleared and so
     * also gets the mirrored focus default of the next constructor.
     */
    public ArenaBattlePayload(long serial, int role, int ability, int phase, int soul, int age, int duration,
                              int seed, SoulBattleMath.Heart heart, float hp, float maxHp, float focusX,
                              float focusY, boolean defender, boolean immune, String source, String target) {
        this(serial, role, ability, phase, soul, age, duration, seed, heart, hp, maxHp,
                focusX, focusY, defender, immune, source, target, 0L);
    }

    /** Defaults the other focus to the horizontally mirrored focus. */
    public ArenaBattlePayload(long serial, int role, int ability, int phase, int soul, int age, int duration,
                              int seed, SoulBattleMath.Heart heart, float hp, float maxHp, float focusX,
                              float focusY, boolean defender, boolean immune, String source, String target,
                              long cleared) {
        // For example focusX 0.25 and focusY 0.6 give otherFocusX 0.75 and otherFocusY 0.6.
        this(serial, role, ability, phase, soul, age, duration, seed, heart, hp, maxHp, focusX, focusY,
                defender, immune, source, target, cleared, 1F - focusX, focusY);
    }

    public static final Type<ArenaBattlePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "undertale_powers", "combat_arena"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArenaBattlePayload> CODEC =
            StreamCodec.ofMember(
            (value, buffer) -> {
                // Varints keep small counters short; seed and cleared use fixed-width writeInt and
                // writeLong, so the reader must use readInt and readLong for those two, not the
                // varint forms.
                buffer.writeVarLong(value.serial); buffer.writeVarInt(value.role);
                buffer.writeVarInt(value.ability); buffer.writeVarInt(value.phase);
                buffer.writeVarInt(value.soul); buffer.writeVarInt(value.age);
                buffer.writeVarInt(value.duration); buffer.writeInt(value.seed);
                // Heart fields go in this exact sequence: position, velocity, six int fields, then
                // the other position and velocity.
                SoulBattleMath.Heart h = value.heart; buffer.writeFloat(h.x()); buffer.writeFloat(h.y());
                buffer.writeFloat(h.vx()); buffer.writeFloat(h.vy()); buffer.writeVarInt(h.lane());
                buffer.writeVarInt(h.shield()); buffer.writeVarInt(h.invulnerable());
                buffer.writeVarInt(h.lastFlags()); buffer.writeVarInt(h.shots());
                buffer.writeVarInt(h.fireAge()); buffer.writeFloat(h.otherX()); buffer.writeFloat(h.otherY());
                buffer.writeFloat(h.otherVx()); buffer.writeFloat(h.otherVy());
                buffer.writeFloat(value.hp); buffer.writeFloat(value.maxHp); buffer.writeFloat(value.focusX);
                buffer.writeFloat(value.focusY); buffer.writeBoolean(value.defender);
                // writeUtf with a limit of 96 rejects longer strings, matching readUtf(96) on
                // decode.
                buffer.writeBoolean(value.immune); buffer.writeUtf(value.source, 96);
                buffer.writeUtf(value.target, 96); buffer.writeLong(value.cleared);
                buffer.writeFloat(value.otherFocusX); buffer.writeFloat(value.otherFocusY);
            },
            buffer -> new ArenaBattlePayload(buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readInt(), new SoulBattleMath.Heart(buffer.readFloat(), buffer.readFloat(),
                    buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(96), buffer.readUtf(96),
                    buffer.readLong(), buffer.readFloat(), buffer.readFloat()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
