// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: builds and reads one tree format (JSON, NBT).
// Simplified: maps are keyed by strings and lists are plain java lists.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    default T createByte(byte v) { return createNumeric(v); }

    default T createInt(int v) { return createNumeric(v); }

    default T createLong(long v) { return createNumeric(v); }

    default T createFloat(float v) { return createNumeric(v); }

    default T createDouble(double v) { return createNumeric(v); }

    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    T createString(String s);

    T createList(List<T> values);

    // Keeps the map's iteration order.
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
