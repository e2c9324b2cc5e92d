// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty ByteBuf wrapper with VarInt/VarLong/UTF helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buf.writeByte(value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static ByteBuf writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buf.writeByte((int) value);
    }

    /**
     * Bad lengths throw IllegalArgumentException here, where Minecraft throws netty's
     * DecoderException for an over-long, negative or unavailable length, so a catch of
     * DecoderException would not see them.
     */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int maxBytes = maxLength * 3;
        int bytes = readVarInt(buf);
        if (bytes > maxBytes) throw new IllegalArgumentException("String too long: " + bytes + " bytes, max " + maxBytes);
        if (bytes < 0) throw new IllegalArgumentException("Negative string length");
        if (bytes > buf.readableBytes()) throw new IllegalArgumentException("String longer than the buffer");
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + bytes);
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long: " + s.length() + " chars, max " + maxLength);
        return s;
    }

    /**
     * An over-long string throws IllegalArgumentException here, where Minecraft throws netty's
     * EncoderException.
     */
    public static void writeUtf(ByteBuf buf, String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long: " + s.length() + " chars, max " + maxLength);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too long in bytes: " + bytes.length);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public int readVarInt() { return readVarInt(buf); }

    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(buf, value); return this; }

    public long readVarLong() { return readVarLong(buf); }

    public FriendlyByteBuf writeVarLong(long value) { writeVarLong(buf, value); return this; }

    public String readUtf(int maxLength) { return readUtf(buf, maxLength); }

    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(buf, s, maxLength); return this; }
}
