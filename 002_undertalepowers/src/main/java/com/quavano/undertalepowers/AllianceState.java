/*
 * Stores alliances as unordered pairs of distinct player UUIDs. Each pair is saved as one string
 * with the lexically smaller UUID string first, a slash, then the larger. key builds that form so
 * (a, b) and (b, a) always reach the same entry. accept and remove mark the data dirty only when
 * the set actually changed.
 */
package com.quavano.undertalepowers;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class AllianceState extends SavedData {
    static final Codec<AllianceState> CODEC = Codec.STRING.listOf().xmap(AllianceState::new, s -> s.pairs.stream().sorted().toList());
    private static final SavedDataType<AllianceState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("undertale_powers", "alliances"), AllianceState::new, CODEC, null);
    private final Set<String> pairs = new HashSet<>();
    AllianceState() {}
    /**
     * Entries without exactly one slash, with an unparseable UUID, or pairing a player with itself
     * are skipped. The rest are rebuilt through key, so the order of the two UUIDs in the save
     * does not matter.
     */
    private AllianceState(List<String> encoded) {
        for (String pair : encoded) try {
            String[] p = pair.split("/", -1);
            if (p.length != 2) continue;
            UUID a = UUID.fromString(p[0]), b = UUID.fromString(p[1]);
            if (!a.equals(b)) pairs.add(key(a, b));
        } catch (IllegalArgumentException ignored) {}
    }
    static AllianceState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    private static String key(UUID a, UUID b) { String x = a.toString(), y = b.toString(); return x.compareTo(y) < 0 ? x + "/" + y : y + "/" + x; }
    boolean allied(UUID a, UUID b) { return !a.equals(b) && pairs.contains(key(a, b)); }
    boolean accept(UUID a, UUID b) { if (a.equals(b)) return false; boolean added = pairs.add(key(a, b)); if (added) setDirty(); return added; }
    boolean remove(UUID a, UUID b) { boolean removed = pairs.remove(key(a, b)); if (removed) setDirty(); return removed; }
    /**
     * Scans every stored pair and returns the other member of each pair that contains owner.
     */
    List<UUID> allies(UUID owner) {
        String p = owner.toString(); return pairs.stream().map(x -> x.split("/")).filter(x -> x[0].equals(p) || x[1].equals(p))
                .map(x -> UUID.fromString(x[0].equals(p) ? x[1] : x[0])).toList();
    }
}
