// Stand-in for Minecraft 1.21.1's net.minecraft.state.StateManager (intermediary class_2689):
// every combination of an owner's property values, each a state.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** Stand-in for StateManager. */
public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final List<class_2769<?>> properties;
    private final List<S> states;

    private class_2689(O owner, List<class_2769<?>> properties, BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        // Properties combine in the order they were added, the first varying slowest; vanilla
        // sorts them by name, so state order and ids can differ.
        for (class_2769<?> p : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> table = new LinkedHashMap<>();
        for (Map<class_2769<?>, Comparable<?>> c : combos) table.put(c, factory.apply(owner, Collections.unmodifiableMap(c)));
        for (S s : table.values()) s.siblings = table;
        this.states = List.copyOf(table.values());
    }

    public S method_11664() { return states.get(0); } // getDefaultState

    public List<S> method_11662() { return states; } // getStates

    public O method_11660() { return owner; } // getOwner

    public List<class_2769<?>> properties() { return properties; }

    /** Stand-in for StateManager$Builder. */
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) { this.owner = owner; }

        /**
         * Rejects only duplicate names; vanilla also checks the name's characters and that each
         * property has at least two values.
         */
        public class_2689.class_2690<O, S> method_11667(class_2769<?>... props) { // add
            for (class_2769<?> p : props) {
                for (class_2769<?> q : properties)
                    if (q.method_11899().equals(p.method_11899())) throw new IllegalArgumentException(owner + " has duplicate property " + p);
                properties.add(p);
            }
            return this;
        }

        public class_2689<O, S> method_11668(BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) { // build
            return new class_2689<>(owner, properties, factory);
        }
    }
}
