// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: a mutable string-keyed map of NBT values.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte v) { tags.put(key, new ByteTag(v)); }
    public void putShort(String key, short v) { tags.put(key, new ShortTag(v)); }
    public void putInt(String key, int v) { tags.put(key, new IntTag(v)); }
    public void putLong(String key, long v) { tags.put(key, new LongTag(v)); }
    public void putFloat(String key, float v) { tags.put(key, new FloatTag(v)); }
    public void putDouble(String key, double v) { tags.put(key, new DoubleTag(v)); }
    public void putString(String key, String v) { tags.put(key, new StringTag(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, new ByteTag((byte) (v ? 1 : 0))); }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public void remove(String key) { tags.remove(key); }

    public Set<String> keySet() { return tags.keySet(); }

    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }
    public Optional<Short> getShort(String key) { return number(key).map(Number::shortValue); }
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public byte getByteOr(String key, byte d) { return getByte(key).orElse(d); }
    public short getShortOr(String key, short d) { return getShort(key).orElse(d); }
    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }
    public long getLongOr(String key, long d) { return getLong(key).orElse(d); }
    public float getFloatOr(String key, float d) { return getFloat(key).orElse(d); }
    public double getDoubleOr(String key, double d) { return getDouble(key).orElse(d); }
    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }
    public String getStringOr(String key, String d) { return getString(key).orElse(d); }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public <T> void store(String key, Codec<T> codec, T value) { store(key, codec, NbtOps.INSTANCE, value); }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec) { return read(key, codec, NbtOps.INSTANCE); }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(k, v.copy());
        });
        return this;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() { return tags.toString(); }

    // A simple binary form for network buffers: type byte, then the payload.
    public static void write(ByteBuf buf, CompoundTag tag) {
        if (tag == null) buf.writeByte(TAG_END);
        else writeTag(buf, tag);
    }

    public static CompoundTag read(ByteBuf buf) {
        return readTag(buf) instanceof CompoundTag c ? c : null;
    }

    private static void writeTag(ByteBuf buf, Tag tag) {
        buf.writeByte(tag.getId());
        switch (tag) {
            case ByteTag t -> buf.writeByte(t.value());
            case ShortTag t -> buf.writeShort(t.value());
            case IntTag t -> buf.writeInt(t.value());
            case LongTag t -> buf.writeLong(t.value());
            case FloatTag t -> buf.writeFloat(t.value());
            case DoubleTag t -> buf.writeDouble(t.value());
            case StringTag t -> writeString(buf, t.value());
            case ListTag t -> {
                buf.writeInt(t.size());
                for (Tag e : t) writeTag(buf, e);
            }
            case CompoundTag t -> {
                buf.writeInt(t.size());
                for (Map.Entry<String, Tag> e : t.tags.entrySet()) {
                    writeString(buf, e.getKey());
                    writeTag(buf, e.getValue());
                }
            }
            default -> { }
        }
    }

    private static Tag readTag(ByteBuf buf) {
        byte id = buf.readByte();
        switch (id) {
            case TAG_END: return EndTag.INSTANCE;
            case TAG_BYTE: return new ByteTag(buf.readByte());
            case TAG_SHORT: return new ShortTag(buf.readShort());
            case TAG_INT: return new IntTag(buf.readInt());
            case TAG_LONG: return new LongTag(buf.readLong());
            case TAG_FLOAT: return new FloatTag(buf.readFloat());
            case TAG_DOUBLE: return new DoubleTag(buf.readDouble());
            case TAG_STRING: return new StringTag(readString(buf));
            case TAG_LIST: {
                int n = buf.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readTag(buf));
                return list;
            }
            case TAG_COMPOUND: {
                int n = buf.readInt();
                Map<String, Tag> map = new HashMap<>();
                for (int i = 0; i < n; i++) map.put(readString(buf), readTag(buf));
                return new CompoundTag(new LinkedHashMap<>(map));
            }
            default: throw new IllegalArgumentException("Unknown NBT tag id " + id);
        }
    }

    private static void writeString(ByteBuf buf, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(b.length);
        buf.writeBytes(b);
    }

    private static String readString(ByteBuf buf) {
        byte[] b = new byte[buf.readInt()];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
