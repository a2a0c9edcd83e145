// Stand-in for Minecraft 1.21.1's net.minecraft.registry.DefaultedRegistry (intermediary class_7922):
// a registry that answers its default value for an unknown id.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for DefaultedRegistry. */
public class class_7922<T> implements class_2378<T> {
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_7922(class_2960 defaultId) { this.defaultId = defaultId; }

    /**
     * A value added a second time under another id is accepted here and takes the later id;
     * Minecraft's registry also rejects duplicate values.
     */
    void add(class_2960 id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        byId.put(id, value);
        ids.put(value, id);
    }

    @Override
    public class_2960 method_10221(T value) { return ids.getOrDefault(value, defaultId); } // getId

    @Override
    public T method_10223(class_2960 id) { // get
        T v = id == null ? null : byId.get(id);
        return v != null ? v : byId.get(defaultId);
    }

    @Override
    public boolean method_10250(class_2960 id) { return byId.containsKey(id); } // containsId

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
