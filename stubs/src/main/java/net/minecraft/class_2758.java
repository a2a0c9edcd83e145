// Stand-in for Minecraft 1.21.1's net.minecraft.state.property.IntProperty (intermediary class_2758):
// an int property over a range.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntProperty. */
public final class class_2758 extends class_2769<Integer> {
    private final List<Integer> values;

    private class_2758(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range " + min + ".." + max + " for " + name);
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        this.values = List.copyOf(v);
    }

    public static class_2758 method_11867(String name, int min, int max) { return new class_2758(name, min, max); } // of

    @Override
    public List<Integer> method_11898() { return values; }
}
