/*
 * Stores each player's role and role-specific progress in world save data as one immutable Entry
 * per player, keyed by the UUID string. Each listed role number has one flag that its advance
 * method flips from 0 to 1 once and its reset method puts back to 0. Every change replaces the
 * whole Entry and calls setDirty so the data is written. set and every reset draw a fresh random
 * generation string, which OmegaSouls compares to tell that a player's state was restarted.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class RoleState extends SavedData {
	/**
	 * Apart from role, generation and soul, each field is 0 or 1 and is read only through the
	 * getter tied to its role number.
	 */
	record Entry(int role, String generation, int soul, int sansLife, int floweryForm, int undyneForm, int asrielForm, int mettatonForm) {
		/**
		 * This form sets mettatonForm to 0, so every update that goes through it leaves that flag
		 * at 0.
		 */
		Entry(int role, String generation, int soul, int sansLife, int floweryForm, int undyneForm, int asrielForm) {
			this(role, generation, soul, sansLife, floweryForm, undyneForm, asrielForm, 0);
		}
		/**
		 * On load role must be in 0..36 and soul in 0..2; role and generation are required, while
		 * the optional fields decode as 0 when absent.
		 */
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.intRange(0, 36).fieldOf("role").forGetter(Entry::role),
				Codec.STRING.fieldOf("generation").forGetter(Entry::generation),
				Codec.intRange(0, 2).optionalFieldOf("soul", 0).forGetter(Entry::soul),
				Codec.intRange(0, 1).optionalFieldOf("sans_life", 0).forGetter(Entry::sansLife),
				Codec.intRange(0, 1).optionalFieldOf("flowery_form", 0).forGetter(Entry::floweryForm),
				Codec.intRange(0, 1).optionalFieldOf("undyne_form", 0).forGetter(Entry::undyneForm),
				Codec.intRange(0, 1).optionalFieldOf("asriel_form", 0).forGetter(Entry::asrielForm),
				Codec.intRange(0, 1).optionalFieldOf("mettaton_form", 0).forGetter(Entry::mettatonForm)
		).apply(i, Entry::new));
	}

	/**
	 * Keys are saved as strings; RoleState::new copies the decoded map into a HashMap so the later
	 * put calls work even if that map is immutable.
	 */
	private static final Codec<RoleState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(RoleState::new, s -> s.entries);
	private static final SavedDataType<RoleState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("undertale_powers", "roles"),
			RoleState::new,
			CODEC,
			null
	);
	private final Map<String, Entry> entries;
	private RoleState() { this(Map.of()); }
	private RoleState(Map<String, Entry> entries) { this.entries = new HashMap<>(entries); }

	/**
	 * computeIfAbsent loads the saved data for this id or creates an empty store through the
	 * no-argument constructor.
	 */
	static RoleState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
	Entry entry(UUID id) { return entries.get(id.toString()); }
	int role(UUID id) { Entry e = entry(id); return e == null ? 0 : e.role(); }
	/**
	 * -1 marks a player who is not role 2, so callers can tell that apart from a stored 0 or 1;
	 * the other form getters do the same for roles 3, 5, 11 and 9.
	 */
	int sansLife(UUID id) { Entry e = entry(id); return e != null && e.role() == 2 ? e.sansLife() : -1; }
	boolean advanceSansLife(UUID id) {
		Entry old = entry(id);
		// Succeeds only on the step from 0 to 1, so a second call returns false and changes
		// nothing; the generation is kept.
		if (old == null || old.role() != 2 || old.sansLife() != 0) return false;
		entries.put(id.toString(), new Entry(old.role(), old.generation(), old.soul(), 1, old.floweryForm(),
				old.undyneForm(), old.asrielForm()));
		setDirty();
		return true;
	}

	void resetSansLife(UUID id) {
		Entry old = entry(id);
		if (old == null || old.role() != 2) return;
		// Unlike the advance, a reset also issues a new generation.
		entries.put(id.toString(), new Entry(old.role(), UUID.randomUUID().toString(), old.soul(), 0, old.floweryForm(),
				old.undyneForm(), old.asrielForm()));
		setDirty();
	}

	int floweryForm(UUID id) { Entry e = entry(id); return e != null && e.role() == 3 ? e.floweryForm() : -1; }
	boolean advanceFloweryForm(UUID id) {
		Entry old = entry(id);
		if (old == null || old.role() != 3 || old.floweryForm() != 0) return false;
		entries.put(id.toString(), new Entry(old.role(), old.generation(), old.soul(), old.sansLife(), 1,
				old.undyneForm(), old.asrielForm()));
		setDirty();
		return true;
	}

	void resetFloweryForm(UUID id) {
		Entry old = entry(id);
		if (old == null || old.role() != 3) return;
		entries.put(id.toString(), new Entry(old.role(), UUID.randomUUID().toString(), old.soul(), old.sansLife(), 0,
				old.undyneForm(), old.asrielForm()));
		setDirty();
	}

	int undyneForm(UUID id) { Entry e = entry(id); return e != null && e.role() == 5 ? e.undyneForm() : -1; }
	boolean advanceUndyneForm(UUID id) {
		Entry e = entry(id);
		if (e == null || e.role() != 5 || e.undyneForm() != 0) return false;
		entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(), e.floweryForm(), 1,
				e.asrielForm()));
		setDirty();
		return true;
	}

	void resetUndyneForm(UUID id) {
		Entry e = entry(id);
		if (e == null || e.role() != 5) return;
		entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), e.sansLife(),
				e.floweryForm(), 0, e.asrielForm()));
		setDirty();
	}

	int asrielForm(UUID id) { Entry e = entry(id); return e != null && e.role() == 11 ? e.asrielForm() : -1; }

	boolean advanceAsrielForm(UUID id) {
		Entry e = entry(id);
		if (e == null || e.role() != 11 || e.asrielForm() != 0) return false;
		entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(), e.floweryForm(),
				e.undyneForm(), 1));
		setDirty();
		return true;
	}

	void resetAsrielForm(UUID id) {
		Entry e = entry(id);
		if (e == null || e.role() != 11) return;
		entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), e.sansLife(),
				e.floweryForm(), e.undyneForm(), 0));
		setDirty();
	}

	int mettatonForm(UUID id) { Entry e = entry(id); return e != null && e.role() == 9 ? e.mettatonForm() : -1; }

	boolean advanceMettatonForm(UUID id) {
		Entry e = entry(id);
		if (e == null || e.role() != 9 || e.mettatonForm() != 0) return false;
		// The only update through the eight-argument constructor, since the seven-argument form
		// cannot set this flag.
		entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(), e.floweryForm(),
				e.undyneForm(), e.asrielForm(), 1));
		setDirty();
		return true;
	}

	void resetMettatonForm(UUID id) {
		Entry e = entry(id);
		if (e == null || e.role() != 9) return;
		entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), e.sansLife(),
				e.floweryForm(), e.undyneForm(), e.asrielForm(), 0));
		setDirty();
	}

	void set(UUID id, int role) {
		// Replaces the whole entry whatever it held before: soul and every flag go to 0 and a new
		// generation is drawn.
		entries.put(id.toString(), new Entry(role, UUID.randomUUID().toString(), 0, 0, 0, 0, 0, 0));
		setDirty();
	}

	void setSoul(UUID id, int soul) {
		Entry old = entry(id);
		// Only role 1 players change soul; values outside 0..2 and the current soul are ignored,
		// so setDirty runs only on a real change.
		if (old == null || old.role() != 1 || soul < 0 || soul > 2 || old.soul() == soul) return;
		entries.put(id.toString(), new Entry(old.role(), old.generation(), soul, old.sansLife(), old.floweryForm(), old.undyneForm(), old.asrielForm()));
		setDirty();
	}
}
