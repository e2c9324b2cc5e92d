/*
 * Carries a full soulbound battle state under undertale_powers:soulbound_battle: scalar fields, a
 * party of one to four Member entries, then hint, design and boss strings and a training flag. The
 * two private heart helpers read and write the same ten Heart fields. The codec calls them inside
 * the party loop, so the write and read orders match field for field.
 */
package com.quavano.undertalepowers.network;

import com.quavano.undertalepowers.SoulBattleMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SoulboundBattlePayload(long serial, int stage, int theme, int turn, int age, int duration,
        int mode, int seed, int tp, int mercy, float hp, float maxHp, int phase, int local,
        long cleared, List<Member> party, String hint, String design, String boss, boolean training)
        implements CustomPacketPayload {
    /**
     * One party slot; name is capped at 32 characters and color goes out as a fixed four-byte int.
     */
    public record Member(String name, int role, int color, SoulBattleMath.Heart heart, float hp, float maxHp,
            int choice, boolean down, float fx, float fy, boolean guard) {}

    public static final Type<SoulboundBattlePayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("undertale_powers", "soulbound_battle"));

    /**
     * Builds a Heart with the ten-argument constructor, reading four floats and then six varints
     * in the order the writer below emits them.
     */
    private static SoulBattleMath.Heart heart(RegistryFriendlyByteBuf buffer) {
        return new SoulBattleMath.Heart(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * Writes only the first ten Heart fields; the other position and velocity that
     * ArenaBattlePayload sends are not part of this layout.
     */
    private static void heart(RegistryFriendlyByteBuf buffer, SoulBattleMath.Heart value) {
        buffer.writeFloat(value.x()); buffer.writeFloat(value.y()); buffer.writeFloat(value.vx());
        buffer.writeFloat(value.vy()); buffer.writeVarInt(value.lane()); buffer.writeVarInt(value.shield());
        buffer.writeVarInt(value.invulnerable()); buffer.writeVarInt(value.lastFlags());
        buffer.writeVarInt(value.shots()); buffer.writeVarInt(value.fireAge());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SoulboundBattlePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> {
        buffer.writeVarLong(value.serial); buffer.writeVarInt(value.stage); buffer.writeVarInt(value.theme);
        buffer.writeVarInt(value.turn); buffer.writeVarInt(value.age); buffer.writeVarInt(value.duration);
        // seed is a fixed int, and cleared below is a fixed long, unlike the varints around them.
        buffer.writeVarInt(value.mode); buffer.writeInt(value.seed); buffer.writeVarInt(value.tp);
        buffer.writeVarInt(value.mercy); buffer.writeFloat(value.hp); buffer.writeFloat(value.maxHp);
        buffer.writeVarInt(value.phase); buffer.writeVarInt(value.local); buffer.writeLong(value.cleared);
        // The party size prefix is written without a range check; the reader accepts only 1 to 4.
        buffer.writeVarInt(value.party.size());
        for (Member member : value.party) {
            buffer.writeUtf(member.name, 32); buffer.writeVarInt(member.role); buffer.writeInt(member.color);
            heart(buffer, member.heart); buffer.writeFloat(member.hp); buffer.writeFloat(member.maxHp);
            buffer.writeVarInt(member.choice); buffer.writeBoolean(member.down);
            buffer.writeFloat(member.fx); buffer.writeFloat(member.fy); buffer.writeBoolean(member.guard);
        }
        // design may hold up to 24000 characters, by far the largest field.
        buffer.writeUtf(value.hint, 256); buffer.writeUtf(value.design, 24000);
        buffer.writeUtf(value.boss, 64); buffer.writeBoolean(value.training);
    }, buffer -> {
        long serial = buffer.readVarLong(); int stage = buffer.readVarInt(); int theme = buffer.readVarInt();
        int turn = buffer.readVarInt(); int age = buffer.readVarInt(); int duration = buffer.readVarInt();
        int mode = buffer.readVarInt(); int seed = buffer.readInt(); int tp = buffer.readVarInt();
        int mercy = buffer.readVarInt(); float hp = buffer.readFloat(); float maxHp = buffer.readFloat();
        int phase = buffer.readVarInt(); int local = buffer.readVarInt(); long cleared = buffer.readLong();
        int size = buffer.readVarInt();
        // An empty party, or one with more than four members, throws before any member is read.
        if (size < 1 || size > 4) throw new IllegalArgumentException("Party bounds");
        List<Member> party = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Argument order follows the write order in the loop above: name, role, color, heart,
            // hp, maxHp, choice, down, fx, fy, guard.
            party.add(new Member(buffer.readUtf(32), buffer.readVarInt(), buffer.readInt(),
                    heart(buffer), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(),
                    buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean()));
        }
        // The four trailing reads sit in the constructor's argument list, which Java evaluates
        // left to right after the party loop, giving hint, design, boss, training as written.
        return new SoulboundBattlePayload(serial, stage, theme, turn, age, duration, mode, seed,
                tp, mercy, hp, maxHp, phase, local, cleared, List.copyOf(party), buffer.readUtf(256),
                buffer.readUtf(24000), buffer.readUtf(64), buffer.readBoolean());
    });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
