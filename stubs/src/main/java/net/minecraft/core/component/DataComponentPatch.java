// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: component values to set and components to remove.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Saved as a map: "id" -> value for a set, "!id" -> {} for a removal. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> change : patch.changes.entrySet()) {
                DataComponentType<?> type = change.getKey();
                Identifier id = DataComponents.idOf(type);
                if (id == null || type.isTransient()) return DataResult.error(() -> "Component not saveable: " + id);
                if (change.getValue().isEmpty()) {
                    out.put("!" + id, ops.createMap(Map.of()));
                    continue;
                }
                DataResult<T> value = encodeValue(ops, type, change.getValue().get());
                if (value.isError()) return DataResult.error(value.error().get().messageSupplier());
                out.put(id.toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
                for (Map.Entry<String, T> entry : entries.entrySet()) {
                    String key = entry.getKey();
                    boolean removal = key.startsWith("!");
                    Identifier id = Identifier.tryParse(removal ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : DataComponents.byId(id);
                    if (type == null || type.isTransient()) return DataResult.error(() -> "Unknown component: " + key);
                    if (removal) {
                        changes.put(type, Optional.empty());
                        continue;
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> key + ": " + value.error().get().message());
                    changes.put(type, Optional.of(value.getOrThrow()));
                }
                return DataResult.success(new DataComponentPatch(changes));
            });
        }

        @SuppressWarnings("unchecked")
        private <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
            return type.codec().encodeStart(ops, (V) value);
        }
    };

    /** Present value = set, empty Optional = remove. */
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = changes;
    }

    public static Builder builder() { return new Builder(); }

    public Map<DataComponentType<?>, Optional<?>> changes() { return Collections.unmodifiableMap(changes); }

    public boolean isEmpty() { return changes.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && changes.equals(p.changes); }

    @Override public int hashCode() { return changes.hashCode(); }

    @Override public String toString() { return changes.toString(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() { return new DataComponentPatch(new LinkedHashMap<>(changes)); }
    }
}
