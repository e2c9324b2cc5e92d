// Stand-in for Minecraft's net.minecraft.resources.Identifier: a namespace:path pair with parsing and a codec.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // Minecraft signals a bad namespace or path with its own runtime exception type, but this
        // stub throws IllegalArgumentException, and tryParse and read catch that type.
        if (!validNamespace(namespace)) throw new IllegalArgumentException("Invalid namespace: " + namespace + ":" + path);
        if (!validPath(path)) throw new IllegalArgumentException("Invalid path: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String text) {
        int i = text.indexOf(':');
        if (i < 0) return new Identifier(DEFAULT_NAMESPACE, text);
        return new Identifier(i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i), text.substring(i + 1));
    }

    public static Identifier tryParse(String text) {
        try {
            return text == null ? null : parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static DataResult<Identifier> read(String text) {
        try {
            return DataResult.success(parse(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a valid identifier: " + text);
        }
    }

    private static boolean validNamespace(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public Identifier withPath(java.util.function.UnaryOperator<String> f) { return new Identifier(namespace, f.apply(path)); }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path));
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
