/*
 * Persists, in the world's saved data, the set of UUIDs that became permanently immune to
 * Jarona-999, stored as strings.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class JaronaImmunity extends SavedData {
	/**
	 * Encoded as a sorted string list so the saved order is fixed. Decoding copies the list into a
	 * mutable HashSet.
	 */
	static final Codec<JaronaImmunity> CODEC = Codec.STRING.listOf().xmap(ids -> new JaronaImmunity(new HashSet<>(ids)), data -> data.immune.stream().sorted().toList());
	private static final SavedDataType<JaronaImmunity> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("undertale_powers","jarona_999_immunity"),JaronaImmunity::new,CODEC,null);
	private final Set<String> immune;

	JaronaImmunity() { this(new HashSet<>()); }
	private JaronaImmunity(Set<String> ids) { immune=ids; }
	static JaronaImmunity get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
	boolean contains(UUID id) { return immune.contains(id.toString()); }
	// Already immune targets stay immune; otherwise a roll below 0.5 grants permanent immunity.
	boolean resolve(UUID id,float roll) {
		if (contains(id)) return true;
		// setDirty marks the data for saving so the new immunity persists.
		if (roll<0.5f) { immune.add(id.toString()); setDirty(); return true; }
		return false;
	}
}
