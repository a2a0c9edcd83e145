// Stand-in for Minecraft 1.21.1's net.minecraft.state.property.Property (intermediary class_2769):
// a named property with its allowed values.
package net.minecraft;

import java.util.List;

/** Stand-in for Property. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String method_11899() { return name; } // getName

    public Class<T> method_11902() { return type; } // getType

    public abstract List<T> method_11898(); // getValues

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", clazz=" + type + ", values=" + method_11898() + "}"; }
}
