/*
 * Remembers across saves which room keys have been generated, holding them as a set and saving
 * them as a string list. generated answers membership, and mark adds a key and marks the data
 * dirty even when the key was already present.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class AdventureWorldState extends SavedData {
    private final Set<String> rooms;
    /**
     * Sorting gives a stable order in the save, since HashSet iteration order is not fixed.
     */
    private static final Codec<AdventureWorldState> CODEC = Codec.STRING.listOf().xmap(AdventureWorldState::new, s -> s.rooms.stream().sorted().toList());
    private static final SavedDataType<AdventureWorldState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "adventure_rooms"), AdventureWorldState::new, CODEC, null);
    private AdventureWorldState() { this(List.of()); }
    private AdventureWorldState(List<String> list) { rooms = new HashSet<>(list); }
    static AdventureWorldState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    boolean generated(String key) { return rooms.contains(key); }
    void mark(String key) { rooms.add(key); setDirty(); }
}
