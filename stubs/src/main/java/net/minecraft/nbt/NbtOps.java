// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return new ByteTag(b);
        if (n instanceof Short s) return new ShortTag(s);
        if (n instanceof Integer i) return new IntTag(i);
        if (n instanceof Long l) return new LongTag(l);
        if (n instanceof Float f) return new FloatTag(f);
        return new DoubleTag(n.doubleValue());
    }

    @Override public Tag createByte(byte v) { return new ByteTag(v); }
    @Override public Tag createInt(int v) { return new IntTag(v); }
    @Override public Tag createLong(long v) { return new LongTag(v); }
    @Override public Tag createFloat(float v) { return new FloatTag(v); }
    @Override public Tag createDouble(double v) { return new DoubleTag(v); }
    @Override public Tag createBoolean(boolean v) { return new ByteTag((byte) (v ? 1 : 0)); }
    @Override public Tag createString(String s) { return new StringTag(s); }

    /**
     * Always builds a ListTag, while Minecraft's NbtOps turns a list made only of byte, int or
     * long tags into the matching array tag, and its getList also reads such arrays.
     */
    @Override public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag l ? DataResult.success(new ArrayList<>(l)) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> map = new LinkedHashMap<>();
            for (Map.Entry<String, Tag> e : c.entrySet()) map.put(e.getKey(), e.getValue());
            return DataResult.success(map);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override public String toString() { return "NBT"; }
}
