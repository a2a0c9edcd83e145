// Stand-in for Minecraft 1.21.1's net.minecraft.state.State (intermediary class_2688):
// an owner with property values, and the table to its sibling states.
package net.minecraft;

import java.util.Map;

/** Stand-in for State. */
public abstract class class_2688<O, S> {
    protected final O owner;
    private final Map<class_2769<?>, Comparable<?>> values;
    Map<Map<class_2769<?>, Comparable<?>>, S> siblings;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { // get
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    public <T extends Comparable<T>> boolean method_28498(class_2769<T> property) { return values.containsKey(property); } // contains

    /**
     * Vanilla returns this state when the value is already set, and throws when its table has no
     * match; this stub always looks the state up in the sibling map, which gives null for a
     * missing value combination.
     */
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) { // with
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.method_11898().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        java.util.Map<class_2769<?>, Comparable<?>> key = new java.util.LinkedHashMap<>(values);
        key.put(property, value);
        return siblings.get(key);
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() { return values; } // getEntries

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<class_2769<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().method_11899()).append('=').append(e.getValue() instanceof class_3542 s ? s.method_15434() : e.getValue());
            }
            b.append(']');
        }
        return b.toString();
    }
}
