// Stand-in for Minecraft 1.21.1's net.minecraft.registry.Registry (intermediary class_2378):
// a registry of values under ids.
package net.minecraft;

/** Stand-in for Registry. */
public interface class_2378<T> extends Iterable<T> {
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) { // register
        ((class_7922<V>) registry).add(id, entry);
        return entry;
    }

    class_2960 method_10221(T value); // getId

    T method_10223(class_2960 id); // get

    boolean method_10250(class_2960 id); // containsId
}
