// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values by slot id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();

    private final Entity entity;
    private final Object[] values;

    private SynchedEntityData(Entity entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    // Ids continue after the highest id any superclass has taken, so subclass slots never collide.
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Minecraft throws once an id would pass 254, but this stub hands out ids with no upper
        // limit.
        int id = nextId(owner);
        NEXT_IDS.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    private static int nextId(Class<?> owner) {
        Integer own = NEXT_IDS.get(owner);
        if (own != null) return own;
        Class<?> parent = owner.getSuperclass();
        return parent == null || parent == Object.class ? 0 : nextId(parent);
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        @SuppressWarnings("unchecked")
        T value = (T) values[accessor.id()];
        if (value == null) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity);
        return value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (values[accessor.id()] == null) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity);
        // Minecraft also marks a changed value dirty and calls the entity's onSyncedDataUpdated,
        // but this stub only stores the copy.
        if (!value.equals(values[accessor.id()])) {
            values[accessor.id()] = accessor.serializer().copy(value);
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            }
            return this;
        }

        public SynchedEntityData build() {
            int size = values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] array = new Object[size];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(entity, array);
        }
    }
}
