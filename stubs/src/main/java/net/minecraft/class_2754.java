// Stand-in for Minecraft 1.21.1's net.minecraft.state.property.EnumProperty (intermediary class_2754):
// an enum property.
package net.minecraft;

import java.util.List;

/** Stand-in for EnumProperty. */
public class class_2754<T extends Enum<T> & class_3542> extends class_2769<T> {
    private final List<T> values;

    protected class_2754(String name, Class<T> type) {
        super(name, type);
        this.values = List.of(type.getEnumConstants());
    }

    public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) { return new class_2754<>(name, type); } // of

    @Override
    public List<T> method_11898() { return values; }
}
