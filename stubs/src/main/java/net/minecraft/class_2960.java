// Stand-in for Minecraft 1.21.1's net.minecraft.util.Identifier (intermediary class_2960):
// a namespaced id with vanilla's character rules.
package net.minecraft;

/** Stand-in for Identifier. */
public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_60655(String namespace, String path) { // of
        // A bad path also gets the namespace message here, while the game reports a bad path with
        // its own message that names the path.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        return new class_2960(namespace, path);
    }

    public static class_2960 method_60656(String path) { return method_60655("minecraft", path); } // ofVanilla

    public static class_2960 method_60654(String id) { // of
        int i = id.indexOf(':');
        return i < 0 ? method_60656(id) : method_60655(i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1));
    }

    public static class_2960 method_12829(String id) { // tryParse
        try {
            return method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String method_12836() { return namespace; } // getNamespace

    public String method_12832() { return path; } // getPath

    public class_2960 method_45138(String prefix) { return method_60655(namespace, prefix + path); } // withPrefixedPath

    public int method_12833(class_2960 o) { // compareTo
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public int compareTo(class_2960 o) { return method_12833(o); }

    @Override
    public boolean equals(Object o) { return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path); }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
