// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: saved data kept by type in a map.
package net.minecraft.world.level.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();
    private Loader loader = new Loader() {
        @Override public <T extends SavedData> T load(SavedDataType<T> type) { return null; }
    };

    // What was saved before is read through the loader (the host's world folder) the first time it is asked for.
    public interface Loader {
        <T extends SavedData> T load(SavedDataType<T> type);
    }

    public void setLoader(Loader loader) { this.loader = loader; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> {
            T saved = loader.load(type);
            return saved != null ? saved : type.constructor().get();
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.get(type);
    }

    // Puts loaded data in place (the host decodes it with the type's codec).
    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
    }

    // Everything held so far, for the host to write out with each type's codec.
    public Map<SavedDataType<?>, SavedData> all() { return Collections.unmodifiableMap(cache); }
}
