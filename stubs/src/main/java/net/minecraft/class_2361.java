// Stand-in for Minecraft 1.21.1's net.minecraft.util.collection.IdList (intermediary class_2361):
// values with consecutive ids.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Stand-in for IdList. */
public class class_2361<T> implements Iterable<T> {
    private final List<T> list = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public void add(T value) {
        ids.put(value, list.size());
        list.add(value);
    }

    public int method_10206(T value) { return ids.getOrDefault(value, -1); } // getRawId

    public T method_10200(int id) { return id >= 0 && id < list.size() ? list.get(id) : null; } // get

    public int method_10204() { return list.size(); } // size

    @Override
    public Iterator<T> iterator() { return list.iterator(); }
}
