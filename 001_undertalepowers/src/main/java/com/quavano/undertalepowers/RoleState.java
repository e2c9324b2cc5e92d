/*
 * Server-wide saved data that maps each player's UUID string to an Entry holding a role number and
 * per-role progress values. Entries are immutable records, so every change puts a new Entry into
 * the map and calls setDirty so it is written on the next save. Progress getters return -1 when
 * the player has no entry or the wrong role. Advance methods move a value from 0 to 1 and report
 * whether they did. Reset methods return it to 0 and give the entry a new random generation
 * string.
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
     * generation is a random UUID string that set and every reset method replace, while advance
     * methods keep it.
     */
    record Entry(int role, String generation, int soul, int sansLife, int floweryForm, int undyneForm,
                 int asrielForm, int mettatonForm, int fanPhase) {
        /**
         * These shorter constructors fill the omitted trailing fields with 0: mettatonForm, and
         * also fanPhase.
         */
        Entry(int role, String generation, int soul, int sansLife, int floweryForm, int undyneForm, int asrielForm, int mettatonForm) {
            this(role, generation, soul, sansLife, floweryForm, undyneForm, asrielForm, mettatonForm, 0);
        }
        Entry(int role, String generation, int soul, int sansLife, int floweryForm, int undyneForm, int asrielForm) {
            this(role, generation, soul, sansLife, floweryForm, undyneForm, asrielForm, 0);
        }
        /**
         * Decoding fails for values outside the listed ranges, and every field except role and
         * generation defaults to 0 when its key is missing.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0,71).fieldOf("role").forGetter(Entry::role),
                Codec.STRING.fieldOf("generation").forGetter(Entry::generation),
                Codec.intRange(0,2).optionalFieldOf("soul", 0).forGetter(Entry::soul),
                Codec.intRange(0,1).optionalFieldOf("sans_life", 0).forGetter(Entry::sansLife),
                Codec.intRange(0,1).optionalFieldOf("flowery_form", 0).forGetter(Entry::floweryForm),
                Codec.intRange(0,1).optionalFieldOf("undyne_form", 0).forGetter(Entry::undyneForm),
                Codec.intRange(0,1).optionalFieldOf("asriel_form", 0).forGetter(Entry::asrielForm),
                Codec.intRange(0,1).optionalFieldOf("mettaton_form", 0).forGetter(Entry::mettatonForm),
                Codec.intRange(0,2).optionalFieldOf("fan_phase", 0).forGetter(Entry::fanPhase)
        ).apply(i, (r, g, s, l, f, u, a, m, p) -> new Entry(r,g,s,l,f,u,a,m,p)));
    }

    /**
     * The saved form is the entries map itself; xmap passes it through the private constructor on
     * load and reads entries back on save.
     */
    private static final Codec<RoleState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC)
            .xmap(RoleState::new, s -> s.entries);
    /**
     * Stored under undertale_powers:roles and created empty through the no-argument constructor
     * when nothing is saved yet.
     */
    private static final SavedDataType<RoleState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "roles"),
            RoleState::new, CODEC, null);

    private final Map<String, Entry> entries;

    private RoleState() { this(Map.of()); }

    private RoleState(Map<String, Entry> entries) {
        // Copied into a HashMap because the no-argument path passes the immutable Map.of() and
        // every update calls put.
        this.entries = new HashMap<>(entries);
    }

    static RoleState get(MinecraftServer server) {
        // computeIfAbsent returns the server's stored instance, loading or creating it on first
        // use, so all callers work on the same map.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    Entry entry(UUID id) { return entries.get(id.toString()); }

    /**
     * A player without an entry counts as role 0.
     */
    int role(UUID id) {
        Entry entry = entry(id); return entry == null ? 0 : entry.role();
    }

    int sansLife(UUID id) {
        Entry entry = entry(id); return entry == null || entry.role() != 2 ? -1 : entry.sansLife();
    }
    /**
     * Only role 2 at stage 0 can advance; a false result tells the caller the entry was missing,
     * had another role, or had already advanced.
     */
    boolean advanceSansLife(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 2 || e.sansLife() != 0) return false;
        entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), 1, e.floweryForm(), e.undyneForm(), e.asrielForm()));
        setDirty(); return true;
    }

    /**
     * Returning to stage 0 also replaces generation, unlike advancing.
     */
    void resetSansLife(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 2) return;
        entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), 0, e.floweryForm(), e.undyneForm(), e.asrielForm()));
        setDirty();
    }

    /**
     * The flowery, undyne, asriel and mettaton methods repeat the Sans pattern for roles 3, 5, 11
     * and 9 respectively.
     */
    int floweryForm(UUID id) {
        Entry entry = entry(id); return entry == null || entry.role() != 3 ? -1 : entry.floweryForm();
    }

    boolean advanceFloweryForm(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 3 || e.floweryForm() != 0) return false;
        entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(), 1, e.undyneForm(), e.asrielForm()));
        setDirty(); return true;
    }

    void resetFloweryForm(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 3) return;
        entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), e.sansLife(), 0, e.undyneForm(), e.asrielForm()));
        setDirty();
    }

    int undyneForm(UUID id) {
        Entry entry = entry(id); return entry == null || entry.role() != 5 ? -1 : entry.undyneForm();
    }

    boolean advanceUndyneForm(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 5 || e.undyneForm() != 0) return false;
        entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(), e.floweryForm(), 1, e.asrielForm()));
        setDirty(); return true;
    }

    void resetUndyneForm(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 5) return;
        entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), e.sansLife(), e.floweryForm(), 0, e.asrielForm()));
        setDirty();
    }

    int asrielForm(UUID id) {
        Entry entry = entry(id); return entry == null || entry.role() != 11 ? -1 : entry.asrielForm();
    }
    boolean advanceAsrielForm(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 11 || e.asrielForm() != 0) return false;
        entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(), e.floweryForm(), e.undyneForm(), 1));
        setDirty(); return true;
    }
    void resetAsrielForm(UUID id) {
        Entry e = entry(id); if (e == null || e.role() != 11) return;
        entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), e.sansLife(),
                e.floweryForm(), e.undyneForm(), 0));
        setDirty();
    }

    /**
     * Reports the stored form only for role 9 and -1 for every other case.
     */
    int mettatonForm(UUID id) {
        Entry entry = entry(id);
        return entry == null || entry.role() != 9 ? -1 : entry.mettatonForm();
    }

    /**
     * The eight-argument constructor writes mettatonForm = 1 and leaves fanPhase at 0.
     */
    boolean advanceMettatonForm(UUID id) {
        Entry e = entry(id);
        if (e == null || e.role() != 9 || e.mettatonForm() != 0) return false;
        entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(),
                e.floweryForm(), e.undyneForm(), e.asrielForm(), 1));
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

    /**
     * Defined for FanKit roles and catalog roles; every other case gives -1.
     */
    int fanPhase(UUID id) {
        Entry e = entry(id); return e != null && (FanKit.of(e.role()) != null || YellowCatalog.valid(e.role())) ? e.fanPhase() : -1;
    }

    /**
     * The upper bound is the FanKit role's maxPhase, else 1 for catalog role 65 and 0 for other
     * catalog roles; for role 65 at phase 0, asking for 1 succeeds and asking for 2 or 0 returns
     * false. A successful change keeps generation.
     */
    boolean fanPhase(UUID id, int phase) {
        Entry e = entry(id); FanKit f = e == null ? null : FanKit.of(e.role());
        if (e == null || (f == null && !YellowCatalog.valid(e.role())) || phase < 0 || phase > (f == null ? e.role() == 65 ? 1 : 0 : f.maxPhase()) || phase == e.fanPhase()) return false;
        entries.put(id.toString(), new Entry(e.role(), e.generation(), e.soul(), e.sansLife(), e.floweryForm(), e.undyneForm(), e.asrielForm(), e.mettatonForm(), phase));
        setDirty(); return true;
    }

    void resetFanPhase(UUID id) {
        // Unlike the setter, resetting always writes phase 0 with a new generation, even when the
        // phase is already 0.
        Entry e = entry(id); if (e == null || (FanKit.of(e.role()) == null && !YellowCatalog.valid(e.role()))) return;
        entries.put(id.toString(), new Entry(e.role(), UUID.randomUUID().toString(), e.soul(), e.sansLife(), e.floweryForm(), e.undyneForm(), e.asrielForm(), e.mettatonForm(), 0));
        setDirty();
    }

    /**
     * Replaces any existing entry, even for the same role, with a new generation and every
     * progress value at 0.
     */
    void set(UUID id, int role) {
        entries.put(id.toString(), new Entry(role, UUID.randomUUID().toString(), 0,0,0,0,0));
        setDirty();
    }
    /**
     * Soul applies only to role 1 and must be 0–2; out-of-range, unchanged or wrong-role requests
     * are ignored without a result.
     */
    void setSoul(UUID id, int soul) {
        Entry e = entry(id);
        if (e == null || e.role() != 1 || soul < 0 || soul > 2 || e.soul() == soul) return;
        entries.put(id.toString(), new Entry(e.role(), e.generation(), soul, e.sansLife(),
                e.floweryForm(), e.undyneForm(), e.asrielForm()));
        setDirty();
    }
}
