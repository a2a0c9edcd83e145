// Stand-in for Minecraft 1.21.1's net.minecraft.registry.RegistryKey (intermediary class_5321):
// a typed key, such as a dimension's.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for RegistryKey. */
public final class class_5321<T> {
    private static final Map<String, class_5321<?>> INTERNED = new ConcurrentHashMap<>();
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> class_5321<T> method_29179(class_5321<?> registry, class_2960 value) { // of
        return (class_5321<T>) INTERNED.computeIfAbsent(registry.value + ":" + value, k -> new class_5321<>(registry.value, value));
    }

    @SuppressWarnings("unchecked")
    public static <T> class_5321<T> method_29180(class_2960 registry) { // ofRegistry
        return (class_5321<T>) INTERNED.computeIfAbsent("root:" + registry, k -> new class_5321<>(class_2960.method_60656("root"), registry));
    }

    public class_2960 method_29177() { return value; } // getValue

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
