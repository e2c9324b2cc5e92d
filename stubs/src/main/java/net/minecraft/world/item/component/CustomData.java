// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: an immutable compound tag stored on a stack.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    /** Copies the tag tree into any DynamicOps format and back. */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData data) {
            return DataResult.success(toOps(ops, data.tag));
        }

        @Override public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            // Text input becomes a string tag here and is refused as not a compound, whereas the
            // game's codec also accepts a compound written as SNBT text.
            Tag tag = fromOps(ops, input);
            return tag instanceof CompoundTag compound ? DataResult.success(new CustomData(compound))
                    : DataResult.error(() -> "Not a compound: " + input);
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    /**
     * Only compounds, lists, numbers and strings carry over, and any other tag, such as the game's
     * byte, int and long arrays, becomes ops.empty() here, whereas the game keeps it.
     */
    private static <T> T toOps(DynamicOps<T> ops, Tag tag) {
        if (tag instanceof CompoundTag compound) {
            Map<String, T> map = new LinkedHashMap<>();
            for (Map.Entry<String, Tag> e : compound.entrySet()) map.put(e.getKey(), toOps(ops, e.getValue()));
            return ops.createMap(map);
        }
        if (tag instanceof ListTag list) {
            List<T> out = new ArrayList<>();
            for (Tag t : list) out.add(toOps(ops, t));
            return ops.createList(out);
        }
        if (tag instanceof NumericTag n) return ops.createNumeric(n.box());
        if (tag instanceof StringTag s) return ops.createString(s.value());
        return ops.empty();
    }

    private static <T> Tag fromOps(DynamicOps<T> ops, T input) {
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            CompoundTag compound = new CompoundTag();
            map.getOrThrow().forEach((k, v) -> compound.put(k, fromOps(ops, v)));
            return compound;
        }
        DataResult<List<T>> list = ops.getList(input);
        if (list.isSuccess()) {
            ListTag out = new ListTag();
            for (T t : list.getOrThrow()) out.add(fromOps(ops, t));
            return out;
        }
        DataResult<String> string = ops.getStringValue(input);
        if (string.isSuccess()) return StringTag.valueOf(string.getOrThrow());
        DataResult<Number> number = ops.getNumberValue(input);
        if (number.isSuccess()) return NbtOps.INSTANCE.createNumeric(number.getOrThrow());
        return NbtOps.INSTANCE.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof CustomData other && tag.equals(other.tag);
    }

    @Override public int hashCode() {
        return tag.hashCode();
    }

    @Override public String toString() {
        return String.valueOf(tag);
    }
}
